/*
 * Settings tab that lists account actions in a RecyclerView and routes their clicks. mDataList
 * builds the header and item rows. onContentClickListener switches on each row's clickItem tag to
 * open the password or passcode screens, or to sign out. signOut asks for the stored passcode
 * through CustomDialog before calling MainActivity.userLogout. While started, the fragment is
 * registered on EventBus and turns slider events into the local broadcast that MainActivity
 * listens for.
 */
package com.solvitec.visitormanagement.bottomFragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solvitec.visitormanagement.CustomDialog
import com.solvitec.visitormanagement.MainActivity
import com.solvitec.visitormanagement.R
import com.solvitec.visitormanagement.UserSessions
import com.solvitec.visitormanagement.account.AccountAdapter
import com.solvitec.visitormanagement.account.AccountsModel
import com.solvitec.visitormanagement.account.HEADER
import com.solvitec.visitormanagement.account.VIEW
import com.solvitec.visitormanagement.helper.CustomToast
import com.solvitec.visitormanagement.login.ChangePasswordActivity
import com.solvitec.visitormanagement.login.OnContentClickListener
import com.solvitec.visitormanagement.newGuest.Events
import com.solvitec.visitormanagement.passcode.ChangePassCodeActivity
import com.solvitec.visitormanagement.session.LocationSessions
import com.solvitec.visitormanagement.session.PassCodeSession

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Settings tab of MainActivity, built on the rows of AccountActivity: the carousel switch, change
 * password, change passcode and sign out (through MainActivity.userLogout).
 */
class AccountFragment : Fragment(), OnContentClickListener<AccountsModel> {
    private lateinit var customDialog: CustomDialog
    private lateinit var customToast: CustomToast

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_account, container, false)
        // Both helpers are built here from the fragment's context, so they exist before any row
        // click can reach signOut.
        customDialog = CustomDialog(context)
        customToast = CustomToast(context)

        val recyclerView = view.findViewById<RecyclerView>(R.id.rv_accounts)
        recyclerView.layoutManager = LinearLayoutManager(context)
        // The fragment itself is passed to the adapter as the click listener.
        recyclerView.adapter = AccountAdapter(mDataList(), this)

        // Before any sign-in, UserSessions returns the text "null" for this key.
        view.findViewById<TextView>(R.id.tvUserName).text = UserSessions(context).getUserDetails()["name"]
        val selectedLocation = LocationSessions(context).getLocationDetails()["name"]
        view.findViewById<TextView>(R.id.tv_user_location).text = "Selected Location - $selectedLocation"
        return view
    }

    private fun mDataList(): ArrayList<AccountsModel> {
        val list = ArrayList<AccountsModel>()
        // The tags "Password", "PassCode" and "signOut" given in these rows are the values
        // onContentClickListener matches against clickItem.
        list.add(AccountsModel("", "", "", "Manage", HEADER))
        list.add(AccountsModel("Show Carousel", "Start Slideshow after 1 minute", "Carousel", "", VIEW))
        list.add(AccountsModel("", "", "", "Others", HEADER))
        list.add(AccountsModel("Change Password", "", "Password", "", VIEW))
        list.add(AccountsModel("Change Passcode", "", "PassCode", "", VIEW))
        list.add(AccountsModel("Sign Out", "", "signOut", "", VIEW))
        return list
    }

    override fun onContentClickListener(model: AccountsModel, position: Int) {
        // Header rows and the carousel row match no branch and do nothing here; the carousel
        // switch reaches this fragment through getMessage instead.
        when (model.clickItem) {
            "Password" -> startActivity(Intent(context, ChangePasswordActivity::class.java))
            "PassCode" -> startActivity(Intent(context, ChangePassCodeActivity::class.java))
            "signOut" -> signOut()
        }
    }

    /**
     * Asks for the app passcode when one is stored, then logs out through MainActivity.
     */
    private fun signOut() {
        val userPassCode = PassCodeSession(context).getUserDetails()["pass"]
        // With no stored passcode, the user is logged out at once without a prompt. The as? cast
        // makes the call do nothing when the host is not MainActivity.
        if (userPassCode == null) {
            (activity as? MainActivity)?.userLogout()
            return
        }
        customDialog.signOutDialog(object : CustomDialog.AlertDialogCallback {
            override fun buttonPressed(action: String?, input: String?) {
                if (action == "UNLOCK") {
                    // A wrong entry keeps the dialog open and shows a toast, so the user can try
                    // again.
                    if (input == userPassCode) {
                        customDialog.dismissAlertDialog()
                        customToast.createToast("Signed out successfully.")
                        (activity as? MainActivity)?.userLogout()
                    } else {
                        customToast.createToast("Please enter passcode")
                    }
                } else {
                    // Any action other than "UNLOCK", such as pressing Cancel, only closes the
                    // dialog.
                    customDialog.dismissAlertDialog()
                }
            }
        }, "Enter passcode to sign out", "Cancel", "Sign Out")
    }

    /**
     * AccountAdapter's switch posts START_SLIDER/STOP_SLIDER on EventBus. MainActivity listens for
     * the "custom-event-name" broadcast with "SWITCH" instead, so the state is passed on as that.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun getMessage(event: Events.ActivityMessage) {
        // For example, START_SLIDER becomes SWITCH="true". Any other message returns early, so no
        // broadcast is sent.
        val switchOn = when (event.message) {
            "START_SLIDER" -> "true"
            "STOP_SLIDER" -> "false"
            else -> return
        }
        LocalBroadcastManager.getInstance(requireContext())
            .sendBroadcast(Intent("custom-event-name").putExtra("SWITCH", switchOn))
    }

    override fun onStart() {
        super.onStart()
        // Registration is tied to onStart and onStop, so switch changes made while the fragment is
        // stopped are not forwarded.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }
}
