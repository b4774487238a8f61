/*
 * Lets a signed-in user change their password by sending the old and new values to a server
 * endpoint. onCreate sets up the screen and calls init, which binds the fields and reads the
 * session token and base URL; validation and sendRequest depend on that state. Tapping the button
 * runs validation, which checks the three inputs locally before calling sendRequest. sendRequest
 * posts the request asynchronously, and its callback restores the button, shows the server's
 * "detail" message as a toast and closes the screen on success.
 */
package com.solvitec.visitormanagement.login

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.solvitec.visitormanagement.ApiRequests
import com.solvitec.visitormanagement.R
import com.solvitec.visitormanagement.UserSessions
import com.solvitec.visitormanagement.helper.CheckScreenSize
import com.solvitec.visitormanagement.helper.CustomToast
import com.solvitec.visitormanagement.helper.URLClass
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText

import java.io.IOException

import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ChangePasswordActivity : AppCompatActivity() {
    /**
     * Built in init from the session's "key" as "Token <key>" and passed to changePasswordRequest
     * with each request.
     */
    private lateinit var token: String
    /**
     * Filled by init from URLClass; sendRequest appends the endpoint path to it.
     */
    private var baseURL: String = ""
    lateinit var metOldPassword: TextInputEditText
    private lateinit var metNewPassword: TextInputEditText
    private lateinit var metConfirmPassword: TextInputEditText
    private lateinit var customToast: CustomToast

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the "normal" screen-size bucket is locked to portrait, so other sizes can still
        // rotate.
        val size = CheckScreenSize.getSizeName(this)
        if (size == "normal") {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        //dark status bar icons on newer devices, fixed status bar colour on older ones
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = resources.getColor(R.color.colorStatusBarColorBelowMarshmallow)
        }
        setContentView(R.layout.activity_change_password)
        // init must run before the click listener can fire, because validation and sendRequest
        // read the views, token and baseURL that it sets.
        init()
        val btnChange = findViewById<MaterialButton>(R.id.btn)
        btnChange.setOnClickListener { validation() }
    }

    private fun init() {
        metOldPassword = findViewById(R.id.met_old_password)
        metNewPassword = findViewById(R.id.met_new_password)
        metConfirmPassword = findViewById(R.id.met_confirm_password)
        val btnChange = findViewById<MaterialButton>(R.id.btn)
        btnChange.text = resources.getString(R.string.txtChangePassword)
        val tvTitle = findViewById<TextView>(R.id.tv_title)
        tvTitle.text = resources.getString(R.string.txtChangePassword)
        val ivBack = findViewById<ImageView>(R.id.iv_back)
        ivBack.setOnClickListener {
            finish()
        }

        val sessions = UserSessions(this)
        val user = sessions.userDetails
        val key = user["key"]
        if (key != null) {
            // The token is set only when the session holds a "key".
            token = "Token $key"
        }
        customToast = CustomToast(this)
        val urlClass = URLClass(this)
        baseURL = urlClass.appUrl()
    }

    private fun validation() {
        // The lambda trims leading and trailing characters up to and including the space
        // character, so "  abc\n" becomes "abc" and a field of only spaces counts as empty.
        val oldPass = metOldPassword.text.toString().trim { it <= ' ' }
        val newPass = metNewPassword.text.toString().trim { it <= ' ' }
        val cnfrmPass = metConfirmPassword.text.toString().trim { it <= ' ' }
        // Each empty field gets its own error, so all three can be flagged on one tap.
        if (oldPass.isEmpty()) {
            metOldPassword.setError("Old password cannot be empty", null)
        }
        if (newPass.isEmpty()) {
            metNewPassword.setError("New password cannot be empty", null)
        }
        if (cnfrmPass.isEmpty()) {
            metConfirmPassword.setError("Confirm password cannot be empty", null)
        }

        if (oldPass.isNotEmpty() && newPass.isNotEmpty() && cnfrmPass.isNotEmpty()) {
            // Both fields are flagged on a mismatch, for example when the new password is "abc1"
            // and the confirmation is "abc2"; the old password is not compared with anything here.
            if (newPass == cnfrmPass && cnfrmPass.isNotEmpty()) {
                val map = HashMap<String, String>()
                // These map keys are the field names sent to the server, and only the new password
                // is sent, not the confirmation.
                map["old_password"] = oldPass
                map["password"] = newPass
                val btnChange = findViewById<MaterialButton>(R.id.btn)
                // Clearing the label and showing the progress bar mark the request as in flight;
                // the response and failure handlers put the label back and hide the bar.
                btnChange.text = ""
                val progress = findViewById<ProgressBar>(R.id.progressbar)
                progress.visibility = View.VISIBLE
                sendRequest(map)
            } else {
                metNewPassword.setError("Password doesn't match!", null)
                metConfirmPassword.setError("Password doesn't match!", null)
            }
        }
    }

    private fun sendRequest(map: HashMap<String, String>) {
        // Retrofit requires a base URL that ends in "/", which this path does.
        val url = "${baseURL}guestmanagers/password/"
        val retrofit = Retrofit.Builder().baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        val request = retrofit.create(ApiRequests::class.java)
        val call = request.changePasswordRequest(token, map)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful && response.body() != null) {
                    try {
                        // The body is read into a string once and parsed from that string, since
                        // an OkHttp body can be consumed only once.
                        val string = response.body()!!.string()
                        val jsonObject = JSONObject(string)
                        // The server reports success or failure in a JSON "error" flag even when
                        // the HTTP status is 2xx; both cases toast "detail", but only error ==
                        // false closes the screen.
                        val error = jsonObject.getBoolean("error")
                        val btnChange = findViewById<MaterialButton>(R.id.btn)
                        btnChange.text = resources.getString(R.string.txtChangePassword)
                        val progress = findViewById<ProgressBar>(R.id.progressbar)
                        progress.visibility = View.GONE
                        if (error) {
                            val message = jsonObject.getString("detail")
                            customToast.createToast("$message")
                        } else {
                            val message = jsonObject.getString("detail")
                            customToast.createToast("$message")
                            // Closing returns the user to the previous screen after a successful
                            // change.
                            finish()
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                } else {
                    // Non-2xx responses are expected to carry a JSON body with a "detail" message
                    // for the toast; the button comes back whatever the body holds.
                    try {
                        val btnChange = findViewById<MaterialButton>(R.id.btn)
                        btnChange.text = resources.getString(R.string.txtChangePassword)
                        val progress = findViewById<ProgressBar>(R.id.progressbar)
                        progress.visibility = View.GONE
                        // errorBody may be null, in which case the JSONObject constructor throws
                        // and the catch below handles it; the UI has already been restored by
                        // then.
                        val string = response.errorBody()?.string()
                        val jsonObject = JSONObject(string)
                        val message = jsonObject.getString("detail")
                        customToast.createToast("$message")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                // Only IOException, such as a network error, restores the button and shows the
                // offline toast.
                if (t is IOException) {
                    customToast.createToast("The internet connection appears to be offline.")
                    val btnChange = findViewById<MaterialButton>(R.id.btn)
                    btnChange.text = resources.getString(R.string.txtChangePassword)
                    val progress = findViewById<ProgressBar>(R.id.progressbar)
                    progress.visibility = View.GONE
                }
            }
        })
    }
}
