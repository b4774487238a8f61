/*
 * Hosts the signed-in main screen: the bottom bar switches between fragments kept alive in one
 * container, and network calls fetch the member list, the latest NDA and the payment options.
 * Session stores supply the base URL, token, feature flags and location slug in onCreate, and the
 * later calls depend on them. A one-minute idle timer opens PhotosActivity while the stored or
 * broadcast switch state is "true". onResume and onPause pair the registration of two local
 * receivers and a connectivity receiver. On each connectivity change, guests saved offline are
 * read from the Room database, their photos are face-checked, and they are posted as multipart
 * forms; a row is deleted only after the server reports no error.
 */
package com.solvitec.visitormanagement

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.SparseArray
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.solvitec.visitormanagement.backgroundService.MyBroadCastReceiver
import com.solvitec.visitormanagement.bottomFragments.AccountFragment
import com.solvitec.visitormanagement.bottomFragments.FeedBacksFragment
import com.solvitec.visitormanagement.bottomFragments.HomeFragment
import com.solvitec.visitormanagement.bottomFragments.NewHomeFragment
import com.solvitec.visitormanagement.bottomFragments.PayFragment
import com.solvitec.visitormanagement.bottomFragments.PickupFragment
import com.solvitec.visitormanagement.database.AppDatabase
import com.solvitec.visitormanagement.deliveries.MemberModel
import com.solvitec.visitormanagement.helper.CheckScreenSize
import com.solvitec.visitormanagement.helper.CustomToast
import com.solvitec.visitormanagement.helper.NetworkUtil
import com.solvitec.visitormanagement.helper.URLClass
import com.solvitec.visitormanagement.login.LoginScreen
import com.solvitec.visitormanagement.payFragment.PaymentModel
import com.solvitec.visitormanagement.payFragment.PaymentResults
import com.solvitec.visitormanagement.photosViewPager.PhotosActivity
import com.solvitec.visitormanagement.session.FeatureSession
import com.solvitec.visitormanagement.session.IsLocationSelctedSession
import com.solvitec.visitormanagement.session.LocationSessions
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.face.Face
import com.google.android.gms.vision.face.FaceDetector
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.tasks.OnSuccessListener

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer

