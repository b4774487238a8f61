/*
 * Looks up a typed code on the server as either a guest code or an authorized-personnel code, then
 * opens NewAlreadyVisitedActivity with the JSON reply. onCreate sets orientation and status bar,
 * then init loads the location id, user token, base URL and feature flag from the session helpers.
 * onClick debounces the two lookup buttons and calls sendGuestCodeToServer, which posts the code
 * with the location id. The fields baseURL, guestCode, locationId and token are set before a
 * request and read when the request is built, so init must run before any click.
 */
package com.solvitec.visitormanagement.guestCode

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.solvitec.visitormanagement.BuildConfig
import com.solvitec.visitormanagement.ApiRequests
import com.solvitec.visitormanagement.CustomDialog
import com.solvitec.visitormanagement.R
import com.solvitec.visitormanagement.UserSessions
import com.solvitec.visitormanagement.helper.CheckScreenSize
import com.solvitec.visitormanagement.helper.CustomToast
import com.solvitec.visitormanagement.helper.PinCodeEditText
import com.solvitec.visitormanagement.helper.URLClass
import com.solvitec.visitormanagement.newAlreadyVisited.NewAlreadyVisitedActivity
import com.solvitec.visitormanagement.session.FeatureSession
import com.solvitec.visitormanagement.session.LocationSessions
import java.io.IOException
import java.util.HashMap
import java.util.Locale
import kotlinx.android.synthetic.main.activity_code.*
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

class CodeActivity : AppCompatActivity(), View.OnClickListener {

    private lateinit var ic_arrow_back: ImageView
    private var baseURL: String = ""
    /**
     * Holds the uppercased field text of the latest lookup click; sendGuestCodeToServer sends it
     * under the source key.
     */
    private var guestCode: String = ""
    private var locationId: String = ""
    /**
     * Stays empty when the user session has no key, and is then passed to the request as is.
     */
    private var token: String = ""

