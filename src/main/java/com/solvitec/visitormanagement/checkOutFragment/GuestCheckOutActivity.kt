/*
 * Shows a checked-in guest's details, lets staff choose a checkout date and time, and posts the
 * checkout to the server. onCreate binds the views in initViews, fills them from the intent bundle
 * in setAllData, and sets the date and time to the current moment. The date and time pickers
 * overwrite postEndDate and postEndTime. The checkout button either posts at once (authorised
 * personnel) or first collects a rating and feedback in a dialog. A successful response opens a
 * confetti success dialog that goes to NewHomeActivity when OK is pressed or after five seconds,
 * whichever comes first.
 */
package com.solvitec.visitormanagement.checkOutFragment

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.TimePicker

import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.amulyakhare.textdrawable.TextDrawable
import com.bumptech.glide.Glide
import com.solvitec.visitormanagement.BuildConfig
import com.solvitec.visitormanagement.ApiRequests
import com.solvitec.visitormanagement.BaseActivity
import com.solvitec.visitormanagement.CustomDialog
import com.solvitec.visitormanagement.R
import com.solvitec.visitormanagement.UserSessions
import com.solvitec.visitormanagement.newHome.NewHomeActivity
import com.solvitec.visitormanagement.session.LocationSessions

import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale

import nl.dionsegijn.konfetti.KonfettiView
import nl.dionsegijn.konfetti.models.Shape
import nl.dionsegijn.konfetti.models.Size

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
 * The activity is its own View.OnClickListener, so the date row, the time row and the checkout
 * button share one onClick. customDialog, customToast, baseURL and setTheme are used here but not
 * declared in this class.
 */
class GuestCheckOutActivity : BaseActivity(), View.OnClickListener {

    private lateinit var toolbar: Toolbar
    private lateinit var guestPhoto: ImageView
    private lateinit var tvGuestName: TextView
    private lateinit var tvGuestEmail: TextView
    private lateinit var tvGuestMobile: TextView
    private lateinit var tvGuestExtraInfo: TextView
    private lateinit var tvGuestCompanyName: TextView
    private lateinit var idProofRelativeLayout: RelativeLayout
    private lateinit var tvGuestIDProofDesc: TextView
    private lateinit var guestIdProofImage: ImageView
    private lateinit var tvGuestCheckInDate: TextView
    private lateinit var tvGuestCheckInTime: TextView
    private lateinit var startDataLinearLayout: LinearLayout
    private lateinit var endTimeLinearLayout: LinearLayout
    private lateinit var endDate: TextView
    private lateinit var endTime: TextView
    private lateinit var btnCheckOut: Button
    /**
     * These are the exact values sent as end_time ("HH:mm") and end_date ("yyyy-MM-dd"). Both are
     * set to the current moment in onCreate and change only when a picker returns a value.
     */
    private var postEndTime: String = ""
    private var postEndDate: String = ""
    /**
     * getTime parses _24HourFormatTime, the raw hour:minute text with an AM/PM marker.
     * _12HourFormatTime receives the reformatted label text.
     */
    private var _12HourFormatTime: String = ""
    private var _24HourFormatTime: String = ""
    private lateinit var progressDialog: ProgressDialog
    /**
     * The checkout URL path is built from these two values. Kotlin string templates would write a
     * null here as the text "null".
     */
    private var guestSlug: String? = ""
    private var locationSlug: String = ""
    /**
     * This is the full Authorization header value, "Token <key>". It stays empty when the user
     * session has no "key" entry.
     */
    private var token: String = ""
    private var guestId: String? = ""
    private lateinit var successView: View
    private lateinit var alertDialog: AlertDialog
    /**
     * runnable is the delayed exit to the home screen that successDialog posts. It is kept in a
     * field so the OK button can cancel it with removeCallbacks.
     */
    private lateinit var handler: Handler
    private lateinit var runnable: Runnable

    /**
     * This holds an elapsedRealtime timestamp. A checkout button press within 1000 ms of it is
     * ignored. The value is set only when a button in the feedback dialog is pressed.
     */
    private var mLastClickTime: Long = 0
    /**
     * Holds the chosen checkout date. It gives the date picker its starting value and is changed
     * by dateSetListener, so reopening the picker shows the last date picked.
     */
    private lateinit var calendar: Calendar
    private var dateSetListener: DatePickerDialog.OnDateSetListener? = null
    /**
     * This is the raw "IS_AUTH_PERSON" string from the bundle. Exactly "true" skips the feedback
     * dialog. Exactly "false" also makes the success path dismiss the custom dialog.
     */
    private var isAuthorisePersonnel: String? = ""
    private lateinit var tvCompanyUnits: TextView
    private lateinit var tvBookingDuration: TextView
    private lateinit var tvBookingDurationCaps: TextView
    private lateinit var tvSelectedPlans: TextView
    private lateinit var tvSelectedPlansCaps: TextView
    private lateinit var tvEvent: TextView

