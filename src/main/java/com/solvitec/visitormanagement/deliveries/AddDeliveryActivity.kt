/*
 * Runs the screen that records a parcel delivery for one member: it shows the member's header, a
 * live camera preview for photographing the parcel label, and tower and office choices, then posts
 * them as a multipart form. onCreate calls init to bind views and load token, location, tower and
 * office from the sessions, then builds the camera, which onStart and onStop start and stop. The
 * capture button switches between taking a picture and restarting the preview. The submit button
 * builds the form fields and calls postDeliveryRequest only once the saved photo file exists. A
 * success reply opens a dialog whose OK button deletes the temp photo and returns to the home
 * screen.
 */
package com.solvitec.visitormanagement.deliveries

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.media.MediaActionSound
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.amulyakhare.textdrawable.TextDrawable
import com.bumptech.glide.Glide
import com.solvitec.visitormanagement.ApiRequests
import com.solvitec.visitormanagement.BaseActivity
import com.solvitec.visitormanagement.BuildConfig
import com.solvitec.visitormanagement.R
import com.solvitec.visitormanagement.UserSessions
import com.solvitec.visitormanagement.newHome.NewHomeActivity
import com.solvitec.visitormanagement.office.OfficeActivity
import com.solvitec.visitormanagement.session.FeatureSession
import com.solvitec.visitormanagement.session.LocationSessions
import com.solvitec.visitormanagement.session.OfficeSession
import com.solvitec.visitormanagement.session.TowerSession
import com.solvitec.visitormanagement.towers.TowerActivity
import com.google.android.material.button.MaterialButton

import io.fotoapparat.Fotoapparat
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.error.CameraErrorListener
import io.fotoapparat.exception.camera.CameraException
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.result.transformer.scaled
import io.fotoapparat.selector.back
import io.fotoapparat.selector.front
import io.fotoapparat.selector.highestResolution
import io.fotoapparat.selector.standardRatio
import io.fotoapparat.view.CameraView

import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit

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
 * Acts as its own click listener, so onClick tells the tower, office, parcel photo and submit
 * views apart by view id; the camera and rotate buttons use their own lambdas.
 */
class AddDeliveryActivity : BaseActivity(), View.OnClickListener {
    private lateinit var toolbar: Toolbar
    private lateinit var progressDialog: ProgressDialog

    /**
     * Elapsed-realtime value of the last accepted submit tap; for example, if the last tap was at
     * 5000 ms, a tap at 5600 ms (600 < 1000) is ignored and one at 6100 ms goes through.
     */
    private var mLastClickTime: Long = 0

    private lateinit var tvSelectedTower: TextView
    private lateinit var tvSelectTower: TextView
    private lateinit var tvSelectedOffice: TextView
    private lateinit var tvSelectOffice: TextView

    /**
     * Holds "Token <key>" once init finds a key in the user session, and is passed as the first
     * argument of postDelivery.
     */
    private var token: String = ""
    /**
     * Becomes the text "null" when the location session has no slug, because Kotlin's toString on
     * a null value gives "null"; it is placed straight into the delivery URL.
     */
    private var locationSlug: String = ""
    /**
     * Set only by a tower pick result and forwarded to OfficeActivity as "SLUG", so the office
     * list can follow the chosen tower.
     */
    private var selectedTowerSlug: String = ""
    private var selectedTowerId: String = ""
    private var officeId: String = ""
    /**
     * Kept as text and compared with "true"; any other value, including "null", hides the tower
     * controls and leaves tower and office out of the form.
     */
    private var towerManagementEnabled: String = ""

    private lateinit var allTowerManagementLayout: ConstraintLayout
    private lateinit var rootLayout: RelativeLayout
    private lateinit var cameraView: CameraView
    private lateinit var ivBtnCapture: ImageView
    private lateinit var rotateCam: ImageView
    private lateinit var captureView: View
    private lateinit var successView: View
    /**
     * Filled in onCreate from the "MEMBER_MODEL" extra; the cast to a non-null type throws if the
     * extra is missing, so callers must always supply it.
     */
    private lateinit var model: MemberModel.Results
    /**
     * Stays null until Fotoapparat has written the captured photo; submit does nothing but show a
     * toast while it is null.
     */
    private var deliveryPhoto: File? = null
    /**
     * Starts false to match the front lens chosen in createFotoApparat, and is flipped before each
     * lens switch.
     */
    private var activeCameraBack: Boolean = false
    private var fotoapparat: Fotoapparat? = null
    /**
     * Chooses what the capture button does: true means a photo is held and the next tap restarts
     * the preview for a retake.
     */
    private var isPhotoCaptured: Boolean = false
    /**
     * Used only when switching lenses; the first camera built in createFotoApparat does not take
     * this configuration.
     */
    private val cameraConfiguration = CameraConfiguration.builder()
            .photoResolution(standardRatio(highestResolution()))
            .build()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme()
        setContentView(R.layout.activity_add_delivery)

