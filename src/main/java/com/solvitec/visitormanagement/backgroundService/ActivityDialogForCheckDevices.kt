/*
 * Shows a full-screen message telling the user that access is unauthorized or revoked, and when
 * the user taps its button it sends an in-app logout broadcast and closes.
 */
package com.solvitec.visitormanagement.backgroundService

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.solvitec.visitormanagement.R

class ActivityDialogForCheckDevices: AppCompatActivity() {
    private lateinit var tv_title:TextView
    private lateinit var tv_message:TextView
    private lateinit var btnokay:Button
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dialog_for_check_devices)
        // A transparent window background lets the layout look like a dialog over the previous
        // screen.
        window.decorView.setBackgroundResource(android.R.color.transparent)
        tv_title=findViewById(R.id.tv_title)
        tv_message=findViewById(R.id.tv_message)
        btnokay=findViewById(R.id.btnUnlock)

        val source = intent.getStringExtra("SOURCE")
        // Any other SOURCE value, including a missing extra (null), shows the revoked-access text.
        if (source == "LOGIN_SCREEN") {
            tv_title.text=resources.getString(R.string.txtUnauthorizedAccess)
            tv_message.text=resources.getString(R.string.txtUnAuthorizedMessage)
        } else{
            tv_title.text=resources.getString(R.string.txtAccessRevoked)
            tv_message.text=resources.getString(R.string.txtRevokedMessage)
        }
        // The broadcast is sent before finish() so the logout request goes out even though this
        // screen closes.
        btnokay.setOnClickListener {
            sendMessage()
            finish()
        }
    }
    private fun sendMessage(){
        // LocalBroadcastManager delivers only to receivers in this app registered for
        // "LOGOUT_EVENT".
        val intent = Intent("LOGOUT_EVENT")
        intent.putExtra("EXECUTE", "OKAY")
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

}