    //Layouts to be Gone
    private lateinit var company_layout: LinearLayout
    private lateinit var phone_layout: LinearLayout
    private lateinit var checked_in_date_layout: LinearLayout
    private lateinit var checked_in_time_layout: LinearLayout
    private lateinit var plan_unit_layout: LinearLayout
    private lateinit var booking_duration_layout: LinearLayout
    private lateinit var event_and_schedule_layout: LinearLayout
    private lateinit var additional_details_layout: LinearLayout


    /**
     * initViews must run before setAllData and before the default date and time below, because
     * both write to lateinit views it assigns.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme()
        setContentView(R.layout.activity_guest_check_out)
        initViews()
        toolbar.setNavigationOnClickListener{
            finish()
        }
        // Without a "BUNDLE" extra, the detail views keep their layout defaults and guestSlug and
        // guestId keep their initial empty values.
        val bundle = intent.getBundleExtra("BUNDLE")
        bundle?.let { setAllData(it) }

        calendar = Calendar.getInstance()
        dateSetListener =
            DatePickerDialog.OnDateSetListener { view: DatePicker?, year: Int, month: Int, day: Int ->
                calendar[Calendar.YEAR] = year
                calendar[Calendar.MONTH] = month
                calendar[Calendar.DAY_OF_MONTH] = day
                updateLabel()
            }
        // The default checkout date is today in two forms: "yyyy-MM-dd" for the request and a long
        // weekday-and-month-name form for the label.
        val endDateServerFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        postEndDate = endDateServerFormat.format(Calendar.getInstance().time)
        endDate.text = SimpleDateFormat("EEEE, MMMM dd, yyyy", Locale.US).format(
            Calendar.getInstance().time)
        // The label shows a 12-hour clock with AM/PM. The posted value starts from the second
        // pattern, plain 24-hour time as the picker sends, until a time is picked.
        val endTimeMobileFormat = SimpleDateFormat("hh:mm a", Locale.US)
        val endTimeServerFormat = SimpleDateFormat("HH:mm", Locale.US)
        val endTimeInMobileFormat: String = endTimeMobileFormat.format(Calendar.getInstance().time)
        val endTimeInServerFormat: String = endTimeServerFormat.format(Calendar.getInstance().time)
        // For example, at 14:30 the label reads "02:30 PM" and postEndTime holds "14:30".
        endTime.text = endTimeInMobileFormat
        postEndTime = endTimeInServerFormat

        startDataLinearLayout.setOnClickListener(this)
        endTimeLinearLayout.setOnClickListener(this)
        btnCheckOut.setOnClickListener(this)

        // The no-argument Handler binds to the looper of the calling thread, which is the main
        // thread here, so runnable runs on the UI thread.
        handler = Handler()
        // This does the same as the OK button in successDialog: it closes the dialog, opens
        // NewHomeActivity with SOURCE=GUEST_CHECKOUT and finishes this screen.
        runnable = Runnable {
            alertDialog.dismiss()
            val intent = Intent(this, NewHomeActivity::class.java)
            intent.putExtra("SOURCE","GUEST_CHECKOUT")
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
            finish()
        }
    }

    /**
     * Besides binding views, this reads the auth token and the location slug from the stored user
     * and location sessions.
     */
    private fun initViews() {
        toolbar = findViewById(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_black)
        guestPhoto = findViewById(R.id.iv_header)
        tvGuestName = findViewById(R.id.tv_name)
        tvGuestEmail = findViewById(R.id.tv_email)
        tvGuestMobile = findViewById(R.id.tv_mobile)
        tvGuestExtraInfo = findViewById(R.id.tv_additional_details)
        endDate = findViewById(R.id.tv_selected_date)
        endTime = findViewById(R.id.tv_selected_time)

        tvGuestCompanyName = findViewById(R.id.tv_company_name)
        tvCompanyUnits = findViewById(R.id.tv_company_caps)
        idProofRelativeLayout = findViewById(R.id.id_proof_layout)
        tvGuestIDProofDesc = findViewById(R.id.tv_id_proof_extra_info)
        guestIdProofImage = findViewById(R.id.iv_id_proof)

        tvGuestCheckInDate = findViewById(R.id.tv_checked_in_date)
        tvGuestCheckInTime = findViewById(R.id.tv_checked_in_time)

        startDataLinearLayout = findViewById(R.id.date_visit_linear_layout)
        endTimeLinearLayout = findViewById(R.id.time_visit_linear_layout)

        tvSelectedPlans = findViewById(R.id.tv_selected_plans)
        tvSelectedPlansCaps = findViewById(R.id.tv_selected_plans_caps)

        tvBookingDurationCaps = findViewById(R.id.tv_booking_duration_static)
        tvBookingDuration = findViewById(R.id.tv_booking_duration)
        tvEvent = findViewById(R.id.tv_event)

        btnCheckOut = findViewById(R.id.btn)
        btnCheckOut.text = "CheckOut"
        progressDialog = ProgressDialog(this, R.style.DialogTheme)
        successView = findViewById(R.id.success_View)


        val userSession = UserSessions(this)
        val userDetails = userSession.userDetails
        val loginToken = userDetails["key"]
        loginToken?.let {
            token = "Token $loginToken"
        }
        val locationSession = LocationSessions(this)
        val locationDetails = locationSession.locationDetails
        // Calling toString on a missing "slug" entry gives the text "null", not a Kotlin null.
        locationSlug = locationDetails["slug"].toString()


        company_layout = findViewById(R.id.company_layout)
        phone_layout = findViewById(R.id.phone_layout)
        checked_in_date_layout = findViewById(R.id.checked_in_date_layout)
        checked_in_time_layout = findViewById(R.id.checked_in_time_layout)
        plan_unit_layout = findViewById(R.id.plan_unit_layout)
        booking_duration_layout = findViewById(R.id.booking_duration_layout)
        event_and_schedule_layout = findViewById(R.id.event_and_schedule_layout)
        additional_details_layout = findViewById(R.id.additional_details_layout)

    }

