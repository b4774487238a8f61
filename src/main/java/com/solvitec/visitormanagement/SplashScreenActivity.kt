/*
 * Shows a fading logo, then after a 1.5 second delay sends the user to one screen chosen from
 * saved state: URL setup, login, location or passcode setup, tower setup or home. When a URL
 * session already exists, onCreate first fetches feature flags into FeatureSession and calls
 * startScreen only once that request ends, so routing uses the newest flags it could get;
 * otherwise startScreen runs at once. Alongside this, checkDomain rechecks the stored tenant and,
 * on success, rewrites the URL session and downloads the small logo into app storage on a worker
 * thread. Each route startScreen takes starts one activity and finishes this one.
 */
package com.solvitec.visitormanagement

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.solvitec.visitormanagement.helper.NetworkUtil
import com.solvitec.visitormanagement.helper.URLClass
import com.solvitec.visitormanagement.locationPassCode.LocationPassCodeSetUp
import com.solvitec.visitormanagement.login.LoginScreen
import com.solvitec.visitormanagement.newHome.NewHomeActivity
import com.solvitec.visitormanagement.session.AppUrlSession
import com.solvitec.visitormanagement.session.FeatureSession
import com.solvitec.visitormanagement.session.IsLocationSelctedSession
import com.solvitec.visitormanagement.session.TowerSession
import com.solvitec.visitormanagement.towers.TowerActivity

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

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

class SplashScreenActivity : AppCompatActivity() {
    private var baseURL = ""

    private var appVersionName = ""
    private var versionNameFromServer = ""
    /**
     * These three flags stay "" unless startScreen finds a logged-in user, and "" never equals
     * "true", so for a logged-out user every passcode and tower check counts as off.
     */
    private var passCodeEnabled = ""
    private var towerManagementEnabled = ""
    private var hasCreatedTowerSession = ""

    /**
     * Delay in milliseconds, counted from when startScreen runs rather than from launch, so with a
     * feature request the wait is the network time plus 1.5 seconds.
     */
    private var SPLASHTIME: Long = 1500
    private lateinit var ivLogo: ImageView

