/*
 * Runs the kiosk home screen. The visitor picks guest or member mode, and the action cards then
 * send check-in, check-out, deliveries, plans, feedback, payment and QR scanning to other screens;
 * isMemberSelected decides where check-in and check-out go. onCreate reads session and feature
 * settings and starts lock task when the app is device owner. It also fires the payment, QR,
 * member, NDA and glance requests, whose callbacks adjust the screen or store data. A background
 * task renews the check-in QR code once valid_till passes. A Handler opens the photo slideshow
 * after 60 idle seconds, and each connectivity broadcast while resumed tries to upload guest forms
 * queued in the local database.
 */
package com.solvitec.visitormanagement.newHome

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.SparseArray
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.solvitec.visitormanagement.BuildConfig
import com.solvitec.visitormanagement.ApiRequests
import com.solvitec.visitormanagement.BaseActivity
import com.solvitec.visitormanagement.CustomDialog
import com.solvitec.visitormanagement.GlanceModel
import com.solvitec.visitormanagement.MyAdminReceiver
import com.solvitec.visitormanagement.R
import com.solvitec.visitormanagement.RestClient
import com.solvitec.visitormanagement.UserSessions
import com.solvitec.visitormanagement.account.AccountActivity
import com.solvitec.visitormanagement.database.AppDatabase
import com.solvitec.visitormanagement.deliveries.MemberModel
import com.solvitec.visitormanagement.evacManagement.EvacuationActivity
import com.solvitec.visitormanagement.feedback.ShareFeedBackActivity
import com.solvitec.visitormanagement.helper.CheckEmptyString
import com.solvitec.visitormanagement.helper.NetworkUtil
import com.solvitec.visitormanagement.helper.slideUp
import com.solvitec.visitormanagement.memberSearch.MemberSearchDialogActivity
import com.solvitec.visitormanagement.newGuest.Events
import com.solvitec.visitormanagement.payFragment.PaymentResults
import com.solvitec.visitormanagement.payonline.PayOnlineActivity
import com.solvitec.visitormanagement.photosViewPager.PhotosActivity
import com.solvitec.visitormanagement.plan.ViewPlansActivity
import com.solvitec.visitormanagement.scan.QRScannerActivity
import com.solvitec.visitormanagement.session.AppUrlSession
import com.solvitec.visitormanagement.session.FeatureSession
import com.solvitec.visitormanagement.util.AppUtil
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.face.FaceDetector
import com.google.android.material.card.MaterialCardView
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.journeyapps.barcodescanner.BarcodeEncoder
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.sql.Timestamp
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Implements View.OnClickListener itself so most cards share one onClick dispatch; the guest card
 * has its own listener.
 */
class NewHomeActivity : BaseActivity(),View.OnClickListener {
    /**
     * True once member mode is picked, false in guest mode. Check-in and check-out read it to
     * choose between the member search screen, the QR scanner and the bottom sheet, and it is
     * passed on as the USER extra.
     */
    private var isMemberSelected: Boolean = false
    /**
     * Stays false until checkPaymentOptions gets a response with any payment result or non-empty
     * bank details. The mode buttons read it when they set the pay card's visibility.
     */
    private var isPaymentEnabled=false
    /**
     * One instance, made in onCreate, is reused for check-in and deliveries. Each show first
     * replaces its arguments, and onPause dismisses it.
     */
    private lateinit var customBottomSheetFrag: CustomBottomSheetFrag
    /**
     * Built in onCreate with tracking off and all landmarks. getContactFormFromDatabase runs each
     * queued guest photo through it before upload.
     */
    private lateinit var detector: FaceDetector
    private lateinit var appDatabase: AppDatabase
    private lateinit var ivSolvitecLogo:ImageView
    /**
     * Id of the latest NDA, set from getNDA's response and saved under NDA_ID.
     * getContactFormFromDatabase reloads it from those preferences for rows whose own id is "0".
     */
    private var ndaId:Int=0
    /**
     * Starts the slideshow. It is assigned only when a user is signed in, so startHandler and
     * stopHandler check isInitialized first.
     */
    private lateinit var runnable: Runnable
    private var locationSlug:String=""
    /**
     * mValidTill and mCheckInUrl stay empty until the first QR response; the scheduler skips its
     * check while mValidTill is empty.
     */
    private var mValidTill:String=""
    private var mCheckInUrl:String=""
    /**
     * Single background thread for the 2-minute QR validity check, shut down in onDestroy.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor()
    /**
     * Holds "true", "false" or "null" as text. It is set from the SWITCH_STATE preference and
     * later from the local broadcast's SWITCH extra; only "true" lets user interaction rearm the
     * slideshow timer.
     */
    private var messageFromSwitch:String=""
    private var locationPhotosValue:String=""
    /**
     * Created during construction, so it posts the slideshow runnable to the main thread's looper.
     */
    private var handler: Handler = Handler()
    /**
     * Overwritten in init from the is_coworking feature flag; only the text "true" shows the
     * browse-plans card.
     */
    private var isCoworking:String="true"
    /**
     * Per-row scratch values. getContactFormFromDatabase sets these three from the current row
     * just before sendFormRequest reads them synchronously to build the file parts.
     */
    private var docImagePath:String?=""
    private var imagePathForGuestPhoto:String=""
    private var signaturePath:String=""
    /**
     * Text of the nda_enabled flag; only "true" adds the nda field and the signature file to
     * uploads.
     */
    private var ndaEnabled:String=""
    /**
     * Authorization value "Token <key>", passed to the member, upload and glance calls; stays
     * empty when the session has no key.
     */
    private var token: String = ""
    /**
     * Request code shared by the startup request and the QR tap, matched in
     * onRequestPermissionsResult.
     */
    private val PERMISSION_CODE = 7686

