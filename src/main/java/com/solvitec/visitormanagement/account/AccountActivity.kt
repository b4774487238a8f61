/*
 * Shows the settings screen as a list of AccountsModel rows and runs the action picked by each
 * tapped row. onCreate builds the rows, hands them to AccountAdapter with this activity as the
 * click listener, fills the user name and location labels from the sessions, and caches the
 * passcode. Taps come back to onContentClickListener, which opens screens, a location bottom sheet
 * or passcode dialogs depending on the row's clickItem. The location label is updated again from
 * an EventBus passBundle event whose SOURCE is CHANGE_LOCATION. That event is only received
 * between onStart and onStop, while the activity is registered.
 */
package com.solvitec.visitormanagement.account

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.text.HtmlCompat.FROM_HTML_MODE_LEGACY
import androidx.recyclerview.widget.LinearLayoutManager
import com.solvitec.visitormanagement.BaseActivity
import com.solvitec.visitormanagement.CustomDialog
import com.solvitec.visitormanagement.R
import com.solvitec.visitormanagement.addExpense.AddExpenseActivity
import com.solvitec.visitormanagement.changeLocation.LocationBottomSheetFragment
import com.solvitec.visitormanagement.evacManagement.EvacuationActivity
import com.solvitec.visitormanagement.login.ChangePasswordActivity
import com.solvitec.visitormanagement.login.LoginScreen
import com.solvitec.visitormanagement.login.OnContentClickListener
import com.solvitec.visitormanagement.newGuest.Events
import com.solvitec.visitormanagement.passcode.ChangePassCodeActivity
import com.solvitec.visitormanagement.printer.DiscoveryActivity
import com.solvitec.visitormanagement.session.PassCodeSession
import com.solvitec.visitormanagement.upcomingcheckin.UpcomingCheckInsActivity
import kotlinx.android.synthetic.main.activity_account.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Settings screen; each row's clickItem string picks the action in onContentClickListener, so
 * those keys must match the ones built in accountRows.
 */
class AccountActivity : BaseActivity(), OnContentClickListener<AccountsModel>{

    /**
     * Permissions checked before the expense screen opens; any that are not granted are requested
     * together in one call.
     */
    var permissions = arrayOf(WRITE_EXTERNAL_STORAGE,CAMERA,READ_EXTERNAL_STORAGE)

    /**
     * Filled in onCreate from PassCodeSession; the Upcoming Check Ins, Disable Kiosk Mode and Sign
     * Out dialogs compare typed input against it.
     */
    private var userPassCode = ""

    /**
     * setContentView must run before the synthetic view properties such as rv_accounts are
     * touched, or they resolve to null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme()
        setContentView(R.layout.activity_account)

        rv_accounts.layoutManager = LinearLayoutManager(this)
        // Passing this as the listener routes every row tap back to onContentClickListener below.
        val adapter = AccountAdapter(accountRows(), this)
        rv_accounts.adapter = adapter

        val userName = (userSessions.getUserDetails())["name"]
        tvUserName.text = userName

        // Show selected location
        val selectedLocation = (locationSessions.getLocationDetails())["name"]
        // The label is grey HTML text; getMessage rebuilds it in the same format when the location
        // changes.
        tv_user_location?.text = HtmlCompat.fromHtml("<font color=#AAAAAA>Selected Location - $selectedLocation", FROM_HTML_MODE_LEGACY)

        val passCodeSession = PassCodeSession(this)
        val pass = passCodeSession.getUserDetails()["pass"]
        // The cast throws if PassCodeSession holds no "pass" value, so a passcode must already be
        // stored when this screen opens.
        userPassCode = pass as String

        iv_back.setOnClickListener {
            finish()
        }

        tv_title.text = resources.getString(R.string.settings)
    }

    /**
     * List order is display order. HEADER rows use only the fourth argument, which holds the
     * header text, while VIEW rows use the name, the description and the clickItem key.
     */
    private fun accountRows(): ArrayList<AccountsModel> {
        val list = ArrayList<AccountsModel>()
        list.add(AccountsModel("", "", "", "Manage", HEADER))

        list.add(AccountsModel("Upcoming Check Ins", "", "Upcoming", "", VIEW))

        list.add(AccountsModel("Add an Expense", "", "Expense", "", VIEW))

        list.add(AccountsModel("Change Location", "", "Location", "", VIEW))

        list.add(AccountsModel("Evacuation Management", "", "Evac", "", VIEW))

        list.add(AccountsModel("Printer", "", "Printer", "", VIEW))

        // This is the only row with a description, and the adapter shows the slideshow switch only
        // on this row.
        list.add(AccountsModel("Show Carousel", "Start Slideshow after 1 minute", "Carousel", "", VIEW))

        list.add(AccountsModel("", "", "","Others", HEADER))
        list.add(AccountsModel("Change Password", "", "Password", "", VIEW))
        list.add(AccountsModel("Change Passcode", "", "PassCode", "", VIEW))
        list.add(AccountsModel("Sign Out", "", "signOut", "", VIEW))
        list.add(AccountsModel("Disable Kiosk Mode", "", "kioskMode", "", VIEW))
        return list
    }

