/*
 * Scans a code with the front camera and, depending on the launch extras, turns it into a member
 * check-in, a member check-out or a booking-code lookup. onCreate reads "USER", "TYPE" and
 * "SOURCE", sets the screen text and installs a single-scan decode callback that parses the
 * scanned text as JSON and branches on it. A member check-in first opens a photo dialog whose Done
 * button posts a multipart check-in; a check-out posts a form map straight away; a booking code
 * goes to CodeDialogActivity or back to the caller. A successful call ends in successDialog, which
 * shows confetti and then restarts the home screen with a cleared task.
 */
package com.solvitec.visitormanagement.scan

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.media.MediaActionSound
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.budiyev.android.codescanner.AutoFocusMode
import com.budiyev.android.codescanner.CodeScanner
import com.budiyev.android.codescanner.CodeScannerView
import com.budiyev.android.codescanner.DecodeCallback
import com.budiyev.android.codescanner.ErrorCallback
import com.budiyev.android.codescanner.ScanMode
import com.solvitec.visitormanagement.ApiRequests
import com.solvitec.visitormanagement.BaseActivity
import com.solvitec.visitormanagement.BuildConfig
import com.solvitec.visitormanagement.CustomDialog
import com.solvitec.visitormanagement.R
import com.solvitec.visitormanagement.code.CodeDialogActivity
import com.solvitec.visitormanagement.memberSearch.MemberSearchDialogActivity
import com.solvitec.visitormanagement.newHome.NewHomeActivity
import com.solvitec.visitormanagement.session.LocationSessions
import com.solvitec.visitormanagement.util.AppUtil
import com.google.android.material.button.MaterialButton

import io.fotoapparat.Fotoapparat
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.result.BitmapPhoto
import io.fotoapparat.result.WhenDoneListener
import io.fotoapparat.result.transformer.scaled
import io.fotoapparat.selector.front
import io.fotoapparat.view.CameraView

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone

import nl.dionsegijn.konfetti.KonfettiView
import nl.dionsegijn.konfetti.models.Shape
import nl.dionsegijn.konfetti.models.Size

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class QRScannerActivity : BaseActivity() {

    /**
     * Created in onCreate and set to deliver one decode per preview. Preview starts in onResume
     * and on a tap of the scanner view, and the camera is released in onPause and right after
     * every decode.
     */
    private lateinit var codeScanner: CodeScanner
    /**
     * Authorization header value, "Token " followed by the saved session key; it stays empty when
     * the session holds no key.
     */
    private var token = ""
    /**
     * True only while the Fotoapparat preview runs, so the dismiss listener and onStop call stop
     * only on a started camera.
     */
    var hasFotoStarted = false
    /**
     * Handler and runnable together form the five-second timer that leaves the success dialog; the
     * Okay button removes the pending runnable.
     */
    private lateinit var handler: Handler
    private lateinit var runnable: Runnable
    /**
     * Shown when Done is pressed in the photo dialog and dismissed by the check-in callbacks; it
     * is not cancelable, so only code can close it.
     */
    private lateinit var progressDialog: ProgressDialog
    /**
     * Local date and time taken once in initViews; the "kk" pattern counts hours 01 to 24, so
     * midnight reads as 24:00.
     */
    private var postDateOfVisit = ""
    private var postTimeOfVisit = ""
    private lateinit var ivLogo: ImageView
    private lateinit var fotoapparat: Fotoapparat
    private lateinit var cameraView: CameraView
    /**
     * Overlay shown while a capture is being processed and hidden once the scaled bitmap arrives.
     */
    private lateinit var capturedView: View
    private lateinit var fabCapture: ImageView
    /**
     * Switches the capture button between taking a picture (false) and retaking one (true).
     */
    var isCaptured = false
    /**
     * Assigned only in successDialog; the runnable dismisses it, which works because the runnable
     * is posted only after this assignment.
     */
    private lateinit var alertDialog: AlertDialog
    /**
     * Both values come from LocationSessions; a missing entry becomes the text "null" through
     * toString on a null value.
     */
    private var locationName = ""
    private var locationId = ""
    /**
     * Path of the compressed photo; while empty, check-in sends no photo part.
     */
    private var userImagePath = ""
    /**
     * From the "USER" extra: true means a member's code is scanned, false means a booking code.
     */
    private var isMemberSelected = false

    /**
     * Nullable because getStringExtra returns null for an absent extra. A null type still gets the
     * check-in titles, but in member mode it matches neither decode branch, so a scan only stops
     * the camera.
     */
    private var source: String? = ""


    private var type: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Theme and content view come before initViews because initViews looks up views and reads
        // the session.
        setTheme()
        setContentView(R.layout.activity_q_r_scanner)
        initViews()
        val scannerView = findViewById<CodeScannerView>(R.id.scanner_view)

        // Read launch options from the Intent
        isMemberSelected = intent.getBooleanExtra("USER", false)

        type = intent.getStringExtra("TYPE")
        source = intent.getStringExtra("SOURCE")

        // Check-out hides the manual code button; check-in hides it only in member mode and
        // otherwise labels it for entering a code.
        if (type=="CHECK_OUT"){
            findViewById<TextView>(R.id.tv_title).text=resources.getString(R.string.txtQrCheckOutTitle)
            findViewById<MaterialButton>(R.id.btn_code).visibility=View.GONE
            findViewById<TextView>(R.id.tv_heading).text=resources.getString(R.string.txtBookingCheckOutMessage)
        }
        else{
            findViewById<TextView>(R.id.tv_title).text=resources.getString(R.string.txtQrCheckInTitle)
            findViewById<TextView>(R.id.tv_heading).text=resources.getString(R.string.txtBookingMessage)
            if(isMemberSelected){
                findViewById<MaterialButton>(R.id.btn_code).visibility=View.GONE
            }
            else{
                findViewById<MaterialButton>(R.id.btn_code).text=resources.getString(R.string.txtDoQR)
            }
        }

        codeScanner = CodeScanner(this, scannerView)

        // SINGLE mode stops delivering results after the first decode, which is why tapping the
        // view or resuming the activity must call startPreview again.
        codeScanner.camera = CodeScanner.CAMERA_FRONT // or CAMERA_BACK or specific camera id
        codeScanner.formats = CodeScanner.ALL_FORMATS // list of type BarcodeFormat,
        // ex. listOf(BarcodeFormat.QR_CODE)
        codeScanner.autoFocusMode = AutoFocusMode.SAFE // or CONTINUOUS
        codeScanner.scanMode = ScanMode.SINGLE // or CONTINUOUS or PREVIEW
        codeScanner.isAutoFocusEnabled = true // Whether to enable auto focus or not
        codeScanner.isFlashEnabled = false // Whether to enable flash or not

        // The scanner library calls this off the main thread, so all handling, including view and
        // dialog work, is posted with runOnUiThread.
        codeScanner.decodeCallback = DecodeCallback {
            runOnUiThread {
                val result = it.text
                // The scanned text is read as a JSON object: members' codes carry "id", booking
                // codes carry "code". Text that is not JSON reads as an empty object, so it is
                // refused like a code that carries neither.
                val jsonObject = try { JSONObject(result) } catch (e: JSONException) { JSONObject() }
                // The camera is released at once so the front lens is free for the photo dialog.
                // After a refused code the scanner stays stopped until the view is tapped or the
                // activity resumes.
                codeScanner.stopPreview()
                codeScanner.releaseResources()
                // Example: scanning {"id":42} with TYPE "CHECK_IN" opens the photo dialog for
                // member "42", because getString turns the number into text; with "CHECK_OUT" the
                // same scan posts a check-out instead.
                if (isMemberSelected) {
                    if (type == "CHECK_IN") {
                        if (jsonObject.has("id") && !jsonObject.isNull("id")) {
                            val memberId = jsonObject.getString("id")
                            takePhoto(memberId)
                        } else
                            customToast.createToast(resources.getString(R.string.txtQrResetMessage));
                    } else if (type == "CHECK_OUT") {
                        if (jsonObject.has("id") && !jsonObject.isNull("id")) {

                            //Call Check-Out API
                            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault())
                            sdf.timeZone = TimeZone.getTimeZone("UTC")
                            val currentDateandTime = sdf.format(Date())
                            // checkOutUser uses this whole URL as the Retrofit base URL, which
                            // Retrofit accepts only because it ends with "/".
                            val url = "${baseURL}members/checkout/"
                            val params = HashMap<String, String?>()
                            params["member"] = jsonObject.getString("id")
                            params["location"] = locationId
                            params["out_timestamp"] = currentDateandTime
                            // Check-out goes straight to the network without the photo step.
                            checkOutUser(url, params)

                        } else
                            customToast.createToast(resources.getString(R.string.txtQrResetMessage));
                    }
                } else {
                    //Goto Code Dialog Activity
                    if (jsonObject.has("code") && !jsonObject.isNull("code")) {
                        // SELECTED_MEMBER is always false here, since this branch runs only
                        // outside member mode.
                        val codeIntent: Intent =
                            Intent(this, CodeDialogActivity::class.java).putExtra(
                                "SELECTED_MEMBER",
                                isMemberSelected
                            )
                                .putExtra("CODE", jsonObject.getString("code"))
                        startActivity(codeIntent)
                    } else
                        customToast.createToast(resources.getString(R.string.txtQrResetMessage));

                }

                // This runs after the branch above, so a non-member scan may already have started
                // CodeDialogActivity before the code is also handed back to the caller. A scan
                // without a code was refused above and leaves the scanner open.
                if (source=="CODE" && jsonObject.has("code") && !jsonObject.isNull("code")){
                    // The launching intent is reused as the result, so the caller gets its own
                    // extras back with "CODE" added.
                    val resultIntent = intent
                    resultIntent.putExtra("CODE", jsonObject.getString("code"))
                    setResult(Activity.RESULT_OK, resultIntent)
                    finish()
                }

            }
        }

        // Camera failures only show a toast; the screen stays open.
        codeScanner.errorCallback = ErrorCallback { // or ErrorCallback.SUPPRESS
            runOnUiThread {
                Toast.makeText(this, "Camera initialization error: ${it.message}", Toast.LENGTH_LONG).show()
            }
        }

        // Restarts scanning after a single scan or a refused code left the preview stopped.
        scannerView.setOnClickListener {
            codeScanner.startPreview()
        }

        // In check-out mode the button opens member search with SOURCE "CHECK_OUT"; otherwise it
        // opens CodeDialogActivity with an empty code and the current member flag.
        findViewById<MaterialButton>(R.id.btn_code).setOnClickListener {
            if (type=="CHECK_OUT") {
                val intent = Intent(this, MemberSearchDialogActivity::class.java).putExtra(
                    "SOURCE",
                    "CHECK_OUT"
                ).putExtra(
                    "USER",
                    isMemberSelected
                )
                startActivity(intent)
            }
            else{
                val codeIntent: Intent =
                    Intent(this, CodeDialogActivity::class.java).putExtra(
                        "SELECTED_MEMBER",
                        isMemberSelected
                    )
                        .putExtra("CODE", "")
                startActivity(codeIntent)
            }
        }
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }

        // The no-argument Handler binds to the looper of the thread that creates it; onCreate runs
        // on the main thread, so the runnable can touch views.
        handler = Handler()
        // Fired five seconds after successDialog. It clears the task and starts the home screen,
        // and unlike the Okay button it also finishes this activity itself.
        runnable = Runnable {
            alertDialog.dismiss()
            //clears all activity and init new Activity
            val intent=Intent(this, NewHomeActivity::class.java).putExtra("SOURCE","NEW_GUEST")
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, for example after CodeDialogActivity closes, so
        // scanning picks up again.
        codeScanner.startPreview()
    }

    override fun onPause() {
        // Frees the camera whenever another screen takes over; onResume starts it again.
        codeScanner.releaseResources()
        codeScanner.stopPreview()
        super.onPause()
    }

    /**
     * Must run after setContentView, since it looks up the logo view, and before any network call,
     * since the token and locationId set here go into every request.
     */
    private fun initViews() {
        val key = userSessions.userDetails["key"]
        if (key != null) {
            // Example: a stored key abc gives the header value "Token abc".
            token = "Token $key"
        }
        ivLogo = findViewById(R.id.iv)
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val dateInstance = Calendar.getInstance()
        postDateOfVisit = dateFormat.format(dateInstance.time)

        val timeFormat = SimpleDateFormat("kk:mm", Locale.getDefault())
        val timeInstance = Calendar.getInstance()
        postTimeOfVisit = timeFormat.format(timeInstance.time)

        getTenantLogo()
        val locationDetails: HashMap<String, String?> = LocationSessions(this).locationDetails
        locationName = locationDetails["name"].toString()
        locationId = locationDetails["id"].toString()

        // Built once here and reused for every check-in.
        progressDialog = ProgressDialog(this, R.style.DialogThemeForCoupons)
        progressDialog.setMessage("Please Wait...")
        progressDialog.setCancelable(false)
    }

    private fun checkInUser(url: String, params: HashMap<String, RequestBody>) {

        // A new Retrofit client is built on every call, with the full endpoint URL as base;
        // request and response bodies are logged only in debug builds.
        val retrofit = Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .client(
                        OkHttpClient.Builder()
                                .addInterceptor(HttpLoggingInterceptor().setLevel(if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE))
                                .build()
                )
                .build()

        val apiRequests = retrofit.create(ApiRequests::class.java)
        var userImagePart: MultipartBody.Part? = null
        // The photo is sent as a "photo" form part only when a capture produced a path; the other
        // fields travel as the multipart text parts in params.
        if (userImagePath.length != 0) {
            val guestImageFile = File(userImagePath)
            //adds image to formdata
            val requestFile = guestImageFile.asRequestBody("multipart/form-data".toMediaTypeOrNull())
            userImagePart = MultipartBody.Part.createFormData("photo", guestImageFile.name, requestFile)
        }
        // On Android, Retrofit delivers these callbacks on the main thread, so dialogs and toasts
        // can be shown here directly.
        apiRequests.checkInMember(token, userImagePart, params).enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                // A successful HTTP status can still carry "error": true in the body, which is
                // shown as a toast instead of the success dialog. A body that cannot be read
                // closes the progress dialog and says so.
                if (response.isSuccessful && response.body() != null) {
                    try {
                        // A response body can be read only once, so the text is kept and parsed
                        // from this copy.
                        val responseData = response.body()!!.string()
                        val jsonObject = JSONObject(responseData)
                        progressDialog.dismiss()
                        // A body without an "error" flag throws JSONException and ends in the
                        // "could not be read" toast.
                        if (jsonObject.getBoolean("error")) {
                            customToast.createToast(jsonObject.getString("detail"))
                        } else {
                            val successMessage=jsonObject.getString("detail")
                            successDialog(successMessage,true,"NORMAL")
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        progressDialog.dismiss()
                        customToast.createToast("The server's reply could not be read.")
                    }
                } else {
                    // An error body that is not JSON or has no "detail" closes the progress dialog
                    // and shows the status code instead of the error dialog.
                    try {
                        val error = response.errorBody()!!
                        val errorBody = error.string()
                        val jObjError = JSONObject(errorBody)
                        progressDialog.dismiss()
                        // The dialog has a single "Ok" button; its callback closes the dialog when
                        // the top button is pressed.
                        customDialog.universalDialog("Error","" + jObjError.getString("detail"),
                            false, false, "Ok", "", object : CustomDialog.AlertDialogCallback{
                                override fun buttonPressed(buttonPosition: String?, passCode: String?) {
                                    if (buttonPosition == "TOP") {
                                        customDialog.dismissDialog()
                                    }
                                }
                            })
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        progressDialog.dismiss()
                        customToast.createToast("Check-in failed (error ${response.code()}).")
                    }
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                // Any failure closes the progress dialog, but only network errors (IOException)
                // also show a message.
                progressDialog.dismiss()
                if (t is IOException) {
                    customToast.createToast("The internet connection appears to be offline.")
                }
            }
        })
    }

    /**
     * Shows a logo file stored in the app's external "png" folder and falls back to the bundled
     * drawable when decodeFile returns null, as it does for a missing or unreadable file.
     */
    private fun getTenantLogo(){
        try {
            val fileName = "small_logo"
            val folderName = "png"
            val directory: File? = getExternalFilesDir(folderName)
            // The leading separator does not make the path absolute; File resolves the child name
            // under the directory.
            val mypath = File(directory, File.separator + fileName)
            val bmp = BitmapFactory.decodeFile(mypath.path)
            if (bmp != null)
                ivLogo.setImageBitmap(bmp)
            else
                ivLogo.setImageDrawable(ContextCompat.getDrawable(this,R.drawable.solvitec_transparent))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds the three text fields with a UTC timestamp taken when Done is pressed, not when the
     * code was scanned.
     */
    private fun checkInMember(userId: String){
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault())
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        val currentDateandTime = sdf.format(Date())
        val url = "${baseURL}members/checkin/"
        val params = HashMap<String, RequestBody>()
        params["member"] = createPartFromString(userId)
        params["location"] = createPartFromString(locationId)
        params["in_timestamp"] = createPartFromString(currentDateandTime)
        checkInUser(url, params)
    }

    @SuppressLint("SetTextI18n")
    internal fun takePhoto(userId: String) {
        // The dialog sits at the top of the window, 72 pixels down, on a transparent background.
        val dialog = Dialog(this, R.style.MaterialDialogTheme)
        dialog.setContentView(R.layout.dialog_photo_layout)
        val window = dialog.window
        if (window != null) {
            val layoutParams = window.attributes
            layoutParams.gravity = Gravity.TOP
            // vertical offset from the top
            layoutParams.y = 72
            window.attributes = layoutParams
            window.decorView.setBackgroundResource(android.R.color.transparent)
        }
        val ivCaptured = dialog.findViewById<ImageView>(R.id.iv_captured)
        // cameraView must be set before createFotoApparat, which renders the preview into it.
        cameraView = dialog.findViewById(R.id.camera_view)
        fabCapture = dialog.findViewById(R.id.btn_capture)
        fabCapture.setColorFilter(resources.getColor(R.color.colorWhite), PorterDuff.Mode.SRC_IN)
        capturedView = dialog.findViewById<View>(R.id.captured_view)
        fotoapparat = createFotoApparat()
        val btnClose = dialog.findViewById<Button>(R.id.btn_close)
        val btnDone = dialog.findViewById<Button>(R.id.tv_done)
        dialog.findViewById<TextView>(R.id.tv_heading).text = "Take Photo"
        btnClose.setOnClickListener { dialog.dismiss() }
        // However the dialog closes, a running preview is stopped so the scanner can have the
        // front camera again.
        dialog.setOnDismissListener {
            if (hasFotoStarted) fotoapparat.stop()
            hasFotoStarted = false
        }
        // Done sends the check-in whether or not a photo was taken: without a capture
        // userImagePath is empty and no photo part goes out. Dismissing the dialog then stops the
        // camera through the listener above.
        btnDone.setOnClickListener {
            progressDialog.show()
            checkInMember(userId)
            dialog.dismiss()
        }
        fabCapture.setImageDrawable(ContextCompat.getDrawable(this@QRScannerActivity, R.drawable.camera_capture))
        // First tap: shutter sound, capture and the processing overlay; once the bitmap arrives
        // the icon turns to retake and isCaptured becomes true. Next tap: the captured image is
        // hidden, the preview restarts and the icon goes back to capture.
        fabCapture.setOnClickListener {
            if (isCaptured) {
                ivCaptured.visibility = View.GONE
                fotoapparat.start()
                hasFotoStarted = true
                isCaptured = false
                fabCapture.setImageDrawable(ContextCompat.getDrawable(this@QRScannerActivity, R.drawable.camera_capture))
            } else {
                MediaActionSound().play(MediaActionSound.SHUTTER_CLICK)
                try {
                    takePicture()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                capturedView.visibility = View.VISIBLE
            }
        }
        // The preview starts as soon as the dialog opens, so the user sees the camera before the
        // first tap.
        fotoapparat.start()
        hasFotoStarted = true
        // A new dialog starts with no photo, so an earlier scan's capture is not sent again.
        isCaptured = false
        userImagePath = ""
        dialog.show()
    }

    /**
     * A new instance is built for each photo dialog, using the front lens and filling the view
     * with a center crop.
     */
    private fun createFotoApparat(): Fotoapparat {
        return Fotoapparat.with(this)
                .into(cameraView)
                .previewScaleType(ScaleType.CenterCrop)
                .lensPosition(front())
                .build()
    }

    /**
     * The full photo goes to a temp file in cacheDir, while a bitmap scaled by 0.1 per side
     * (4000x3000 becomes 400x300) is compressed by AppUtil into "user.jpg"; that second path is
     * what check-in uploads. createTempFile can throw IOException, which the capture button
     * catches.
     */
    private fun takePicture() {
        val photoResult = fotoapparat.takePicture()
        val outputFile = File.createTempFile("User", ".jpg", cacheDir);
        photoResult.saveToFile(outputFile)
        photoResult.toBitmap(scaled(0.1f)).whenDone(object : WhenDoneListener<BitmapPhoto> {
            override fun whenDone(result: BitmapPhoto?) {
                // A failed bitmap leaves the state unchanged and the processing overlay in view.
                if (result == null) {
                    return
                }
                try {
                    fabCapture.setImageDrawable(ContextCompat.getDrawable(this@QRScannerActivity, R.drawable.retake))
                    isCaptured = true
                    // Stopping the preview freezes the camera after a capture; clearing
                    // hasFotoStarted keeps the dismiss listener from stopping it again.
                    fotoapparat.stop()
                    hasFotoStarted = false
                    capturedView.visibility = View.GONE
                    /* compress image */
                    val bitmap = result.bitmap
                    userImagePath = AppUtil.convertLowSizeBitmap("user.jpg", bitmap, this@QRScannerActivity)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * The flag also keeps this away from fotoapparat before any photo dialog has created it, since
     * the lateinit field would throw if read unset.
     */
    override fun onStop() {
        super.onStop()
        if (hasFotoStarted) fotoapparat.stop()
    }

    /**
     * Wraps plain text as a form-data body so it can be passed as one field of the multipart
     * check-in.
     */
    private fun createPartFromString(descriptionString: String): RequestBody {
        return descriptionString.toRequestBody(MultipartBody.FORM)
    }

    /**
     * Emits from a line just above the top edge, reaching 50 pixels past each side, at 300
     * particles per second for five seconds; each particle fades out within two seconds.
     */
    private fun startKonfettiViews() {
        val viewKonfetti = findViewById<KonfettiView>(R.id.viewKonfetti)
        viewKonfetti.build()
                .addColors(Color.YELLOW, Color.GREEN, Color.MAGENTA)
                .setDirection(0.0, 359.0)
                .setSpeed(1f, 5f)
                .setFadeOutEnabled(true)
                .setTimeToLive(2000L)
                .addShapes(Shape.Square, Shape.Circle)
                .addSizes(Size(12))
                .setPosition(-50f, viewKonfetti.getWidth() + 50f, -50f, -50f)
                .streamFor(300, 5000L);
    }

    /**
     * Only "RED" picks the red background; any other value gives the rounded default. The dialog
     * cannot be cancelled, so only Okay or the five-second timer closes it.
     */
    @SuppressLint("InflateParams")
    internal fun successDialog(message:String,canDeleteImages:Boolean,mDialogColor:String){
        val dialogView = findViewById<View>(R.id.success_View)
        dialogView.visibility = View.VISIBLE
        val builder = AlertDialog.Builder(this, R.style.DialogTheme)
        val dialogLayout = LayoutInflater.from(this).inflate(R.layout.custom_dialog_view, null, false)
        builder.setView(dialogLayout)
        builder.setCancelable(false)
        val btn_okay = dialogLayout.findViewById<TextView>(R.id.btn_okay)
        val layout = dialogLayout.findViewById<RelativeLayout>(R.id.layout)
        layout.background= if (mDialogColor=="RED") ContextCompat.getDrawable(this,R.drawable.dialog_red_drawable) else ContextCompat.getDrawable(this,R.drawable.dialog_round_shape)
        startKonfettiViews()

        val title = dialogLayout.findViewById<TextView>(R.id.title)
        title.text=message
        alertDialog = builder.create()
        alertDialog.show()
        btn_okay.setOnClickListener {
            // Removing the pending runnable keeps the timer from starting the home screen a second
            // time after Okay.
            handler.removeCallbacks(runnable)
            alertDialog.dismiss()
            //clears all activity and init new Activity
            val intent=Intent(this, NewHomeActivity::class.java).putExtra("SOURCE","NEW_GUEST")
            // CLEAR_TASK together with NEW_TASK-free startActivity still drops this task's
            // screens, so back does not return to the scanner.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
        }
        // The timer starts at the same time as the confetti, so the dialog stays up for at most
        // five seconds.
        handler.postDelayed(runnable, 5000)
    }
    /**
     * Uses the same client setup as checkInUser but sends the fields as a plain string map with no
     * photo. A success status shows "detail" as a toast when "error" is true and opens the success
     * dialog otherwise; a failure status with a JSON "detail" opens the error dialog.
     */
    internal fun checkOutUser(url: String, params: HashMap<String, String?>) {

        val retrofit = Retrofit.Builder()
            .baseUrl(url)
            .addConverterFactory(GsonConverterFactory.create())
            .client(
                OkHttpClient.Builder()
                    .addInterceptor(HttpLoggingInterceptor().setLevel(if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE))
                    .build()
            )
            .build()

        val apiRequests = retrofit.create(ApiRequests::class.java)
        apiRequests.checkOutMember(token, params).enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                if (response.isSuccessful && response.body() != null) {
                    val responseData = response.body()!!.string()
                    val jsonObject = JSONObject(responseData)
                    progressDialog.dismiss()
                    if (jsonObject.getBoolean("error")) {
                        customToast.createToast(jsonObject.getString("detail"))
                    } else {
                        val successMessage=jsonObject.getString("detail")
                        successDialog(successMessage,true,"NORMAL")
                    }
                } else {
                    try {
                        val error = response.errorBody()!!
                        val errorBody = error.string()
                        val jObjError = JSONObject(errorBody)
                        progressDialog.dismiss()
                        customDialog.universalDialog("Error","" + jObjError.getString("detail"),
                            false, false, "Ok", "", object : CustomDialog.AlertDialogCallback{
                                override fun buttonPressed(buttonPosition: String?, passCode: String?) {
                                    if (buttonPosition == "TOP") {
                                        customDialog.dismissDialog()
                                    }
                                }
                            })
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                // Only network errors (IOException) show a message; other failures pass without
                // one.
                if (t is IOException) {
                    customToast.createToast("The internet connection appears to be offline.")
                }
            }
        })
    }
}