        // init must run first, because createFotoApparat needs cameraView, which init looks up.
        init()
        fotoapparat = createFotoApparat()

        model = intent.getSerializableExtra("MEMBER_MODEL") as MemberModel.Results
        setData(model)

        toolbar.setNavigationOnClickListener { finish() }
        // setClipToOutline exists only from API 21, so older devices show the parcel image without
        // clipping.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById<ImageView>(R.id.iv_parcel_photo).setClipToOutline(true)
        }

        findViewById<ImageView>(R.id.iv_parcel_photo).setOnClickListener(this)
        findViewById<MaterialButton>(R.id.btn).setOnClickListener(this)
        tvSelectOffice.setOnClickListener(this)
        tvSelectTower.setOnClickListener(this)
        // On retake the preview restarts and the rotate button returns; on capture the shutter
        // sound plays and captureView stays visible until takePicture's bitmap callback hides it.
        ivBtnCapture.setOnClickListener {
            if (isPhotoCaptured) {
                fotoapparat?.start()
                isPhotoCaptured = false
                ivBtnCapture.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.camera_capture))
                rotateCam.visibility = View.VISIBLE
            } else {
                takePicture()
                val shutterSound = MediaActionSound()
                shutterSound.play(MediaActionSound.SHUTTER_CLICK)
                captureView.visibility = View.VISIBLE
            }
        }
        rotateCam.setOnClickListener {
            switchCameraOnClick()
        }
    }

    override fun onStart() {
        super.onStart()
        fotoapparat?.start()
    }

    override fun onStop() {
        super.onStop()
        fotoapparat?.stop()
    }

    /**
     * Uses CenterCrop preview scaling and the front lens; the error callback has an empty body, so
     * camera errors have no visible effect on this screen.
     */
    private fun createFotoApparat(): Fotoapparat {
        return Fotoapparat
                .with(this)
                .into(cameraView)
                .previewScaleType(ScaleType.CenterCrop)
                .lensPosition(front())
                .cameraErrorCallback(object : CameraErrorListener {
                    override fun onError(e: CameraException) {
                    }
                })
                .build()
    }

    private fun switchCameraOnClick() {

        // The flag is flipped before switchTo, so the lens chosen always matches the new value of
        // activeCameraBack.
        activeCameraBack = !activeCameraBack

        fotoapparat?.switchTo(
                lensPosition = if (activeCameraBack) back() else front(),
                cameraConfiguration = cameraConfiguration
        )
        // A half turn (0 to 180 degrees) around the button's centre over 500 ms shows that the
        // switch took place.
        val animate = RotateAnimation(
                0.toFloat(),
                180.toFloat(),
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f)
        animate.duration = 500
        animate.interpolator = LinearInterpolator()
        rotateCam.startAnimation(animate)
    }

    /**
     * Two asynchronous results come from the same PhotoResult: the full photo is written to a temp
     * file that becomes deliveryPhoto, and a scaled bitmap arrives whose success moves the UI into
     * the captured state.
     */
    private fun takePicture() {
        val photoResult = fotoapparat?.takePicture()
        // Creates the temp file in cacheDir before the photo is saved. The name is the current
        // millis plus "photo". It becomes deliveryPhoto only once the photo is written, and
        // deleteSavedImages removes it after a successful post.
        val photoFile = File.createTempFile(System.currentTimeMillis().toString() + "photo", ".jpg", cacheDir)
        // deliveryPhoto is assigned only when saveToFile reports a non-null result, so a failed
        // write leaves submit blocked.
        photoResult?.saveToFile(photoFile)?.whenDone { if (it != null) deliveryPhoto = photoFile }
        // A scale factor of 0.1 turns, for example, a 4000x3000 photo into a 400x300 bitmap; only
        // whether it is null matters here.
        photoResult?.toBitmap(scaled(scaleFactor = 0.1f))?.whenDone {
            if (it == null) {
                Log.e("IIIIII", "Couldn't capture photo.")
                return@whenDone
            }
            ivBtnCapture.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.retake))
            // Stopping the preview freezes the screen on the captured state until the retake tap
            // calls start again.
            fotoapparat?.stop()
            isPhotoCaptured = true
            rotateCam.visibility = View.GONE
            captureView.visibility = View.GONE
        }
    }

    /**
     * Binds views, loads token and session values, and sets the tower and office controls either
     * to a locked, preset value or to an open choice.
     */
    private fun init() {
        toolbar = findViewById(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_black)
        toolbar.title = "Add Delivery"

        cameraView = findViewById(R.id.camera_view)

        UserSessions(this).userDetails["key"]?.let { token = "Token $it" }

        ivBtnCapture = findViewById(R.id.btn_capture)
        rotateCam = findViewById(R.id.rotate_camera)
        allTowerManagementLayout = findViewById(R.id.spinner_layout)
        tvSelectedTower = findViewById(R.id.tv_selected_tower)
        tvSelectTower = findViewById(R.id.tv_select_tower)
        tvSelectOffice = findViewById(R.id.tv_select_office)
        tvSelectedOffice = findViewById(R.id.tv_selected_office)
        locationSlug = LocationSessions(this).locationDetails["slug"].toString()
        rootLayout = findViewById(R.id.root_layout)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // SRC_IN tints both icons fully white while keeping their shapes.
        ivBtnCapture.setColorFilter(ContextCompat.getColor(this, R.color.colorWhite), PorterDuff.Mode.SRC_IN)
        rotateCam.setColorFilter(ContextCompat.getColor(this, R.color.colorWhite), PorterDuff.Mode.SRC_IN)

        towerManagementEnabled = FeatureSession(this).userDetails["tower_enabled"].toString()
        if (towerManagementEnabled == "true") {
            val towerDetails = TowerSession(this).towerDetails
            val tower = towerDetails["name"].toString()
            // "null" here means the tower session has no name (toString of a null value), so the
            // user must pick a tower; otherwise the session's tower id is used and the pick
            // controls are disabled.
            if (tower == "null") {
                tvSelectedTower.text = resources.getString(R.string.txtSelectTowerToVisit)
                tvSelectTower.text = "Select Tower"
                tvSelectTower.isEnabled = true
                tvSelectedTower.isEnabled = true
            } else {
                selectedTowerId = towerDetails["id"].toString()
                tvSelectedTower.text = tower
                tvSelectedTower.isEnabled = false
                tvSelectTower.isEnabled = false
                tvSelectTower.text = "Selected Tower"
            }
        } else {
            // Only the tower layout is hidden; the office controls stay visible whether or not
            // tower management is on.
            allTowerManagementLayout.visibility = View.GONE
        }

        val officeDetails = OfficeSession(this).officeDetails
        val officeName = officeDetails["name"].toString()
        // An office name that is empty or "null" leaves the office pick open; a real name fixes
        // officeId from the session and disables the controls.
        if (officeName == "null" || officeName.isEmpty()) {
            tvSelectedOffice.text = resources.getString(R.string.txtSelectOfficeToVisit)
            tvSelectedOffice.isEnabled = true
            tvSelectOffice.isEnabled = true
            tvSelectOffice.text = "Select Office"
        } else {
            officeId = officeDetails["id"].toString()
            tvSelectedOffice.text = officeName
            tvSelectedOffice.isEnabled = false
            tvSelectOffice.isEnabled = false
            tvSelectOffice.text = "Selected Office"
        }

        // The dialog cannot be cancelled, so it stays up during a post until a response or failure
        // callback dismisses it.
        progressDialog = ProgressDialog(this, R.style.DialogThemeForCoupons).apply {
            setMessage("Please Wait...")
            setCancelable(false)
        }

        captureView = findViewById(R.id.captured_view)
        successView = findViewById(R.id.success_View)
        val btn = findViewById<MaterialButton>(R.id.btn)
        btn.text = "Add a Delivery"
    }

    /**
     * Click function for buttons
     */
    override fun onClick(v: View?) {
        // Request codes 879 (tower), 798 (office) and 888 (camera app) are matched again in
        // onActivityResult.
        when (v?.id) {
            R.id.tv_select_tower -> {
                val intent = Intent(this, TowerActivity::class.java)
                intent.putExtra("SOURCE", "TOWER_FROM_ADD_GUEST")
                startActivityForResult(intent, 879)
            }
            R.id.tv_select_office -> {
                val intent = Intent(this, OfficeActivity::class.java)
                intent.putExtra("SLUG", selectedTowerSlug)
                intent.putExtra("SOURCE", "OFFICE_FROM_ADD_GUEST")
                startActivityForResult(intent, 798)
            }
            R.id.iv_parcel_photo -> {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // 888 is used both as the permission request code and the camera intent
                    // request code. onActivityResult shows the camera's picture.
                    askForPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 888)
                    return
                }

                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                intent.putExtra("android.intent.extras.CAMERA_FACING", 1)
                startActivityForResult(intent, 888)
            }
            // The member id is always sent; office and tower parts are added only when tower
            // management is "true", and office is left out when officeId is "0". Example: officeId
            // "0" and selectedTowerId "5" send only member and tower.
            R.id.btn -> {
                val formParts = HashMap<String, RequestBody>()
                formParts["member"] = createPartFromString(this.model.id.toString())
                Log.d("officeId", "" + officeId)
                if (this.towerManagementEnabled == "true") {
                    if (officeId != "0") {
                        formParts["office"] = createPartFromString(officeId)
                    }
                    formParts["tower"] = createPartFromString(selectedTowerId)
                }
                // The fields above are built on every tap, but a tap within 1000 ms of the last
                // accepted one returns before anything is posted.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return
                }
                mLastClickTime = SystemClock.elapsedRealtime()
                if (deliveryPhoto == null) {
                    customToast.createToast("Please click a picture of the label.")
                }
                if (deliveryPhoto != null) {
                    progressDialog.show()
                    postDeliveryRequest(formParts)
                }
            }
        }
    }

    /**
     * When the member has no photo, a round letter avatar is drawn instead: name "alice" gives
     * "A", and a null or empty name gives an empty string.
     */
    private fun setData(model: MemberModel.Results) {
        if (model.photo == null) {
            val drawable = TextDrawable.builder()
                    .beginConfig()
                    .withBorder(1)
                    .textColor(ContextCompat.getColor(this, R.color.colorBlack))
                    .fontSize(80)
                    .endConfig()
                    .buildRound(model.name.orEmpty().take(1).toUpperCase(), ContextCompat.getColor(this, R.color.colorLightBlue))

            findViewById<ImageView>(R.id.iv_header).setImageDrawable(drawable)
        } else {
            Glide.with(this).load(model.photo).into(findViewById<ImageView>(R.id.iv_header))
        }
        findViewById<TextView>(R.id.tv_name).text = model.name
        findViewById<TextView>(R.id.tv_email).text = model.email
    }

    /**
     * Every branch needs RESULT_OK and non-null data; a cancelled picker changes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 879 && data != null) {
            val towerName = data.getStringExtra("NAME")
            // A missing extra becomes the text "null" through toString rather than a null value.
            selectedTowerSlug = data.getStringExtra("SLUG").toString()
            selectedTowerId = data.getStringExtra("ID").toString()
            tvSelectedTower.text = towerName
            tvSelectTower.text = "Selected Tower"
        }
        if (resultCode == Activity.RESULT_OK && requestCode == 798 && data != null) {
            val officeName = data.getStringExtra("NAME").toString()
            officeId = data.getStringExtra("ID").toString()

            tvSelectedOffice.text = officeName
            tvSelectOffice.text = "Selected Office"
        }
        // Only the thumbnail from the camera app's "data" extra is shown; deliveryPhoto is not
        // changed, so the upload still uses the Fotoapparat photo.
        if (resultCode == Activity.RESULT_OK && requestCode == 888 && data != null) {
            findViewById<ImageView>(R.id.iv_parcel_photo).setImageBitmap(data.getParcelableExtra("data"))
        }
    }

    /**
     * Asks for the permission with the given request code when it is not granted; otherwise it
     * only shows a toast saying it is already granted.
     */
    private fun askForPermission(permission: String, requestCode: Int) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                ActivityCompat.requestPermissions(this, arrayOf(permission), requestCode)
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(permission), requestCode)
            }
        } else {
            customToast.createToast("$permission is already granted!")
        }
    }

    /**
     * The full endpoint path is used as Retrofit's base URL; it ends with "/" as Retrofit
     * requires. Request and response bodies are logged only in debug builds.
     */
    private fun postDeliveryRequest(formParts: HashMap<String, RequestBody>) {
        val apiUrl = "${baseURL}locations/$locationSlug/delivery/"
        OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build()

        val retrofit = Retrofit.Builder()
                .baseUrl(apiUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpClient.Builder().addInterceptor(HttpLoggingInterceptor().setLevel(if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE)).build())
                .build()

        val request = retrofit.create(ApiRequests::class.java)

        // The photo goes in a form part named "label" that keeps the temp file's name; onClick
        // calls this only when deliveryPhoto is not null.
        var labelPart: MultipartBody.Part? = null
        if (deliveryPhoto.toString() != "") {
            val file = File(deliveryPhoto.toString())
            val requestBody = file.asRequestBody("multipart/form-data".toMediaTypeOrNull())
            labelPart = MultipartBody.Part.createFormData("label", file.name, requestBody)
        }
        // Retrofit on Android runs these callbacks on the main thread, so they can update views
        // and dialogs directly.
        request.postDelivery(token, labelPart, formParts)
                .enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                        // Even a 200 or 201 reply is checked for the JSON "error" flag; its
                        // "detail" text is shown as a toast on error or in the success dialog
                        // otherwise.
                        if (response?.code() == 200 || response?.code() == 201) {
                            val json = JSONObject(response.body()?.string())
                            val error = json.getBoolean("error")
                            progressDialog.dismiss()
                            if (error) {
                                customToast.createToast(json.getString("detail"))
                            } else {
                                successDialog("" + json.getString("detail"))
                            }
                        } else {
                            // For other status codes the error body is parsed as JSON, and
                            // "detail" is shown only when "error" is true; a body that is not JSON
                            // is caught and printed.
                            progressDialog.dismiss()
                            try {
                                val responseBody = JSONObject(response?.errorBody()?.string())
                                if (responseBody.getBoolean("error")) {
                                    customToast.createToast("" + responseBody.getString("detail"))
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                    }

                    override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                        // SocketTimeoutException is a subclass of IOException, so this check
                        // dismisses the dialog for any IOException.
                        if (t is IOException || t is SocketTimeoutException) {
                            progressDialog.dismiss()
                        }
                    }
                })
    }

    /**
     * Wraps a plain value as a form-data text part for the formParts map.
     */
    private fun createPartFromString(string: String): RequestBody {
        return RequestBody.create(MultipartBody.FORM, string)
    }


    /**
     * successView is shown behind a dialog that cannot be cancelled; OK deletes the temp photo and
     * starts NewHomeActivity with SOURCE "ADD_DELIVERY", and CLEAR_TASK means Back cannot return
     * to this screen.
     */
    private fun successDialog(message: String) {
        successView.visibility = View.VISIBLE
        val alert = AlertDialog.Builder(this, R.style.DialogTheme)
        val factory: LayoutInflater = LayoutInflater.from(this)
        val view = factory.inflate(R.layout.custom_dialog_view, rootLayout, false)
        alert.setView(view)
        alert.setCancelable(false)
        val messageText = view.findViewById<TextView>(R.id.tv_message)
        messageText.text = message
        val okay: TextView = view.findViewById(R.id.btn_okay)
        val ad = alert.create()
        ad.show()
        okay.setOnClickListener {
            ad.dismiss()
            deleteSavedImages()
            val intent = Intent(this, NewHomeActivity::class.java)
            intent.putExtra("SOURCE", "ADD_DELIVERY")
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
            finish()
        }
    }

    /**
     * Rebuilds the path from deliveryPhoto; the exists check means a file that was never written
     * or is already gone is skipped without error.
     */
    private fun deleteSavedImages() {
        val file = File(deliveryPhoto.toString())
        if (file.exists()) {
            if (file.delete()) {
                println("file Deleted")
            }
        }
    }
}