    /**
     * Each branch compares clickItem with one key from accountRows. The keys are distinct, so at
     * most one branch runs per tap. An unknown key does nothing.
     */
    override fun onContentClickListener(model: AccountsModel, position: Int) {
        val clickItem = model.clickItem
        // Carousel taps do nothing here; the switch inside that row is handled by AccountAdapter.
        if (clickItem == "Carousel") {
            if (clickItem.equals("Carousel")) return
        }

        if (clickItem == "Upcoming") {
            // The dialog reports the button action and the typed text. A matching passcode on
            // UNLOCK opens the screen and closes the dialog. A wrong code leaves the dialog open
            // with a toast, and any other action just closes it.
            customDialog.requestCallBackDialog(object : CustomDialog.AlertDialogCallback {
                override fun buttonPressed(action: String?, input: String?) {
                    if (action == "UNLOCK") {
                        if (input == userPassCode) {
                            startActivity(Intent(this@AccountActivity, UpcomingCheckInsActivity::class.java))
                            customDialog.dismissAlertDialog()
                        } else {
                            customToast.createToast("Invalid Passcode")
                        }
                    } else {
                        customDialog.dismissAlertDialog()
                    }
                }
            }, "Enter passcode to view upcoming check ins for today")
        }

        if (clickItem == "Location") {
            // "CHANGE_LOCATION" is the same SOURCE value that getMessage checks when the label is
            // updated.
            changeLocationCard("CHANGE_LOCATION")
        }

        if (clickItem == "Expense") {
            // While permissions are missing, checkPermissions asks for them and returns false, so
            // the expense screen opens only on a later tap once all three are granted.
            if(checkPermissions()){
                startActivity(Intent(this, AddExpenseActivity::class.java))
            }
        }

        if (clickItem == "Evac") {
            startActivity(Intent(this, EvacuationActivity::class.java))
        }

        if (clickItem == "Printer") {
            startActivity(Intent(this, DiscoveryActivity::class.java))
        }

        if (clickItem == "kioskMode") {
            customDialog.kioskModeDialog(object : CustomDialog.AlertDialogCallback {
                override fun buttonPressed(action: String?, input: String?) {
                    if (action == "UNLOCK") {
                        if (input == userPassCode) {
                            // Leaves lock task mode; the dialog closes only after the passcode.
                            stopLockTask()
                            customDialog.dismissAlertDialog()
                        } else {
                            customToast.createToast("Invalid Password")
                        }
                    } else {
                        customDialog.dismissAlertDialog()
                    }
                }
            })
        }

        // On a correct passcode the dialog is closed first, then userLogout ends the session and
        // finishes this activity, and then the toast is shown.
        if (clickItem == "signOut") {
            customDialog.signOutDialog(object : CustomDialog.AlertDialogCallback {
                override fun buttonPressed(action: String?, input: String?) {
                    if (action == "UNLOCK") {
                        if (input == userPassCode) {
                            customDialog.dismissAlertDialog()
                            userLogout()
                            customToast.createToast("Signed out successfully.")
                        } else {
                            customToast.createToast("Please enter passcode")
                        }
                    } else {
                        customDialog.dismissAlertDialog()
                    }
                }
            }, "Enter passcode to sign out", "Cancel", "Sign Out")

        }

        if (clickItem == "Password") {
            val setPassword = Intent(this, ChangePasswordActivity::class.java)
            startActivity(setPassword)
        }

        if (clickItem == "PassCode") {
            val setPassCodeIntent = Intent(this, ChangePassCodeActivity::class.java)
            startActivity(setPassCodeIntent)
        }
    }

    /**
     * The source is passed to the bottom sheet in its arguments under "SOURCE"; the sheet is added
     * under the tag "f".
     */
    private fun changeLocationCard(source: String) {
        val fm = supportFragmentManager
        val locationBottomSheet = LocationBottomSheetFragment()
        val bundle = Bundle()
        bundle.putString("SOURCE", source)
        locationBottomSheet.arguments = bundle
        locationBottomSheet.show(fm, "f")
    }

    /**
     * Does nothing unless userSessions reports a login. The task flags clear the back stack so the
     * login screen becomes the root and Back cannot return to settings.
     */
    private fun userLogout() {
        if (userSessions.checkLogin()) {
            userSessions.logoutUser()
            userSessions.clearUserProfile()
            isLocationSelctedSession.clearIsSelectedSessionStatus()

            val userLogout = Intent(this, LoginScreen::class.java)
            userLogout.putExtra("SOURCE", "ACCOUNT_FRAGMENT")
            userLogout.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(userLogout)
            finish()
        }
    }

    /**
     * Collects only the permissions not yet granted. For example, with CAMERA granted and both
     * storage permissions denied, it requests the two storage permissions under request code 4568
     * and returns false.
     */
    private fun checkPermissions():Boolean{
        val listPermissionsNeeded: MutableList<String> = ArrayList()
        for (p in permissions) {
            val result = ContextCompat.checkSelfPermission(this, p)
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p)
            }
        }
        return if (listPermissionsNeeded.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                this,
                listPermissionsNeeded.toTypedArray(),
                4568
            )
            false
        } else {
            true
        }
    }

    /**
     * Runs on the main thread. Bundles with any other SOURCE are ignored, and tv_user_location is
     * null-checked before it is set.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun getMessage(event: Events.passBundle) {
        if (event.bundle.getString("SOURCE") == "CHANGE_LOCATION") {

            val locationName = event.bundle.getString("NAME")
            tv_user_location?.text = HtmlCompat.fromHtml("<font color=#AAAAAA>Selected Location - $locationName", FROM_HTML_MODE_LEGACY)
        }
    }

    override fun onStart() {
        super.onStart()
        // Registering here and unregistering in onStop keeps the subscription to the visible
        // period only, so each start pairs with exactly one stop.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }
}
