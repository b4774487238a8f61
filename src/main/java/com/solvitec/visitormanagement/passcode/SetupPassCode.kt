/*
 * Lets the user set or reset a four-character passcode by typing it twice. onCreate sets
 * orientation and status-bar styling, inflates the layout, binds views through initViews, then
 * changes the title and button text according to the "SOURCE" intent extra. The button's click
 * listener checks both fields, stores a matching passcode through PassCodeSession, updates
 * IsLocationSelctedSession, then opens MainActivity with its own "SOURCE" tag and finishes.
 * initViews must run before any lateinit field is read.
 */
package com.solvitec.visitormanagement.passcode

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.solvitec.visitormanagement.MainActivity
import com.solvitec.visitormanagement.R
import com.solvitec.visitormanagement.helper.CheckScreenSize
import com.solvitec.visitormanagement.helper.CustomToast
import com.solvitec.visitormanagement.session.IsLocationSelctedSession
import com.solvitec.visitormanagement.session.PassCodeSession
import com.rengwuxian.materialedittext.MaterialEditText
import com.rengwuxian.materialedittext.validation.RegexpValidator

class SetupPassCode : AppCompatActivity() {


    private lateinit var metPassCode: MaterialEditText
    private lateinit var metConfirmPassCode: MaterialEditText
    private lateinit var isLocationSelectedSession: IsLocationSelctedSession
    private lateinit var toolbar: Toolbar
    private lateinit var passCodeSession: PassCodeSession
    private lateinit var customToast: CustomToast

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only screens reported as "normal" are locked to portrait; other sizes keep the default
        // rotation.
        if (CheckScreenSize.getSizeName(this) == "normal") {
            this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // API 24 and above get the light status-bar flag; API 21 to 23 get a fixed status-bar
        // colour instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            this.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.window.statusBarColor =
                resources.getColor(R.color.colorStatusBarColorBelowMarshmallow)
        }
        setContentView(R.layout.activity_setup_passcode)

        // Must follow setContentView so findViewById can find the views, and precede the when
        // block, which reads toolbar.
        initViews()

        passCodeSession = PassCodeSession(this)

        val source = intent.getStringExtra("SOURCE")

        // A missing extra is null and falls into the else branch.
        when (source) {

            "SPLASH_SCREEN" -> toolbar.visibility = View.GONE

            "FORGOT_PASSCODE" -> {

                findViewById<TextView>(R.id.tv_pass_code).text = "Reset Passcode"
                findViewById<TextView>(R.id.tv_set_passcode).text = "Reset"
            }

            else -> {
                findViewById<TextView>(R.id.tv_pass_code).text = "Set a Passcode"
                findViewById<TextView>(R.id.tv_set_passcode).text = "Set Passcode"
            }
        }



        findViewById<TextView>(R.id.tv_set_passcode).setOnClickListener {


            var passCode = metPassCode.text.toString().trim()
            var confirmPassCode = metConfirmPassCode.text.toString().trim()


            // The single-space pattern does not match the trimmed input, so validateWith reports
            // the given message on the field.
            if (passCode.isEmpty()) {
                metPassCode.validateWith(RegexpValidator("Passcode cannot be empty!!", " "))
            }

            if (confirmPassCode.isEmpty()) {
                metConfirmPassCode.validateWith(
                    RegexpValidator(
                        "Confirm Passcode cannot be empty!!",
                        " "
                    )
                )
            }

            if (passCode != confirmPassCode) {
                metConfirmPassCode.validateWith(RegexpValidator("Passcodes don't match!!", " "))
            }

            // With both fields filled, saving needs equal values of exactly four characters:
            // "1234" and "1234" save, while "123" and "123" pass this check but fail the inner
            // one, so nothing is saved or reported.
            if (passCode.isNotEmpty() && confirmPassCode.isNotEmpty()) {

                // Only a matching four-character passcode is saved
                if (passCode == confirmPassCode && confirmPassCode.isNotEmpty() && passCode.length == 4 && confirmPassCode.length == 4) {

                    passCodeSession.createPassCodeSession(passCode)
                    // Written right after the passcode so MainActivity sees both session values
                    // set.
                    isLocationSelectedSession.createIsSelectedSession(true, true)

                    // The reset flow launches MainActivity with CLEAR_TASK and CLEAR_TOP; the
                    // other flow adds NEW_TASK and CLEAR_TASK.
                    if (source == "FORGOT_PASSCODE") {
                        val intent = Intent(this@SetupPassCode, MainActivity::class.java)
                        intent.putExtra("SOURCE", "RESET_PASSCODE")
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        customToast.createToast("Passcode change successfully.")
                        finish()
                    } else {
                        val intent = Intent(this@SetupPassCode, MainActivity::class.java)
                        intent.putExtra("SOURCE", "PASSCODE")
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        startActivity(intent)
                        finish()

                    }
                }
            } else {
                // Reached when either field is empty, so both fields are marked, even if only one
                // was blank.
                metPassCode.validateWith(RegexpValidator("Passcode cannot be empty!", " "))
                metConfirmPassCode.validateWith(RegexpValidator("Passcode don't match!", " "))
            }
        }

        // The back arrow closes the screen without saving anything.
        toolbar.setNavigationOnClickListener { finish() }

    }


    private fun initViews() {

        metPassCode = findViewById(R.id.met_pass_code)
        metConfirmPassCode = findViewById(R.id.met_confirm_pass_code)


        // The hint is parsed from HTML to show a grey label followed by a red asterisk.
        metPassCode.hint =
            Html.fromHtml(
                "<font color=#AAAAAA>Passcode</font>" + " " + "<font color=#e74c3c>*</font>"
            )
        metConfirmPassCode.hint =
            Html.fromHtml(
                "<font color=#AAAAAA>Confirm Passcode</font>" + " " + "<font color=#e74c3c>*</font>"
            )

        // Created here so the click listener in onCreate can use it once a passcode is saved.
        isLocationSelectedSession = IsLocationSelctedSession(this)

        toolbar = findViewById(R.id.toolbar)

        toolbar.elevation = 0F
        toolbar.setBackgroundColor((resources.getColor(R.color.colorLightBlue)))
        toolbar.setNavigationIcon(R.drawable.ic_arrow_black)

        customToast = CustomToast(this)
    }
}