    /**
     * init runs right after setContentView because it looks up views. It runs before the requests
     * below, which use the locationSlug, token and ndaEnabled values it fills in.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme()
        setContentView(R.layout.activity_new_home)
        init()
       // The guest card opens the account screen directly, outside the shared onClick dispatch.
       var cardIv= findViewById<MaterialCardView>(R.id.iv_guest_card)
        cardIv.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                startActivity(Intent(this@NewHomeActivity,AccountActivity::class.java))
            }
        })
        findViewById<MaterialCardView>(R.id.check_in_layout).setOnClickListener(this)
        findViewById<MaterialCardView>(R.id.evacuation_btn).setOnClickListener(this)
        findViewById<MaterialCardView>(R.id.browse_plan_btn).setOnClickListener(this)
        findViewById<MaterialCardView>(R.id.chk_out_btn).setOnClickListener(this)
        findViewById<MaterialCardView>(R.id.deliveries_pickup_btn).setOnClickListener(this)
        findViewById<MaterialCardView>(R.id.share_feedback_btn).setOnClickListener(this)
        findViewById<MaterialCardView>(R.id.pay_online_btn).setOnClickListener(this)
        findViewById<MaterialCardView>(R.id.qr_layout).setOnClickListener(this)
        //listeners
        findViewById<MaterialCardView>(R.id.deliveries_pickup_btn_guest).setOnClickListener(this)
        findViewById<MaterialCardView>(R.id.chk_out_btn_guest).setOnClickListener(this)
        findViewById<MaterialCardView>(R.id.member_btn).setOnClickListener(this)
        findViewById<MaterialCardView>(R.id.guest_btn).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_switch_view).setOnClickListener(this)
        checkPaymentOptions()
        // The QR fetch starts before the 2-minute task is scheduled, so the task normally finds
        // mValidTill filled on its first run.
        getQRCodeData()
        recuringSchduler()
        // This request uses the same PERMISSION_CODE as the QR card, so granting the camera here
        // also opens the scanner through onRequestPermissionsResult.
        if (!checkPermission()){
            requestPermission()
        }
        // The database and the detector must exist before onResume registers the connectivity
        // receiver, whose upload pass uses both.
        appDatabase = AppDatabase.getInstance(this)
        detector = FaceDetector.Builder(this).setTrackingEnabled(false)
            .setLandmarkType(FaceDetector.ALL_LANDMARKS)
            .setClassificationType(FaceDetector.NO_CLASSIFICATIONS)
            .build();

        // Unregistered in onDestroy. The broadcast's SWITCH extra turns the slideshow timer on or
        // off.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadCastReceiver , IntentFilter("custom-event-name"))
        if(userSessions.checkLogin()){
            runnable=Runnable {
                // CLEAR_TASK together with NEW_TASK removes this activity and the rest of its
                // task, so the slideshow becomes the only screen.
                val intent = Intent(this@NewHomeActivity,
                    PhotosActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }
        }
        var devicePolicyManager=getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        var adminComponent=ComponentName(this,MyAdminReceiver::class.java)
        // Only a device-owner app may allow its own package for lock task. startLockTask then pins
        // the screen without asking the user; otherwise nothing is pinned.
        if (devicePolicyManager.isDeviceOwnerApp(packageName)){
            devicePolicyManager.setLockTaskPackages(adminComponent, arrayOf(packageName))
            startLockTask()
            Log.e("lock task","started")
        }
         customBottomSheetFrag = CustomBottomSheetFrag()
        // The Boolean is read with a default of true and turned into text, so a device that never
        // saved the setting has the slideshow switch on.
        messageFromSwitch=getSharedPreferences("SWITCH_STATE", Context.MODE_PRIVATE).getBoolean("switch", true).toString()
        // These three requests are independent. Each handles its own response, and none relies on
        // the order in which the others finish.
        getMemberFromServer()
        getNDA()
        callWebService()
    }

    /**
     * Copies session and feature settings into fields and sets up the header, the logo and the
     * mode-dependent cards. A missing map entry becomes the text "null" through toString, which no
     * check here treats as "true".
     */
    private fun init(){
        locationSlug=locationSessions.getLocationDetails()["slug"].toString()
        // The switch link stays hidden until a mode is picked.
        findViewById<TextView>(R.id.tv_switch_view).visibility = View.GONE
        findViewById<TextView>(R.id.tv_heading).text=AppUrlSession(this@NewHomeActivity).getAppUrlStatus()["spacenameGuest"].toString()
        ivSolvitecLogo=findViewById(R.id.iv_solvitec_logo)
        // A missing key gives null here, which leaves token empty.
        val bearer= UserSessions(this).getUserDetails()["key"] as String?
        if (bearer!= null){
            token = "Token $bearer"
        }
        isCoworking= FeatureSession(this).getUserDetails()["is_coworking"].toString()
        ndaEnabled = FeatureSession(this).getUserDetails()["nda_enabled"].toString()
        if (isCoworking=="true"){
            findViewById<MaterialCardView>(R.id.browse_plan_btn).visibility=View.VISIBLE
        }
        // Must follow the assignment of the logo view above, which it draws into.
        getTenantLogo()
    }

