/*
 * Runs the sign-in screen. On creation it requests the tenant's feature flags into FeatureSession,
 * reads the stored space domain from AppUrlSession, shows a locally cached logo and fills a
 * horizontal row of email-domain suggestions. Submitting, either with the button or the keyboard's
 * Done action, validates the fields, posts the device details, and then checks that the device is
 * registered before the credentials are sent. A successful sign-in stores the user in UserSessions
 * and opens LocationPassCodeSetUp. The progress bar and the button label are shared state that
 * each network callback resets on most of its exit paths.
 */
package com.solvitec.visitormanagement.login

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solvitec.visitormanagement.BuildConfig
import com.solvitec.visitormanagement.ApiRequests
import com.solvitec.visitormanagement.AppUrlActivity
import com.solvitec.visitormanagement.BaseActivity
import com.solvitec.visitormanagement.R
import com.solvitec.visitormanagement.UserSessions
import com.solvitec.visitormanagement.backgroundService.ActivityDialogForCheckDevices
import com.solvitec.visitormanagement.helper.EmailValidator
import com.solvitec.visitormanagement.helper.RecyclerViewItemDecorator
import com.solvitec.visitormanagement.locationPassCode.LocationPassCodeSetUp
import com.solvitec.visitormanagement.session.AppUrlSession
import com.solvitec.visitormanagement.session.FeatureSession
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import java.io.File
import java.io.IOException
import java.net.NetworkInterface
import java.util.Collections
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

/**
 * Handles clicks on its own views and taps on the suggestion items, since it is passed to
 * SuggestionAdapter as the listener.
 */
