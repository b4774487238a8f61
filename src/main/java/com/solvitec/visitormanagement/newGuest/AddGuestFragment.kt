/*
 * Collects the first step of a guest entry: the visit date and time, the member who invited the
 * guest, an optional event, and the tower and office. Each choice goes into bundleDataToPass under
 * keys such as DATE, TIME, SHOWN_DATE, SHOWN_TIME, INVITED_GUEST_ID and EVENT_ID. The Next button
 * hands that bundle to the host activity through OnDataPassInterface and then posts an EventBus
 * message. The invited member and the event are also saved in the INVITED_GUEST and EVENT shared
 * preferences, and on each onCreateView the saved values from those and from GUEST rebuild both
 * the screen and the bundle. Members come from a cached Retrofit call and are filtered locally as
 * the user types.
 */
package com.solvitec.visitormanagement.newGuest

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.LayoutAnimationController
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.TimePicker

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.amulyakhare.textdrawable.TextDrawable
import com.bumptech.glide.Glide
import com.solvitec.visitormanagement.ApiRequests
import com.solvitec.visitormanagement.BuildConfig
import com.solvitec.visitormanagement.R
import com.solvitec.visitormanagement.UserSessions
import com.solvitec.visitormanagement.changeLocation.LocationBottomSheetFragment
import com.solvitec.visitormanagement.deliveries.DeliveryMembersAdapter
import com.solvitec.visitormanagement.deliveries.MemberModel
import com.solvitec.visitormanagement.helper.CustomTypeface
import com.solvitec.visitormanagement.helper.NetworkUtil
import com.solvitec.visitormanagement.helper.URLClass
import com.solvitec.visitormanagement.session.FeatureSession
import com.solvitec.visitormanagement.session.OfficeSession
import com.solvitec.visitormanagement.session.TowerSession
import com.rengwuxian.materialedittext.MaterialEditText

import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Acts as the click listener for its own views, as the adapter's item listener for the member
 * list, and as the receiver of choices made in the location bottom sheet.
 */
