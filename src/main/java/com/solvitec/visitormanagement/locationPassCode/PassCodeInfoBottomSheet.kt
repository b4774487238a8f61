/*
 * Shows a bottom sheet listing SignInSuggestionModel entries that arrive in the fragment arguments
 * under the key "LIST", numbered from 1. onCreate keeps the arguments bundle, and onViewCreated
 * reads the list from it, hides the progress bar and hands the list to the inner adapter. After
 * the first layout pass, the sheet is forced fully expanded. The fragment must be created with
 * arguments that hold that list, or onViewCreated throws.
 */
package com.solvitec.visitormanagement.locationPassCode

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solvitec.visitormanagement.R
import com.solvitec.visitormanagement.login.SignInSuggestionModel
import com.solvitec.visitormanagement.newHome.CustomBottomSheetFrag
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class PassCodeInfoBottomSheet : BottomSheetDialogFragment() {

    private var source = ""

    private var mList: ArrayList<SignInSuggestionModel>? = ArrayList()

    /**
     * Assigned only when arguments exist; otherwise the read in onViewCreated throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var bundle: Bundle

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Needs the fragment attached, because context!! throws otherwise; onGlobalLayout casts
        // this dialog to BottomSheetDialog, so the class returned here must be one.
        return CustomBottomSheetFrag.CustomBottomSheet(context!!, theme)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            bundle = it
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_pass_code_info_bottom_sheet, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            @SuppressLint("SourceLockedOrientationActivity")
            override fun onGlobalLayout() {
                // The listener removes itself first, so the expansion runs once and not on every
                // later layout pass.
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val dialog = dialog as BottomSheetDialog
                // The design_bottom_sheet container is looked up only after layout, once the
                // dialog has built its view tree.
                val bottomSheet = dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet) as FrameLayout
                val behavior = BottomSheetBehavior.from(bottomSheet)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                // With a peek height of 0, the sheet has no partly visible collapsed height.
                behavior.peekHeight = 0
            }
        })

        requireView().findViewById<RecyclerView>(R.id.rv_bottom).layoutManager = LinearLayoutManager(context)
        // This returns null when the key is missing, which makes the !! below throw a
        // NullPointerException.
        mList = bundle.getParcelableArrayList<SignInSuggestionModel>("LIST")
        // The list comes straight from the bundle with nothing to load, so the progress bar is
        // hidden at once.
        requireView().findViewById<ProgressBar>(R.id.pb_bottom).visibility = View.GONE

        requireView().findViewById<RecyclerView>(R.id.rv_bottom).adapter = BottomSheetAdapter(mList!!)

        requireView().findViewById<TextView>(R.id.tv_close).setOnClickListener {
            dismiss()
        }
    }

    /**
     * This constructor parameter shadows the fragment's own mList, and it is the non-null list
     * passed in.
     */
    inner class BottomSheetAdapter(private var mList: ArrayList<SignInSuggestionModel>) : RecyclerView.Adapter<BottomSheetAdapter.ContentViewHolder>() {

        inner class ContentViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            fun bindData(model: SignInSuggestionModel) {
                itemView.findViewById<TextView>(R.id.tv_name).text = model.name
                // Counts are 1-based: the row at adapter position 0 shows "1".
                itemView.findViewById<TextView>(R.id.tv_counter).text = (adapterPosition + 1).toString()
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContentViewHolder {
            return ContentViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.adapter_passcode_info_adapter_layout, parent, false))
        }

        override fun getItemCount(): Int {
            return mList.size
        }

        override fun onBindViewHolder(holder: ContentViewHolder, position: Int) {
            holder.bindData(mList[position])
        }
    }


}
