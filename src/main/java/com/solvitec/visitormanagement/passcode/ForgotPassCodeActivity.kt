/*
 * Re-verifies the user by signing in with their account email and password, and on success sends
 * them to SetupPassCode to choose a new passcode. onCreate fills the email field from UserSessions
 * and locks it, so only the password is typed. validation marks empty or malformed input and, when
 * both pass, shows the progress bar and calls userLoginRequest. That method posts the credentials
 * through Retrofit. In its callback it restores the button text and hides the progress bar, then
 * either shows the server's message or moves on.
 */
package com.solvitec.visitormanagement.passcode

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.solvitec.visitormanagement.ApiRequests
import com.solvitec.visitormanagement.BaseActivity
import com.solvitec.visitormanagement.R
import com.solvitec.visitormanagement.UserSessions
import com.solvitec.visitormanagement.helper.EmailValidator
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.rengwuxian.materialedittext.MaterialEditText
import com.rengwuxian.materialedittext.validation.RegexpValidator
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException

class ForgotPassCodeActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme()
        setContentView(R.layout.activity_forgot_passcode)
        // The hint renders "Email" in grey followed by a red asterisk through HTML font tags.
        findViewById<MaterialEditText>(R.id.met_email_address).hint = Html.fromHtml("<font color=#AAAAAA>Email </font> <font color=#e74c3c>*</font>")
        findViewById<MaterialButton>(R.id.btn).setOnClickListener {
            validation()
        }
        findViewById<MaterialButton>(R.id.btn).text = resources.getString(R.string.txtSetPasscode)
        findViewById<TextView>(R.id.tv_title).text = resources.getString(R.string.txtForgotPasscode)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        // The email comes from the user session rather than from typing, and the field is disabled
        // just below.
        val emailFromSession = UserSessions(this).userDetails["email"] as String?
        findViewById<MaterialEditText>(R.id.met_email_address).setText(SpannableStringBuilder(emailFromSession))
        findViewById<MaterialEditText>(R.id.met_email_address).isEnabled = false
    }

    private fun validation() {
        val emailAddress = findViewById<MaterialEditText>(R.id.met_email_address).text.toString().trim()
        val password = findViewById<TextInputEditText>(R.id.et_password).text.toString().trim()
        if (emailAddress.isEmpty()) {
            findViewById<MaterialEditText>(R.id.met_email_address).validateWith(RegexpValidator("Email cannot be empty", " "))
        }
        if (password.isEmpty()) {
            findViewById<TextInputEditText>(R.id.et_password).setError("Password cannot be empty", null)
        }
        //Checking only for Email
        val emailValidator = EmailValidator()
        // The format check runs regardless of the empty checks above.
        if (!emailValidator.isValidEmail(emailAddress)) {
            findViewById<MaterialEditText>(R.id.met_email_address)?.validateWith(RegexpValidator("Please enter a valid email", " "))
        }
        if (emailAddress.isNotEmpty() && password.isNotEmpty()) {
            if (emailValidator.isValidEmail(emailAddress) && password.isNotEmpty()) {
                // Keys "username" and "password" form the sign-in body, with the session email
                // used as the username.
                val requestBody: HashMap<String, String?> = HashMap()
                requestBody["username"] = emailAddress
                requestBody["password"] = password
                // Button text is cleared while the progress bar shows, so the spinner replaces the
                // label until the callback puts the label back.
                findViewById<MaterialButton>(R.id.btn).text = ""
                findViewById<ProgressBar>(R.id.progressbar).visibility = View.VISIBLE
                userLoginRequest(requestBody)
            } else {
                customToast.createToast("please enter valid email")
            }
        }

    }

    private fun userLoginRequest(requestBody: HashMap<String, String?>) {
        // The URL ends in a slash, which Retrofit's baseUrl requires.
        val url = baseURL + "guestmanagers/signin-token/"
        // Request bodies carry credentials, so only request/response lines are logged
        val interceptor = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }
        val retrofit = Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpClient.Builder().addInterceptor(interceptor).build())
                .build()
        val service = retrofit.create<ApiRequests>(ApiRequests::class.java)
        val responseBodyCall = service.userLoginRequests(requestBody)
        // enqueue runs the call off the main thread, and Retrofit on Android delivers these
        // callbacks on the main thread, so views can be updated here.
        responseBodyCall.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // Taken for failed HTTP statuses; the error body is read as JSON and its "detail"
                // string is shown as a toast.
                if (!response.isSuccessful && response.body() == null) {
                    try {
                        findViewById<MaterialButton>(R.id.btn).text = resources.getString(R.string.txtSetPasscode)
                        findViewById<ProgressBar>(R.id.progressbar).visibility = View.GONE
                        // error case
                        val errorBody = response.errorBody()?.string()
                        val jsonObject = JSONObject(errorBody)
                        customToast.createToast(jsonObject.getString("detail"))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                } else {
                    // A successful response carries JSON with a boolean "error" flag: false leads
                    // to passcode setup, true shows the "detail" message.
                    val responseBody = response.body()!!.string()
                    val jsonObj = JSONObject(responseBody)
                    val error = jsonObj.getBoolean("error")
                    findViewById<MaterialButton>(R.id.btn).text = resources.getString(R.string.txtSetPasscode)
                    findViewById<ProgressBar>(R.id.progressbar).visibility = View.GONE
                    if (!error) {
                        val intent = Intent(this@ForgotPassCodeActivity, SetupPassCode::class.java)
                        // SOURCE tells SetupPassCode the request came from the forgot flow; finish
                        // removes this screen so back doesn't return to it.
                        intent.putExtra("SOURCE", "FORGOT_PASSCODE")
                        startActivity(intent)
                        finish()

                    } else {
                        // show the server's error message
                        customToast.createToast(jsonObj.getString("detail"))
                    }
                }
            }

            // I/O failures, such as having no connection, reset the button and progress bar and
            // show an offline message.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                if (t is IOException) {
                    findViewById<MaterialButton>(R.id.btn).text = resources.getString(R.string.txtSetPasscode)
                    findViewById<ProgressBar>(R.id.progressbar).visibility = View.GONE
                    customToast.createToast("The internet connection appears to be offline.")
                }
            }
        })
    }

}