    // shared sessions
    private lateinit var userSessions: UserSessions
    private lateinit var appUrlSession: AppUrlSession
    private lateinit var isLocationSelectedSession: IsLocationSelctedSession
    private lateinit var featureSession: FeatureSession
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val window = window
        // Clears a translucent status bar so the white color set below is drawn; statusBarColor
        // only exists from Lollipop on, hence the version check.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // finally change the color
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorWhite)
        }
        setContentView(R.layout.activity_splash_screen)
        ivLogo = findViewById(R.id.iv_logo)

        //animation for image view
        val animation = AnimationUtils.loadAnimation(
            this@SplashScreenActivity,
            R.anim.alpha_animation
        )
        // Every navigation branch calls clearAnimation on this view before leaving, so the fade
        // never outlives the screen.
        ivLogo.startAnimation(animation)

        // shared sessions
        userSessions = UserSessions(this)
        appUrlSession = AppUrlSession(this)
        // toString turns a stored Boolean true into "true", while a missing key becomes "null",
        // which sends the app straight to startScreen without a feature request.
        val isAppUrlSelected = appUrlSession.appUrlStatus["hasCreatedUrlGuest"].toString()
        val url = URLClass(this)
        baseURL = url.appUrl()
        if (isAppUrlSelected == "true"){
            // featureSession is assigned further down in onCreate; the callback still finds it set
            // because Retrofit on Android delivers callbacks on the main thread, which only
            // happens after onCreate returns.
            checkFeatureRequest()
        }else{
            startScreen()
        }

        // initializing feature session
        featureSession = FeatureSession(this)
        try {
            val pInfo = this.packageManager.getPackageInfo(packageName, 0)
            // The installed app's own versionName; on NameNotFoundException it keeps its ""
            // default.
            appVersionName = pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        val domainDetails = AppUrlSession(this).appUrlStatus
        // Only a device with a saved URL session rechecks its tenant, and that check runs
        // alongside the feature request started above.
        if (domainDetails["hasCreatedUrlGuest"] as Boolean) {
            checkDomain(domainDetails["spaceDomainGuest"] as String, domainDetails["spacenameGuest"] as String)
        }
    }
    private fun checkFeatureRequest() {
        // This local shadows the field, so the field keeps the bare base URL; Retrofit rejects a
        // base URL whose path does not end in "/", and this suffix ends in one.
        val baseURL = "$baseURL"+"check-features-guest/"
        val retrofit = Retrofit.Builder()
            .baseUrl(baseURL)
            .addConverterFactory(GsonConverterFactory.create())
            .client(
                OkHttpClient.Builder()
                    .addInterceptor(
                        HttpLoggingInterceptor().setLevel(if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE)
                    ).build()
            )
            .build()
            .create(
                ApiRequests::class.java
            )
        val call = retrofit.appUrlCall()
        // Each outcome here, a parsed body, a bad body, an HTTP error or a network failure, calls
        // startScreen exactly once, so the splash always moves on with whatever flags are stored.
        call.enqueue((object : Callback<ResponseBody?> {
            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {
                if (response.isSuccessful && response.body() != null) {
                    // string() consumes the body, so it is read once into data and parsed from
                    // there.
                    val data = response.body()!!.string()
                    try {
                        val jsonObject = JSONObject(data)
                        versionNameFromServer = jsonObject.getString("version_guest_android")
                        // getString turns a JSON boolean true into "true", which is the form these
                        // flags are compared in later. Any missing key throws JSONException, caught
                        // below, and the stored features are kept.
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
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    // Runs after both a successful parse and a JSONException, so a malformed
                    // response routes with the previously stored features.
                    startScreen()
                } else {
                    startScreen()
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                // With no network the app still routes, using the features saved by an earlier
                // run.
                startScreen()
            }
        }))
    }
    private fun startScreen() {
        /*************************
         * checking if location is selected or not
         *
         * if user is already logged in after restarting the app also remember the location selection
         */

        // shared sessions
        isLocationSelectedSession = IsLocationSelctedSession(this@SplashScreenActivity)
        // These values are read now, before the delay, so changes to the sessions during the 1.5
        // seconds are not seen by the routing below.
        val locationSelectionStatus = isLocationSelectedSession.selectedLocationStatus
        val hasLocationSelected = locationSelectionStatus["hasSelectedLocation"]
        val hasCreatedPassCode = locationSelectionStatus["hasCreatedCode"]
        val hasCreatedSession = appUrlSession.appUrlStatus["hasCreatedUrlGuest"]
        // Feature and tower flags are read only for a logged-in user, since only the logged-in
        // branch of the routing below looks at them.
        if (userSessions.checkLogin()) {
            //feature session
            featureSession = FeatureSession(this@SplashScreenActivity)
            val appSetting = featureSession.getUserDetails()
            // toString turns a missing key into "null", which like "" counts as disabled in the
            // "true" comparisons.
            passCodeEnabled = appSetting["passcode_enabled"].toString()
            towerManagementEnabled = appSetting["tower_enabled"].toString()
            if (towerManagementEnabled == "true") {
                val towerSession = TowerSession(this@SplashScreenActivity)
                val towerData = towerSession.towerDetails
                // Read only when towers are enabled; otherwise it stays "" and the tower branch
                // below is never entered.
                hasCreatedTowerSession = towerData["has_created_session"].toString()
            }
        }
        // The no-argument Handler uses the calling thread's looper, which here is the main thread,
        // whether startScreen was called from onCreate or from the Retrofit callback.
        Handler().postDelayed({
            /*****************************
             *
             * if login session exists then user will be redirect to the home screen else redirect
             * to login screen
             */
            //check if url is created
            if (hasCreatedSession == true) {
                if (userSessions.checkLogin()) {
                    try {
                        // If hasSelectedLocation or, later, hasCreatedCode is missing, the !!
                        // throws NullPointerException; the catch below only logs it, so no
                        // activity starts and the splash stays on screen.
                        if (hasLocationSelected!!) {
                            // With passcodes enabled and a tower session created, reaching home
                            // needs only a created passcode.
                            if (towerManagementEnabled == "true") {
                                // Example: towers on, passcodes on, tower session created, no
                                // passcode yet: this test passes, hasCreatedPassCode is false, and
                                // the user goes to LocationPassCodeSetUp.
                                if (passCodeEnabled == "true" && hasCreatedTowerSession == "true") {
                                    if (hasCreatedPassCode!!) {
                                        ivLogo.clearAnimation()
                                        //redirect to home screen
                                        val homeSC = Intent(
                                            this@SplashScreenActivity,
                                            NewHomeActivity::class.java
                                        )
                                        homeSC.putExtra(
                                            "SOURCE",
                                            "SPLASH_SCREEN"
                                        )
                                        startActivity(homeSC)
                                        finish()
                                    } else {
                                        ivLogo.clearAnimation()
                                        //redirect to passcode creation
                                        val passCodeSC = Intent(
                                            this@SplashScreenActivity,
                                            LocationPassCodeSetUp::class.java
                                        )
                                        passCodeSC.putExtra(
                                            "SOURCE",
                                            "SPLASH_SCREEN"
                                        )
                                        startActivity(passCodeSC)
                                        finish()
                                    }
                                } else {
                                    // An existing tower session leads home and a missing one
                                    // leads to TowerActivity.
                                    if (hasCreatedTowerSession == "true") {
                                        if (passCodeEnabled == "true") {
                                            if (hasCreatedPassCode!!) {
                                                ivLogo.clearAnimation()
                                                //redirect to home screen
                                                val homeSC = Intent(
                                                    this@SplashScreenActivity,
                                                    NewHomeActivity::class.java
                                                )
                                                homeSC.putExtra(
                                                    "SOURCE",
                                                    "SPLASH_SCREEN"
                                                )
                                                startActivity(homeSC)
                                                finish()
                                            } else {
                                                ivLogo.clearAnimation()
                                                //redirect to passcode creation
                                                val passCodeSC = Intent(
                                                    this@SplashScreenActivity,
                                                    LocationPassCodeSetUp::class.java
                                                )
                                                passCodeSC.putExtra(
                                                    "SOURCE",
                                                    "SPLASH_SCREEN"
                                                )
                                                startActivity(passCodeSC)
                                                finish()
                                            }
                                        } else {
                                            ivLogo.clearAnimation()
                                            //redirect to home screen
                                            val homeSC = Intent(
                                                this@SplashScreenActivity,
                                                NewHomeActivity::class.java
                                            )
                                            homeSC.putExtra(
                                                "SOURCE",
                                                "SPLASH_SCREEN"
                                            )
                                            startActivity(homeSC)
                                            finish()
                                        }
                                    } else {
                                        ivLogo.clearAnimation()
                                        //redirect to tower creation
                                        val tower = Intent(
                                            this@SplashScreenActivity,
                                            TowerActivity::class.java
                                        )
                                        // Unlike every other route, this one tags the launch with
                                        // SOURCE "TOWER" instead of "SPLASH_SCREEN".
                                        tower.putExtra("SOURCE", "TOWER")
                                        startActivity(tower)
                                        finish()
                                    }
                                }
                            } else {
                                // With towers off, an already created passcode leads home even if
                                // passcodes are now disabled; only a missing passcode consults
                                // passCodeEnabled.
                                if (hasCreatedPassCode!!) {
                                    ivLogo.clearAnimation()
                                    //redirect to home screen
                                    val homeSC = Intent(
                                        this@SplashScreenActivity,
                                        NewHomeActivity::class.java
                                    )
                                    homeSC.putExtra("SOURCE", "SPLASH_SCREEN")
                                    startActivity(homeSC)
                                    finish()
                                } else {
                                    // Example: towers off, no passcode created, passcode_enabled
                                    // "true": the user goes to LocationPassCodeSetUp; with "false"
                                    // they go straight home.
                                    if (passCodeEnabled == "true") {
                                        ivLogo.clearAnimation()
                                        //redirect to passcode creation
                                        val passCodeSC = Intent(
                                            this@SplashScreenActivity,
                                            LocationPassCodeSetUp::class.java
                                        )
                                        passCodeSC.putExtra(
                                            "SOURCE",
                                            "SPLASH_SCREEN"
                                        )
                                        startActivity(passCodeSC)
                                        finish()
                                    } else {
                                        ivLogo.clearAnimation()
                                        //redirect to home screen
                                        val homeSC = Intent(
                                            this@SplashScreenActivity,
                                            NewHomeActivity::class.java
                                        )
                                        homeSC.putExtra(
                                            "SOURCE",
                                            "SPLASH_SCREEN"
                                        )
                                        startActivity(homeSC)
                                        finish()
                                    }
                                }
                            }
                        } else {
                            // Choosing a location opens the same activity with the same SOURCE
                            // extra as passcode creation.
                            ivLogo.clearAnimation()
                            //redirect to setLocation
                            val setLocation = Intent(
                                this@SplashScreenActivity,
                                LocationPassCodeSetUp::class.java
                            )
                            setLocation.putExtra("SOURCE", "SPLASH_SCREEN")
                            startActivity(setLocation)
                            finish()
                        }
                    } catch (e: NullPointerException) {
                        // Reached when a location or passcode flag is missing; the user is left on
                        // the splash with no further navigation.
                        e.printStackTrace()
                    }
                } else {
                    ivLogo.clearAnimation()
                    //redirect to login screen
                    val landingSC = Intent(this@SplashScreenActivity, LoginScreen::class.java)
                    // A saved URL but no login always leads here, whatever the location, passcode
                    // or tower state.
                    landingSC.putExtra("SOURCE", "SPLASH_SCREEN")
                    startActivity(landingSC)
                    finish()
                }
            } else {
                // Any value other than Boolean true, including a missing entry, counts as no saved
                // URL and leads to URL setup.
                ivLogo.clearAnimation()
                //redirect to app url screen
                val urlSC = Intent(this@SplashScreenActivity, AppUrlActivity::class.java)
                urlSC.putExtra("SOURCE", "SPLASH_SCREEN")
                startActivity(urlSC)
                finish()
            }
        }, SPLASHTIME)
    }
    /**
     * tenantDomain and spaceDomain are the values already in the URL session, and on success they
     * are written back unchanged with a freshly read is_bhawan.
     */
    private fun checkDomain(tenantDomain: String, spaceDomain: String) {
        // The tenant goes in the query string of the base URL, and the request made through
        // appUrlCall is sent relative to it.
        val baseURL = "https://api.tenant-service.example/public/api/v1/core/tenant-check/?tenant=$tenantDomain"
        val builder = Retrofit.Builder()
            .baseUrl(baseURL)
            .addConverterFactory(GsonConverterFactory.create())
            .client(
                OkHttpClient.Builder()
                    .addInterceptor(
                        HttpLoggingInterceptor().setLevel(if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE)
                    ).build()
            )
        val retrofit = builder
            .build()
            .create(
                ApiRequests::class.java
            )
        val call = retrofit.appUrlCall()
        call.enqueue((object : Callback<ResponseBody?> {
            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {
                // An HTTP error or empty body is ignored here, so the stored session stays as it
                // was.
                if (response.isSuccessful && response.body() != null) {
                    val data = response.body()!!.string()
                    try {
                        val jsonObject = JSONObject(data)
                        // A missing "error" or "is_bhawan" key throws JSONException and skips the
                        // session update.
                        val errorStatus = jsonObject.getBoolean("error")
                        // Only an explicit error of false updates anything; error true leaves
                        // session and logo untouched.
                        if (!errorStatus) {
                            val isBhawan = jsonObject.getBoolean("is_bhawan")
                            // The version check gates only the logo download; the session write
                            // below runs on every version.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                val spaceLogo = jsonObject.getString("small_logo")
                                // The logo is downloaded on its own thread, so the session below is
                                // written without waiting for it. Its return value is ignored.
                                Thread { downloadLogo(spaceLogo) }.start()
                            }
                            // The session is rewritten with true as its first value, so a device
                            // that passed the check keeps its saved-URL state for the next launch.
                            appUrlSession.createdAppUrlSession(
                                true,
                                tenantDomain,
                                spaceDomain,
                                isBhawan
                            )
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }

            // Network failures are dropped silently; the saved tenant and logo stay from the
            // previous run.
            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {}
        }))
    }

    /*******************************
     *
     * @param imageUrl
     * this method is used for caching the images in device
     */
    private fun downloadLogo(imageUrl: String): Boolean? {
        // The network I/O below runs on the worker thread that checkDomain starts.
        // Returns true when the logo is written and false when copying throws IOException. It
        // returns null when offline or when opening the connection or file throws.
        val isOnline = NetworkUtil().isOnline(this)
        // When offline the method returns null at once without touching the existing logo file.
        if (isOnline) {
            try {
                val url = URL(imageUrl)
                val conn = url.openConnection() as HttpURLConnection
                conn.doInput = true
                conn.connect()
                val input = conn.inputStream
                // getExternalFilesDir gives this app's own directory on external storage, which
                // needs no storage permission.
                val sdIconStorageDir = getExternalFilesDir("png")

                // The fixed file name means each successful download overwrites the previous logo,
                // since FileOutputStream truncates an existing file.
                val file = File(sdIconStorageDir, File.separator + "small_logo")
                var fos: OutputStream? = null
                try {
                    // Copies in 4096-byte chunks; a 10,000-byte logo takes three reads of 4096,
                    // 4096 and 1808 bytes before read returns -1.
                    val buffer = ByteArray(1024 * 4)
                    fos = FileOutputStream(file)
                    while (true) {
                        val length = input.read(buffer)
                        // read returns -1 at end of stream, which ends the loop; a zero-length
                        // read ends it too.
                        if (length <= 0) {
                            break
                        }
                        fos.write(buffer, 0, length)
                    }
                    // Flush the output stream
                    fos.flush()
                    return true
                } catch (e: IOException) {
                    return false
                } finally {
                    // Runs on both the true and false returns, closing the input and, if it was
                    // opened, the file stream.
                    input.close()
                    // Close the outputstream
                    fos?.close()
                }
            } catch (e: Exception) {
                // Catches failures from parsing the URL, connecting, opening the input or closing
                // the streams, and turns them all into a null result.
                e.printStackTrace()
                return null
            }
        }
        return null
    }
}