    private lateinit var customToast: CustomToast
    private lateinit var customDialog: CustomDialog
    /**
     * Shared by both lookup buttons, so an accepted tap on one also blocks the other for 1000 ms.
     */
    private var mLastClickTime: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val mContext: Context = this@CodeActivity
        // Only screens reported as "normal" are locked to portrait; other sizes keep the default
        // orientation.
        if (CheckScreenSize.getSizeName(mContext) == "normal") {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // The check is strictly greater than M, so API 23 itself takes the else branch and gets
        // the fixed status bar colour instead of the light-bar flag.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor =
                ContextCompat.getColor(mContext, R.color.colorStatusBarColorBelowMarshmallow)
        }
        setContentView(R.layout.activity_code)
        // init reads views of the layout just set and assigns the lateinit ic_arrow_back, so it
        // must run before the listener is attached on the next line.
        init()
        ic_arrow_back.setOnClickListener(this)
        findViewById<PinCodeEditText>(R.id.pin_guest_code).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
                    root_layout.windowToken, 0
                )
                // Returning true consumes the Done action after hiding the keyboard; any other
                // action returns false and keeps its default handling.
                true
            } else {
                false
            }
        }
    }

    fun init() {
        val mContext: Context = this@CodeActivity
        val locationSessions = LocationSessions(mContext)
        val location = locationSessions.locationDetails
        // If the location map has no id, toString yields the text "null", and that text is what
        // gets sent as location_id.
        locationId = location["id"].toString()
        val userSessions = UserSessions(mContext)
        val user = userSessions.userDetails
        val key = user["key"]
        if (key != null) {
            token = "Token $key"
        }
        customDialog = CustomDialog(mContext)
        customToast = CustomToast(mContext)
        val url = URLClass(mContext)
        baseURL = url.appUrl()
        guest_code.setOnClickListener(this)
        authorized_personnel.setOnClickListener(this)
        pin_guest_code.inputType = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        pin_guest_code.isAllCaps = true
        // The AllCaps filter turns each typed letter uppercase as it is entered; onClick
        // uppercases the text again before sending.
        pin_guest_code.filters = arrayOf<InputFilter>(InputFilter.AllCaps())
        ic_arrow_back = findViewById(R.id.ic_arrow_back)

        val featureSession = FeatureSession(mContext)
        val featureDetails = featureSession.userDetails
        val authFeatureStatus = featureDetails["authps_enabled"].toString()
        // Only the exact string "true" shows the authorized-personnel button; a missing entry
        // becomes "null" and hides it.
        when (authFeatureStatus) {
            "true" -> {
                authorized_personnel_relative_layout.visibility = View.VISIBLE
            }
            else -> {
                authorized_personnel_relative_layout.visibility = View.GONE
            }
        }
    }

    @SuppressLint("NonConstantResourceId")
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.guest_code -> {
                // Debounce example: an accepted click at 5000 ms blocks a click at 5600 ms
                // (difference 600), while a click at 6100 ms passes.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return
                }
                mLastClickTime = SystemClock.elapsedRealtime()
                val url = "${baseURL}guests/find/"
                guestCode = pin_guest_code.text.toString().toUpperCase(Locale.getDefault())
                val checkCode = pin_guest_code.text.toString().toUpperCase(Locale.getDefault())
                // An empty string always has length 0, so this condition is true only for an empty
                // field; a non-empty code of any length is sent.
                if (checkCode.length != 5 && checkCode.isEmpty()) {
                    customToast.createToast("Guest code cannot be empty!!")
                } else {
                    // The source string becomes the request key for the code and, uppercased, the
                    // SOURCE extra of the next screen.
                    sendGuestCodeToServer("guest_code", url) // guest_code is the source
                }
            }
            R.id.authorized_personnel -> {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return
                }
                mLastClickTime = SystemClock.elapsedRealtime()
                val url = "${baseURL}authps/find/"
                guestCode = pin_guest_code.text.toString().toUpperCase(Locale.getDefault())
                val checkCode = pin_guest_code.text.toString().toUpperCase(Locale.getDefault())
                // Same check as for guest codes, so only an empty field is rejected.
                if (checkCode.length != 5 && checkCode.isEmpty()) {
                    customToast.createToast("Code for Authorization personnel cannot be empty!!")
                } else {
                    sendGuestCodeToServer("auth_code", url)
                }
            }
            R.id.ic_arrow_back -> {
                this.finish()
            }
        }
    }

    private fun sendGuestCodeToServer(source: String, url: String) {
        // A new client is built per request with the full find URL as base; it ends in "find/",
        // which Retrofit needs for a base URL. Bodies are logged only in debug builds.
        val retrofit: Retrofit =
            Retrofit.Builder().baseUrl(url).addConverterFactory(GsonConverterFactory.create())
                .client(
                    OkHttpClient.Builder().addInterceptor(
                            HttpLoggingInterceptor().setLevel(if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE)
                        ).build()
                ).build()
        val api: ApiRequests = retrofit.create(ApiRequests::class.java)
        val map = HashMap<String, String>()
        // Example body: {"guest_code": "AB12C", "location_id": "7"}, or auth_code as the key for
        // the personnel lookup.
        map[source] = guestCode
        map["location_id"] = locationId
        val call = api.postCode(token, map)
        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {
                if (response.isSuccessful && response.body() != null) {
                    // string() consumes the response body, so it is read only once and then kept
                    // as a JSONObject.
                    val res = JSONObject(response.body()?.string())
                    val bundle = Bundle()
                    val intent = Intent(this@CodeActivity, NewAlreadyVisitedActivity::class.java)
                    // The extra is "GUEST_CODE" or "AUTH_CODE", which tells the next screen which
                    // lookup produced the data.
                    intent.putExtra("SOURCE", source.toUpperCase(Locale.getDefault()))
                    bundle.putString("DATA", res.toString())
                    // The reply is passed as JSON text inside a Bundle stored under "BUNDLE", not
                    // as a direct extra.
                    intent.putExtra("BUNDLE", bundle)
                    startActivity(intent)
                    pin_guest_code.setText("")
                } else {
                    try {
                        // The error body's "detail" field is shown in a dialog; if it is not JSON
                        // or lacks "detail", the JSONException is caught, nothing is shown and the
                        // field keeps its text.
                        val res = JSONObject(response.errorBody()?.string())
                        customDialog.universalDialog("Error",
                            res.getString("detail"),
                            false,
                            false,
                            "Ok",
                            "",
                            object : CustomDialog.AlertDialogCallback {
                                override fun buttonPressed(whichButton: String?, caseNo: String?) {
                                    // The dialog has one button labelled "Ok"; only a "TOP" press
                                    // dismisses it.
                                    if (whichButton == "TOP") {
                                        customDialog.dismissDialog()
                                    }
                                }
                            })
                        pin_guest_code.setText("")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                // Only IOException failures, such as no connection, are reported to the user;
                // other failures produce no message.
                if (t is IOException) {
                    customToast.createToast("The internet connection appears to be offline.")
                }
            }
        })
    }
}
