/*
 * Home tab offering the guest actions. The heading shows the space name stored in AppUrlSession.
 * The check-in and deliveries cards open CustomBottomSheetFrag with a "SOURCE" argument naming the
 * flow. The check-out card opens member search with "SOURCE" set to "CHECK_OUT" and "USER" set to
 * false.
 */
package com.solvitec.visitormanagement.bottomFragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.solvitec.visitormanagement.R
import com.solvitec.visitormanagement.memberSearch.MemberSearchDialogActivity
import com.solvitec.visitormanagement.newHome.CustomBottomSheetFrag
import com.solvitec.visitormanagement.session.AppUrlSession
import com.google.android.material.card.MaterialCardView

/**
 * Home tab of MainActivity with the guest actions of NewHomeActivity: check in and deliveries open
 * CustomBottomSheetFrag, check out opens member search.
 */
class NewHomeFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_new_home, container, false)
        view.findViewById<TextView>(R.id.tv_heading).text =
            AppUrlSession(context).getAppUrlStatus()["spacenameGuest"].toString()

        view.findViewById<MaterialCardView>(R.id.check_in_layout).setOnClickListener {
            showSheet(Bundle().apply {
                putString("SOURCE", "CHECK_IN")
                // Check-in starts with no member selected, while the deliveries bundle sets only
                // "SOURCE".
                putBoolean("SELECTED_MEMBER", false)
            })
        }
        view.findViewById<MaterialCardView>(R.id.chk_out_btn).setOnClickListener {
            startActivity(
                Intent(context, MemberSearchDialogActivity::class.java)
                    .putExtra("SOURCE", "CHECK_OUT")
                    .putExtra("USER", false)
            )
        }
        view.findViewById<MaterialCardView>(R.id.deliveries_pickup_btn).setOnClickListener {
            showSheet(Bundle().apply { putString("SOURCE", "DELIVERIES") })
        }
        return view
    }

    private fun showSheet(bundle: Bundle) {
        val sheet = CustomBottomSheetFrag()
        sheet.arguments = bundle
        // The sheet is shown through the child fragment manager, which ties its lifetime to this
        // fragment; its tag is empty.
        sheet.show(childFragmentManager, "")
    }
}