    /**
     * Dispatches the shared listener by view id; any other id does nothing.
     */
    override fun onClick(v: View?) {
        when(v?.id){
            // Member mode goes to the member search screen with SOURCE MEMBER_ALREADY_VISITED.
            // Guest mode opens the bottom sheet with SOURCE CHECK_IN and SELECTED_MEMBER, which is
            // always false on this branch.
            R.id.check_in_layout ->{
                if (isMemberSelected){
                    var intent=Intent(this, MemberSearchDialogActivity::class.java)
                    intent.putExtra("SOURCE","MEMBER_ALREADY_VISITED")
                    startActivity(intent)
                }else{
                    val bundle = Bundle()
                    bundle.putString("SOURCE", "CHECK_IN")
                   bundle.putBoolean("SELECTED_MEMBER",isMemberSelected)
                    customBottomSheetFrag.setArguments(bundle)
                    customBottomSheetFrag.show(supportFragmentManager,"")
                }

            }
            R.id.evacuation_btn ->{
                startActivity(Intent(this, EvacuationActivity::class.java))
            }
            R.id.browse_plan_btn ->{
                startActivity(Intent(this, ViewPlansActivity::class.java))
            }
            // Members check out by scanning, with TYPE CHECK_OUT. Guests go to the member search
            // with SOURCE CHECK_OUT.
            R.id.chk_out_btn_guest,R.id.chk_out_btn ->{
                if (isMemberSelected){
                    startActivity(
                        Intent(this,QRScannerActivity::class.java)
                            .putExtra("USER",isMemberSelected)
                            .putExtra("SOURCE","HOME")
                            .putExtra("TYPE","CHECK_OUT"))
                }else {
                    startActivity(
                        Intent(this,
                            MemberSearchDialogActivity::class.java)
                            .putExtra("SOURCE", "CHECK_OUT")
                            .putExtra("USER", isMemberSelected)
                    )
                }
            }
            R.id.deliveries_pickup_btn_guest ,R.id.deliveries_pickup_btn->{
                // A new bundle replaces the sheet's arguments, so the SELECTED_MEMBER entry from
                // an earlier check-in is not carried over.
                val bundle = Bundle()
                bundle.putString("SOURCE", "DELIVERIES")
                customBottomSheetFrag.setArguments(bundle)
                customBottomSheetFrag.show(supportFragmentManager,"")
            }
            R.id.share_feedback_btn ->{
                startActivity(Intent(this, ShareFeedBackActivity::class.java))
            }
            R.id.pay_online_btn ->{
                startActivity(Intent(this, PayOnlineActivity::class.java))
            }
            R.id.qr_layout ->{
                // The scanner needs the camera. Without permission the first tap only asks for it;
                // a grant then opens the scanner from onRequestPermissionsResult.
                if (!checkPermission()){
                    requestPermission()
                }else{
                    if (checkPermission()){
                        startActivity(
                            Intent(this, QRScannerActivity::class.java)
                                .putExtra("USER", isMemberSelected)
                                .putExtra("SOURCE","HOME")
                                .putExtra("TYPE", "CHECK_IN")
                        )
                    }
                }

            }
            // Guest mode hides the guest/member chooser and shows the action rows. The switch link
            // then offers member mode, and the rows are animated in.
            R.id.guest_btn ->{
                findViewById<TextView>(R.id.tv_switch_view).visibility=View.VISIBLE
                findViewById<TextView>(R.id.tv_switch_view).text=resources.getString(R.string.txtSwitchToMember)
                findViewById<ConstraintLayout>(R.id.check_in_qr_layout).visibility=View.VISIBLE
                findViewById<ConstraintLayout>(R.id.member_guest_layout).visibility=View.GONE
                findViewById<ConstraintLayout>(R.id.share_browse_btn_layout).visibility=View.VISIBLE
                findViewById<ConstraintLayout>(R.id.evac_check_out_btn_layout).visibility=View.VISIBLE
                findViewById<ConstraintLayout>(R.id.deliveries_pickup_btn_layout).visibility=View.VISIBLE
                // Uses isPaymentEnabled as known at this tap. A later payment response can only
                // hide the card, never show it.
                findViewById<MaterialCardView>(R.id.pay_online_btn).visibility=if (isPaymentEnabled) View.VISIBLE else View.GONE
                findViewById<ConstraintLayout>(R.id.guest_deliveries_check_out_layout).visibility=View.GONE
                if (isCoworking=="true"){
                    findViewById<MaterialCardView>(R.id.browse_plan_btn).visibility=View.VISIBLE

                }
                // Evacuation is hidden in guest mode and in member mode.
                findViewById<MaterialCardView>(R.id.evacuation_btn).visibility=View.GONE
                findViewById<View>(R.id.check_in_qr_layout).slideUp(500,0)
                findViewById<View>(R.id.share_browse_btn_layout).slideUp(500,0)
                findViewById<View>(R.id.evac_check_out_btn_layout).slideUp(500,0)
                findViewById<View>(R.id.deliveries_pickup_btn_layout).slideUp(500,0)
                // Set after the layout change; check-in and check-out read it on the next tap.
                isMemberSelected=false

            }
            // Member mode mirrors guest mode, except that the switch link offers guest mode and
            // isMemberSelected becomes true.
            R.id.member_btn ->{
                findViewById<TextView>(R.id.tv_switch_view).visibility=View.VISIBLE
                findViewById<TextView>(R.id.tv_switch_view).text=resources.getString(R.string.txtSwitchToGuest)
                findViewById<ConstraintLayout>(R.id.check_in_qr_layout).visibility=View.VISIBLE
                findViewById<ConstraintLayout>(R.id.member_guest_layout).visibility=View.GONE
                findViewById<ConstraintLayout>(R.id.evac_check_out_btn_layout).visibility=View.VISIBLE
                findViewById<ConstraintLayout>(R.id.deliveries_pickup_btn_layout).visibility=View.VISIBLE
                findViewById<ConstraintLayout>(R.id.guest_deliveries_check_out_layout).visibility=View.GONE
                findViewById<ConstraintLayout>(R.id.share_browse_btn_layout).visibility=View.VISIBLE
                findViewById<MaterialCardView>(R.id.evacuation_btn).visibility=View.GONE
                findViewById<MaterialCardView>(R.id.pay_online_btn).visibility=if (isPaymentEnabled) View.VISIBLE else View.GONE
                if (isCoworking=="true"){
                    findViewById<MaterialCardView>(R.id.browse_plan_btn).visibility=View.VISIBLE
                }
                findViewById<View>(R.id.evac_check_out_btn_layout).slideUp(500,0)
                findViewById<View>(R.id.deliveries_pickup_btn_layout).slideUp(500,0)
                findViewById<View>(R.id.check_in_qr_layout).slideUp(500,0)
                findViewById<View>(R.id.share_browse_btn_layout).slideUp(500,0)
                isMemberSelected=true
            }
            // The switch link flips the mode without showing the chooser again. From member mode
            // it sets guest mode and the reverse, and the link text always offers the mode not
            // currently selected.
            R.id.tv_switch_view ->{
                if (isMemberSelected){
                    findViewById<TextView>(R.id.tv_switch_view).text=resources.getString(R.string.txtSwitchToMember)
                    findViewById<ConstraintLayout>(R.id.share_browse_btn_layout).visibility=View.VISIBLE
                    findViewById<ConstraintLayout>(R.id.evac_check_out_btn_layout).visibility=View.VISIBLE
                    findViewById<ConstraintLayout>(R.id.deliveries_pickup_btn_layout).visibility=View.VISIBLE
                    findViewById<MaterialCardView>(R.id.pay_online_btn).visibility=if (isPaymentEnabled) View.VISIBLE else View.GONE
                    findViewById<ConstraintLayout>(R.id.guest_deliveries_check_out_layout).visibility=View.GONE
                    if (isCoworking=="true"){
                        findViewById<MaterialCardView>(R.id.browse_plan_btn).visibility=View.VISIBLE
                    }
                    findViewById<View>(R.id.share_browse_btn_layout).slideUp(500,0)
                    findViewById<View>(R.id.evac_check_out_btn_layout).slideUp(500,0)
                    findViewById<View>(R.id.deliveries_pickup_btn_layout).slideUp(500,0)
                    isMemberSelected=false
                }
                else{
                    findViewById<TextView>(R.id.tv_switch_view).text=resources.getString(R.string.txtSwitchToGuest)
                    findViewById<ConstraintLayout>(R.id.share_browse_btn_layout).visibility=View.VISIBLE
                    findViewById<ConstraintLayout>(R.id.evac_check_out_btn_layout).visibility=View.VISIBLE
                    findViewById<ConstraintLayout>(R.id.deliveries_pickup_btn_layout).visibility=View.VISIBLE
                    findViewById<MaterialCardView>(R.id.pay_online_btn).visibility=if (isPaymentEnabled) View.VISIBLE else View.GONE
                    if (isCoworking=="true"){
                        findViewById<MaterialCardView>(R.id.browse_plan_btn).visibility=View.VISIBLE
                    }
                    findViewById<ConstraintLayout>(R.id.guest_deliveries_check_out_layout).visibility=View.GONE
                    findViewById<View>(R.id.share_browse_btn_layout).slideUp(500,0)
                    findViewById<View>(R.id.evac_check_out_btn_layout).slideUp(500,0)
                    findViewById<View>(R.id.deliveries_pickup_btn_layout).slideUp(500,0)
                    isMemberSelected=true
                }

            }


        }
    }

