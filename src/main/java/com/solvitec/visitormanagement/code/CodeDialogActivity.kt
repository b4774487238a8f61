/*
 * Shows a dialog anchored to the top of the screen where the visitor types or scans a code, then
 * looks that code up on the server. onCreate loads session data through initViews, fills the field
 * from the CODE extra and wires the buttons. The proceed button picks a guest or auth lookup from
 * the switch, and sendGuestCodeToServer posts the code with the location id. A successful reply is
 * passed as JSON to NewAlreadyVisitedActivity and the dialog closes. An error reply shows its
 * detail text and clears the field.
 */
package com.solvitec.visitormanagement.code

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import com.solvitec.visitormanagement.BuildConfig
import com.solvitec.visitormanagement.ApiRequests
import com.solvitec.visitormanagement.CustomDialog
import com.solvitec.visitormanagement.R
import com.solvitec.visitormanagement.UserSessions
import com.solvitec.visitormanagement.helper.CustomToast
import com.solvitec.visitormanagement.helper.URLClass
import com.solvitec.visitormanagement.newAlreadyVisited.NewAlreadyVisitedActivity
import com.solvitec.visitormanagement.scan.QRScannerActivity
import com.solvitec.visitormanagement.session.FeatureSession
import com.solvitec.visitormanagement.session.LocationSessions
import kotlinx.android.synthetic.main.activity_code_dialog.*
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
import java.util.Locale

class CodeDialogActivity : Activity() {

