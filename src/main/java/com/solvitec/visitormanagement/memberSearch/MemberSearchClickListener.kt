/*
 * Toggles whether the activity's recycler view shows a guest list, and picks the list by
 * activity.source: "CHECK_OUT" uses checkOutModelList with CheckOutAdapter, the two
 * already-visited sources use alreadyCheckedInMemberList, and any other source uses
 * deliveryMemberList. All state lives on the activity (isUnlocked, the lists, the adapters,
 * userPassCode and the dialog helpers), so a list must already be filled for a click to show
 * anything. Locking happens at once. Unlocking goes through customDialog.requestCallBackDialog,
 * whose callback compares the typed passcode with userPassCode before it sets isUnlocked and shows
 * the list.
 */
package com.solvitec.visitormanagement.memberSearch

import android.text.SpannableStringBuilder
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.solvitec.visitormanagement.CustomDialog
import com.solvitec.visitormanagement.R
import com.solvitec.visitormanagement.alreadyMemberCheckIn.AlreadyCheckedInMembersAdapter
import com.solvitec.visitormanagement.checkOutFragment.CheckOutAdapter
import com.solvitec.visitormanagement.deliveries.DeliveryMembersAdapter
import com.rengwuxian.materialedittext.MaterialEditText

// Locks the shown list, or asks for the user's passcode before showing it.
class MemberSearchClickListener(private val activity: MemberSearchDialogActivity) : View.OnClickListener{