    /**
     * Uses the shared RestClient. A failed call or an error response leaves isPaymentEnabled
     * false.
     */
    private fun checkPaymentOptions(){
        var retrofit= RestClient.getClient(this)
        var apiRequests= retrofit.create(ApiRequests::class.java)
        apiRequests.getPaymentInfo().enqueue(object : Callback<PaymentResults>{
            override fun onResponse(
                call: Call<PaymentResults>,
                response: Response<PaymentResults>
            ) {
                if (response.isSuccessful && response.body() !=null){
                    var paymentList= response.body()!!.results
                    var bankDetails=response.body()!!.bank_details

                    // Example: no results and bank_details "" turns payment off and hides the card
                    // at once. One result, or any other bank_details, turns it on, but visibility
                    // is only applied on the next mode change.
                    if(paymentList.size==0 && bankDetails ==""){
                        isPaymentEnabled=false
                        findViewById<MaterialCardView>(R.id.pay_online_btn).visibility=View.GONE
                    }else{
                        isPaymentEnabled=true
                    }
                }
            }

            override fun onFailure(call: Call<PaymentResults>, t: Throwable) {
            }
        })
    }

    /**
     * The connectivity receiver registered in onResume is unregistered here. The two calls must
     * stay paired, because unregisterReceiver throws for a receiver that is not registered.
     */
    override fun onPause() {
        super.onPause()
        if (customBottomSheetFrag.isVisible){
            customBottomSheetFrag.dismiss()
        }
        unregisterReceiver(networkChangeReceiver)
    }


    /**
     * Encodes the check-in URL as a 200 by 200 QR matrix and renders it to a bitmap. An encoding
     * error is printed, and the previous image stays.
     */
    private fun generateQRCode(mCheckInUrl:String?) {
        val barcodeEncoder = BarcodeEncoder()
        val url = "$mCheckInUrl"
        val writer = MultiFormatWriter()
        try {
            val matrix = writer.encode(
                url, BarcodeFormat.QR_CODE, 200,
                200
            )
            val bitmap = barcodeEncoder.createBitmap(matrix)
            // The 2-minute check calls this from its background thread.
            runOnUiThread { findViewById<ImageView>(R.id.iv_qr_code).setImageBitmap(bitmap) }
        } catch (e: WriterException) {
            e.printStackTrace()
        }
    }