    /**
     * Dispatches on the clicked view's id. Views without a matching id do nothing.
     */
    override fun onClick(v: View?) {
        when(v?.id){
            R.id.date_visit_linear_layout -> {
                DatePickerDialog(
                    this@GuestCheckOutActivity,
                    R.style.DialogThemeForCoupons,
                    dateSetListener, calendar[Calendar.YEAR], calendar[Calendar.MONTH],
                    calendar[Calendar.DAY_OF_MONTH]
                ).show()
            }
            R.id.time_visit_linear_layout -> {
                getTime()
            }
            R.id.btn -> {
                // Debounce: a press within a second of the last feedback-dialog press is dropped,
                // so the request is not sent twice.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return
                }
                // Authorised personnel post only end_date and end_time. Everyone else goes through
                // the feedback dialog, which adds "feedback" and "rating" to the same map.
                if (isAuthorisePersonnel == "true") {
                    val map = HashMap<String, String>()
                    map["end_date"] = postEndDate
                    map["end_time"] = postEndTime
                    progressDialog.show()
                    checkoutRequest(map)
                } else {
                    // The callback gets the pressed button's label and one combined string. Only
                    // the label "CHECKOUT" sends a request; any other label just closes the
                    // dialog.
                    customDialog.checkoutFeedbackDialog(object : CustomDialog.AlertDialogCallback {
                        override fun buttonPressed(
                            buttonPressed: String?,
                            feedbackStringHolderForCheckOut: String?
                        ) {
                            // The timestamp is updated for any dialog button, including cancel,
                            // which starts the one-second debounce window.
                            mLastClickTime = SystemClock.elapsedRealtime()
                            if (buttonPressed == "CHECKOUT") {
                                // first character is the rating, the rest is the feedback text
                                val ratingValue = feedbackStringHolderForCheckOut!!.substring(
                                    0,
                                    1
                                )
                                Log.e("ratinnn", "" + ratingValue)

                                val map = HashMap<String, String>()
                                map["end_date"] = postEndDate
                                map["end_time"] = postEndTime
                                val feedbackValue =
                                    feedbackStringHolderForCheckOut.substring(1)
                                map["feedback"] = feedbackValue
                                map["rating"] = ratingValue
                                progressDialog.show()
                                checkoutRequest(map)
                                // The dialog is dismissed right after the request is queued,
                                // before any response arrives.
                                customDialog.dismissAlertDialog()
                            } else {
                                customDialog.dismissAlertDialog()
                            }
                        }
                    })
                }
            }
        }
    }

    /**
     * Writes the one calendar value in both formats, so the label and the posted date always refer
     * to the same day.
     */
    private fun updateLabel() {
        val serverFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val shownFormat = SimpleDateFormat("EEEE, MMMM dd, yyyy", Locale.US)
        endDate.text = shownFormat.format(
            calendar.time)
        postEndDate = serverFormat.format(
            calendar.time)
    }

    /**
     * Opens a time picker in 12-hour mode (the false argument), starting at the current hour and
     * minute, not at the last picked time.
     */
    private fun getTime() {
        val currentTime = Calendar.getInstance()
        val timePickerDialog = TimePickerDialog(
            this, R.style.DialogThemeForCoupons,
            TimePickerDialog.OnTimeSetListener { timePicker: TimePicker?, selectedHour: Int, selectedMinute: Int ->
                val am_pm = if (selectedHour > 11) {
                    "PM"
                } else {
                    "AM"
                }
                // The numbers are not zero-padded, so 9 hours and 5 minutes give "9:5 AM".
                _24HourFormatTime = "$selectedHour:$selectedMinute $am_pm"

                val _24HourFormat = SimpleDateFormat("HH:mm", Locale.US)
                val _12HourFormat = SimpleDateFormat("hh:mm a", Locale.US)
                val _24HourDt: Date? = try {
                    _12HourFormat.parse(_24HourFormatTime)
                } catch (e: ParseException) {
                    e.printStackTrace()
                    null
                }
                // The posted value is always zero-padded 24-hour time: (9, 5) gives "09:05" and
                // (21, 0) gives "21:00".
                postEndTime = String.format("%02d:%02d",selectedHour,selectedMinute)
                // The label is made by parsing the raw text with the 12-hour pattern, reformatting
                // it with "HH:mm" and adding the marker. For (9, 5) this gives "09:05 AM".
                _12HourFormatTime = "${_24HourFormat.format(_24HourDt!!)} $am_pm"
                endTime.text = "${_24HourFormat.format(_24HourDt)} $am_pm"
            }, currentTime[Calendar.HOUR_OF_DAY], currentTime[Calendar.MINUTE], false
        )
        timePickerDialog.show()
    }

    /**
     * Fills the screen from the bundle and hides each optional section, including its caption and
     * container layout, when its value is absent. Absence is tested differently per field: null
     * for mobile, plan and event; empty text for extra info and email; both for company and the ID
     * proof.
     */
    private fun setAllData(bundle: Bundle) {
        val photo = bundle.getString("PHOTO")
        val name = bundle.getString("NAME")
        val mobile = bundle.getString("MOBILE")
        val extraInfo = bundle.getString("EXTRA_INFO")
        val company = bundle.getString("COMPANY_NAME")
        val unitsRequired = bundle.getString("UNITS_REQUIRED")
        val planName = bundle.getString("PLAN_NAME")
        val eventName = bundle.getString("EVENT_NAME")
        val eventSchedule = bundle.getString("EVENT_SCHEDULE")

        guestId = bundle.getString("CHECK_IN_ID")

        if (eventName != null) {
            // When eventSchedule is null, the template prints "null" after the dash.
            tvEvent.text = "$eventName - $eventSchedule"
        } else {
            tvEvent.visibility = View.GONE
            findViewById<TextView>(R.id.tv_event_static).visibility = View.GONE
        }


        val duration = bundle.getInt("ACCESS_PERIOD")
        val accessPeriodMultiple = bundle.getString("PERIOD_MULTIPLE")

        if (accessPeriodMultiple != null) {
            // The duration is multiple times period, truncated to an integer. "1.5" and 2 give 3;
            // "0.5" and 3 give 1.5, shown as 1.
            val period: Int = (accessPeriodMultiple.toDouble() * duration.toDouble()).toInt()
            val accessPeriodUnit = bundle.getString("ACCESS_PERIOD_UNIT")
            tvBookingDuration.text = "$period $accessPeriodUnit"
        } else {
            booking_duration_layout.visibility = View.GONE
            tvBookingDuration.visibility = View.GONE
            tvBookingDurationCaps.visibility = View.GONE
        }
        // With no plan, the duration row is hidden even when a period multiple was present and a
        // value was just computed.
        if (planName == null) {
            tvBookingDurationCaps.visibility = View.GONE
            tvBookingDuration.visibility = View.GONE
            booking_duration_layout.visibility = View.GONE
        }

        // Rejects the literal text "null" as well as null and empty, so a serialised null company
        // name is also hidden.
        if (company != "" && company != null && company != "null") {
            val companyText = "$company"
            tvGuestCompanyName.text = companyText
        } else {
            tvGuestCompanyName.visibility = View.GONE
            tvCompanyUnits.visibility = View.GONE
            company_layout.visibility = View.GONE
        }

        if (mobile != null) {
            tvGuestMobile.text = mobile
        } else {
            tvGuestMobile.visibility = View.GONE
            findViewById<TextView>(R.id.tv_mobile_caps).visibility = View.GONE
            phone_layout.visibility = View.GONE
        }

        // Only an empty string hides this section. A null value goes to setText and shows as blank
        // text in a visible row.
        if (extraInfo != "") {
            tvGuestExtraInfo.text = extraInfo
        } else {
            tvGuestExtraInfo.visibility = View.GONE
            findViewById<TextView>(R.id.tv_additional_details_caps).visibility = View.GONE
            additional_details_layout.visibility = View.GONE
        }

        if (planName != null) {
            val flatPlanText = "$unitsRequired units of $planName"
            tvSelectedPlans.text = flatPlanText

        } else {
            tvSelectedPlans.visibility = View.GONE
            tvSelectedPlansCaps.visibility = View.GONE
            plan_unit_layout.visibility = View.GONE
        }

        tvGuestCheckInDate.text = bundle.getString("DATE")
        tvGuestCheckInTime.text = bundle.getString("TIME")
        guestSlug = bundle.getString("SLUG")

        // Without a photo, the header shows a tile with the first letter of the name in upper case
        // on light blue.
        if (photo == null) {
            val drawable = TextDrawable.builder()
                .beginConfig()
                .withBorder(1)
                .textColor(ContextCompat.getColor(this, R.color.colorBlack))
                .fontSize(80)
                .endConfig()
                .buildRect(
                    name?.substring(0, 1)?.uppercase(Locale.getDefault()), ContextCompat.getColor(
                    this, R.color.colorLightBlue))
            findViewById<ImageView>(R.id.iv_header).setImageDrawable(drawable)
        } else {
            Glide.with(this).load(photo)
                .into(findViewById<ImageView>(R.id.iv_header))
        }
        findViewById<TextView>(R.id.tv_name).text = name

        if (bundle.getString("EMAIL") != "") {
            findViewById<TextView>(R.id.tv_email).text = bundle.getString("EMAIL")
        } else {
            findViewById<TextView>(R.id.tv_email).visibility = View.GONE
        }

        val idProofDesc = bundle.getString("ID_PROOF_DESC")
        val idProofPic = bundle.getString("ID_PROOF_PHOTO")
        // The ID proof section is hidden only when both the picture and the description are null
        // or empty. If either exists, it stays visible.
        if ((idProofPic == "" || idProofPic == null) && (idProofDesc == null || idProofDesc == "")) {
            findViewById<RelativeLayout>(R.id.id_proof_layout).visibility = View.GONE
            findViewById<TextView>(R.id.tv_id_proof).visibility = View.GONE
        }
        // An empty description shows placeholder text. A null description goes to the else branch
        // and sets null.
        if (idProofDesc == "") {
            tvGuestIDProofDesc.text = "No Description Provided."
        } else {
            tvGuestIDProofDesc.text = bundle.getString("ID_PROOF_DESC")
        }
        // Saved for onClick and onResponse, which choose their path by comparing it with "true"
        // and "false".
        isAuthorisePersonnel = bundle.getString("IS_AUTH_PERSON")
        if (bundle.getString("IS_AUTH_PERSON") == "true") {
            findViewById<ImageView>(R.id.iv_badge).setImageResource(R.drawable.member_is_authorise_personal)
            findViewById<TextView>(R.id.tv_authorise_person).text = "Authorised Personnel"
        } else {
            findViewById<CardView>(R.id.view).visibility = View.GONE
            findViewById<TextView>(R.id.tv_authorise_person).visibility = View.GONE
        }
        // Only a null picture gets the placeholder image. Any other value, empty text included, is
        // passed to Glide.
        if (idProofPic == null) {
            findViewById<ImageView>(R.id.iv_id_proof).setImageResource(R.drawable.placeholder)
        } else {
            Glide.with(this).load(idProofPic).into(findViewById<ImageView>(R.id.iv_id_proof))
        }


    }

    /**
     * Each call builds its own OkHttp client and Retrofit instance. The full checkout endpoint,
     * ending in '/' as Retrofit requires of a base URL, serves as the base URL.
     */
    private fun checkoutRequest(map: HashMap<String, String>) {
        val endUrl = "guests/$guestSlug/checkout/$guestId/"
        val finalURL: String = baseURL + endUrl
        val okHttpClient = OkHttpClient.Builder()
            .addInterceptor(HttpLoggingInterceptor().apply {
                // Debug builds log request and response bodies. The Authorization header is
                // redacted so the token does not reach the log.
                setLevel(if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE)
                redactHeader("Authorization")
            }).build()
        val retrofit = Retrofit.Builder()
            .baseUrl(finalURL)
            .addConverterFactory(
                GsonConverterFactory.create())
            .client(okHttpClient)
            .build()
        val apiRequests = retrofit.create(
            ApiRequests::class.java)
        // Sends the token and the map asynchronously. On Android, Retrofit runs the callbacks on
        // the main thread, so they can touch views and dialogs.
        val checkOutGuestResponse = apiRequests.checkOutGuest(token, map)
        checkOutGuestResponse.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {

                // A 2xx reply can still report failure in its body through "error": true. Both
                // outcomes read their message from "detail".
                if (response.isSuccessful && response.body() != null) {
                    val jsonResponse = response.body()!!.string();

                    val jsonObject = JSONObject(jsonResponse)
                    val isError = jsonObject.getBoolean("error")

                    if (isError) {
                        progressDialog.dismiss()
                        val errorMessage = jsonObject.getString("detail")
                        customToast.createToast("" + errorMessage)

                    } else {
                        progressDialog.dismiss()
                        if (isAuthorisePersonnel == "false")
                            // For non-authorised guests, the feedback dialog is dismissed again
                            // here as well. It was already closed after the request was queued.
                            customDialog.dismissAlertDialog()
                        val message = jsonObject.getString("detail")

                        successDialog(message)
                    }
                } else {
                    // For a non-2xx reply, the error body is parsed for "detail" and shown in an
                    // error dialog. A body that is not JSON is only logged.
                    try {
                        progressDialog.dismiss()
                        val responseBody = response.errorBody()
                        val jsonObject = JSONObject(responseBody?.string())
                        val detail = jsonObject.getString("detail")
                        customDialog.errorAlertDialog("Error", "" + detail)
                    } catch (e: JSONException) {
                        e.printStackTrace()

                    }

                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                // Only an IOException dismisses the progress dialog and shows the offline toast.
                if (t is IOException) {
                    progressDialog.dismiss()
                    customToast.createToast("The internet connection appears to be offline.")
                }

            }
        })
    }

    /**
     * Shows the success overlay, starts the confetti and opens a non-cancelable dialog with the
     * server message. The screen is left either by OK or by runnable after 5000 ms.
     */
    private fun successDialog(message: String) {
        successView.visibility = View.VISIBLE
        val builder: AlertDialog.Builder = AlertDialog.Builder(this, R.style.DialogTheme)
        val viewGroup: ViewGroup? = null

        val dialogView: View = LayoutInflater.from(this)
            .inflate(R.layout.custom_dialog_view, viewGroup, false)
        builder.setView(dialogView)
        builder.setCancelable(false)
        startKonfettiViews()
        val tvDialogMessage: TextView = dialogView.findViewById(R.id.tv_dialog_message)
        tvDialogMessage.text = message
        val btnOkay: TextView = dialogView.findViewById(R.id.btn_okay)
        alertDialog = builder.create()
        alertDialog.show()

        btnOkay.setOnClickListener {
            // Cancels the pending auto-exit so NewHomeActivity is not started a second time after
            // OK was pressed.
            handler.removeCallbacks(runnable)
            alertDialog.dismiss()
            val intent = Intent(this, NewHomeActivity::class.java)
            intent.putExtra("SOURCE","GUEST_CHECKOUT")
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
            finish()
        }
        // leave automatically if the user does not press the button
        handler.postDelayed(runnable, 5000)

    }

    private fun startKonfettiViews() {
        val konfettiView: KonfettiView = findViewById(R.id.viewKonfetti)
        konfettiView.build()
            .addColors(Color.YELLOW, Color.GREEN, Color.MAGENTA)
            .setDirection(0.0, 359.0)
            .setSpeed(1f, 5f)
            .setFadeOutEnabled(true)
            .setTimeToLive(2000L)
            .addShapes(Shape.Square, Shape.Circle)
            .addSizes(Size(12))
            .setPosition(
                -50f,
                konfettiView
                    .width + 50f, -50f, -50f)
            .streamFor(300, 5000L)
    }
}
