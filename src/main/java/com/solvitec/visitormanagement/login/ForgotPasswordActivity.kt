/*
 * Lets a user request a password reset by email. onCreate sets up the screen and the button, and
 * the click handler checks the input before calling sendForgotPasswordRequest. That method posts
 * the username with a fixed user type, and its callback shows the server's "detail" text as a
 * toast. The button label and the progress bar act as shared loading state: the label is cleared
 * and the bar shown before the request, then both are reset in the response paths and on IO
 * failures.
 */
package com.solvitec.visitormanagement.login

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.solvitec.visitormanagement.BuildConfig
import com.solvitec.visitormanagement.ApiRequests
import com.solvitec.visitormanagement.R
import com.solvitec.visitormanagement.helper.CheckScreenSize
import com.solvitec.visitormanagement.helper.CustomToast
import com.solvitec.visitormanagement.helper.EmailValidator
import com.solvitec.visitormanagement.helper.URLClass
import com.google.android.material.textfield.TextInputEditText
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
import java.util.HashMap

class ForgotPasswordActivity : AppCompatActivity() {

    private lateinit var btnForgotPassword: Button
    /**
     * Set in onCreate and read by sendForgotPasswordRequest, which appends the endpoint path, so
     * onCreate must run first.
     */
    private var baseURL = ""
    private lateinit var customToast: CustomToast
    private lateinit var metForgotPassword: TextInputEditText
    private lateinit var btnProgressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only screens that CheckScreenSize reports as "normal" are locked to portrait; other
        // sizes keep rotating.
        if (CheckScreenSize.getSizeName(this) == "normal") {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // SDK_INT > M means API 24 and up get dark status-bar icons, API 21 to 23 get a fixed
        // status-bar colour instead, and below 21 neither is set.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            val window = window
            val decorView = window.decorView
            // Assigning rather than OR-ing replaces any other system UI visibility flags already
            // on the decor view.
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            val window = window
            window.statusBarColor = resources.getColor(R.color.colorStatusBarColorBelowMarshmallow)
        }
        setContentView(R.layout.activity_forgot_password)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = "Reset Password"
        toolbar.setNavigationIcon(R.drawable.ic_arrow_black)
        toolbar.setNavigationOnClickListener { finish() }

        baseURL = URLClass(this).appUrl()
        customToast = CustomToast(this)
        metForgotPassword = findViewById(R.id.met_forgot_password)
        btnForgotPassword = findViewById(R.id.btn)
        btnProgressBar = findViewById(R.id.progressbar)

        // This is the same string the callbacks restore, so the label reads the same before and
        // after a request.
        btnForgotPassword.text = resources.getString(R.string.txtResetBtn)
        btnForgotPassword.setOnClickListener {
            val emailOrMobile = metForgotPassword.text.toString().trim()
            // The input is trimmed first, so whitespace-only input such as "   " counts as empty
            // and gets this error without a request.
            if (emailOrMobile.isEmpty())
                metForgotPassword.setError(
                    "Field cannot be empty!!", ContextCompat.getDrawable(
                        this@ForgotPasswordActivity,
                        R.drawable.ic_info
                    )
                )
            if (emailOrMobile.isNotEmpty()) {
                // A request is made only for valid email input; anything else gets an invalid-email
                // error.
                if (EmailValidator().isValidEmail(emailOrMobile)) {
                    val details = HashMap<String, String>()
                    details["username"] = emailOrMobile
                    details["user_type"] = "Guest Manager"
                    // The progress bar shows in place of the cleared label while the request is
                    // pending.
                    btnForgotPassword.text = ""
                    btnProgressBar.visibility = View.VISIBLE
                    sendForgotPasswordRequest(details)
                } else
                    metForgotPassword.setError(
                        "Please enter a valid email", ContextCompat.getDrawable(
                            this@ForgotPasswordActivity,
                            R.drawable.ic_info
                        )
                    )
            }
        }

    }

    private fun sendForgotPasswordRequest(details: HashMap<String, String>) {
        // Retrofit needs a base URL ending in "/", and this literal does. baseURL must also end in
        // "/" for the path to join, so a base of "x/" gives "x/accounts/forgot-password/".
        val forgotPasswordURL = "${baseURL}accounts/forgot-password/"
        // Debug builds log the full request and response, including the username sent.
        val okHttpClient = OkHttpClient.Builder()
            .addInterceptor(HttpLoggingInterceptor().setLevel(if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE))
            .build()

        // A new OkHttp client and Retrofit instance are built for every request.
        val retrofit = Retrofit.Builder()
            .baseUrl(forgotPasswordURL)
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClient)
            .build()

        val apiRequests = retrofit.create(ApiRequests::class.java)

        val call = apiRequests.forgotPassword(details)
        // enqueue returns at once. On Android, Retrofit runs these callbacks on the main thread,
        // so they can update views directly.
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                if (response.isSuccessful && response.body() != null) {
                    // A response body can be read only once, so it is read into a string before
                    // parsing.
                    val data = response.body()!!.string()
                    btnForgotPassword.text = resources.getString(R.string.txtResetBtn)
                    btnProgressBar.visibility = View.GONE
                    try {
                        val jsonObject = JSONObject(data)

                        // Both branches toast "detail". If "error" or "detail" is missing or has
                        // the wrong type, JSONException is caught and only logged, so no toast
                        // appears.
                        val error = jsonObject.getBoolean("error")

                        if (!error) {
                            val message = jsonObject.getString("detail")
                            customToast.createToast(message)
                        } else {
                            val message = jsonObject.getString("detail")
                            customToast.createToast(message)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                } else {
                    try {
                        btnForgotPassword.text = resources.getString(R.string.txtResetBtn)
                        btnProgressBar.visibility = View.GONE

                        // Non-2xx responses and successful ones with no body end up here, and the
                        // error body's "detail" is shown.
                        val jsonObject = JSONObject(response.errorBody()?.string())
                        val message = jsonObject.getString("detail")
                        customToast.createToast(message)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                // Failures that are IOExceptions, such as no connection or a timeout, reset the
                // button and show the offline message.
                if (t is IOException) {
                    btnForgotPassword.text = resources.getString(R.string.txtResetBtn)
                    btnProgressBar.visibility = View.GONE
                    customToast.createToast("The internet connection appears to be offline.")
                }
            }
        })
    }
}