    /**
     * Compares the current time with valid_till. Once it has passed, a fresh payload is fetched
     * and its response calls back here; before that, the stored URL is drawn. Example: valid_till
     * ten seconds ahead draws the code; ten seconds past refetches it.
     */
    private fun checkValidTill(validTill:String,checkInUrl:String) {
        val calenderInstance = Calendar.getInstance()
        val today = calenderInstance.time
        val now = Timestamp(today.time)
        // Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss form and throws IllegalArgumentException
        // otherwise. On the scheduler thread that ends the periodic task, because a fixed-rate
        // task stops repeating once a run throws.
        val checkValidTill = Timestamp.valueOf(validTill)
        if (now.after(checkValidTill)) getQRCodeData() else generateQRCode(checkInUrl)
    }

    /**
     * Runs on its own background thread, first after 2 minutes and then every 2 minutes, until
     * onDestroy. It reads mValidTill and mCheckInUrl as last stored by getQRCodeData, once there
     * are any.
     */
    private fun recuringSchduler(){
        scheduler.scheduleAtFixedRate(object : Runnable {
            public override fun run() {
                // The empty check keeps the task from parsing anything before the first QR
                // response arrives.
                if (mValidTill.isNotEmpty()) checkValidTill(mValidTill,mCheckInUrl )
            }
        }, 2, 2, TimeUnit.MINUTES)
    }

