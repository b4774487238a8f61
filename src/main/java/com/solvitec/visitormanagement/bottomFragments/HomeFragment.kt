/*
 * Builds the home screen of the visitor app. It reads the stored location, user and feature
 * settings into fields, wires four tiles to the check-in, check-out, delivery and plan screens,
 * and shows a tenant logo from app storage. It also fetches a check-in QR code for the location
 * slug: the response stores the expiry and URL in mValidTill and mCheckInUrl, and checkValidTill
 * either draws the code or asks again when it has expired. A single-thread scheduler, started in
 * onCreateView and shut down in onDestroyView, repeats that check on the stored values.
 */
package com.solvitec.visitormanagement.bottomFragments

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.solvitec.visitormanagement.ApiRequests
import com.solvitec.visitormanagement.R
import com.solvitec.visitormanagement.RestClient
import com.solvitec.visitormanagement.UserSessions
import com.solvitec.visitormanagement.checkOutFragment.CheckOutActivity
import com.solvitec.visitormanagement.checkOutFragment.CheckOutActivityWithEvac
import com.solvitec.visitormanagement.checkin.CheckInActivity
import com.solvitec.visitormanagement.deliveries.MemberListActivity
import com.solvitec.visitormanagement.helper.CheckEmptyString
import com.solvitec.visitormanagement.helper.URLClass
import com.solvitec.visitormanagement.plan.ViewPlansActivity
import com.solvitec.visitormanagement.session.FeatureSession
import com.solvitec.visitormanagement.session.LocationSessions
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.journeyapps.barcodescanner.BarcodeEncoder