class LoginScreen : BaseActivity(), View.OnClickListener,
    OnContentClickListener<SignInSuggestionModel> {

    /**
     * Written only after a successful sign-in response that has "error" set to false.
     */
    private lateinit var userSession: UserSessions
    /**
     * Filled asynchronously by checkFeatureRequest, so its values may not be stored yet while the
     * screen is first shown.
     */
    private lateinit var featureSession: FeatureSession
    /**
     * Used as a path segment in the device-details URL built by sendPhoneDetails.
     */
    private var appUrlDomain = ""
    /**
     * Holds the same stored value as appUrlDomain and is used to build the first three
     * suggestions.
     */
    private var domainName = ""

    /**
     * setContentView must run before init, because init looks up views. init must run before
     * suggestionViews, because domainName is only set there.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme()
        setContentView(R.layout.activity_login_screen)
        init()
        findViewById<MaterialButton>(R.id.btn).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_forgot_password).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_not_your_space).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.find_login_credential).setOnClickListener(this)
        // The password field's Done action submits the form the same way the button does. Other
        // actions return false so the keyboard's default handling still applies.
        findViewById<TextInputEditText>(R.id.met_user_password).setOnEditorActionListener(object :
            TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                return when (actionId) {
                    EditorInfo.IME_ACTION_DONE -> {
                        hideKeyboard()
                        validation()
                        true
                    }
                    else -> {
                        false
                    }
                }
            }
        })
        getTenantLogo()

        findViewById<RecyclerView>(R.id.rv_suggestion).apply {
            layoutManager = LinearLayoutManager(this@LoginScreen, RecyclerView.HORIZONTAL, false)
        }

        findViewById<RecyclerView>(R.id.rv_suggestion).run {
            addItemDecoration(RecyclerViewItemDecorator(12, 0))
        }

        // The adapter is attached last, after the layout manager and decoration are set on the
        // same RecyclerView.
        suggestionViews()
    }

    /**
     * Creates the sessions and starts the feature request. The request is only enqueued here and
     * its response arrives later on the callback.
     */
    private fun init() {
        userSession = UserSessions(this)
        findViewById<ImageView>(R.id.iv_proceed).apply {
            clipToOutline = true
        }
        featureSession = FeatureSession(this)
        checkFeatureRequest()
        val appUrlSession = AppUrlSession(this)
        val appUrlStatus: HashMap<String, Any> = appUrlSession.getAppUrlStatus()
        // A missing "spaceDomainGuest" key makes get return null, and null.toString() in Kotlin
        // yields the text "null", which then flows into the URL and the suggestions.
        appUrlDomain = appUrlStatus["spaceDomainGuest"].toString()
        domainName  = appUrlStatus["spaceDomainGuest"].toString()
    }

    /**
     * A null view gives a null id, which matches no branch, so the click is ignored.
     */
    override fun onClick(view: View?) {
        val id = view?.id
        when {
            id == R.id.btn -> {
                validation()
            }
            id == R.id.tv_not_your_space -> {
                startActivity(Intent(this@LoginScreen, AppUrlActivity::class.java))
            }
            id == R.id.tv_forgot_password -> {
                forgotPassword()
            }
            id == R.id.find_login_credential -> {
                // Shows a details dialog that uses the guest-manager drawable; no network call is
                // involved.
                customDialog.showDetailsDialog(this, R.drawable.iv_guest_manager)
            }
        }

    }

    /**
     * Checks the two fields and starts the sign-in chain. Each empty field gets its own error, so
     * both can be flagged at once.
     */
    private fun validation() {
        // Runs on every attempt, before any field check, so device details are posted even when
        // the form is rejected.
        sendPhoneDetails()
        val userName: String = findViewById<TextInputEditText>(R.id.met_user_name).text.toString().trim()
        val userPassWord: String = findViewById<TextInputEditText>(R.id.met_user_password).text.toString().trim()
        if (userName.isEmpty())
            findViewById<TextInputEditText>(R.id.met_user_name).error =
                "Username cannot be empty!!"
        if (userPassWord.isEmpty())
            findViewById<TextInputEditText>(R.id.met_user_password).error =
                "Password cannot be empty!!"
        if (userName.isNotEmpty() && userPassWord.isNotEmpty()) {
            // A user name that EmailValidator rejects shows a toast and leaves the button and
            // progress bar untouched.
            if (EmailValidator().isValidEmail(userName) && userPassWord.isNotEmpty()) {
                val userNameHash = HashMap<String, String>()
                userNameHash["username"] = userName
                userNameHash["password"] = userPassWord
                // The progress bar is shown and the button label is cleared until a callback in
                // checkDeviceRegistered or userLoginRequest restores them.
                findViewById<ProgressBar>(R.id.progressbar).visibility = View.VISIBLE
                findViewById<MaterialButton>(R.id.btn).text = ""
                // Credentials are not sent directly. They travel through the device check, which
                // only calls userLoginRequest when the device passes.
                checkDeviceRegistered(userNameHash)
            } else {
                customToast.createToast("please enter valid email")
            }
        }
    }

    /**
     * Builds a new Retrofit client for each call, with the endpoint path in the base URL and BASIC
     * logging in every build type. It sends the username and password map.
     */
    private fun userLoginRequest(userDetailsMap: HashMap<String, String>) {
        val url = "${baseURL}guestmanagers/signin-token/"
        val retrofit = Retrofit.Builder()
            .baseUrl(url)
            .addConverterFactory(GsonConverterFactory.create())
            .client(
                OkHttpClient.Builder()
                    .addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC)).build()
            )
            .build()
        val getResponse: ApiRequests = retrofit.create(ApiRequests::class.java)
        val call: Call<ResponseBody> = getResponse.userLoginRequests(userDetailsMap)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful && response.body() != null) {
                    // A response body can be read only once, so it is stored before it is parsed.
                    val response = response.body()!!.string()
                    val jsonObject = JSONObject(response)
                    // The body can be a 2xx response and still carry "error": true. In that case
                    // the button comes back and "detail" is shown.
                    if (!jsonObject.getBoolean("error")) {
                        // Stores slug, name, id, key and email from the response. The session must
                        // be written before LocationPassCodeSetUp is started.
                        userSession.createLoginSession(
                            jsonObject.getString("slug"),
                            jsonObject.getString("name"),
                            jsonObject.getString("id"),
                            jsonObject.getString("key"),
                            jsonObject.getString("email")
                        )
                        findViewById<ProgressBar>(R.id.progressbar).visibility = View.GONE
                        findViewById<MaterialButton>(R.id.btn).text = resources.getString(R.string.txtSignIn)
                        val intent = Intent(this@LoginScreen, LocationPassCodeSetUp::class.java)
                        intent.putExtra("SOURCE", "LOGIN")
                        startActivity(intent)
                        // The screen is finished so that Back does not return to the login form.
                        // The success toast still shows after finish.
                        finish()
                        customToast.createToast(jsonObject.getString("detail"))
                    } else {
                        findViewById<ProgressBar>(R.id.progressbar).visibility = View.GONE
                        findViewById<MaterialButton>(R.id.btn).text = resources.getString(R.string.txtSignIn)
                        customToast.createToast(jsonObject.getString("detail"))
                    }
                } else {
                    // For non-2xx codes the button is restored before the error body is parsed, so
                    // a body that is not JSON still leaves the form usable.
                    try {
                        findViewById<ProgressBar>(R.id.progressbar).visibility = View.GONE
                        findViewById<MaterialButton>(R.id.btn).text = resources.getString(R.string.txtSignIn)
                        val jsonObject = JSONObject(response.errorBody()?.string())
                        customToast.createToast(jsonObject.getString("detail"))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                // Only an IOException resets the button and shows the offline message. Other
                // throwables cause no UI change here.
                if (t is IOException) {
                    findViewById<ProgressBar>(R.id.progressbar).visibility = View.GONE
                    findViewById<MaterialButton>(R.id.btn).text = resources.getString(R.string.txtSignIn)
                    customToast.createToast("The internet connection appears to be offline.")
                }
            }

        })
    }

    private fun forgotPassword() {
        val intentForgotOtp = Intent(this@LoginScreen, ForgotPasswordActivity::class.java)
        startActivity(intentForgotOtp)
    }

    /**
     * Sends the Wi-Fi MAC, when one is found, and the ANDROID_ID to the device check. It holds the
     * credentials map until the answer decides whether to sign in.
     */
    private fun checkDeviceRegistered(userDetailsMap: HashMap<String, String>) {
        val url = "${baseURL}management/devices/check/"
        val retrofit = Retrofit.Builder()
            .baseUrl(url)
            .addConverterFactory(GsonConverterFactory.create())
            .client(
                OkHttpClient.Builder()
                    .addInterceptor(HttpLoggingInterceptor().setLevel(if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE)).build()
            )
            .build()
        val getResponse: ApiRequests = retrofit.create(ApiRequests::class.java)
        val currentDeviceMap = HashMap<String, String>()
        // macAddress is a computed property, so this check and the assignment below each enumerate
        // the network interfaces.
        if (macAddress != "") {
            currentDeviceMap["mac"] = macAddress
        }

        val androidId: String = Settings.Secure.getString(
            contentResolver,
            Settings.Secure.ANDROID_ID
        )
        currentDeviceMap["device_id"] = androidId
        val call: Call<ResponseBody?>? = getResponse.devicesCheck(currentDeviceMap)
        call!!.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                if (response.isSuccessful) {
                    try {
                        val responseBody = response.body()!!.string()
                        val responseJSON = JSONObject(responseBody)
                        val isError = responseJSON.getBoolean("error")
                        // "error" true means the device did not pass. The button is restored and
                        // the device dialog opens with SOURCE "LOGIN_SCREEN", and the credentials
                        // are never sent.
                        if (isError){
                            findViewById<ProgressBar>(R.id.progressbar).visibility = View.GONE
                            findViewById<MaterialButton>(R.id.btn).text = resources.getString(R.string.txtSignIn)
                            startActivity(Intent(this@LoginScreen,ActivityDialogForCheckDevices::class.java).putExtra("SOURCE","LOGIN_SCREEN"))
                        }else{
                            // The credentials map passes through unchanged to the sign-in request.
                            userLoginRequest(userDetailsMap)
                        }
                    } catch (ex: JSONException) {
                        ex.printStackTrace()
                    } catch (ex: IOException) {
                        ex.printStackTrace()
                    }
                } else {
                    val jsonObject: JSONObject
                    try {
                        // The toast runs before the UI reset, so an error body that is not JSON
                        // skips both.
                        jsonObject = JSONObject(response.errorBody()?.string())
                        customToast.createToast(jsonObject.getString("detail"))
                        findViewById<ProgressBar>(R.id.progressbar).visibility = View.GONE
                        findViewById<MaterialButton>(R.id.btn).text = resources.getString(R.string.txtSignIn)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }

            // Any transport failure restores the button but shows no message.
            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                findViewById<ProgressBar>(R.id.progressbar).visibility = View.GONE
                findViewById<MaterialButton>(R.id.btn).text = resources.getString(R.string.txtSignIn)
            }
        })
    }

    /**
     * Looks only at the interface named "wlan0" and formats its hardware address. No match, a null
     * address or any exception yields "", and callers then leave out the "mac" key.
     */
    private val macAddress: String
        get() {
            try {
                for (ni in Collections.list(
                    NetworkInterface.getNetworkInterfaces()
                )) {
                    if (!ni.name.equals("wlan0", ignoreCase = true)) continue
                    val macBytes = ni.hardwareAddress ?: return ""
                    val address = StringBuilder()
                    for (b in macBytes) {
                        // %02X on a negative byte adds 256, so -1 prints "FF". The bytes 0x0A and
                        // 0x1B become "0A:1B:" before the trailing colon is removed.
                        address.append(String.format("%02X:", b))
                    }
                    if (address.isNotEmpty()) {
                        address.deleteCharAt(address.length - 1)
                    }
                    return address.toString()
                }
            } catch (ignored: Exception) {
            }
            return ""
        }

    /**
     * Fetches the guest feature flags and stores them in FeatureSession. A failure, or a non-2xx
     * reply, writes nothing.
     */
    private fun checkFeatureRequest() {
        val url = "${baseURL}check-features-guest/"
        val retrofit = Retrofit.Builder()
            .baseUrl(url)
            .addConverterFactory(GsonConverterFactory.create())
            .client(
                OkHttpClient.Builder()
                    .addInterceptor(HttpLoggingInterceptor().setLevel(if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE)).build()
            )
            .build()
        val getResponse: ApiRequests = retrofit.create(ApiRequests::class.java)
        val call: Call<ResponseBody?>? = getResponse.appUrlCall()
        call!!.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                if (response.isSuccessful && response.body() != null) {
                    val response = response.body()!!.string()
                    val jsonObject = JSONObject(response)
                    // getString turns non-string JSON values into text, so a boolean true is
                    // stored as "true". All fifteen keys must be present in the response.
                    featureSession.createFeatureSession(
                        jsonObject.getString("evacuation_mgmt_enabled"),
                        jsonObject.getString("delivery_enabled"),
                        jsonObject.getString("authps_enabled"),
                        jsonObject.getString("nda_sign_enabled"),
                        jsonObject.getString("passcode_enabled"),
                        jsonObject.getString("tower_mgmt_enabled"),
                        jsonObject.getString("face_recog_enabled"),
                        jsonObject.getString("version_guest_android"),
                        jsonObject.getString("sms_int_enabled"),
                        jsonObject.getString("is_coworking"),
                        jsonObject.getString("is_office"),
                        jsonObject.getString("country_code"),
                        jsonObject.getString("language_code"),
                        jsonObject.getString("email_optional_guests"),
                        jsonObject.getString("nda_removal_guests")
                    )
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {}
        })
    }

    /**
     * Posts the device name, SDK level, ANDROID_ID and MAC when found. Both callbacks are empty,
     * so the result never affects sign-in.
     */
    private fun sendPhoneDetails() {
        // The base URL is built from appUrlDomain rather than baseURL, so the stored space domain
        // becomes part of the path.
        val url = "${"https://api.visitor-host.example/"}${appUrlDomain}/api/v1/management/devices/"
        val retrofit = Retrofit.Builder()
            .baseUrl(url)
            .addConverterFactory(GsonConverterFactory.create())
            .client(
                OkHttpClient.Builder()
                    .addInterceptor(HttpLoggingInterceptor().setLevel(if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE)).build()
            )
            .build()
        val getResponse: ApiRequests = retrofit.create(ApiRequests::class.java)
        val currentDeviceMap = HashMap<String, String>()
        if (macAddress != "") {
            currentDeviceMap["mac"] = macAddress
        }

        val androidId: String = Settings.Secure.getString(
            applicationContext.getContentResolver(),
            Settings.Secure.ANDROID_ID
        )
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // The name joins manufacturer and model with a space, for example "Google Pixel 7";
        // os_info is the SDK integer as text, for example "33".
        val deviceName = "$manufacturer $model"
        currentDeviceMap["device_id"] = androidId
        currentDeviceMap["name"] = deviceName
        currentDeviceMap["os_info"] = Build.VERSION.SDK_INT.toString()
        // This reuses the userLoginRequests service method, so the final target is that method's
        // path resolved against this base URL.
        val call: Call<ResponseBody?>? = getResponse.userLoginRequests(currentDeviceMap)
        call!!.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {}

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {}
        })
    }

    /**
     * Uses the root layout's window token to dismiss the soft keyboard before validation runs.
     */
    private fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(findViewById<ConstraintLayout>(R.id.root_layout).windowToken, 0)
    }

    /**
     * Loads "small_logo" from the app's external "png" files directory. decodeFile returns null
     * when the file is missing or cannot be decoded, which selects the bundled drawable instead.
     */
    private fun getTenantLogo() {
        try {
            val fileDirectory =
                File(getExternalFilesDir("png"), File.separator + "small_logo").path
            val bmImg = BitmapFactory.decodeFile(fileDirectory)
            if (bmImg != null) {
                findViewById<ImageView>(R.id.iv_proceed).setImageBitmap(bmImg)
            } else {
                findViewById<ImageView>(R.id.iv_proceed).setImageDrawable(
                    resources.getDrawable(
                        R.drawable.solvitec_transparent
                    )
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onContentClickListener(model: SignInSuggestionModel, position: Int) {
        if (findViewById<TextInputEditText>(R.id.met_user_name) != null) {
            val userName: String =
                findViewById<TextInputEditText>(R.id.met_user_name).text.toString()
            if (!userName.trim().contains("@")) {
                findViewById<TextInputEditText>(R.id.met_user_name).append(model.name)
            }
        }
    }

    private fun suggestionViews() {
        val listOfSuggestion: ArrayList<SignInSuggestionModel> = ArrayList()

        listOfSuggestion.add(SignInSuggestionModel("@$domainName.com"))
        listOfSuggestion.add(SignInSuggestionModel("@$domainName.in"))
        listOfSuggestion.add(SignInSuggestionModel("@$domainName.co.in"))
        listOfSuggestion.add(SignInSuggestionModel("@gmail.com"))
        listOfSuggestion.add(SignInSuggestionModel("@outlook.com"))
        listOfSuggestion.add(SignInSuggestionModel("@yahoo.com"))
        listOfSuggestion.add(SignInSuggestionModel("@yahoo.co.in"))
        listOfSuggestion.add(SignInSuggestionModel("@icloud.com"))
        listOfSuggestion.add(SignInSuggestionModel("@yandex.com"))

        val suggestionAdapter = SuggestionAdapter(listOfSuggestion, this)
        findViewById<RecyclerView>(R.id.rv_suggestion).adapter = suggestionAdapter
    }
}