    private var isMemberSelected = false
    /**
     * Mirrors the auth switch; true sends the code as an auth code to the authps endpoint instead
     * of the guests one.
     */
    private var switchState = false
    private var locationId = ""
    private var token = ""
    /**
     * Holds the uppercased text at send time; sendGuestCodeToServer reads it rather than taking a
     * parameter, so the click handler must set it before calling.
     */
    private var guestCode: String? = ""
    private var baseURL = ""
    private lateinit var customDialog: CustomDialog
    private lateinit var customToast: CustomToast

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_code_dialog)

        // for dialog layout position style start
        val windowParams = window.attributes
        // Anchors the window to the top and shifts it down 72 pixels, with a transparent decor so
        // only the layout's own background shows.
        windowParams.gravity = Gravity.TOP
        windowParams.y = 72
        window.attributes = windowParams
        window.decorView.setBackgroundResource(android.R.color.transparent)
        // end

        initViews()

        btn.text = resources.getString(R.string.txtProceed)

        // Forwarded to the scanner as "USER" so it knows whether a member was selected.
        isMemberSelected = intent.getBooleanExtra("SELECTED_MEMBER", false)

        guestCode = intent.getStringExtra("CODE")
        otp_view.setText(guestCode)

        auth_switch.setOnCheckedChangeListener { _, isChecked ->
            switchState = isChecked
        }

        tv_close.setOnClickListener {
            finish()
        }

        btn.setOnClickListener {
            // Example: with the switch on, the key is auth_code and the URL is baseURL plus
            // authps/find/; with it off, guest_code and guests/find/.
            val source = if (switchState) "auth_code" else "guest_code"
            val url = if (switchState) baseURL + "authps/find/" else baseURL + "guests/find/"

            guestCode = otp_view.text.toString().toUpperCase(Locale.getDefault())
            // Any non-empty code passes this test, so a five-character code is not required.
            if ((guestCode!!.length == 5) || (guestCode!!.isNotEmpty())) {
                sendGuestCodeToServer(source, url)
            } else {
                customToast.createToast("Guest code cannot be empty!!")
            }
        }

        // The scanner opens a new code dialog with the scanned code, so this one closes.
        ic_scan.setOnClickListener {
            startActivity(
                Intent(this, QRScannerActivity::class.java)
                    .putExtra("USER", isMemberSelected)
                    .putExtra("TYPE", "CHECK_IN")
            )
            finish()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun initViews() {
        val locationDetails = LocationSessions(this).locationDetails
        locationId = locationDetails["id"].toString()

        val userSessions = UserSessions(this)
        val user = userSessions.userDetails
        val key = user["key"]
        // The Authorization value is set only when the user session holds a key.
        if (key != null) {
            token = "Token $key"
        }

        customDialog = CustomDialog(this)
        customToast = CustomToast(this)
        baseURL = URLClass(this).appUrl()

        // The input type, all-caps setting and AllCaps filter together force uppercase entry; the
        // click handler also uppercases with the default locale.
        otp_view.inputType = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        otp_view.setAllCaps(true)
        otp_view.filters = arrayOf(InputFilter.AllCaps())

        val featureSession = FeatureSession(this).userDetails
        val authpsState = featureSession["authps_enabled"].toString()

        // The auth switch row appears only when the stored feature value reads exactly "true".
        when(authpsState) {
            "true" -> auth_ps_layout.visibility = View.VISIBLE
            else -> auth_ps_layout.visibility = View.GONE
        }
    }

    private fun sendGuestCodeToServer(source: String, url: String) {
        // A new Retrofit and OkHttp client is built for every request, with the chosen find URL as
        // its base.
        val retrofit = Retrofit.Builder()
            .baseUrl(url)
            .addConverterFactory(GsonConverterFactory.create())
            .client(
                OkHttpClient.Builder()
                    .addInterceptor(HttpLoggingInterceptor().apply {
                        // Logs request and response bodies only in debug builds, and hides the
                        // Authorization header from the log.
                        level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
                        redactHeader("Authorization")
                    })
                    .build()
            )
            .build()

        val postCodeRequest = retrofit.create(ApiRequests::class.java)
        // The body has two entries, for example guest_code=AB12C plus location_id from the
        // location session.
        val codeField = HashMap<String, String>()
        codeField[source] = guestCode!!
        codeField["location_id"] = locationId

        val call = postCodeRequest.postCode(token, codeField)
        call.enqueue(object : Callback<ResponseBody?> {
            @SuppressLint("SetTextI18n")
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                if (response.isSuccessful && response.body() != null) {
                    // The body is read once here. The parsed JSON is serialised back into the
                    // bundle under DATA, and SOURCE carries the uppercased key, for example
                    // GUEST_CODE.
                    val stringData = response.body()!!.string()
                    val jsonData = JSONObject(stringData)

                    val bundle = Bundle()
                    val intent = Intent(this@CodeDialogActivity, NewAlreadyVisitedActivity::class.java)
                    intent.putExtra("SOURCE", source.toUpperCase(Locale.getDefault()))
                    bundle.putString("DATA", jsonData.toString())
                    intent.putExtra("BUNDLE", bundle)
                    startActivity(intent)

                    otp_view.setText("")
                    finish()
                } else {
                    try {
                        // Error replies are expected to carry a detail field, whose text fills a
                        // one-button dialog; pressing its TOP button dismisses it. A reply that is
                        // not such JSON only prints the stack trace, so the user sees no message.
                        val jObjError = JSONObject(response.errorBody()!!.string())
                        customDialog.universalDialog(
                            "Error",
                            ""+jObjError.getString("detail"),false, false,
                            "Ok", "",
                            object : CustomDialog.AlertDialogCallback {
                                override fun buttonPressed(
                                    buttonType: String?,
                                    textFromEditText: String?
                                ) {
                                    when(buttonType) {
                                        "TOP" -> customDialog.dismissDialog()
                                    }
                                }
                            })
                        // Clears the field so the next attempt starts empty.
                        otp_view.setText("")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                // Only network I/O failures show the offline toast; any other failure ends without
                // a message.
                if (t is IOException)
                    customToast.createToast("The internet connection appears to be offline.")
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // For request code 123 with RESULT_OK, puts the returned CODE extra into the field; other
        // request codes and cancelled results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                123 -> {
                    if (data!=null) {
                        val result: String? = data.getStringExtra("CODE")
                        otp_view.setText(result)
                    }
                }
            }
        }
    }
}