import java.io.File
import java.sql.Timestamp
import java.util.ArrayList
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HomeFragment : Fragment(), View.OnClickListener {
    internal lateinit var recyclerView: RecyclerView
    private lateinit var checkInView: CardView
    private lateinit var checkOutView: CardView
    private lateinit var deliveryView: CardView
    private lateinit var tvLocationName: TextView
    private lateinit var tvViewPlans: TextView
    private var token: String? = null
    private var locationId: String = ""
    private var baseURL: String = ""
    private var locationSlug: String = ""
    private lateinit var featureSession: FeatureSession
    /**
     * Raw text of the evac_mgmt feature flag. onClick compares it with "true" to pick the
     * check-out screen, so any other value, including the text of a missing entry, leads to the
     * plain check-out screen.
     */
    private var evacManagement: String = ""
    private lateinit var ivImageSolvitec: ImageView
    /**
     * Expiry of the current QR code, in the text form that Timestamp.valueOf accepts. It stays
     * empty until the first successful response, and the scheduled check does nothing while it is
     * empty.
     */
    private var mValidTill: String = ""
    private var mCheckInUrl: String = ""
    private lateinit var service: ScheduledExecutorService
    /**
     * Permissions the delivery tile needs; checkPermissions requests only those not yet granted.
     */
    private val permissions = arrayOf(
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_home, container, false)
        // init must run first. It fills locationSlug, which getQRCodeData sends, and binds the
        // views that the listeners below are set on.
        this.init(rootView)

        val featureSession = FeatureSession(this.context)
        this.featureSession = featureSession
        evacManagement = featureSession.getUserDetails()["evac_mgmt"].toString()
        tvViewPlans.setOnClickListener(this)
        deliveryView.setOnClickListener(this)
        checkInView.setOnClickListener(this)
        checkOutView.setOnClickListener(this)
        getTenantLogo()
        getQRCodeData()
        // This runs on every view creation. onDestroyView shuts down the executor created here.
        recuringSchduler()
        return rootView
    }

    override fun onClick(p0: View?) {
        when (p0?.id) {
            R.id.check_in_view -> {
                startActivity(
                    Intent(
                        context,
                        CheckInActivity::class.java
                    )
                )
            }
            R.id.delivery_view -> {
                // When any permission is missing, checkPermissions asks for it and returns false.
                // The tap then opens nothing, and the user must tap again after granting.
                if (checkPermissions()) {
                    val intent = Intent(context, MemberListActivity::class.java)
                    intent.putExtra("SOURCE", "DELIVERY")
                    startActivity(intent)
                }
            }
            R.id.check_out_view -> {
                if (evacManagement == "true") {
                    val intent = Intent(context, CheckOutActivityWithEvac::class.java)
                    intent.putExtra("SOURCE", "ss")
                    startActivity(intent)
                } else {
                    val intent = Intent(context, CheckOutActivity::class.java)
                    intent.putExtra("SOURCE", "ss")
                    startActivity(intent)
                }
            }
            R.id.tv_view_plans -> {
                startActivity(
                    Intent(
                        context,
                        ViewPlansActivity::class.java
                    )
                )
            }
            R.id.tv_book_meeting_room -> {
                val packageName = "com.solvitec.meetingroom"
                val launchIntent: Intent? = context?.packageManager?.getLaunchIntentForPackage(packageName)
                // startActivity throws when no app can handle the intent; the catch swallows that,
                // so the tap then has no effect.
                try {
                    var bookRoomIntent = launchIntent
                    // Open the store page when the meeting room app isn't installed
                    if (bookRoomIntent == null) {
                        bookRoomIntent =
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=$packageName")
                            )
                    }
                    bookRoomIntent?.let {
                        startActivity(
                            bookRoomIntent
                        )
                    }
                } catch (e: Exception) {

                }
            }
        }
    }

    private fun init(rootView: View) {
        checkOutView = rootView.findViewById(R.id.check_out_view)
        checkInView = rootView.findViewById(R.id.check_in_view)
        deliveryView = rootView.findViewById(R.id.delivery_view)
        tvLocationName = rootView.findViewById(R.id.tv_location)
        tvViewPlans = rootView.findViewById(R.id.tv_view_plans)
        val locationSessions = LocationSessions(context)
        val locationDetails = locationSessions.getLocationDetails()
        // toString turns a missing entry into the text "null", so locationSlug and locationId are
        // never null but can hold that text.
        locationSlug = locationDetails["slug"].toString()
        val locationName = locationDetails["name"]
        val location = "Welcome to $locationName"
        locationId = locationDetails["id"].toString()
        ivImageSolvitec = rootView.findViewById(R.id.iv_solvitec_logo)
        tvLocationName.text = location
        val userSessions = UserSessions(context)
        val userData = userSessions.getUserDetails()
        val tokenkey = userData["key"]
        // With no stored key, token stays null rather than holding "Token null".
        if (tokenkey != null) {
            token = "Token $tokenkey"
        }
        baseURL = URLClass(context).appUrl()
    }

    /**
     * Returns true only when every entry in permissions is granted. Otherwise it requests just the
     * missing ones under request code 4568 and returns false.
     */
    private fun checkPermissions(): Boolean {
        val check = ArrayList<String>()
        for (item in permissions) {
            val permissionChecker = ContextCompat.checkSelfPermission(
                context as Activity,
                item
            )
            if (permissionChecker != PackageManager.PERMISSION_GRANTED)
                check.add(item)
        }
        if (check.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                context as Activity,
                check.toTypedArray(),
                4568
            )
            return false
        }
        return true
    }

    /**
     * Decodes the image file named small_logo from the app's external "png" folder. decodeFile
     * returns null when the file is absent or unreadable, and the bundled drawable is shown
     * instead.
     */
    private fun getTenantLogo() {
        try {
            val f = File(
                context?.getExternalFilesDir("png"),
                File.separator + "small_logo"
            )
            val b = BitmapFactory.decodeFile(f.path)
            if (b != null) {
                ivImageSolvitec.setImageBitmap(b)
            } else {
                this.ivImageSolvitec.setImageDrawable(resources.getDrawable(R.drawable.solvitec_transparent))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun getQRCodeData() {
        val request: ApiRequests = RestClient.getClient(context).create(ApiRequests::class.java)
        val checkInInfo: Call<ResponseBody> = request.getQRInformation(locationSlug)
        checkInInfo.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>,
                response: retrofit2.Response<ResponseBody>
            ) {
                // The screen may have been left before the reply came.
                view ?: return
                // A non-success code or an empty body leaves the layouts and the stored expiry and
                // URL as they were.
                if (response.isSuccessful && response.body() != null) {
                    // Both keys must be present, because getString throws when either is missing.
                    val jsonObject = JSONObject(response.body()!!.string())
                    mValidTill = jsonObject.getString("valid_till")
                    mCheckInUrl = jsonObject.getString("url")
                    // The QR layouts are shown only when checkString's result differs from the
                    // text "null". Otherwise both are hidden and no code is drawn.
                    if (CheckEmptyString.checkString(mCheckInUrl) != "null") {
                        view!!.findViewById<LinearLayout>(R.id.qr_code_layout).visibility =
                            View.VISIBLE
                        view!!.findViewById<RelativeLayout>(R.id.qr_message_layout).visibility =
                            View.VISIBLE
                        // If the returned expiry is already past, this calls getQRCodeData again
                        // at once.
                        checkValidTill(mValidTill, mCheckInUrl)
                    } else {
                        view!!.findViewById<LinearLayout>(R.id.qr_code_layout).visibility =
                            View.GONE
                        view!!.findViewById<RelativeLayout>(R.id.qr_message_layout).visibility =
                            View.GONE
                    }
                }
            }

            // A failed call changes nothing. The scheduler keeps skipping its runs until some
            // later response fills mValidTill.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

            }
        })
    }

    // Fetches a new QR code once the current one has expired, otherwise shows it
    private fun checkValidTill(validTill: String, checkinUrl: String) {
        // validTill must be in the yyyy-mm-dd hh:mm:ss[.f] form, or Timestamp.valueOf throws. It
        // is read in the device's default time zone. The test is strict: an expiry equal to the
        // current millisecond still draws the code, while one millisecond past it triggers a
        // refetch.
        val currentdate = Date()
        val currentTimestamp = Timestamp(currentdate.time)
        val mValidTimestamp = Timestamp.valueOf(validTill)
        if (currentTimestamp.after(mValidTimestamp)) {
            // The new response comes back through onResponse to this method. If the server again
            // returns a past expiry, the fetch repeats straight away.
            getQRCodeData()
        } else {
            generateQRCode(checkinUrl)
        }
    }

    /**
     * The first run is 120 s after the view is created, then every 120 s on the executor's own
     * thread, until the view is destroyed. Each run checks whatever values the last response
     * stored, and is skipped while no response has stored them yet.
     */
    private fun recuringSchduler() {
        service = Executors.newSingleThreadScheduledExecutor()
        service.scheduleAtFixedRate(object : Runnable {
            override fun run() {
                // The URL is read together with mValidTill. Both are written by the response
                // callback, while this run happens on the executor thread.
                if (mValidTill.isNotEmpty()) checkValidTill(mValidTill, mCheckInUrl)
            }

        }, 120, 120, TimeUnit.SECONDS)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // shutdown stops further runs but lets a run already in progress finish.
        service.shutdown()
    }

    /**
     * Encodes the URL into a 200 by 200 QR bit matrix and then a bitmap on the calling thread.
     * That is the main thread after a response, or the executor thread after a scheduled check.
     * Only setting the image is posted to the UI thread.
     */
    private fun generateQRCode(checkinUrl: String) {
        val text = "" + checkinUrl
        val writer = MultiFormatWriter()
        try {
            val bitMatrix = writer.encode(text, BarcodeFormat.QR_CODE, 200, 200)
            val encoder = BarcodeEncoder()
            val bitmap = encoder.createBitmap(bitMatrix)
            // If the activity is gone when this is called, or the view is gone when the post runs,
            // the bitmap is dropped.
            activity?.runOnUiThread { view?.findViewById<ImageView>(R.id.iv_qr_code)?.setImageBitmap(bitmap) }
        } catch (e: WriterException) {
            e.printStackTrace()
        }


    }
}