import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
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
 * Many fields are shared between callbacks rather than passed as arguments. For example, the
 * upload loop writes the three image path fields that sendFormRequest reads next, so for each
 * guest the loop must set them before sending.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var customToast: CustomToast
    private lateinit var toolbar: Toolbar
    /**
     * Stays true for 2000 ms after a first back press, so a second press inside that window exits.
     */
    private var doubleBackToExitPressedOnce = false
    private lateinit var fragmentManager: FragmentManager
    private lateinit var bottomNavigationView: BottomNavigationView
    private lateinit var appDatabase: AppDatabase
    /**
     * Prefix that each endpoint path is appended to; it is filled in onCreate before any request
     * is built.
     */
    private var baseURL = ""
    /**
     * Holds "Token <key>" for the authorization argument of API calls, and stays empty when the
     * user session has no key.
     */
    private var token = ""

    /**
     * Assigned only when the user is logged in, which is why stopHandler and startHandler check
     * isInitialized first.
     */
    private lateinit var runnable: Runnable
    /**
     * Created during construction, so it posts to the main thread's looper, and the idle runnable
     * therefore starts PhotosActivity on the UI thread.
     */
    private val handler = Handler()
    private lateinit var userSessions: UserSessions
    private lateinit var isLocationSelectedSession: IsLocationSelctedSession

    /**
     * Goes into the NDA URL path; it is the text "null" when the location session has no slug,
     * because toString is called on a possibly null map value.
     */
    private var locationSlug = ""
    /**
     * Written from two places: getNDA stores the server's latest id here, and the upload loop
     * reloads it from the NDA_ID_SESSION preferences.
     */
    private var ndaId = 0
    /**
     * Kept as text ("true"/"false") so that the stored boolean and the broadcast "SWITCH" extra
     * compare the same way.
     */
    private var messageFromSwitch = ""
    private var appUpdateManager: AppUpdateManager? = null

    /**
     * Passed to startUpdateFlowForResult and matched again in onActivityResult to pick out the
     * update flow's result.
     */
    private val FLEXIBLE_APP_UPDATE_REQ_CODE = 123


    private lateinit var featureSession: FeatureSession

    /**
     * Feature flags are kept as strings; a flag missing from the session becomes "null", which
     * never equals "true" or "false".
     */
    private var evacManagement = ""
    private var locationPhotosValue = ""
    private var deliveryEnabled = ""
    /**
     * Kept in a field so onStop can unregister the same instance that onStart registered.
     */
    private var installStateUpdatedListener: InstallStateUpdatedListener? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // forcing portrait mode on normal-sized screens
        if (CheckScreenSize.getSizeName(this) == "normal") {
            // Other screen sizes keep the orientation set in the manifest or the default
            // behaviour.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // Above API 23 the status bar gets dark icons through the light-status-bar flag; from
        // Lollipop up to and including API 23, a fixed color is set instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorStatusBarColorBelowMarshmallow)
        }
        setContentView(R.layout.activity_main)

        // get the app url
        baseURL = URLClass(this).appUrl()

        toolbar = findViewById(R.id.toolbar)
        customToast = CustomToast(this)
        setSupportActionBar(toolbar)

        // get the session values for the features
        featureSession = FeatureSession(this)
        // Values come back as nullable strings, and toString turns a missing key into "null".
        val featureSessionDetails = featureSession.userDetails
        evacManagement = featureSessionDetails["evac_mgmt"].toString()
        deliveryEnabled = featureSessionDetails["delivery_enabled"].toString()

        // get the instance of the fragmentManger
        fragmentManager = supportFragmentManager

        // show the home fragment first
        changeFragment(HomeFragment(), HomeFragment().tag)

        bottomNavigationView = findViewById(R.id.bottomNavigationView)

        // Only the exact text "false" hides the pickups tab, so a missing flag ("null") keeps it.
        if (deliveryEnabled == "false") {
            bottomNavigationView.menu.removeItem(R.id.pickups)
        }

        // Shared database instance used later by the offline guest upload and by the delete after
        // a successful post.
        appDatabase = AppDatabase.getInstance(this)
        // Built once with tracking off, all landmarks on and no classification, then reused for
        // every guest photo in getContactFormFromDatabase.
        detector = FaceDetector.Builder(this).setTrackingEnabled(false)
            .setLandmarkType(FaceDetector.ALL_LANDMARKS)
            .setClassificationType(FaceDetector.NO_CLASSIFICATIONS)
            .build()
        val userSession: HashMap<String, String?> = UserSessions(this).userDetails
        val key = userSession["key"]
        if (key != null) {
            // If the key is absent, token stays empty and calls go out with an empty authorization
            // value.
            token = "Token $key"
        }

        bottomNavigationView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        // Runs asynchronously; when it answers, it may remove the pay item from the bottom bar
        // that was just wired up.
        checkPaymentOptions()

        // After a passcode reset the activity opens on the settings tab. Setting selectedItemId
        // runs the listener, which swaps in AccountFragment.
        if (intent.getStringExtra("SOURCE") == "RESET_PASSCODE") {
            bottomNavigationView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
            bottomNavigationView.selectedItemId = R.id.settings
        }

        isLocationSelectedSession = IsLocationSelctedSession(this)
        userSessions = UserSessions(this)
        val locationSessionDetails = LocationSessions(this)
        val locationSessionValues = locationSessionDetails.locationDetails
        locationSlug = locationSessionValues["slug"].toString()
        locationPhotosValue = locationSessionValues["photo"].toString()

        // The runnable is only prepared here. Nothing is posted until the first user interaction
        // or a "true" switch broadcast calls startHandler. It clears the task, so PhotosActivity
        // replaces this screen.
        if (userSessions.checkLogin()) {
            runnable = Runnable {
                val intent = Intent(this@MainActivity, PhotosActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }
        }

        // Builds the same PendingIntent that cancelAlarm later uses.
        scheduleAlarm()
        // Defaults to true when the switch was never saved, so the idle timer is active unless the
        // user turned it off.
        messageFromSwitch = getSharedPreferences("SWITCH_STATE", Context.MODE_PRIVATE).getBoolean("switch", true).toString()
        val featureSessions = FeatureSession(this)
        val featureSessionDetailsDetail = featureSessions.userDetails
        // Read before getNDA and before onResume registers the connectivity receiver, so the
        // upload code sees the flag on its first run.
        ndaEnabled = featureSessionDetailsDetail["nda_enabled"].toString()
        // These three run after every session value above has been loaded, since they use baseURL,
        // token, locationSlug and the feature flags.
        checkAppVersion()
        getMemberFromServer()
        getNDA()
    }

    // handles click on system back button
    override fun onBackPressed() {
        // The second press within the window falls through to the default back behaviour, which
        // finishes the activity.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed()
            return
        }
        doubleBackToExitPressedOnce = true
        customToast.createToast("Tap Back button again to Exit")
        // A fresh main-thread Handler clears the flag after 2000 ms, so a slow second press only
        // shows the toast again.
        Handler().postDelayed({
            doubleBackToExitPressedOnce = false
        }, 2000)
    }

    /**
     * Each tab uses its fragment's simple class name as a tag, so changeFragment reuses the
     * existing instance rather than adding a new one. Returning true for every id marks the tapped
     * item as selected.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.feedback -> {
                changeFragment(FeedBacksFragment(), FeedBacksFragment::class.java.simpleName)
            }
            R.id.home -> {
                changeFragment(NewHomeFragment(), NewHomeFragment::class.java.simpleName)
            }
            R.id.pay -> {
                changeFragment(PayFragment(), PayFragment::class.java.simpleName)
            }
            R.id.pickups -> {
                changeFragment(PickupFragment(), PickupFragment::class.java.simpleName)
            }
            R.id.settings -> {
                changeFragment(AccountFragment(), AccountFragment::class.java.simpleName)
            }
        }
        true
    }

    private fun stopHandler() {
        // Removes only pending posts of this runnable; a run that has already started is not
        // affected.
        if (::runnable.isInitialized) handler.removeCallbacks(runnable)
    }

    private fun startHandler() {
        // 60000 ms means PhotosActivity opens after one minute with no interaction.
        if (::runnable.isInitialized) handler.postDelayed(runnable, 60000)
        // refresh the photo frequency from the location session
        locationPhotosValue = LocationSessions(this).locationDetails["photo"].toString()
    }


    /**
     * Every touch or key event removes the pending runnable and, while the switch is on, posts it
     * again. The timer therefore fires only after a full minute without input.
     */
    override fun onUserInteraction() {
        super.onUserInteraction()
        stopHandler()
        // restart the handler only while the switch is on
        if (messageFromSwitch == "true") {
            startHandler()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        stopHandler()
        // LocalBroadcastManager ignores a receiver that is not registered, so repeating the
        // unregister calls already made in onPause does not throw.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadCastReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiverForLogout)
    }

    override fun onStop() {
        super.onStop()
        stopHandler()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadCastReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiverForLogout)
        // Pairs with the registration in onStart, so the listener is attached only between onStart
        // and onStop.
        removeInstallStateUpdateListener()
    }

    /**
     * Local receiver for "custom-event-name" that turns the idle timer on or off. A missing
     * "SWITCH" extra becomes "null" and stops the timer, the same as "false".
     */
    private val broadCastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            messageFromSwitch = intent.getStringExtra("SWITCH").toString()
            if (messageFromSwitch == "true") {
                startHandler()
            } else {
                stopHandler()
            }
        }
    }

    /**
     * A new manager and listener are made on every start. DOWNLOADED triggers completeUpdate,
     * which installs the update and restarts the app; INSTALLED detaches the listener; any other
     * status shows its numeric code in a toast.
     */
    override fun onStart() {
        super.onStart()
        // Creates instance of the manager.
        appUpdateManager = AppUpdateManagerFactory.create(applicationContext)


        installStateUpdatedListener = InstallStateUpdatedListener { state: InstallState ->
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                if (appUpdateManager != null) {
                    appUpdateManager!!.completeUpdate()
                }
            } else if (state.installStatus() == InstallStatus.INSTALLED) {
                removeInstallStateUpdateListener()
            } else {
                Toast.makeText(applicationContext, "InstallStateUpdatedListener: state: " + state.installStatus(), Toast.LENGTH_LONG).show()
            }
        }
        // Registered before checkUpdate so that progress of a download started by that check
        // reaches the listener.
        appUpdateManager!!.registerListener(installStateUpdatedListener)
        checkUpdate()
    }


    /**
     * Asynchronous. A flexible update is started only when one is available and allowed. If an
     * earlier download already finished, it is installed instead of downloading again.
     */
    private fun checkUpdate() {
        // Requests the update info.
        val appUpdateInfoTask = appUpdateManager!!.appUpdateInfo
        // Checks that the platform will allow the specified type of update.
        appUpdateInfoTask.addOnSuccessListener(OnSuccessListener { info: AppUpdateInfo ->
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                startUpdateFlow(info)
            } else if (info.installStatus() == InstallStatus.DOWNLOADED) {
                if (appUpdateManager != null) {
                    appUpdateManager!!.completeUpdate()
                }
            }
        })
    }

    /**
     * Shows Play's update confirmation; the user's choice comes back through onActivityResult with
     * the request code. If the intent cannot be sent, the exception is only printed.
     */
    private fun startUpdateFlow(appUpdateInfo: AppUpdateInfo) {
        try {
            appUpdateManager!!.startUpdateFlowForResult(
                    appUpdateInfo,
                    AppUpdateType.FLEXIBLE,
                    this,
                    FLEXIBLE_APP_UPDATE_REQ_CODE
            )
        } catch (e: IntentSender.SendIntentException) {
            e.printStackTrace()
        }
    }

    /**
     * Only results with the update request code are handled. Cancel and OK just show a toast,
     * while any other result code shows a failure toast and asks Play for the update info again.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FLEXIBLE_APP_UPDATE_REQ_CODE) {
            if (resultCode == RESULT_CANCELED) {
                Toast.makeText(applicationContext, "Update canceled by user!", Toast.LENGTH_LONG).show()
            } else if (resultCode == RESULT_OK) {
                Toast.makeText(applicationContext, "Update success!", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(applicationContext, "Update Failed!", Toast.LENGTH_LONG).show()
                checkUpdate()
            }
        }
    }

    /**
     * Checks for a null manager because onStop can run without onStart having created one.
     */
    private fun removeInstallStateUpdateListener() {
        if (appUpdateManager != null) {
            appUpdateManager!!.unregisterListener(installStateUpdatedListener)
        }
    }

    /**
     * Uses request code 12345 and an explicit MyBroadCastReceiver intent. These match cancelAlarm,
     * so both methods get PendingIntents that compare equal.
     */
    private fun scheduleAlarm() {
        // Construct an intent for MyBroadCastReceiver
        val intent = Intent(applicationContext, MyBroadCastReceiver::class.java)
        // Create a PendingIntent for the alarm; the alarm itself is not set here
        val pendingIntent = PendingIntent.getBroadcast(this, 12345,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT)
        val firstMillis = System.currentTimeMillis()
        val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
    }

    // this function is responsible for logging out the user
    fun userLogout() {
        // Does nothing when no user is logged in. Otherwise it clears the login, the profile and
        // the location-selected flag, opens the login screen as a new task, cancels the alarm and
        // finishes this activity.
        if (userSessions.checkLogin()) {
            userSessions.logoutUser()
            userSessions.clearUserProfile()
            isLocationSelectedSession.clearIsSelectedSessionStatus()
            val intent = Intent(this@MainActivity, LoginScreen::class.java)
            intent.putExtra("SOURCE", "ACCOUNT_FRAGMENT")
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
            cancelAlarm()
            finish()
        }
    }

    /**
     * Listens for "LOGOUT_EVENT". Each event schedules userLogout 3600000 ms (one hour) later on a
     * new Handler, so stopHandler does not affect it and each event adds its own delayed call.
     */
    private val broadcastReceiverForLogout: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            intent.getStringExtra("EXECUTE")
            val broadcastLogoutHandler = Handler()
            broadcastLogoutHandler.postDelayed({ userLogout() }, 3600000)
        }
    }

    // syncs the guests stored offline whenever the connectivity changes
    private val networkChangeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Runs on the main thread for each connectivity broadcast. The upload method checks the
        // network itself and returns early when offline.
        override fun onReceive(context: Context, intent: Intent) {
            getContactFormFromDatabase()
        }
    }

    /**
     * Rebuilds a PendingIntent equal to the one from scheduleAlarm (same request code and intent),
     * so cancel matches any alarm set with it.
     */
    private fun cancelAlarm() {
        val intent = Intent(applicationContext, MyBroadCastReceiver::class.java)
        val ALARM_REQUEST_CODE = 12345
        val pendingIntent = PendingIntent.getBroadcast(this, ALARM_REQUEST_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT)
        val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent)
    }

    /**
     * The server's "app_version" comes from the feature session; an empty or "null" value counts
     * as 3029, so no dialog appears. For example, "3030" gives 3029 < 3030 and opens the dialog,
     * while "3029" does not. Non-numeric text throws NumberFormatException, which is caught and
     * only printed.
     */
    private fun checkAppVersion() {
        val userDetails = FeatureSession(this).userDetails
        val updatedVersion = userDetails["app_version"].toString()
        try {
            // version code of this build
            val version = 3029
            var updatedVersionIs = 0
            updatedVersionIs = if (updatedVersion == "" || updatedVersion == "null") {
                3029
            } else {
                updatedVersion.toInt()
            }
            if (version < updatedVersionIs) {
                createUpdateDialog()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // this function is responsible for opening the app update dialog
    private fun createUpdateDialog() {
        // The dialog cannot be dismissed by back or an outside tap, so the user must choose. "Go
        // to Play Store" tries the market URI and falls back to the web store page when no app
        // handles it; "No, Thanks" closes the activity.
        val alertDialog = AlertDialog.Builder(this, R.style.DialogThemeForCoupons)

        alertDialog.setTitle("Update Available!")
        alertDialog.setMessage("A new update is available on Play Store. Please update your app.")
        alertDialog.setCancelable(false)
        alertDialog.setPositiveButton("Go to Play Store", DialogInterface.OnClickListener { dialogInterface, i ->
            val appPackageName = packageName
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
            } catch (anfe: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
            }
        })

        alertDialog.setNegativeButton("No, Thanks", DialogInterface.OnClickListener { dialogInterface, i ->
            dialogInterface.dismiss()
            finish()
        })
        alertDialog.show()
    }

    override fun onResume() {
        super.onResume()
        // The sender puts the switch state in the "SWITCH" extra as text; only "true" starts the
        // idle timer. Both local receivers are removed again in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadCastReceiver, IntentFilter("custom-event-name"))

        // The logout receiver only receives events while the activity is resumed.
        LocalBroadcastManager.getInstance(this).
        registerReceiver(broadcastReceiverForLogout, IntentFilter("LOGOUT_EVENT"))
        val intentFilter = IntentFilter()
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
        // This broadcast action is registered at runtime here and unregistered in onPause, so
        // uploads start only while this screen is in the foreground.
        registerReceiver(networkChangeReceiver, intentFilter)
    }

    /**
     * Undoes each onResume registration. Unlike the local manager, the platform unregisterReceiver
     * needs the connectivity receiver to still be registered.
     */
    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadCastReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiverForLogout)
        unregisterReceiver(networkChangeReceiver)
    }

    /**
     * Built in onCreate, so the upload loop must not run before onCreate has finished.
     */
    private lateinit var detector: FaceDetector
    /**
     * Overwritten with the compressed JPEG bytes of each processed guest photo.
     */
    private lateinit var sourceImageBytes: ByteBuffer
    private val collectionId = "SolvitecGuestImages"
    /**
     * Together with the next two fields, holds the current guest's file paths, set by the upload
     * loop and read by sendFormRequest. An empty value means no file part is sent.
     */
    private var docImagePath: String? = ""
    private var imagePathForGuestPhoto = ""
    private var signaturePath = ""



    /**
     * Builds a client with a disk cache, debug-only body logging and two cache interceptors, then
     * requests the member listing with the token. Both callbacks ignore the result, so the call's
     * effect is limited to the HTTP cache they fill.
     */
    private fun getMemberFromServer() {
        val BASE_URL = baseURL + "members/listing/"
        // Disk cache in the app cache folder, capped at 5 * 1024 * 1024 = 5,242,880 bytes.
        val cache = Cache(cacheDir, (5 * 1024 * 1024).toLong())
        val logging = HttpLoggingInterceptor()
        // set your desired log level
        logging.level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        // The offline interceptor is an application interceptor, so it rewrites the request before
        // the cache is checked. The network interceptor sees only responses that actually come
        // from the server.
        val httpClient: OkHttpClient = OkHttpClient.Builder()
            .cache(cache)
            .addInterceptor(logging)
            .addNetworkInterceptor(provideCacheInterceptor())
            .addInterceptor(provideOfflineCacheInterceptor())
            .build()
        val retrofit: Retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .client(httpClient)
            .build()
        val api = retrofit.create(ApiRequests::class.java)
        val listCall = api.getMembers(token)
        listCall.enqueue(object : Callback<MemberModel> {
            override fun onResponse(call: Call<MemberModel>, response: Response<MemberModel>) {}

            override fun onFailure(call: Call<MemberModel>, t: Throwable) {}
        })
    }

    // this function is responsible for caching the API response
    private fun provideCacheInterceptor(): Interceptor {
        return Interceptor { chain ->
            val response = chain.proceed(chain.request())
            val cacheControl = response.header("Cache-Control")
            if (cacheControl == null || cacheControl.contains("no-store")
                    || cacheControl.contains("no-cache") || cacheControl.contains("must-revalidate") || cacheControl.contains("max-age=0")) {
                response.newBuilder()
                        .header("Cache-Control", "public, max-age=" + 50000)
                        .build()
            } else {
                response
            }
        }
    }

    // this function is responsible for caching the response When no Internet is available
    private fun provideOfflineCacheInterceptor(): Interceptor {
        return Interceptor { chain ->
            var request = chain.request()
            if (!NetworkUtil().isOnline(this@MainActivity)) {
                request = request.newBuilder()
                        .header("Cache-Control",
                                "public, only-if-cached")
                        .build()
            }
            chain.proceed(request)
        }
    }

    /**
     * Does nothing when offline or when no guests are stored. Otherwise it builds a multipart text
     * map for each saved guest; required fields are always sent and optional ones only when
     * non-empty. The DAO is called on the thread that invokes this method, which is the main
     * thread when it comes from the connectivity receiver.
     */
    private fun getContactFormFromDatabase() {
        if (NetworkUtil().isOnline(this@MainActivity)) {
            val myDao = appDatabase.myDao()
            val addedGuestList = myDao.addedGuest
            if (addedGuestList.size != 0) {
                val size = addedGuestList.size
                for (i in 0 until size) {
                    // A new map for each guest, so fields from one guest never leak into the next
                    // request.
                    val requestMap = hashMapOf<String, RequestBody>()

                    val guestDatabase = addedGuestList[i]

                    requestMap["name"] = createPartFromString(guestDatabase.name)
                    requestMap["mobile"] = createPartFromString(guestDatabase.mobile)
                    requestMap["email"] = createPartFromString(guestDatabase.email)
                    requestMap["location"] = createPartFromString(guestDatabase.location)
                    requestMap["date_of_visit"] = createPartFromString(guestDatabase.date)
                    requestMap["time_of_visit"] = createPartFromString(guestDatabase.time)

                    // TextUtils.isEmpty treats null and "" the same, so neither sends a "company"
                    // part; the same check guards each optional field below.
                    val companyName = guestDatabase.companyName
                    if (!TextUtils.isEmpty(companyName)) {
                        requestMap["company"] = createPartFromString(companyName)
                    }

                    val description = guestDatabase.description
                    if (!TextUtils.isEmpty(description)) {
                        requestMap["extra_info"] = createPartFromString(description)
                    }

                    val docDescriptions = guestDatabase.docDescription
                    if (!TextUtils.isEmpty(docDescriptions)) {
                        requestMap["id_proof_desc"] = createPartFromString(docDescriptions)
                    }
                    val invitedBy = guestDatabase.invitedBy
                    if (!TextUtils.isEmpty(invitedBy)) {
                        requestMap["invited_by"] = createPartFromString(invitedBy)
                    }
                    val eventName = guestDatabase.event
                    if (!TextUtils.isEmpty(eventName)) {
                        requestMap["event"] = createPartFromString(eventName)
                    }
                    val planId = guestDatabase.planId
                    if (!TextUtils.isEmpty(planId)) {
                        requestMap["plan"] = createPartFromString(planId)
                    }

                    val unitsRequired = guestDatabase.unitRequired
                    if (!TextUtils.isEmpty(unitsRequired)) {
                        requestMap["units_required"] = createPartFromString(unitsRequired)
                    }

                    val periodMultiples = guestDatabase.periodMultiples
                    if (!TextUtils.isEmpty(periodMultiples)) {
                        requestMap["period_multiples"] = createPartFromString(periodMultiples)
                    }

                    // Written to fields rather than passed along, because sendFormRequest reads
                    // these paths directly.
                    imagePathForGuestPhoto = guestDatabase.userImagePath
                    signaturePath = guestDatabase.ndaImage
                    docImagePath = guestDatabase.docImagePath

                    // A guest saved with NDA id "0" gets the latest id that getNDA stored, or 0 if
                    // none was ever saved. For example, a guest "0" with stored 57 sends "57",
                    // while a guest "12" sends "12".
                    if (ndaEnabled == "true") {
                        val ndaSessions = getSharedPreferences("NDA_ID_SESSION", MODE_PRIVATE)
                        ndaId = ndaSessions.getInt("NDA_ID", 0)
                        if (guestDatabase.ndaId == "0") {
                            requestMap["nda"] = createPartFromString(ndaId.toString())
                        } else {
                            requestMap["nda"] = createPartFromString(guestDatabase.ndaId)
                        }
                    }

                    val source = guestDatabase.source
                    // Only guests from the already-checked-in flow carry their existing guest id,
                    // so the server can link the entry to that guest.
                    if (source == "ALREADY_CHECKED_IN_MEMBERS") {
                        requestMap["guest_id"] = createPartFromString(guestDatabase.guestId)
                    }
                    // Row id of this guest, handed to sendFormRequest so that a successful post
                    // deletes exactly this row.
                    val userId = guestDatabase.id
                    // detect faces on the guest photo; the form is sent only when none are found

                    // Retrieve EXIF data to determine rotation
                    try {
                        // A missing orientation tag gives 0, which rotateBitmap's else branch
                        // returns unchanged.
                        val exif = ExifInterface(imagePathForGuestPhoto)
                        val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)
                        val bitmapPhoto = BitmapFactory.decodeFile(imagePathForGuestPhoto)
                        val rotatedFaceBitmap: Bitmap? = rotateBitmap(bitmapPhoto, orientation)
                        val frame: Frame = Frame.Builder().setBitmap(rotatedFaceBitmap).build()
                        // Detection runs on the upright bitmap, so faces in photos taken sideways
                        // are found in their correct orientation.
                        val faces: SparseArray<Face> = detector.detect(frame)
                        val outputStream: ByteArrayOutputStream = ByteArrayOutputStream()
                        // compress the bitmap as JPEG at quality 60
                        rotatedFaceBitmap?.compress(Bitmap.CompressFormat.JPEG, 60, outputStream)
                        sourceImageBytes = ByteBuffer.wrap(outputStream.toByteArray())
                        // Posts the guest only when no face is found. For example, a photo with
                        // one detected face is not sent, and its row stays in the database for the
                        // next connectivity change.
                        if (faces.size() == 0) {
                            val BASE_URL = baseURL + "guests/"
                            sendFormRequest(requestMap, BASE_URL, userId, source)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Fetches the location's latest NDA. On success it reads "url" and "id", downloads the file on
     * a background thread and stores the id under NDA_ID in NDA_ID_SESSION for the upload loop. On
     * failure, the id saved earlier stays in place.
     */
    private fun getNDA() {
        val BASE_URL = baseURL + "locations/$locationSlug/nda/latest/"
        val retrofit = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpClient.Builder().addInterceptor(HttpLoggingInterceptor().
                setLevel(if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE)).build())
                .build()
        val api = retrofit.create(ApiRequests::class.java)
        val listCall = api.photos
        listCall.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                if (response.isSuccessful) {
                    try {
                        // Only IOException and JSONException are caught here; a reply without
                        // "url" or "id" raises JSONException and nothing is saved.
                        val bodyString = response.body()!!.string()
                        val jsonObject = JSONObject(bodyString)
                        val url = jsonObject.getString("url")
                        // downloadNda runs on its own thread and catches its own exceptions,
                        // so the id below is saved even when the download fails.
                        ndaId = jsonObject.getInt("id")
                        Thread { downloadNda(url) }.start()
                        val sessions = getSharedPreferences("NDA_ID_SESSION", MODE_PRIVATE)
                        val editor = sessions.edit()
                        editor.putInt("NDA_ID", ndaId)
                        editor.apply()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {}
        })
    }

    /**
     * Set in onCreate from the nda_enabled feature flag; only "true" adds the nda field and
     * signature part to uploads.
     */
    private var ndaEnabled = ""

    // downloads the file at imageUrl into the app's "pdf" folder
    private fun downloadNda(imageUrl: String): Boolean? {
        var outputStream: OutputStream? = null
        // The blocking download below runs on the worker thread that getNDA starts.
        // check if the internet is available
        return if (NetworkUtil().isOnline(this)) {
            try {
                val url: URL = URL(imageUrl)
                val connection: HttpURLConnection = url.openConnection() as HttpURLConnection
                connection.doInput = true
                connection.connect()
                val inputStream: InputStream = connection.inputStream
                // Each download writes to the same "pdf" file inside the app's external "pdf"
                // folder, replacing the previous NDA.
                val pdfFile: File = File(getExternalFilesDir("pdf"), "${File.separator}pdf")
                try {
                    // Copies in 4096-byte chunks; read returns -1 at end of stream, and only the
                    // bytes actually read are written each time.
                    val fileReader: ByteArray = ByteArray(4096)
                    outputStream = FileOutputStream(pdfFile)
                    while (true) {
                        val read: Int = inputStream.read(fileReader)
                        if (read == -1) {
                            break
                        }
                        outputStream.write(fileReader, 0, read)
                    }
                    outputStream.flush()
                    true
                } catch (e: IOException) {
                    false
                } finally {
                    // Runs on success and failure alike, so both streams are closed even when the
                    // copy throws.
                    inputStream.close()
                    outputStream?.close()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        } else null
    }
    /**
     * Makes a plain-text form field with the multipart form media type; the string is encoded as
     * UTF-8.
     */
    private fun createPartFromString(descriptionString: String): RequestBody {
        return RequestBody.create(MultipartBody.FORM, descriptionString)
    }

    // this function is responsible for sending the post request
    private fun sendFormRequest(contactFormRequestMap: HashMap<String, RequestBody>, URL: String, userId: Int, source: String) {
        val retrofit = Retrofit.Builder()
                .baseUrl(URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpClient.Builder().
                addInterceptor(HttpLoggingInterceptor().
                setLevel(if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE)).build())
                .build()


        val api = retrofit.create(ApiRequests::class.java)
        var docImage: MultipartBody.Part? = null
        var signatureImage: MultipartBody.Part? = null
        // docImagePath is nullable, so isNullOrEmpty skips both null and "" before the non-null
        // assertion.
        if (!docImagePath.isNullOrEmpty()) {
            val docImgFile = File(docImagePath!!)
            val docFile: RequestBody = docImgFile.asRequestBody("multipart/form-data".toMediaTypeOrNull())
            docImage = MultipartBody.Part.createFormData("id_proof", docImgFile.name, docFile)
        }
        // Sent under the form name "photo", using the file's own name as the filename.
        val photoFileArrayList: MultipartBody.Part? = if (imagePathForGuestPhoto == "") {
            null
        } else {
            val imgFile = File(imagePathForGuestPhoto)
            val requestFile: RequestBody = imgFile.asRequestBody("multipart/form-data".toMediaTypeOrNull())
            MultipartBody.Part.createFormData("photo", imgFile.name, requestFile)
        }
        if (ndaEnabled == "true") {
            if (signaturePath != "") {
                val signatureBitmap = File(signaturePath)
                val ndaFile: RequestBody = signatureBitmap.asRequestBody("multipart/form-data".toMediaTypeOrNull())
                signatureImage = MultipartBody.Part.createFormData("nda_sign", signatureBitmap.name, ndaFile)
            }
        }
        val call2 = api.postForm(token, docImage, photoFileArrayList, signatureImage, contactFormRequestMap)
        call2.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                if (response.isSuccessful) {
                    val jsonObject = JSONObject(response.body()?.string())
                    val error = jsonObject.getBoolean("error")
                    if (!error) {
                        val myDao = appDatabase.myDao()
                        myDao.deleteGuestById(userId)
                    }
                }
            }
            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {}
        })
    }

    /**
     * Converts an EXIF orientation into a matrix. Normal or unknown values return the same bitmap
     * untouched. Other cases build a filtered, transformed copy and recycle the source, so callers
     * must use only the returned bitmap. For example, ROTATE_90 turns a 400x300 photo into
     * 300x400. If memory runs out, it returns null.
     */
    private fun rotateBitmap(bitmap: Bitmap, orientation: Int): Bitmap? {
        val matrix: Matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_NORMAL -> return bitmap
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1F, 1F)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180F)
            // Flips are built as rotations followed by a horizontal mirror; a vertical flip equals
            // a 180° turn plus a horizontal mirror.
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                matrix.setRotate(180F)
                matrix.postScale(-1F, 1F)
            }
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90F)
                matrix.postScale(-1F, 1F)
            }
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90F)
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(-90F)
                matrix.postScale(-1F, 1F)
            }

            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90F)
            else -> return bitmap
        }
        return try {
            val rotatedBitmap: Bitmap? = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            bitmap.recycle()
            rotatedBitmap
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Hides the current primary fragment, then shows the fragment already stored under the tag or
     * adds the given one. When a tagged fragment exists, f is discarded, so tapping a tab twice
     * reuses the same instance and its state. The commit runs immediately and is allowed after
     * state is saved.
     */
    private fun changeFragment(f: Fragment, tagFragmentName: String?) {
        val transaction = supportFragmentManager.beginTransaction()
        val currentFragment = supportFragmentManager.primaryNavigationFragment
        if (currentFragment != null) {
            transaction.hide(currentFragment)
        }
        var newFragment = supportFragmentManager.findFragmentByTag(tagFragmentName)
        if (newFragment == null) {
            newFragment = f
            transaction.add(R.id.container, newFragment, tagFragmentName)
        } else {
            transaction.show(newFragment)
        }
        // Marking the new fragment as primary lets the next call find and hide it.
        transaction.setPrimaryNavigationFragment(newFragment)
        transaction.setReorderingAllowed(true)
        transaction.commitNowAllowingStateLoss()
    }

    /**
     * Removes the pay tab when the server lists no payment items and bank_details is exactly "",
     * or when the request fails. A null bank_details keeps the tab.
     */
    private fun checkPaymentOptions() {
        val apiInterface = RestClient.getClient(this).create(ApiRequests::class.java)
        val call: Call<PaymentResults> = apiInterface.getPaymentInfo()
        call.enqueue(object : Callback<PaymentResults> {
            override fun onResponse(call: Call<PaymentResults>, response: Response<PaymentResults>) {
                if (response.isSuccessful && (response.body() != null)) {
                    val extraPayment = response.body()
                    val billingItemList: ArrayList<PaymentModel> = extraPayment!!.results
                    val bankDetails = extraPayment.bank_details
                    if (billingItemList.isEmpty() && bankDetails == "") {
                        bottomNavigationView.menu.removeItem(R.id.pay)
                    }
                }
            }

            override fun onFailure(call: Call<PaymentResults>, t: Throwable) {
                bottomNavigationView.menu.removeItem(R.id.pay)
            }
        })
    }
}
