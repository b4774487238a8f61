/*
 * Lets a user replace their four-character passcode after proving the current one. onCreate wires
 * the button, back arrow and forgot-passcode link, and caches the stored passcode from
 * passCodeSession. validation then reads the three fields, marks empty ones, checks that new and
 * confirm agree and are four characters, and only then compares the old entry with the cached
 * value. On a match the new passcode is written to the session and the screen closes.
 */
package com.solvitec.visitormanagement.passcode

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.solvitec.visitormanagement.BaseActivity
import com.solvitec.visitormanagement.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText

class ChangePassCodeActivity : BaseActivity() {

    /**
     * Snapshot of the stored passcode taken in onCreate; validation compares against this copy,
     * not a fresh session read.
     */
    private var passCodeFromSession: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme()

        setContentView(R.layout.activity_change_passcode)
        findViewById<MaterialButton>(R.id.btn).setOnClickListener {
            validation()
        }
        findViewById<MaterialButton>(R.id.btn).text = resources.getString(R.string.txtChangePasscode)
        findViewById<TextView>(R.id.tv_title).text = resources.getString(R.string.txtChangePasscode)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }

        passCodeFromSession = passCodeSession.userDetails["pass"] as String

        // The forgot-passcode screen opens on top of this one, which stays on the back stack
        // underneath it.
        findViewById<TextView>(R.id.tv_forgot_password).setOnClickListener {
            val intent = Intent(this, ForgotPassCodeActivity::class.java)
            startActivity(intent)
        }
    }

    private fun validation() {
        val oldPassword = findViewById<TextInputEditText>(R.id.met_old_passcode).text.toString().trim()
        val newPassword = findViewById<TextInputEditText>(R.id.met_new_passcode).text.toString().trim()
        val confirmPassword = findViewById<TextInputEditText>(R.id.met_confirm_passcode).text.toString().trim()

        // Each empty field gets its own error and none of these checks returns early, so all three
        // can be flagged in one tap.
        if (oldPassword.isEmpty()) {
            findViewById<TextInputEditText>(R.id.met_old_passcode).setError("Old passcode cannot be empty", null)
        }
        if (newPassword.isEmpty()) {
            findViewById<TextInputEditText>(R.id.met_new_passcode).setError("New passcode cannot be empty", null)
        }
        if (confirmPassword.isEmpty())
        { findViewById<TextInputEditText>(R.id.met_confirm_passcode).setError("Confirm passcode cannot be empty", null) }

        if (oldPassword.isNotEmpty() && newPassword.isNotEmpty() && confirmPassword.isNotEmpty()) {
            //Checking that password and confirm password should be same...
            if (newPassword != confirmPassword || confirmPassword.isEmpty()) {
                findViewById<TextInputEditText>(R.id.met_new_passcode).setError("Passcode doesn't match!", null)
                findViewById<TextInputEditText>(R.id.met_confirm_passcode).setError("Passcode doesn't match!", null)
            } else if (newPassword == confirmPassword && confirmPassword.isNotEmpty()) {
                // For example "1234" in both fields goes on to the old-passcode check, while "123"
                // or "12345" reaches neither toast nor save.
                if (newPassword.length == 4 && confirmPassword.length == 4) {
                    //Check that the old passcode matches the stored one
                    if (passCodeFromSession == oldPassword) {
                        customToast.createToast("Passcode Changed Successfully")
                        // Saved only after the old entry equals the snapshot, e.g. snapshot "1234"
                        // and old entry "1234".
                        passCodeSession.createPassCodeSession(newPassword)
                        finish()
                    }else{
                        customToast.createToast("Old Passcode doesn't match.Please enter correct passcode")
                    }
                }
            }
        }
    }
}