    /**
     * Each branch reads activity.isUnlocked at click time, so the same button alternates between
     * locking the list and opening the passcode prompt.
     */
    override fun onClick(view: View?) {
        // Sources are matched by exact string equality, and a value that matches neither of the
        // first two branches falls through to the delivery branch.
        if (activity.source == "CHECK_OUT") {
            if (activity.isUnlocked) {
                activity.isUnlocked = false
                activity.recyclerView.visibility = View.GONE
                activity.findViewById<TextView>(R.id.tv_unlock_list)
                    .setText(activity.resources.getString(R.string.txtUnlockList))
                // When locking, the adapter is still rebuilt from the current list while the
                // recycler view is hidden, and the progress bar is hidden whether or not the list
                // is empty.
                if (activity.checkOutModelList.size > 0) {
                    activity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    activity.checkOutAdapter = CheckOutAdapter(activity.checkOutModelList)
                    activity.recyclerView.adapter = activity.checkOutAdapter
                    activity.checkOutAdapter.notifyDataSetChanged()
                } else {
                    activity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                }
            }
            else {
                // The prompt calls back with the name of the pressed button and the passcode that
                // was typed.
                activity.customDialog.requestCallBackDialog(
                    object : CustomDialog.AlertDialogCallback {
                        override fun buttonPressed(buttonPosition: String?, passCode: String?) {
                            // Any other button, including a null position, only closes the prompt
                            // and leaves isUnlocked false.
                            if (buttonPosition == "UNLOCK") {
                                // Kotlin == on nullable strings is an exact, case-sensitive match,
                                // and a null passCode matches only when userPassCode is also null.
                                if (passCode == activity. userPassCode) {
                                    // isUnlocked becomes true even for an empty list, in which
                                    // case the view stays hidden and the label is unchanged, yet
                                    // the next click takes the locking path.
                                    activity.isUnlocked = true
                                    if (activity.checkOutModelList.size > 0) {

                                        activity.recyclerView.visibility = View.VISIBLE
                                        activity.findViewById<ProgressBar>(R.id.progressBar).visibility =
                                            View.GONE
                                        activity.checkOutAdapter =
                                            CheckOutAdapter(activity.checkOutModelList)
                                        activity.recyclerView.adapter = activity.checkOutAdapter
                                        activity.checkOutAdapter.notifyDataSetChanged()
                                        activity.findViewById<TextView>(R.id.tv_unlock_list)
                                            .setText(
                                                activity.resources.getString(
                                                    R.string.txtLockList
                                                )
                                            )
                                    } else {
                                        activity.findViewById<ProgressBar>(R.id.progressBar).visibility =
                                            View.GONE
                                    }
                                    // The prompt is closed here only after a matching passcode; a
                                    // mismatch shows a toast and does not close it, so the user
                                    // can try again.
                                    activity.customDialog.dismissAlertDialog()

                                } else {

                                    activity.customToast.createToast("Invalid Passcode")

                                }
                            } else {
                                activity.customDialog.dismissAlertDialog()
                            }
                        }
                    },
                    "Enter passcode to view list of checked-in guests"
                )
            }

        }else if (activity.source == "ALREADY_VISITED" || activity.source == "MEMBER_ALREADY_VISITED") {
            // Both already-visited sources share this branch and the same list and adapter type.
            if (activity.isUnlocked) {
                activity.isUnlocked = false
                activity.recyclerView.visibility = View.GONE
                activity.findViewById<TextView>(R.id.tv_unlock_list)
                    .setText(activity.resources.getString(R.string.txtUnlockList))
                if (activity.alreadyCheckedInMemberList.size > 0) {
                    activity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    // The adapter also receives the activity, unlike CheckOutAdapter, which gets
                    // only the list.
                    activity.alreadyCheckedInMembersAdapter =
                        AlreadyCheckedInMembersAdapter(activity.alreadyCheckedInMemberList,activity)
                    activity.recyclerView.adapter = activity.alreadyCheckedInMembersAdapter
                    activity.alreadyCheckedInMembersAdapter.notifyDataSetChanged()
                } else {
                    activity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                }

            } else {
                activity.customDialog.requestCallBackDialog(
                    object : CustomDialog.AlertDialogCallback {
                        override fun buttonPressed(buttonPosition: String?, passCode: String?) {
                            if (buttonPosition == "UNLOCK") {
                                if (passCode == activity.userPassCode) {
                                    activity.isUnlocked = true
                                    // Unlike the check-out branch, an empty list here leaves the
                                    // progress bar as it was.
                                    if (activity.alreadyCheckedInMemberList.size > 0) {
                                        activity.recyclerView.visibility =
                                            View.VISIBLE
                                        activity.alreadyCheckedInMembersAdapter =
                                            AlreadyCheckedInMembersAdapter(activity.alreadyCheckedInMemberList,activity)
                                        activity.recyclerView.adapter = activity.alreadyCheckedInMembersAdapter
                                        activity.alreadyCheckedInMembersAdapter.notifyDataSetChanged()
                                        activity.findViewById<TextView>(R.id.tv_unlock_list)
                                            .setText(
                                                activity.resources.getString(
                                                    R.string.txtLockList
                                                )
                                            )
                                    }
                                    activity.customDialog.dismissAlertDialog()

                                } else {

                                    activity.customToast.createToast("Invalid Passcode")

                                }
                            } else {
                                activity.customDialog.dismissAlertDialog()
                            }
                        }
                    },
                    "Enter passcode to view list of already visited guests"
                )

            }
        } else {
            // Default branch for every remaining source, which works on the delivery list.
            if (activity.isUnlocked) {
                activity.isUnlocked = false
                activity.findViewById<TextView>(R.id.tv_unlock_list)
                    .setText(activity.resources.getString(R.string.txtUnlockList))
                activity.recyclerView.visibility =
                    View.GONE
                // When the list is empty the old adapter stays attached; otherwise setting a new
                // adapter makes the RecyclerView bind its rows from scratch without a
                // notifyDataSetChanged call.
                if (activity.deliveryMemberList.size > 0) {
                    activity.deliveryMemberAdapter =
                        DeliveryMembersAdapter(activity.deliveryMemberList, activity)
                    activity.recyclerView.adapter =
                        activity.deliveryMemberAdapter
                }
                // Locking also drops focus from the search field and empties it, so text typed
                // while the list was open does not remain.
                activity.findViewById<MaterialEditText>(R.id.met_search).clearFocus()
                activity.findViewById<MaterialEditText>(R.id.met_search)
                    .setText(SpannableStringBuilder(""))
            } else {
                activity.customDialog.requestCallBackDialog(
                    object : CustomDialog.AlertDialogCallback {
                        override fun buttonPressed(buttonPosition: String?, passCode: String?) {
                            if (buttonPosition == "UNLOCK") {
                                if (passCode == activity.userPassCode) {
                                    activity.isUnlocked = true
                                    // As in the already-visited branch, an empty list leaves the
                                    // view hidden and the progress bar untouched.
                                    if (activity.deliveryMemberList.size > 0) {
                                        activity.recyclerView.visibility =
                                            View.VISIBLE
                                        activity.deliveryMemberAdapter =
                                            DeliveryMembersAdapter(
                                                activity.deliveryMemberList,
                                                activity
                                            )
                                        activity.recyclerView.adapter =
                                            activity.deliveryMemberAdapter
                                        activity.findViewById<TextView>(R.id.tv_unlock_list)
                                            .setText(
                                                activity.resources.getString(
                                                    R.string.txtLockList
                                                )
                                            )
                                    }
                                    activity.customDialog.dismissAlertDialog()

                                } else {

                                    activity.customToast.createToast("Invalid Passcode")

                                }
                            } else {
                                activity.customDialog.dismissAlertDialog()
                            }
                        }
                    },
                    "Enter passcode to view list of guests"
                )
            }
        }
    }
}
