/*
 * Closes the given dialog on any click, whichever view was tapped.
 */
package com.solvitec.visitormanagement.memberSearch

import android.app.Dialog
import android.view.View

class TakePhotoClickListener(private val dialog:Dialog) : View.OnClickListener {
    override fun onClick(view: View?) {
        dialog.dismiss()
    }
}