    /**
     * Fetches the QR payload for locationSlug. Retrofit delivers the callbacks on the main thread,
     * so the views are changed directly.
     */
    private fun getQRCodeData() {
        val client: Retrofit? = RestClient.getClient(this)
        val service: ApiRequests? = client?.create(ApiRequests::class.java)
        service?.getQRInformation(locationSlug)?.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                if (response.isSuccessful && response.body() != null) {
                    val responseBody = response.body()
                    val jsonResponse =
                        responseBody!!.string()
                    val main = JSONObject(jsonResponse)
                    // valid_till is stored before the URL check, so the scheduler keeps checking
                    // expiry even when the QR layout is hidden.
                    mValidTill = main.getString("valid_till")
                    mCheckInUrl = main.getString("url")
                    Log.e("url",mCheckInUrl)
                    // The layout is shown only when checkString's result for the URL is not the
                    // text "null". The code is then drawn, or fetched again if it has already
                    // expired.
                    if (CheckEmptyString.checkString(mCheckInUrl) != "null") {
                        findViewById<LinearLayout>(R.id.qr_code_layout).visibility=View.VISIBLE
                        checkValidTill(mValidTill, mCheckInUrl)
                    } else {
                        findViewById<LinearLayout>(R.id.qr_code_layout).visibility=View.GONE
                    }
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
            }
        })
    }

    /**
     * Listens on custom-event-name. The extra is joined to "" first, so a missing SWITCH gives
     * "null". Example: "true" arms the 60-second timer; "false" or a missing extra cancels it.
     */
    private val broadCastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            messageFromSwitch = "" + intent?.getStringExtra("SWITCH")
            if (messageFromSwitch == "true") {
                startHandler()
            } else {
                stopHandler()
            }
        }
    }

    /**
     * Removes every pending post of runnable and does nothing when none is pending.
     */
    private fun stopHandler(){
        if (::runnable.isInitialized) handler.removeCallbacks(runnable)
    }

    private fun startHandler(){
        // 60000 ms means the slideshow starts 60 seconds after the last restart. Without a
        // signed-in user there is no slideshow runnable.
        if (::runnable.isInitialized) handler.postDelayed(runnable,60000)
    }

    /**
     * Registered here and unregistered in onStop. The sticky subscription receives the last posted
     * ActivityMessage each time it registers.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    /**
     * shutdownNow stops all future runs of the QR check. The local receiver registered in onCreate
     * is released here.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopHandler()
        scheduler.shutdownNow()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadCastReceiver)
    }

    /**
     * Cancels the slideshow timer while the screen is not visible; user interaction or an event
     * rearms it.
     */
    override fun onStop() {
        super.onStop()
        stopHandler()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Each touch or key press restarts the idle countdown. The pending post is removed first so
     * only one countdown runs, and a new one starts only if messageFromSwitch is "true".
     */
    override fun onUserInteraction() {
        super.onUserInteraction()
        stopHandler()
        if (messageFromSwitch=="true"){
            startHandler()
        }
    }

    /**
     * START_SLIDER restarts the countdown without checking messageFromSwitch. STOP_SLIDER cancels
     * it, and any other message is ignored.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun getMessage(event: Events.ActivityMessage) {
        if (event.message == "START_SLIDER") {
            stopHandler()
            startHandler()
        } else if (event.message == "STOP_SLIDER") {
            stopHandler()
        }
    }

    /**
     * Requests the member listing with the token through a client that has its own disk cache in
     * cacheDir. The cache holds 5 * 1024 * 1024 = 5,242,880 bytes.
     */
    private fun getMemberFromServer(){
        val BASE_URL=baseURL+"members/listing/"
        val cacheSize: Long = 5 * 1024 * 1024
        val myCache = Cache(cacheDir, cacheSize)
        val loggingInterceptor = HttpLoggingInterceptor()
        // Request and response bodies are logged only in debug builds.
        loggingInterceptor.level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        // The network interceptor rewrites cache headers on server responses. The application
        // interceptor limits requests to the cache while the device is offline.
        val okHttpClient = OkHttpClient.Builder()
            .cache(myCache)
            .addInterceptor(loggingInterceptor)
            .addNetworkInterceptor(provideCacheInterceptor())
            .addInterceptor(provideOfflineCacheInterceptor())
            .build()

        var  retrofit= Retrofit.Builder().baseUrl(BASE_URL).addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClient)
            .build()

        var apiRequests= retrofit.create(ApiRequests::class.java)
        apiRequests.getMembers(token).enqueue(object : Callback<MemberModel>{
            override fun onResponse(call: Call<MemberModel>, response: Response<MemberModel>) {

            }

            override fun onFailure(call: Call<MemberModel>, t: Throwable) {

            }
        })
    }

    /**
     * A response with no Cache-Control, or one containing no-store, no-cache, must-revalidate or
     * max-age=0, is rewritten to public, max-age=50000. OkHttp may then reuse it for 50000
     * seconds, about 13.9 hours. Example: "private, max-age=600" passes unchanged, while
     * "no-cache" is replaced.
     */
    private fun provideCacheInterceptor(): Interceptor {
        return Interceptor { chain ->
            val response = chain.proceed(chain.request())
            val cacheControl = response.header("Cache-Control")
            if (cacheControl == null || cacheControl.contains("no-store") || cacheControl.contains("no-cache") ||
                cacheControl.contains("must-revalidate") || cacheControl.contains("max-age=0")
            ) {
                response.newBuilder()
                    .header("Cache-Control", "public, max-age=" + 50000)
                    .build()
            } else {
                response
            }
        }
    }


    /**
     * Offline, only-if-cached makes OkHttp answer from the cache alone, with a 504 response when
     * nothing usable is stored. Online requests pass through unchanged.
     */
    private fun provideOfflineCacheInterceptor(): Interceptor {
        return Interceptor { chain ->
            var request = chain.request()
            if (!NetworkUtil().isOnline(this)) {
                request = request.newBuilder()
                    .header("Cache-Control", "public, only-if-cached")
                    .build()
            }
            chain.proceed(request)
        }
    }


    /**
     * Called from the connectivity receiver. When online, each queued guest row becomes a map of
     * text parts; an optional field is added only when checkString's result for it is not the text
     * "null".
     */
    private fun getContactFormFromDatabase(){
        if(NetworkUtil().isOnline(this)){
            var addGuestList=appDatabase.myDao().getAddedGuest()
            if(addGuestList.size!=0){
                for(i in addGuestList.indices){
                    var map = HashMap<String, RequestBody>()
                    map["name"] = createPartFromString(addGuestList[i].name)
                    map["mobile"] = createPartFromString(addGuestList[i].mobile)
                    map["email"] = createPartFromString(addGuestList[i].email)
                    map["location"] = createPartFromString(addGuestList[i].location)
                    map["date_of_visit"] = createPartFromString(addGuestList[i].date)
                    map["time_of_visit"] = createPartFromString(addGuestList[i].time)
                    if(CheckEmptyString.checkString(addGuestList[i].companyName)!="null"){
                        map["company"] = createPartFromString(addGuestList[i].companyName)
                    }
                    if(CheckEmptyString.checkString(addGuestList[i].description)!="null"){
                        map["extra_info"] = createPartFromString(addGuestList[i].description)
                    }
                    if(CheckEmptyString.checkString(addGuestList[i].docDescription)!="null"){
                        map["id_proof_desc"] = createPartFromString(addGuestList[i].docDescription)
                    }
                    if(CheckEmptyString.checkString(addGuestList[i].invitedBy)!="null"){
                        map["invited_by"] = createPartFromString(addGuestList[i].invitedBy)
                    }
                    if(CheckEmptyString.checkString(addGuestList[i].event)!="null"){
                        map["event"] = createPartFromString(addGuestList[i].event)
                    }
                    if(CheckEmptyString.checkString(addGuestList[i].planId)!="null"){
                        map["plan"] = createPartFromString(addGuestList[i].planId)
                    }
                    if(CheckEmptyString.checkString(addGuestList[i].unitRequired)!="null"){
                        map["units_required"] = createPartFromString(addGuestList[i].unitRequired)
                    }
                    if(CheckEmptyString.checkString(addGuestList[i].periodMultiples)!="null"){
                        map["period_multiples"] = createPartFromString(addGuestList[i].periodMultiples)
                    }

                    // The row's paths are copied into fields that sendFormRequest reads. The !!
                    // here sits outside the try, so every queued row must have a photo path.
                    imagePathForGuestPhoto=addGuestList[i].userImagePath!!
                    signaturePath=addGuestList[i].ndaImage
                    docImagePath=addGuestList[i].docImagePath
                    // With NDA on, a row whose ndaId is "0" gets the stored NDA_ID, or 0 if none
                    // was saved. Any other row keeps its own id.
                    if (ndaEnabled == "true") {
                        ndaId = getSharedPreferences("NDA_ID_SESSION", Context.MODE_PRIVATE).getInt("NDA_ID", 0)
                        if (addGuestList[i].ndaId == "0") {
                            map["nda"] = createPartFromString(ndaId.toString())
                        } else {
                            map["nda"] = createPartFromString(addGuestList[i].ndaId)
                        }
                    }
                    // Only rows queued from ALREADY_CHECKED_IN_MEMBERS carry guest_id.
                    if(addGuestList[i].source=="ALREADY_CHECKED_IN_MEMBERS"){
                        map["guest_id"] = createPartFromString(addGuestList[i].guestId)
                    }
                    var rowId=addGuestList[i].id
                    var bitmap: Bitmap? = null
                    try {
                        // The EXIF orientation is handed to AppUtil.rotateBitmap together with the
                        // decoded photo. A file that cannot be read throws here, and the catch
                        // skips that row.
                        val exif = ExifInterface(imagePathForGuestPhoto)
                        val orientation = exif.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_UNDEFINED
                        )
                        bitmap= AppUtil.rotateBitmap(BitmapFactory
                            .decodeFile(imagePathForGuestPhoto), orientation)

                        // A null bitmap throws at !!, and the catch below turns that into a
                        // skipped row.
                        val frame: Frame = bitmap?.let { Frame.Builder().setBitmap(it).build() }!!
                        val faces: SparseArray<*> =
                            detector.detect(frame)
                        // A row is sent only when the detector reports zero faces. Otherwise it
                        // stays in the table and is tried again on the next connectivity
                        // broadcast.
                        if(faces.size()==0){
                            val BASE_URL=baseURL+"guests/"
                            sendFormRequest(map,BASE_URL,rowId,addGuestList[i].source)
                        }

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        }
    }

    /**
     * Fetches the latest NDA for locationSlug through the photos call, on a client rooted at that
     * path. A successful body supplies the document url and id.
     */
    private fun getNDA(){
        var BASE_URL=baseURL+"locations/$locationSlug/nda/latest/"
        val okHttpClient: OkHttpClient = OkHttpClient.Builder()
            .addInterceptor(HttpLoggingInterceptor().setLevel(if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE))
            .build()
        val retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClient)
            .build()
        val service = retrofit.create(ApiRequests::class.java)
        service.photos?.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {
                if (response.isSuccessful) {
                    try {
                        val responseBody = response.body()
                        val jsonResponse = responseBody!!.string()
                        val jsonObject = JSONObject(jsonResponse)
                        val url = jsonObject.getString("url")
                        ndaId = jsonObject.getInt("id")
                        // downloadNda runs on its own thread and catches its own exceptions,
                        // so the NDA id below is saved even when the download fails.
                        Thread { downloadNda(url) }.start()
                        // apply writes NDA_ID in the background. getContactFormFromDatabase reads
                        // it back from the same NDA_ID_SESSION file.
                        val editor = getSharedPreferences("NDA_ID_SESSION", MODE_PRIVATE).edit()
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
     * Copies the document at imageUrl into a file named pdf under the app's external pdf
     * directory, replacing any earlier copy. Returns true when copied and false on an IOException
     * while copying. Returns null when offline or when the URL or connection fails; the caller
     * ignores the result.
     */
    private fun downloadNda(imageUrl: String): Boolean? {
        // Called on its own worker thread, so the blocking download below may run there.
        val networkUtil= NetworkUtil()
        val isOnline: Boolean = networkUtil.isOnline(this)
        if (isOnline) {
            return try {
                val url = URL(imageUrl)
                val connection: HttpURLConnection = url.openConnection() as HttpURLConnection
                connection.doInput = true
                connection.connect()
                val input: InputStream = connection.getInputStream()
                val file = File(
                    getExternalFilesDir("pdf"),
                    File.separator + "pdf"
                )
                var output: OutputStream? = null
                try {
                    output = FileOutputStream(file)
                    // 4 * 1024 gives a 4096-byte buffer. Each pass writes only the number of bytes
                    // read, so a short last chunk is copied exactly. Example: 10,000 bytes take
                    // reads of 4096, 4096 and 1808 when each read fills the buffer.
                    val buffer = ByteArray(4 * 1024)
                    var read: Int
                    while (input.read(buffer).also { read = it } != -1) {
                        output.write(buffer, 0, read)
                    }
                    output.flush()
                    true
                } catch (e: IOException) {
                    // the stream could not be read or written
                    false
                } finally {
                    // Runs whichever way the copy ends, closing the input and then the output.
                    if (input != null) {
                        input.close()
                    }
                    output?.close()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
        return null
    }

    /**
     * Wraps the text as a form-data RequestBody so Retrofit sends it as a plain multipart field.
     */
    private fun createPartFromString(value: String): RequestBody {
        return RequestBody.create(MultipartBody.FORM, value)
    }

    /**
     * Posts one queued guest: the text fields in map, up to three file parts taken from the fields
     * set for this row, and the token. id is the database row to delete when the upload succeeds.
     */
    private fun sendFormRequest(map: HashMap<String, RequestBody>, BASE_URL:String, id:Int, source:String) {
        val retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .client(
                OkHttpClient.Builder()
                    .addInterceptor(
                        HttpLoggingInterceptor()
                            .setLevel(if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE)
                    ).build()
            )
            .build()
        val service = retrofit.create(ApiRequests::class.java)
        var docFile: MultipartBody.Part? = null
        var photoFile: MultipartBody.Part? = null
        var ndaSignFile: MultipartBody.Part? = null
        // A file part stays null when its path is empty, and Retrofit leaves null parts out of the
        // request. A null docImagePath counts as empty.
        if (docImagePath != "" && docImagePath != null) {
            val file = File(docImagePath!!)
            val requestBodyFile: RequestBody =
                file.asRequestBody("multipart/form-data".toMediaTypeOrNull())
            docFile = MultipartBody.Part.createFormData(
                "id_proof",
                file.name,
                requestBodyFile
            )
        }
        if (imagePathForGuestPhoto != "") {
            val file = File(imagePathForGuestPhoto)
            val requestBodyFile: RequestBody =
                file.asRequestBody("multipart/form-data".toMediaTypeOrNull())
            photoFile = MultipartBody.Part.createFormData(
                "photo",
                file.name,
                requestBodyFile
            )
        }
        // The signature goes only with NDA on, in line with the nda field added in
        // getContactFormFromDatabase.
        if (ndaEnabled == "true") {
            if (signaturePath != "") {
                val file = File(signaturePath)
                val requestBodyFile: RequestBody =
                    file.asRequestBody("multipart/form-data".toMediaTypeOrNull())
                ndaSignFile = MultipartBody.Part.createFormData(
                    "nda_sign",
                    file.name,
                    requestBodyFile
                )
            }
        }
        service.postForm(token, docFile, photoFile, ndaSignFile, map)
            ?.enqueue(object : Callback<ResponseBody?> {
                override fun onResponse(
                    call: Call<ResponseBody?>,
                    response: Response<ResponseBody?>
                ) {
                    // The row is deleted only when the body's error is false. A failed call, an
                    // error response or error true leaves it queued for the next broadcast.
                    if (response.isSuccessful && response.body() != null) {
                        val responseBody = response.body()
                        val jsonResponse =
                            responseBody!!.string()
                        val main = JSONObject(jsonResponse)
                        val error = main.getBoolean("error")
                        if (!error) {
                            appDatabase.myDao().deleteGuestById(id)

                        }
                    }
                }

                override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                }
            })
    }

    /**
     * Registered on each resume and unregistered in onPause, so queued uploads are tried only
     * while this screen is in front.
     */
    override fun onResume() {
        super.onResume()
        val intentFilter = IntentFilter()
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
        registerReceiver(networkChangeReceiver, intentFilter)
    }

    /**
     * Any connectivity change, to connected or not, starts the upload pass; the pass checks
     * NetworkUtil itself.
     */
    private val networkChangeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            getContactFormFromDatabase()
        }
    }

    /**
     * Shows the saved small_logo image from the external png directory when it decodes. A missing
     * or undecodable file gives null, and the bundled drawable is used instead.
     */
    private fun getTenantLogo(){

        try {
            val path = File(
                getExternalFilesDir("png"),
                File.separator + "small_logo"
            )
            val decodeFile = BitmapFactory.decodeFile(path.path)
            if (decodeFile != null) {
                ivSolvitecLogo?.setImageBitmap(decodeFile)
            } else {
                ivSolvitecLogo?.setImageDrawable(
                    ContextCompat.getDrawable(
                        this,
                        R.drawable.solvitec_transparent
                    )
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Checks only CAMERA, the permission the QR card asks for.
     */
    private fun checkPermission(): Boolean {
        return ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
     }
    private fun requestPermission() {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), PERMISSION_CODE)
    }
    /**
     * Only PERMISSION_CODE is handled here; super hands fragments' requests, such as the bottom
     * sheet's, to them. grantResults is empty when the request is cancelled. On grant the scanner
     * opens with TYPE CHECK_IN.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when(requestCode){
            PERMISSION_CODE ->{
                if(grantResults.isNotEmpty()){
                    var cameraGranted=grantResults[0]==PackageManager.PERMISSION_GRANTED
                    if (cameraGranted){
                        startActivity(
                            Intent(this, QRScannerActivity::class.java)
                                .putExtra("USER", isMemberSelected)
                                .putExtra("SOURCE","HOME")
                                .putExtra("TYPE", "CHECK_IN")
                        )
                    }
                }
            }
        }
    }

    /**
     * Fetches the glance data with the token, passing BASE_URL both as the client root and as the
     * call's argument. Only showSubscriptionDialogFrom is read; a 403 or any other error response
     * changes nothing.
     */
    fun  callWebService(){
        val BASE_URL: String =baseURL+"core/gm-glance/"
        val interceptor = HttpLoggingInterceptor()
            .setLevel(if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE)
        val client = OkHttpClient.Builder()
            .addInterceptor(interceptor)
            .build()
        val retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()
        val request = retrofit.create(ApiRequests::class.java)
        request.getGlanceData(token,BASE_URL).enqueue(object : Callback<GlanceModel?> {
            override fun onResponse(
                call: Call<GlanceModel?>,
                response: Response<GlanceModel?>
            ) {

                if (response.isSuccessful && response.body() != null) {
                    val addContactModel = response.body()
                    // The dialog check runs only when checkString's result for the date is not the
                    // text "null".
                    if (CheckEmptyString.checkString(addContactModel!!.showSubscriptionDialogFrom) != "null") {
                        showSubscriptionDialog(addContactModel.showSubscriptionDialogFrom!!)
                        Log.e("subscription", addContactModel.showSubscriptionDialogFrom!!)
                    }

                } else if (response.code() == 403) {
                }else{
                    val code: Int = response.code()
                }
            }

            override fun onFailure(call: Call<GlanceModel?>, t: Throwable) {
            }
        })

    }

    /**
     * Both today and appDate go through yyyy-MM-dd, so the time of day is dropped. The dialog
     * appears only when today is strictly after the expiry day. Example: expiry today compares as
     * 0 and shows nothing; expiry yesterday compares positive and shows it. An unparseable appDate
     * is printed and ignored.
     */
    private fun showSubscriptionDialog(appDate:String){
        val cal = Calendar.getInstance()
        val time: Date = cal.time
        val dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val currentDate = dateFormat.format(time)
        try {
            val date = dateFormat.parse(currentDate)
            val expiryDate = dateFormat.parse(appDate)
            if (date != null) {
                if (date.compareTo(expiryDate) > 0) {
                    Log.e("in dialog","yess")
                    // The dialog's only button dismisses it and finishes this activity, closing
                    // the home screen.
                    customDialog.accessDeniedDialog(true, "Access Denied","Please contact the space owner to know more", "OK",object : CustomDialog.AlertDialogCallback{
                        override fun buttonPressed(link: String?, buttonName: String?) {
                            customDialog.dismissDialog()
                            this@NewHomeActivity.finish()
                        }

                    })
                }
            }
        } catch (e: ParseException) {
            e.printStackTrace()
        }
    }
}
