/*
 * Shows one photo in a dialog. Glide loads the URL from the "images" argument into the image view,
 * ties the load to this fragment's lifecycle and shows the placeholder drawable until the image
 * arrives. The close label dismisses the dialog.
 */
package com.solvitec.visitormanagement.pickupfragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.bumptech.glide.Glide
import com.solvitec.visitormanagement.R

/**
 * Shows a delivery's label photo. Arguments: "SOURCE" ("PHOTOS") and "images", the photo URL.
 */
class PickUpPhotoFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_pick_up_photo, container, false)
        val image = arguments?.getString("images")
        Glide.with(this).load(image).placeholder(R.drawable.placeholder).into(view.findViewById<ImageView>(R.id.iv_photo))
        view.findViewById<TextView>(R.id.tv_close).setOnClickListener { dismiss() }
        return view
    }

    /**
     * newInstance sets no arguments, so the caller must put "images" on the returned fragment
     * before it is shown. Otherwise Glide is given a null model.
     */
    companion object {
        @JvmStatic
        fun newInstance() = PickUpPhotoFragment()
    }
}