class AddGuestFragment : Fragment(), View.OnClickListener,
    DeliveryMembersAdapter.OnItemViewClickListener,
    LocationBottomSheetFragment.PassSelectedItem {
    /**
     * Holds the date picked in the date dialog; the dialog opens on it and updateLabel formats it.
     */
    private lateinit var calendar: Calendar
    private var timeVisitLinearLayout: LinearLayout? = null
    private var tvSelectedTime: TextView? = null
    private lateinit var nextButton: RelativeLayout
    private lateinit var prevButton: RelativeLayout
    private lateinit var tvPrevious: TextView
    private lateinit var tvNext: TextView
    private lateinit var ivPrevious: ImageView
    private lateinit var ivNext: ImageView
    private lateinit var inputMethodManager: InputMethodManager

    /**
     * Visit date in yyyy-MM-dd form, as sent under DATE.
     */
    private var postDateOfVisit: String? = null

    private lateinit var customTypeface: CustomTypeface
    private var dateVisitLinearLayout: LinearLayout? = null
    private var tvSelectedDate: TextView? = null

    /**
     * Visit time as 24-hour HH:mm, sent under TIME; onCreateView starts it at the current time.
     */
    private var postTimeOfVisit: String = ""
    private var _24HourFormatTime: String = ""
    private var _12HourFormatTime: String = ""

    private lateinit var allTowerManagementLayout: ConstraintLayout
    private lateinit var tvHeading: TextView
    private lateinit var tvHereToMeetLayout: LinearLayout
    private lateinit var deliveryMemberAdapter: DeliveryMembersAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var searchRelativeLayout: RelativeLayout
    private lateinit var overlayView: View
    private lateinit var invitedByRelativeLayout: FrameLayout
    private lateinit var ivInvitedGuestPhoto: ImageView
    private lateinit var tvInvitedByName: TextView
    private lateinit var tvInvitedByEmail: TextView
    private lateinit var tvDummyTxt: TextView
    private lateinit var tvClose: TextView
    private lateinit var met_search: MaterialEditText
    private lateinit var rootLayout: FrameLayout
    private lateinit var ivEventClear: ImageView

    private lateinit var btnClear: ImageView

    private lateinit var tvSelectTower: TextView
    private lateinit var tvSelectOffice: TextView
    private lateinit var tvSelectedTower: TextView
    private lateinit var tvSelectedOffice: TextView
    /**
     * Set in onAttach from the host context; Next passes bundleDataToPass through it.
     */
    var onDataPassInterFace: OnDataPassInterface? = null
    /**
     * Elapsed-realtime of the last accepted Previous click, used to drop repeats that come within
     * one second.
     */
    private var mLastClickTime: Long = 0
    /**
     * Carries every value this step hands on. init replaces it on each view creation, so values
     * from an earlier view survive only through shared preferences.
     */
    private var bundleDataToPass = Bundle()
    private lateinit var tvEventName: TextView
    private lateinit var tvEventDate: TextView
    private lateinit var hereForEventLayout: FrameLayout

    private var baseURL = ""
    /**
     * Created in onCreateView; showDatePicker hands it to each dialog it builds.
     */
    private var onDateSetListener: DatePickerDialog.OnDateSetListener? = null
    private var ndaEnabled = ""
    private var towerManagementEnabled = ""
    private var officeId = ""
    /**
     * Authorization header value "Token <key>", left empty when the session has no key.
     */
    private var token = ""
    private var selectedTowerId = ""

    /**
     * Full member list from the server; search reads it but does not change it.
     */
    private var memberList: java.util.ArrayList<MemberModel.Results> = java.util.ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val root = inflater.inflate(R.layout.fragment_add_guest, container, false)
        // init must run first, because it binds the views used below and resets bundleDataToPass,
        // so any put made before it would be lost.
        init(root)
        calendar = Calendar.getInstance()
        // A chosen date is written into calendar, and updateLabel then derives both the shown date
        // and the posted date from it.
        onDateSetListener = DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            calendar[Calendar.YEAR] = year
            calendar[Calendar.MONTH] = month
            calendar[Calendar.DAY_OF_MONTH] = dayOfMonth
            updateLabel()
        }
        // Defaults are today's date and the current time; values saved in the GUEST preferences
        // replace them below.
        val postDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        postDateOfVisit = postDateFormat.format(Calendar.getInstance().time)
        val shownDateFormat = SimpleDateFormat("EEEE, MMMM dd, yyyy", Locale.US)
        val timeStamp: String = shownDateFormat.format(Calendar.getInstance().time)
        //set default present time, hour format
        val shownTimeFormat = SimpleDateFormat("hh:mm a", Locale.US)
        val time_12 = shownTimeFormat.format(Calendar.getInstance().time)
        // kk counts hours from 1 to 24, so half past midnight formats as 24:30 here.
        val postTimeFormat = SimpleDateFormat("kk:mm", Locale.US)
        val time_24 = postTimeFormat.format(Calendar.getInstance().time)
        postTimeOfVisit = time_24


        //to show date and time while back to this past fragment
        val sharedPreferences: SharedPreferences? = context?.getSharedPreferences("GUEST", Context.MODE_PRIVATE)
        val sharedPref_time: String? = sharedPreferences?.getString("SHOWN_TIME",null)
        val sharedPref_date: String? = sharedPreferences?.getString("SHOWN_DATE",null)

        tvSelectedTime?.text = sharedPref_time ?: time_12 // should be a time format for 12 hours
        tvSelectedDate?.text = sharedPref_date ?: timeStamp
        // A saved date or time is also what the bundle sends again. The saved time ("HH:mm a")
        // starts with the 24-hour value that TIME carries.
        if (sharedPref_date != null) {
            // Converts the stored display text back through shownDateFormat into the yyyy-MM-dd
            // posting form. A text that does not match the pattern throws ParseException here,
            // outside the try below.
            postDateOfVisit = postDateFormat.format(shownDateFormat.parse(sharedPref_date)!!)
            bundleDataToPass.putString("SHOWN_DATE", sharedPref_date)
        }
        if (sharedPref_time != null) {
            // Keeps the first five characters, so a saved "09:05 PM" posts as "09:05".
            postTimeOfVisit = sharedPref_time.substring(0, 5)
            bundleDataToPass.putString("SHOWN_TIME", sharedPref_time)
        }

        //show invited by text view
        try {
            // Restoring the invited member and the event runs inside one try, so an error in
            // either lets the rest of onCreateView go on with the card partly filled.
            val sharedPreferencesInvitedSaved: SharedPreferences? = context?.getSharedPreferences("INVITED_GUEST", Context.MODE_PRIVATE)
            if (sharedPreferencesInvitedSaved != null) {
                val invitedGuestName = sharedPreferencesInvitedSaved.getString("INVITED_GUEST_NAME",null)
                val invitedGuestPhoto = sharedPreferencesInvitedSaved.getString("INVITED_GUEST_PHOTO",null)
                val invitedByEmail = sharedPreferencesInvitedSaved.getString("INVITED_GUEST_EMAIL",null)
                // Only a saved name shows the card and puts the saved id into the bundle; email
                // and photo are applied on their own.
                if (invitedGuestName!= null){
                    tvDummyTxt.visibility = View.GONE
                    invitedByRelativeLayout.visibility = View.VISIBLE
                    searchRelativeLayout.visibility = View.GONE
                    overlayView.visibility = View.GONE
                    tvInvitedByName.text = invitedGuestName
                    bundleDataToPass.putString("INVITED_GUEST_ID", sharedPreferencesInvitedSaved.getString("INVITED_GUEST_ID", null))
                }
                if (invitedByEmail!=null){
                    tvInvitedByEmail.text = invitedByEmail
                }
                // The photo may have been stored as the text "null", which is treated like no
                // photo; in that case a round badge with the name's first letter in upper case is
                // drawn instead.
                if (invitedGuestPhoto != null && invitedGuestPhoto !="null") {
                    Glide.with(this).load(invitedGuestPhoto).into(ivInvitedGuestPhoto)
                } else {
                    // Create a round TextDrawable
                    val drawable = TextDrawable.builder()
                        .beginConfig().withBorder(1)
                        .textColor(ContextCompat.getColor(context!!, R.color.colorBlack))
                        .fontSize(80).endConfig().buildRound(
                            invitedGuestName?.substring(0, 1)?.toUpperCase(),
                            ContextCompat.getColor(context!!, R.color.colorLightBlue)
                        )
                    ivInvitedGuestPhoto.setImageDrawable(drawable)

                }
            }


            // A saved event name replaces the placeholder label, and a saved schedule also shows
            // the date line and its clear button.
            var sharedPreferencesEventFromActivity: SharedPreferences?=null
            sharedPreferencesEventFromActivity = context?.getSharedPreferences("EVENT", Context.MODE_PRIVATE)
            if (sharedPreferencesEventFromActivity!=null){
                val eventName = sharedPreferencesEventFromActivity.getString("EVENT_NAME", null)
                val eventDate = sharedPreferencesEventFromActivity.getString("EVENT_SCHEDULE", null)
                if (eventName!=null){
                    tvEventName.text= eventName
                }
                if (eventDate !=null){
                    tvEventDate.visibility = View.VISIBLE
                    ivEventClear.visibility = View.VISIBLE
                    tvEventDate.text = eventDate
                }
            }


        }
        catch (e:Exception){
            e.printStackTrace()}

        //setting date of visit
        bundleDataToPass.putString("DATE", postDateOfVisit)


        //setting time of visit
        bundleDataToPass.putString("TIME", postTimeOfVisit)


        //set source of the data into bundle
        bundleDataToPass.putString("SOURCE", "FIRST")
        userVisibleHint = true
        recyclerView.layoutManager = LinearLayoutManager(context)
        // The list stays hidden until the search term has at least two characters.
        recyclerView.visibility = View.GONE
        // The call is asynchronous and the adapter is attached only when the response arrives, so
        // a search before then filters an empty list.
        getMemberFromServer()


        //click listener
        dateVisitLinearLayout?.setOnClickListener(this)
        timeVisitLinearLayout?.setOnClickListener(this)
        tvClose.setOnClickListener(this)
        btnClear.setOnClickListener(this)
        hereForEventLayout.setOnClickListener(this)
        ivEventClear.setOnClickListener(this)

        tvHereToMeetLayout.setOnClickListener(this)

        invitedByRelativeLayout.setOnClickListener(this)

        // Each edit filters the whole member list again.
        met_search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val searchTerms = s.toString()
                search(searchTerms)
            }
        })


        // Tapping outside the search panel closes it and its overlay and hides the keyboard.
        rootLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                searchRelativeLayout.visibility = View.GONE
                overlayView.visibility = View.GONE
                inputMethodManager.hideSoftInputFromWindow(root.windowToken, 0)
            }
        })

        tvSelectTower.setOnClickListener(this)
        tvSelectOffice.setOnClickListener(this)
        // The host receives the bundle first, and only then is the EventBus message posted.
        nextButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onDataPassInterFace?.passData(bundleDataToPass)
                EventBus.getDefault().post(Events.ActivityMessage("FIRST_FRAGMENT", 0))

            }
        })
        // Previous posts only the EventBus message and hands no bundle to the host.
        prevButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Clicks within 1000 ms of the last accepted one are ignored. For example, taps at
                // 0 ms and 600 ms post one message, and a third tap at 1200 ms posts another.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                EventBus.getDefault().post(Events.ActivityMessage("FIRST_FRAGMENT_PREV", 0))
            }

        })
        return root
    }

    private fun init(root: View) {
        // Each view creation starts with a fresh bundle. onCreateView then adds DATE, TIME,
        // SOURCE and the host, date and time saved on an earlier pass to it.
        bundleDataToPass = Bundle() //to pass data
        timeVisitLinearLayout = root.findViewById(R.id.time_visit_linear_layout)
        tvSelectedTime = root.findViewById(R.id.tv_selected_time)
        dateVisitLinearLayout = root.findViewById(R.id.date_visit_linear_layout)
        tvSelectedDate = root.findViewById(R.id.tv_selected_date)
        allTowerManagementLayout = root.findViewById(R.id.all_spinner_layout)
        tvHeading = root.findViewById(R.id.tv_heading)
        tvHereToMeetLayout = root.findViewById(R.id.here_to_meet)
        recyclerView = root.findViewById(R.id.recyclerView)
        tvSelectedTower = root.findViewById(R.id.tv_selected_tower)
        tvSelectTower = root.findViewById(R.id.tv_select_tower)
        tvSelectOffice = root.findViewById(R.id.tv_select_office)
        tvSelectedOffice = root.findViewById(R.id.tv_selected_office)
        searchRelativeLayout = root.findViewById(R.id.search_content_layout)
        overlayView = root.findViewById(R.id.overlay_view)
        rootLayout = root.findViewById(R.id.root_view)
        invitedByRelativeLayout = root.findViewById(R.id.invited_by)
        ivInvitedGuestPhoto = root.findViewById(R.id.iv_invited_by_guest_photo)
        tvInvitedByName = root.findViewById(R.id.tv_invited_by_name)
        tvInvitedByEmail = root.findViewById(R.id.tv_invited_by_email)
        tvDummyTxt = root.findViewById(R.id.tv_dummy_text)
        tvClose = root.findViewById(R.id.tv_close)
        met_search = root.findViewById(R.id.met_search)


        //init member variables
        val userSessions = UserSessions(context)
        val user: HashMap<String, String> = userSessions.userDetails
        val key = user["key"]
        // The token is built only when the user session holds a key.
        if (key != null) {
            token = "Token $key"
        }
        baseURL = URLClass(context).appUrl()

        //get feature flags
        val featureSession = FeatureSession(context)
        val feature = featureSession.userDetails

        // Map lookups go through toString, so a missing flag becomes the text "null". Only the
        // exact text "true" turns tower selection on.
        ndaEnabled = feature["nda_enabled"].toString()
        towerManagementEnabled = feature["tower_enabled"].toString()
        if (towerManagementEnabled == "true") {
            val towerSession = TowerSession(context)
            val userTower = towerSession.towerDetails
            val towerName = userTower["name"].toString()
            // With no stored tower, the tower picker stays enabled. With a stored tower, its id is
            // kept and both views are disabled, fixing the visit to that tower.
            if (towerName == "null") {
                tvSelectedTower.text = resources.getString(R.string.txtSelectTowerToVisit)
                tvSelectTower.text = "Select Tower"
                tvSelectTower.isEnabled= true
                tvSelectedTower.isEnabled= true
            } else {
                selectedTowerId = userTower["id"].toString()
                tvSelectedTower.text = towerName
                tvSelectedTower.isEnabled= false
                tvSelectTower.isEnabled= false
                tvSelectTower.text= "Selected Tower"
            }


        } else {
            // Without tower management the all_spinner_layout block is hidden and the heading
            // speaks only of date and time.
            allTowerManagementLayout.visibility = View.GONE
            tvHeading.text = "Select Date and Time of Visit"
        }
        //get office session
        val officeSession = OfficeSession(context)
        val userOfficeData = officeSession.officeDetails
        var officeName = userOfficeData["name"].toString()
        // An office name that is missing ("null") or empty leaves the office picker open;
        // otherwise the office id is kept and the picker is locked.
        if (officeName == "null" || officeName.isEmpty()) {
            tvSelectedOffice.text = resources.getString(R.string.txtSelectOfficeToVisit)
            tvSelectedOffice.isEnabled= true
            tvSelectOffice.isEnabled= true
            tvSelectOffice.text = "Select Office"
        } else {
            officeId = userOfficeData["id"].toString()
            tvSelectedOffice.text = officeName
            tvSelectedOffice.isEnabled= false
            tvSelectOffice.isEnabled= false
            tvSelectOffice.text = "Selected Office"
        }
        // The cast needs an attached context; with none it throws.
        inputMethodManager =
            context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        nextButton = root.findViewById(R.id.next_button)
        prevButton = root.findViewById(R.id.prev_button)
        tvPrevious = root.findViewById(R.id.tv_previous)
        tvNext = root.findViewById(R.id.tv_next)
        ivPrevious = root.findViewById(R.id.iv_previous)
        ivNext = root.findViewById(R.id.iv_skip)
        // Previous is tinted dark gray and Next green.
        ivPrevious.setColorFilter(
            ContextCompat.getColor(context!!, R.color.colorDarkGray),
            PorterDuff.Mode.SRC_IN
        )
        tvPrevious.setTextColor(ContextCompat.getColor(context!!, R.color.colorDarkGray))
        ivNext.setColorFilter(
            ContextCompat.getColor(context!!, R.color.colorGreen),
            PorterDuff.Mode.SRC_IN
        )
        tvNext.setTextColor(ContextCompat.getColor(context!!, R.color.colorGreen))

        val tvDateOfVisit = root.findViewById<TextView>(R.id.tv_date_of_visit)
        val tvHereToMeet1 = root.findViewById<TextView>(R.id.here_to_meet1)
        val tvTimeOfVisit = root.findViewById<TextView>(R.id.tv_time_of_visit)
        val tvHereForEvent = root.findViewById<TextView>(R.id.here_for_event)

        customTypeface = CustomTypeface(context)

        customTypeface.setTypefaceMedium(tvDateOfVisit)
        customTypeface.setTypefaceMedium(tvTimeOfVisit)
        customTypeface.setTypefaceBold(tvHereToMeet1)
        customTypeface.setTypefaceRegular(tvSelectedDate)
        customTypeface.setTypefaceRegular(tvSelectedTime)
        customTypeface.setTypefaceBold(tvHereForEvent)
        btnClear = root.findViewById(R.id.btn_clear)
        btnClear.setColorFilter(ContextCompat.getColor(context!!, R.color.colorDarkGray))
        hereForEventLayout = root.findViewById(R.id.here_for_event_layout)
        tvEventName= root.findViewById(R.id.tv_event_name)
        tvEventDate = root.findViewById(R.id.tv_event_date)
        ivEventClear= root.findViewById(R.id.btn_event_clear)
        ivEventClear.setColorFilter(ContextCompat.getColor(context!!, R.color.colorDarkGray))

    }

    /**
     * Routes clicks from the views registered in onCreateView; ids not listed fall through with no
     * action.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.here_for_event_layout ->{
                changeLocationCard("CHOOSE_EVENT")
            }
            R.id.date_visit_linear_layout -> {
                showDatePicker()
            }
            R.id.time_visit_linear_layout -> {
                getTime()
            }
            // Both the meet row and the invited card open the search panel, so tapping a chosen
            // member lets the user pick another.
            R.id.here_to_meet, R.id.invited_by -> {

                overlayView.visibility = View.VISIBLE
                val set = AnimationSet(true)
                // Slides each child down from one full own height above its place to its final
                // place.
                val animation = TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, -1.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f
                )


                animation.duration = 500
                set.addAnimation(animation)
                // Each child starts 0.15 of the 500 ms duration, so 75 ms, after the one before
                // it.
                val controller = LayoutAnimationController(set, 0.15f)
                searchRelativeLayout.layoutAnimation = controller
                searchRelativeLayout.visibility = View.VISIBLE

                // Forces the keyboard open and focuses the search field, so typing can start at
                // once.
                inputMethodManager.toggleSoftInputFromWindow(
                    searchRelativeLayout.applicationWindowToken,
                    InputMethodManager.SHOW_FORCED, 0
                )

                met_search.requestFocus()

            }
            // Close hides the panel, the overlay and the keyboard but keeps the typed text.
            R.id.tv_close -> {
                searchRelativeLayout.visibility = View.GONE
                overlayView.visibility = View.GONE
                inputMethodManager.hideSoftInputFromWindow(view?.windowToken, 0)

            }
            // Tower and office choices open the same bottom sheet with different SOURCE values.
            R.id.tv_select_tower-> {
                changeLocationCard("CHANGE_TOWER_ADD_GUEST")
            }
            R.id.tv_select_office -> {
                changeLocationCard("CHANGE_OFFICE_ADD_GUEST")
            }
            // Clearing removes the id from the bundle and wipes INVITED_GUEST with a synchronous
            // commit, so the next onCreateView shows the placeholder again.
            R.id.btn_clear -> {
                //For Deleting already selected member in Invited-by

                invitedByRelativeLayout.visibility = View.GONE
                tvDummyTxt.visibility = View.VISIBLE
                bundleDataToPass.putString("INVITED_GUEST_ID", null)
                val invitedPref: SharedPreferences? =
                    context?.getSharedPreferences("INVITED_GUEST", Context.MODE_PRIVATE)
                val editor = invitedPref?.edit()
                editor?.clear()
                editor?.commit()
            }
            // In the same way, removes EVENT_ID and every saved event value, and restores the
            // default event label.
            R.id.btn_event_clear ->{
                tvEventDate.visibility = View.GONE
                ivEventClear.visibility = View.GONE
                tvEventName.text =getString(R.string.txtEvent)

                bundleDataToPass.putString("EVENT_ID", null)
                val eventPref: SharedPreferences? =
                    context?.getSharedPreferences("EVENT", Context.MODE_PRIVATE)
                val editor = eventPref?.edit()
                editor?.clear()
                editor?.commit()

            }

        }

    }

    /**
     * Opens on the date held in calendar and caps selection at the current moment, so only today
     * and earlier can be picked; with no context nothing is shown.
     */
    private fun showDatePicker() {
        val datePickerDialog = context?.let {
            DatePickerDialog(
                it, R.style.DialogThemeForCoupons, onDateSetListener, calendar[Calendar.YEAR],
                calendar[Calendar.MONTH], calendar[Calendar.DAY_OF_MONTH]
            )
        }
        datePickerDialog?.datePicker?.maxDate = System.currentTimeMillis()
        datePickerDialog?.show()
    }

    /**
     * Derives both date forms from calendar and writes them to the label, postDateOfVisit and the
     * bundle together, so all three stay in step.
     */
    private fun updateLabel() {

        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val shownDateFormat = SimpleDateFormat("EEEE, MMMM dd, yyyy", Locale.US)
        val timeStamp: String = shownDateFormat.format(calendar.time)
        tvSelectedDate?.text = timeStamp
        postDateOfVisit = dateFormat.format(calendar.time)

        bundleDataToPass.putString("SHOWN_DATE", timeStamp)
        bundleDataToPass.putString("DATE", postDateOfVisit)

    }

    /**
     * The dialog opens on the current clock time in 12-hour mode, not on an earlier pick.
     */
    private fun getTime() {
        val currentTime = Calendar.getInstance()
        val hour = currentTime[Calendar.HOUR_OF_DAY]
        val minute = currentTime[Calendar.MINUTE]
        val onTimeSetListener: TimePickerDialog.OnTimeSetListener =
            object : TimePickerDialog.OnTimeSetListener {
                override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
                    var amPm: String?
                    if (hourOfDay > 11) {
                        amPm = "PM"
                    } else {
                        amPm = "AM"
                    }
                    _24HourFormatTime = "$hourOfDay:$minute $amPm"
                    val _24HourFormat = SimpleDateFormat("HH:mm", Locale.US)
                    val _12HourFormat = SimpleDateFormat("hh:mm a", Locale.US)
                    var _24HourDateTime: Date? = null
                    try {
                        _24HourDateTime = _12HourFormat.parse(_24HourFormatTime)
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }
                    // The posting time is zero-padded 24-hour, so hour 21 and minute 5 give
                    // "21:05".
                    postTimeOfVisit = String.format("%02d:%02d", hourOfDay, minute)
                    _12HourFormatTime = _24HourFormat.format(_24HourDateTime) + " " + amPm
                    val shownTime = _24HourFormat.format(_24HourDateTime) + " " + amPm
                    tvSelectedTime?.text = shownTime

                    bundleDataToPass.putString("SHOWN_TIME", shownTime)


                }
            }
        val timePickerDialog = TimePickerDialog(
            context, R.style.DialogThemeForCoupons,
            onTimeSetListener, hour, minute, false
        )
        timePickerDialog.show()
    }

    /**
     * The host activity must implement OnDataPassInterface; otherwise the cast throws
     * ClassCastException on attach.
     */
    override fun onAttach(context: Context) {
        onDataPassInterFace = context as OnDataPassInterface

        super.onAttach(context)
    }

    companion object {
        /**
         * Creates a new instance of this fragment whose arguments carry
         * the visit date taken from [bundle].
         */
        @JvmStatic
        fun newInstance(bundle: Bundle): AddGuestFragment {
            // The new arguments hold only DATE, copied from the given bundle; a missing key stores
            // null.
            val args = Bundle()
            args.putString("DATE", bundle.getString("DATE"))
            val fragment = AddGuestFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Builds a client whose responses are cached up to 5 MiB (5 * 1024 * 1024 bytes) in the app
     * cache directory; with no context the client runs without a cache.
     */
    private fun getMemberFromServer() {
        val url = baseURL + "members/listing/"
        val cacheSize = (5 * 1024 * 1024).toLong()
        val myCache = context?.getCacheDir()?.let { Cache(it, cacheSize) }
        val loggingInterceptor = HttpLoggingInterceptor()
        // Request and response bodies are logged only in debug builds.
        loggingInterceptor.level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        // The network interceptor runs only when a request reaches the network, and it rewrites
        // the caching headers that get stored. The offline interceptor is an application
        // interceptor, so it runs on every call before the cache is consulted.
        val okClient = OkHttpClient.Builder()
            .cache(myCache)
            .addInterceptor(loggingInterceptor)
            .addNetworkInterceptor(provideCacheInterceptor())
            .addInterceptor(provideOfflineCacheInterceptor())
            .build()
        val retrofit = Retrofit.Builder()
            .baseUrl(url)
            .addConverterFactory(GsonConverterFactory.create())
            .client(okClient)
            .build()
        val retrofitInterface = retrofit.create(ApiRequests::class.java)
        val call = retrofitInterface.getMembers(token)
        call.enqueue(object : Callback<MemberModel?> {
            override fun onResponse(call: Call<MemberModel?>, response: Response<MemberModel?>?) {
                // On success memberList is replaced by the results, and an adapter over the full
                // list is attached only when that list has members; later searches swap in their
                // own adapter.
                if (response!!.isSuccessful()) {
                    var model: MemberModel? = null
                    model = response.body()
                    memberList = model?.resultArrayList as java.util.ArrayList<MemberModel.Results>
                    if (memberList.size > 0) {
                        deliveryMemberAdapter =
                            DeliveryMembersAdapter(memberList, this@AddGuestFragment)
                        recyclerView.adapter = deliveryMemberAdapter
                    }
                }
            }

            override fun onFailure(call: Call<MemberModel?>, t: Throwable) {
                // A failure changes nothing on screen, and memberList keeps its previous content.
                val networkError = t is IOException
            }
        })
    }

    private fun provideCacheInterceptor(): Interceptor {
        return ResponseCacheInterceptor()
    }

    /**
     * Checks connectivity before every call. When offline, the request asks for a cached copy
     * only, and OkHttp answers with a 504 response if nothing is cached.
     */
    private fun provideOfflineCacheInterceptor(): Interceptor {
        return Interceptor { chain ->
            var originalRequest = chain.request()
            // Without a context the request goes out unchanged.
            if (context != null) {
                val networkUtil = NetworkUtil()
                if (!networkUtil.isOnline(context!!)) {
                    // When offline, only serve responses from the cache
                    originalRequest = originalRequest.newBuilder()
                        .header("Cache-Control", "public, only-if-cached")
                        .build()
                }
            }
            chain.proceed(originalRequest)
        }
    }

    /**
     * Fills the invited card from the tapped member, closes the search panel and saves the choice.
     */
    override fun onItemClickListenerInAdapter(memberResults: MemberModel.Results) {
        tvDummyTxt.visibility = View.GONE

        invitedByRelativeLayout.visibility = View.VISIBLE
        searchRelativeLayout.visibility = View.GONE
        overlayView.visibility = View.GONE
        tvInvitedByName.text = memberResults.name
        tvInvitedByEmail.text = memberResults.email
        val invitedGuestPhoto = memberResults.photo
        Log.d("invitedGuestPhoottt", "$invitedGuestPhoto"+ "name"+memberResults.name)
        // A photo URL loads through Glide; a missing or "null" photo gets a round first-letter
        // badge at font size 40.
        if (invitedGuestPhoto != null && invitedGuestPhoto !="null") {

            try {
                Glide.with(context!!).load(invitedGuestPhoto).into(ivInvitedGuestPhoto)

            } catch (e: Exception) {
                e.printStackTrace()

            }
        } else {
            // Create a round TextDrawable
            val drawable = TextDrawable.builder()
                .beginConfig().withBorder(1)
                .textColor(ContextCompat.getColor(context!!, R.color.colorBlack))
                .fontSize(40).endConfig().buildRound(
                memberResults.name?.substring(0, 1)?.toUpperCase() ,
                ContextCompat.getColor(context!!, R.color.colorLightBlue)
            )
            ivInvitedGuestPhoto.setImageDrawable(drawable)

        }
        inputMethodManager.hideSoftInputFromWindow(view?.windowToken, 0)
        // Clearing the field fires the TextWatcher, so search runs with an empty term and hides
        // the list.
        met_search.text = SpannableStringBuilder("")
        // The id goes into the outgoing bundle. Id, name, email and photo go to INVITED_GUEST so
        // onCreateView can rebuild the card and the bundle, and apply writes them in the background.
        bundleDataToPass.putString("INVITED_GUEST_ID", memberResults.id.toString())
        val invitedPref: SharedPreferences? =
            context?.getSharedPreferences("INVITED_GUEST", Context.MODE_PRIVATE)
        val editor = invitedPref?.edit()
        editor?.putString("INVITED_GUEST_ID", memberResults.id.toString())
        editor?.putString("INVITED_GUEST_PHOTO", memberResults.photo)
        editor?.putString("INVITED_GUEST_NAME", memberResults.name)
        editor?.putString("INVITED_GUEST_EMAIL", memberResults.email)
        editor?.apply()
    }

    /**
     * Matches a substring of the name or email, ignoring case; a member with no email is matched
     * on the name alone.
     */
    private fun search(searchTerms: String) {
        val filteredList = java.util.ArrayList<MemberModel.Results>()
        // Names and e-mails are compared in lower case
        val searchText = searchTerms.toLowerCase()

        for (item in memberList) {
            if (item.name!!.toLowerCase().contains(searchText) || item.email?.toLowerCase()
                    ?.contains(searchText) == true
            ) {
                filteredList.add(item)
            }
        }
        // The filtered list is built for every term but shown only from two characters on, so "a"
        // hides the list while "an" shows matching members.
        if (searchTerms.length >= 2) {
            recyclerView.visibility = View.VISIBLE
            deliveryMemberAdapter = DeliveryMembersAdapter(filteredList, this)
            recyclerView.adapter = deliveryMemberAdapter
        } else {
            recyclerView.visibility = View.GONE
        }
    }

    /**
     * Opens the location bottom sheet with SOURCE telling it which choice to offer, and sets this
     * fragment as target with request code 300; with no fragment manager nothing opens.
     */
    private fun changeLocationCard(source: String) {
        val bottomSheetDialog: LocationBottomSheetFragment = LocationBottomSheetFragment()
        val bundle = Bundle()
        bundle.putString("SOURCE", source)
        bottomSheetDialog.arguments =bundle
        bottomSheetDialog.setTargetFragment(this, 300)


        fragmentManager?.let {
            bottomSheetDialog.show(
                it,
                "f"
            )
        }
    }

    /**
     * Applies an event chosen in the bottom sheet, and a missing ID becomes 0. The id goes only
     * into the bundle, while the name and schedule are saved to EVENT so onCreateView can show
     * them again.
     */
    override fun selectedItem(bundle: Bundle) {
        super.selectedItem(bundle)
        val eventId= bundle.getInt("ID", 0)
        tvEventName.text=bundle.getString("NAME")
        tvEventDate.visibility= View.VISIBLE
        tvEventDate.text=bundle.getString("SCHEDULE")
        ivEventClear.visibility= View.VISIBLE
        bundleDataToPass.putString("EVENT_ID", eventId.toString())
        val eventPref: SharedPreferences? =
            context?.getSharedPreferences("EVENT", Context.MODE_PRIVATE)
        val editor = eventPref?.edit()
        editor?.putString("EVENT_NAME", bundle.getString("NAME"))
        editor?.putString("EVENT_SCHEDULE", bundle.getString("SCHEDULE"))
        editor?.apply()

    }
}
