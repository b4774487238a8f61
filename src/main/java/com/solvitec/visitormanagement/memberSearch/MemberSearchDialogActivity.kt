/*
 * Runs a dialog-style screen, pinned near the top, that lists and searches members or guests and
 * acts on the picked row according to the SOURCE extra. Depending on that extra, it returns a
 * member to its caller, opens a delivery or already-visited screen, shows checked-in people for
 * check-out, or checks a member in. onCreate reads session values through initViews, then loads a
 * list with a Retrofit client built for that one request. The text watcher then either filters
 * that list locally or asks the server again with the typed term. A member check-in runs
 * getAllEvents, then showEvents when there are events, then takePhoto, whose Done button calls
 * checkInMember and checkInUser to send a multipart request. The camera objects and flags are
 * fields that each takePhoto dialog replaces, so takePicture and onStop act on the most recent
 * dialog's camera.
 */
package com.solvitec.visitormanagement.memberSearch

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.PorterDuff
import android.media.MediaActionSound
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solvitec.visitormanagement.ApiRequests
import com.solvitec.visitormanagement.BuildConfig
import com.solvitec.visitormanagement.CustomDialog
import com.solvitec.visitormanagement.R
import com.solvitec.visitormanagement.UserSessions
import com.solvitec.visitormanagement.alreadyMemberCheckIn.AlreadyCheckedInMembersAdapter
import com.solvitec.visitormanagement.alreadyMemberCheckIn.AlreadyCheckedInMembersModel
import com.solvitec.visitormanagement.changeLocation.LocationAdapter
import com.solvitec.visitormanagement.changeLocation.LocationModels
import com.solvitec.visitormanagement.checkOutFragment.CheckOutAdapter
import com.solvitec.visitormanagement.checkOutFragment.CheckOutModel
import com.solvitec.visitormanagement.deliveries.AddDeliveryActivity
import com.solvitec.visitormanagement.deliveries.DeliveryMembersAdapter
import com.solvitec.visitormanagement.deliveries.MemberModel
import com.solvitec.visitormanagement.events.EventAdapter
import com.solvitec.visitormanagement.helper.CheckEmptyString
import com.solvitec.visitormanagement.helper.CustomToast
import com.solvitec.visitormanagement.helper.URLClass
import com.solvitec.visitormanagement.newAlreadyVisited.NewAlreadyVisitedActivity
import com.solvitec.visitormanagement.newGuest.Events
import com.solvitec.visitormanagement.newHome.NewHomeActivity
import com.solvitec.visitormanagement.session.FeatureSession
import com.solvitec.visitormanagement.session.LocationSessions
import com.solvitec.visitormanagement.session.PassCodeSession
import com.solvitec.visitormanagement.util.AppUtil

import io.fotoapparat.Fotoapparat
import io.fotoapparat.result.BitmapPhoto
import io.fotoapparat.result.WhenDoneListener
import io.fotoapparat.result.transformer.scaled
import io.fotoapparat.view.CameraView

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.android.synthetic.main.activity_member_search_dialog.*

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor

import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Implements both row-click interfaces; Kotlin picks the onItemClickListenerInAdapter overload by
 * parameter type, MemberModel.Results for member rows and AlreadyCheckedInMembersModel.Guest for
 * already-visited rows.
 */
class MemberSearchDialogActivity : Activity(),
    DeliveryMembersAdapter.OnItemViewClickListener,
    AlreadyCheckedInMembersAdapter.OnItemViewClickListener {
    /**
     * The full member list from getMemberFromServer; search filters this list locally and never
     * changes it.
     */
    internal var deliveryMemberList = ArrayList<MemberModel.Results>()
    lateinit var recyclerView: RecyclerView
    var deliveryMemberAdapter: DeliveryMembersAdapter? = null
    lateinit var progressDialog: ProgressDialog
    lateinit var customDialog: CustomDialog
    private var token: String? = null
    lateinit var customToast: CustomToast
    /**
     * Read from PassCodeSession in initViews; isUnlocked is checked by search and searchCheckOut
     * when passCodeEnabled is "true".
     */
    var userPassCode = ""
    var isUnlocked = false
    private var baseURL = ""
    /**
     * Chooses the mode: "MEMBER_ALREADY_VISITED", "CHECK_OUT", "ALREADY_VISITED",
     * "ADD_GUEST_ACTIVITY" or anything else, which means the delivery member search.
     */
    var source: String? = ""
    /**
     * Only used in CHECK_OUT mode: true loads checked-in members, false loads checked-in guests.
     */
    private var userType = false
    private var locationName = ""
    private var locationSlug = ""
    /**
     * Kept as the string form of the feature flag, so the code compares it with "true" and "false"
     * rather than testing a Boolean.
     */
    private var passCodeEnabled = ""
    /**
     * Replaced by every getAlreadyCheckedInMembers response; the server has already filtered it by
     * term, so no local filtering is done.
     */
    var alreadyCheckedInMemberList = ArrayList<AlreadyCheckedInMembersModel.Guest>()
    lateinit var alreadyCheckedInMembersAdapter: AlreadyCheckedInMembersAdapter
    lateinit var checkOutAdapter: CheckOutAdapter
    /**
     * The full check-out list from the load call; searchCheckOut filters it locally.
     */
    var checkOutModelList = ArrayList<CheckOutModel.Results>()
    private lateinit var locationAdapter: LocationAdapter

    /**
     * Path of the scaled photo written by takePicture; an empty value means checkInUser sends no
     * photo part.
     */
    private var userImagePath = ""

    /**
     * The order matters here: initViews must run before any request, because the requests need
     * baseURL, token, locationSlug and passCodeEnabled.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member_search_dialog)
        // Pins the window to the top with a 72 pixel offset and a transparent background;
        // showEvents and takePhoto use the same settings for their dialogs.
        val wlp = window.attributes
        wlp.gravity = Gravity.TOP
        wlp.y = 72
        window.attributes = wlp
        window.decorView.setBackgroundResource(android.R.color.transparent)
        initViews()
        source = intent.getStringExtra("SOURCE")
        userType = intent.getBooleanExtra("USER", false)
        // Chooses the first load. MEMBER_ALREADY_VISITED loads the unfiltered listing with
        // showData false, so the list stays hidden. CHECK_OUT loads members or guests according to
        // userType. ALREADY_VISITED loads nothing until a term is typed. Every other source loads
        // the member list for local search.
        if (source == "MEMBER_ALREADY_VISITED") {
            getAlreadyCheckedInMembers(
                "${baseURL}members/listing/",
                false
            )
        } else if (source == "CHECK_OUT") {
            if (userType) {
                getCheckedInMembersResults()
            } else {
                getCheckedInGuestsResults()
            }

        } else if (source != "ALREADY_VISITED") {
            getMemberFromServer()
        }
        // Only afterTextChanged does any work; the other two callbacks are required by TextWatcher
        // and left empty.
        met_search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Fewer than three characters does nothing, so the list keeps whatever the last
                // search or load left on screen.
                if (s.length >= 3) {
                    tv_search_static.visibility = if (s.isNotEmpty()) View.GONE else View.VISIBLE
                    val show = s.isNotEmpty()
                    if (s.isEmpty()) {
                        tvNoInfo.visibility = View.GONE
                    }
                    // The two already-visited modes send the term to the server, one request per
                    // keystroke from the third character on. When responses arrive out of order,
                    // the last one to arrive sets the list. Check-out and member modes filter data
                    // that is already loaded.
                    if (source == "ALREADY_VISITED") {
                        val url = "${baseURL}guests/?term=${s.toString()}"
                        getAlreadyCheckedInMembers(url, show)
                    } else if (source == "MEMBER_ALREADY_VISITED") {
                        val url = "${baseURL}members/listing/?term=${s.toString()}"
                        getAlreadyCheckedInMembers(url, show)
                    } else if (source == "CHECK_OUT") {
                        searchCheckOut(s.toString())
                    } else {
                        search(s.toString())
                    }
                }
            }

            override fun beforeTextChanged(
                s: CharSequence, start: Int,
                count: Int, after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence, start: Int,
                before: Int, count: Int
            ) {
            }
        })

        recyclerView.layoutManager = LinearLayoutManager(this)
        // The list starts hidden; the search paths and getAlreadyCheckedInMembers make it visible
        // again.
        recyclerView.visibility = View.GONE
        tv_close.setOnClickListener {
            finish()
        }
        tv_unlock_list.setOnClickListener(MemberSearchClickListener(this))
        handler = Handler()
        // Dismisses alertDialog, which only successDialog assigns, so this runnable must not run
        // before successDialog has shown a dialog. It then returns to NewHomeActivity with the
        // clear-top and clear-task flags.
        runnable = Runnable {
            alertDialog.dismiss()
            val intent = Intent(this, NewHomeActivity::class.java)
            intent.putExtra("SOURCE", "NEW_GUEST")
            intent.flags =
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }
    }

    /**
     * Loads the session values that the rest of the screen reads: the auth header, the base URL,
     * the location name, slug and id, the passcode flag and the stored pass code.
     */
    private fun initViews() {
        recyclerView = findViewById(R.id.rv_search)
        val sessions = UserSessions(this)
        val user = sessions.getUserDetails()
        // The header value becomes "Token <key>". If there is no key, token stays null and every
        // request goes out with a null header value.
        val token = user["key"]
        if (token != null) {
            this.token = "Token $token"
        }
        customToast = CustomToast(this)
        customDialog = CustomDialog(this)
        baseURL = URLClass(this).appUrl()
        val locationSession = LocationSessions(this)
        val locationDetails = locationSession.locationDetails
        // toString on a missing map entry gives the text "null", so these fields are never Kotlin
        // null.
        locationName = locationDetails["name"].toString()
        locationSlug = locationDetails["slug"].toString()
        locationId = locationDetails["id"].toString()
        val featureSession = FeatureSession(this)
        val features = featureSession.userDetails
        passCodeEnabled = features["passcode_enabled"].toString()
        val passCodeSession = PassCodeSession(this)
        val passCodeDetails = passCodeSession.getUserDetails()
        userPassCode = passCodeDetails["pass"] as String
        // Not cancelable, so the user cannot dismiss it while the check-in request started from
        // takePhoto's Done button is running.
        progressDialog = ProgressDialog(this, R.style.DialogThemeForCoupons).apply {
            setMessage("Please Wait...")
            setCancelable(false)
        }
    }

    /**
     * Fetches the full member list for local search. The adapter is set only for a non-empty
     * result, and the list stays hidden because onCreate hides the recycler view.
     */
    private fun getMemberFromServer() {
        // Every request builds its own Retrofit and OkHttp client, with full body logging in debug
        // builds.
        val apiRequests = Retrofit.Builder()
            .baseUrl("${baseURL}members/listing/")
            .addConverterFactory(GsonConverterFactory.create())
            .client(
                OkHttpClient.Builder()
                    .addInterceptor(
                        HttpLoggingInterceptor().setLevel(if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE)
                    ).build()
            )
            .build().create(ApiRequests::class.java)
        val call = apiRequests.getMembers(token)
        call.enqueue(object : Callback<MemberModel> {
            override fun onResponse(call: Call<MemberModel>, response: Response<MemberModel>) {
                if (response.isSuccessful) {
                    try {
                        // A null body makes the !! throw; the catch below swallows it, and
                        // deliveryMemberList keeps its previous, empty, contents.
                        deliveryMemberList = response.body()?.resultArrayList!!
                        if (deliveryMemberList.size > 0) {
                            deliveryMemberAdapter =
                                DeliveryMembersAdapter(
                                    deliveryMemberList,
                                    this@MemberSearchDialogActivity
                                )
                            recyclerView.adapter = deliveryMemberAdapter
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // The no-members text appears only when there is no passcode, so a locked
                    // screen does not say whether the location has members.
                    if (deliveryMemberList.size == 0 && passCodeEnabled == "false") {
                        tvNoInfo.visibility = View.VISIBLE
                        tvNoInfo.text = "Currently, there are no members at $locationName"
                    }
                } else {
                    try {
                        // The error body is parsed as JSON and its "detail" value is shown; a body
                        // that is not JSON or has no "detail" is only logged.
                        val jsonObject = JSONObject(response.errorBody()?.string())
                        customToast.createToast(jsonObject.getString("detail"))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            // Only IOException, meaning a network failure, gets a message; any other failure is
            // dropped without notice.
            override fun onFailure(call: Call<MemberModel>, t: Throwable) {
                if (t is IOException) {
                    customToast.createToast("The internet connection appears to be offline.")
                }
            }
        })
    }

    /**
     * In ADD_GUEST_ACTIVITY mode the chosen member goes back to the caller and this screen closes.
     * Otherwise AddDeliveryActivity opens on top and this screen stays in the back stack.
     */
    override fun onItemClickListenerInAdapter(memberModel: MemberModel.Results) {
        if (source == "ADD_GUEST_ACTIVITY") {
            // Reuses the launching intent as the result intent, so its original extras go back
            // along with the member fields.
            val intent = intent
            intent.putExtra("photo", memberModel.photo)
            intent.putExtra("name", memberModel.name)
            intent.putExtra("email", memberModel.email)
            intent.putExtra("ID", memberModel.id)
            setResult(Activity.RESULT_OK, intent)
            finish()
        } else {
            val intent = Intent(this, AddDeliveryActivity::class.java)
            intent.putExtra("MEMBER_MODEL", memberModel)
            startActivity(intent)
        }
    }

    /**
     * Filters deliveryMemberList by prefix. A row matches when its lowercased name or email starts
     * with the trimmed term, ignoring case, or when its mobile starts with the untrimmed term. For
     * example, "jo" matches "John Smith" but not "Mary Jones", and "555" matches mobile "5551234".
     * Each call builds a new adapter.
     */
    private fun search(newText: String?) {
        newText?.toLowerCase(Locale.getDefault())
        val filteredModelList = ArrayList<MemberModel.Results>()
        for (inputData in deliveryMemberList) {
            val name = inputData.name?.lowercase(Locale.getDefault())
            val email = inputData.email?.lowercase(Locale.getDefault())
            val mobile = inputData.mobile
            if (mobile != null) {
                if ((name?.startsWith(newText.toString().trim(), true) == true) ||
                    (email?.startsWith(newText.toString().trim(), true) == true)
                    || (mobile.startsWith(newText.toString()))
                ) {
                    filteredModelList.add(inputData)
                }
            } else {
                if ((name?.startsWith(newText.toString().trim(), true) == true) ||
                    (email?.startsWith(newText.toString().trim(), true) == true)
                ) {
                    filteredModelList.add(inputData)
                }
            }
        }
        // The !! assumes a non-null term; the text watcher always passes s.toString().
        if (newText?.length!! >= 3) {
            recyclerView.visibility = View.VISIBLE
            deliveryMemberAdapter =
                DeliveryMembersAdapter(
                    filteredModelList,
                    this
                )
            recyclerView.adapter = deliveryMemberAdapter
            deliveryMemberAdapter?.setFilter(filteredModelList)
            if (filteredModelList.isEmpty()) {
                // Only the text is changed here; whether tvNoInfo is visible depends on its
                // current visibility.
                tvNoInfo.text = "No result found"
            }
        } else {
            // For terms shorter than three characters the full list is restored. With a passcode
            // it is shown only when isUnlocked is true; otherwise the adapter still holds the full
            // list but the view stays hidden.
            if (passCodeEnabled == "true") {
                if (isUnlocked) {
                    recyclerView.visibility = View.VISIBLE
                    deliveryMemberAdapter =
                        DeliveryMembersAdapter(
                            deliveryMemberList,
                            this
                        )
                    recyclerView.adapter = deliveryMemberAdapter
                } else {
                    recyclerView.visibility = View.GONE
                    deliveryMemberAdapter =
                        DeliveryMembersAdapter(
                            deliveryMemberList,
                            this
                        )
                    recyclerView.adapter = deliveryMemberAdapter
                }
            } else {
                recyclerView.visibility = View.VISIBLE
                deliveryMemberAdapter =
                    DeliveryMembersAdapter(
                        deliveryMemberList,
                        this
                    )
                recyclerView.adapter = deliveryMemberAdapter
            }
        }
    }

// Checkouts

    private fun getCheckedInGuestsResults() {
        // Loads the checked-in guests for the current location into checkOutModelList, which
        // searchCheckOut filters.
        val apiRequests = Retrofit.Builder()
            .baseUrl("${baseURL}guests/checkedin/")
            .addConverterFactory(GsonConverterFactory.create())
            .client(
                OkHttpClient.Builder()
                    .addInterceptor(HttpLoggingInterceptor().setLevel(if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE)).build()
            )
            .build()
            .create(ApiRequests::class.java)

        // The same getCheckedInResults call as in getCheckedInMembersResults; only the base URL
        // differs, and that decides which list comes back.
        val call = apiRequests.getCheckedInResults(token, locationSlug)
        call.enqueue(object : Callback<CheckOutModel> {
            override fun onResponse(
                call: Call<CheckOutModel>,
                response: Response<CheckOutModel>
            ) {
                if (response.isSuccessful) {
                    checkOutModelList = response.body()?.resultsList!!
                    // With a passcode enabled the list is stored but not bound, so nothing shows
                    // until a search or unlock fills the view.
                    if (passCodeEnabled == "false") {
                        if (checkOutModelList.size > 0) {
                            progressBar.visibility = View.GONE
                            checkOutAdapter = CheckOutAdapter(checkOutModelList)
                            recyclerView.adapter = checkOutAdapter
                        } else {
                            progressBar.visibility = View.GONE
                        }
                    }
                } else {
                    try {
                        val jsonObject = JSONObject(response.errorBody()?.string())
                        customToast.createToast(jsonObject.getString("detail"))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<CheckOutModel>, t: Throwable) {
                if (t is IOException) {
                    progressBar.visibility = View.GONE
                    customToast.createToast("The internet connection appears to be offline.")
                }
            }
        })
    }

    private fun getCheckedInMembersResults() {
        // Same as getCheckedInGuestsResults, but with the members check-in base URL; the results
        // go into the same checkOutModelList and CheckOutAdapter.
        val apiRequests = Retrofit.Builder()
            .baseUrl("${baseURL}members/checkin/")
            .addConverterFactory(GsonConverterFactory.create())
            .client(
                OkHttpClient.Builder()
                    .addInterceptor(HttpLoggingInterceptor().setLevel(if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE)).build()
            )
            .build()
            .create(ApiRequests::class.java)

        val call = apiRequests.getCheckedInResults(token, locationSlug)
        call.enqueue(object : Callback<CheckOutModel> {
            override fun onResponse(
                call: Call<CheckOutModel>,
                response: Response<CheckOutModel>
            ) {
                if (response.isSuccessful) {
                    checkOutModelList = response.body()?.resultsList!!
                    if (passCodeEnabled == "false") {
                        if (checkOutModelList.size > 0) {
                            progressBar.visibility = View.GONE
                            checkOutAdapter = CheckOutAdapter(checkOutModelList)
                            recyclerView.adapter = checkOutAdapter
                        } else {
                            progressBar.visibility = View.GONE
                        }
                    }
                } else {
                    try {
                        val jsonObject = JSONObject(response.errorBody()?.string())
                        customToast.createToast(jsonObject.getString("detail"))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<CheckOutModel>, t: Throwable) {
                if (t is IOException) {
                    progressBar.visibility = View.GONE
                    customToast.createToast("The internet connection appears to be offline.")
                }
            }
        })
    }

    /**
     * Filters checkOutModelList by the rule used in search, but on each row's nested guest and
     * with a two-character threshold instead of three.
     */
    private fun searchCheckOut(newText: String?) {
        newText?.toLowerCase()
        val filteredModelList = ArrayList<CheckOutModel.Results>()
        val emptyResults = ArrayList<CheckOutModel.Results>()
        Log.e("membersListSize", "${checkOutModelList.size}")
        for (inputData in checkOutModelList) {
            val name = inputData.guest?.name?.toLowerCase()
            val email = inputData.guest?.email?.toLowerCase()
            val mobile = inputData.guest?.mobile
            if (mobile != null) {
                // Same matching rule as search(), but on the nested guest; a null guest, name or
                // email never matches.
                if ((name?.startsWith(newText.toString().trim(), true) == true) ||
                    (email?.startsWith(newText.toString().trim(), true) == true)
                    || (mobile.startsWith(newText.toString()))
                ) {
                    filteredModelList.add(inputData)
                }
            } else {
                if ((name?.startsWith(newText.toString().trim(), true) == true) ||
                    (email?.startsWith(newText.toString().trim(), true) == true)
                ) {
                    filteredModelList.add(inputData)
                }
            }
        }
        // Two or more characters show only the matches, in a new adapter.
        if (newText?.length!! >= 2) {
            recyclerView.visibility = View.VISIBLE
            checkOutAdapter = CheckOutAdapter(filteredModelList)
            recyclerView.adapter = checkOutAdapter
            checkOutAdapter.setFilter(filteredModelList)
            if (filteredModelList.isEmpty()) {
                tvNoInfo.text = "No result found"
            }
        } else {
            // For shorter terms with a passcode, unlocked shows the full list, while locked binds
            // an empty adapter, so no rows are visible. Without a passcode the full list is shown.
            recyclerView.visibility = View.VISIBLE
            if (passCodeEnabled == "true") {
                if (isUnlocked) {
                    checkOutAdapter = CheckOutAdapter(checkOutModelList)
                    recyclerView.adapter = checkOutAdapter
                    checkOutAdapter.notifyDataSetChanged()
                    if (filteredModelList.isEmpty()) {
                        tvNoInfo.text = "No result found"
                    }
                } else {
                    checkOutAdapter = CheckOutAdapter(emptyResults)
                    recyclerView.adapter = checkOutAdapter
                }
            } else {
                checkOutAdapter = CheckOutAdapter(checkOutModelList)
                recyclerView.adapter = checkOutAdapter
            }
        }
    }

// For Already visited

    private fun getAlreadyCheckedInMembers(url: String, showData: Boolean) {
        // The search term travels in the query string of the Retrofit base URL, so every call
        // builds a client for its own URL. showData decides whether the result is visible; the
        // unfiltered first load passes false.
        val apiRequests = Retrofit.Builder()
            .baseUrl(url)
            .addConverterFactory(GsonConverterFactory.create())
            .client(
                OkHttpClient.Builder()
                    .addInterceptor(HttpLoggingInterceptor().setLevel(if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE)).build()
            )
            .build().create(ApiRequests::class.java)
        val call = apiRequests.getAlreadtCheckedInMembers(token)
        call.enqueue(object : Callback<AlreadyCheckedInMembersModel> {
            override fun onResponse(
                call: Call<AlreadyCheckedInMembersModel>,
                response: Response<AlreadyCheckedInMembersModel>
            ) {
                if (response.isSuccessful && response.body() != null) {
                    // Visibility is set before the list is checked, so an empty result with
                    // showData true leaves an empty but visible list.
                    recyclerView.visibility = if (showData) View.VISIBLE else View.GONE
                    alreadyCheckedInMemberList = response.body()!!.resultsList
                    if (alreadyCheckedInMemberList.size > 0) {
                        alreadyCheckedInMembersAdapter =
                            AlreadyCheckedInMembersAdapter(
                                alreadyCheckedInMemberList,
                                this@MemberSearchDialogActivity
                            )
                        recyclerView.adapter = alreadyCheckedInMembersAdapter
                    } else {
                        // A term that matches nothing clears the previous term's results.
                        recyclerView.adapter = null
                    }
                } else {
                    try {
                        // The !! on errorBody sits inside the try, so a missing error body ends up
                        // in the catch, like a parse failure does.
                        val jsonObject = JSONObject(response.errorBody()!!.string())
                        customToast.createToast(jsonObject.getString("detail"))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<AlreadyCheckedInMembersModel>, t: Throwable) {
                if (t is IOException) {
                    customToast.createToast("The internet connection appears to be offline.")
                }
            }
        })
    }

    /**
     * In member mode a tap starts the check-in chain for that member when
     * CheckEmptyString.checkString(guest.id) does not return "null". In the other modes the guest
     * opens NewAlreadyVisitedActivity and this screen closes.
     */
    override fun onItemClickListenerInAdapter(guest: AlreadyCheckedInMembersModel.Guest) {
        if (source == "MEMBER_ALREADY_VISITED") {
            if (CheckEmptyString.checkString(guest.id) != "null") {
                // The events are listed for the current location slug.
                val url = "${baseURL}events/listing/?location=$locationSlug"
                getAllEvents(url, guest.id!!)
            }
        } else {
            val intent = Intent(this, NewAlreadyVisitedActivity::class.java)
            intent.putExtra("SOURCE", "MEMBER_SEARCH")
            intent.putExtra("MODEL", guest)
            startActivity(intent)
            finish()
        }
    }

    lateinit var eventAdapter: EventAdapter
    /**
     * Fetches the location's events through getAllLocation into locationListModelList. No events
     * goes straight to takePhoto with event id 0; otherwise showEvents lets the user pick one
     * first.
     */
    private fun getAllEvents(url: String, userId: String) {
        val apiRequests = Retrofit.Builder()
            .baseUrl(url)
            .addConverterFactory(GsonConverterFactory.create())
            .client(
                OkHttpClient.Builder()
                    .addInterceptor(HttpLoggingInterceptor().setLevel(if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE)).build()
            )
            .build()
            .create(ApiRequests::class.java)
        val call = apiRequests.getAllLocation(token)
        call.enqueue(object : Callback<LocationModels> {
            override fun onResponse(
                call: Call<LocationModels>,
                response: Response<LocationModels>
            ) {
                // Only 200 and 201 count as success; any other code, including other 2xx codes, is
                // handled as an error.
                if (response.code() == 200 || response.code() == 201) {
                    locationListModelList = response.body()?.resultsArrayList!!
                    if (locationListModelList.size == 0) {
                        takePhoto(userId, 0)
                    } else {
                        showEvents(userId)
                    }
                } else {
                    try {
                        val jsonObject = JSONObject(response.errorBody()?.string())
                        customToast.createToast(jsonObject.getString("detail"))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<LocationModels>, t: Throwable) {
                if (t is IOException) {
                    customToast.createToast("The internet connection appears to be offline.")
                }
            }
        })
    }

    /**
     * Holds the events from getAllEvents; showEvents binds this list to its dialog.
     */
    internal var locationListModelList = ArrayList<LocationModels.results>()
    /**
     * Shows the event picker. Picking an event or pressing skip both lead to takePhoto; skip
     * passes event id 0, which checkInMember reads as "no event".
     */
    private fun showEvents(userId: String) {
        val dialog = Dialog(this, R.style.MaterialDialogTheme)
        dialog.setContentView(R.layout.dialog_event_members_layout)
        val window = dialog.window
        if (window != null) {
            val wlp = window.attributes
            wlp.gravity = Gravity.TOP
            wlp.y = 72
            window.attributes = wlp
            window.decorView.setBackgroundResource(android.R.color.transparent)
        }
        val recyclerView = dialog.findViewById<RecyclerView>(R.id.recyclerView)
        val tvSkip = dialog.findViewById<TextView>(R.id.tv_Skip)
        recyclerView.layoutManager = LinearLayoutManager(this)
        eventAdapter = EventAdapter(locationListModelList,
            object : EventAdapter.OnCardItemClickListener {
                // Copies ID, NAME and SCHEDULE into a new bundle tagged SOURCE "EVENT" and posts
                // it to EventBus before the photo step. A missing ID reads as 0, which also means
                // no event.
                override fun onItemClick(bundle: Bundle) {
                    val eventBundle = Bundle()
                    eventBundle.putInt("ID", bundle.getInt("ID", 0))
                    eventBundle.putString("NAME", bundle.getString("NAME"))
                    eventBundle.putString("SCHEDULE", bundle.getString("SCHEDULE"))
                    eventBundle.putString("SOURCE", "EVENT")
                    sendBackResult(eventBundle)
                    Log.e("id", bundle.getInt("ID", 0).toString())
                    takePhoto(userId, bundle.getInt("ID", 0))
                    dialog.dismiss()
                }
            })
        recyclerView.adapter = eventAdapter
        tvSkip.setOnClickListener {
            takePhoto(userId, 0)
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Posts the bundle, wrapped by Events.passBundle, on the default EventBus; every registered
     * subscriber for that event type receives it.
     */
    fun sendBackResult(bundle: Bundle) {
        EventBus.getDefault().post(Events.passBundle(bundle))
    }

    /**
     * Created again for each photo dialog by createFotoApparat, bound to that dialog's cameraView.
     */
    private lateinit var fotoapparat: Fotoapparat

    private lateinit var cameraView: CameraView
    private lateinit var capturedView: View
    private lateinit var fabCapture: ImageView

    /**
     * True while the preview runs, so stop is called only on a started camera by the dismiss
     * listener and onStop.
     */
    var hasFotoStarted: Boolean = false
    /**
     * When true, the capture button acts as retake: it restarts the preview instead of taking a
     * picture.
     */
    var isCaptured = false
    /**
     * Opens the photo dialog for one member check-in. Done shows the progress dialog, calls
     * checkInMember with whatever userImagePath holds at that moment, and then dismisses, which
     * stops the camera. Pressing Done before a capture, or before the scaled bitmap is ready,
     * sends no photo.
     */
    private fun takePhoto(userId: String, eventId: Int) {
        val dialog = Dialog(this, R.style.MaterialDialogTheme)
        dialog.setContentView(R.layout.dialog_photo_layout)
        val window = dialog.window
        if (window != null) {
            val wlp = window.attributes
            wlp.gravity = Gravity.TOP
            wlp.y = 72
            window.attributes = wlp
            window.decorView.setBackgroundResource(android.R.color.transparent)
        }
        val ivCaptured = dialog.findViewById<ImageView>(R.id.iv_captured)
        // cameraView must be assigned before createFotoApparat runs, because the builder reads
        // this field.
        cameraView = dialog.findViewById(R.id.camera_view)
        fabCapture = dialog.findViewById(R.id.btn_capture)
        fabCapture.setColorFilter(resources.getColor(R.color.colorWhite), PorterDuff.Mode.SRC_IN)
        capturedView = dialog.findViewById(R.id.captured_view)
        fotoapparat = createFotoApparat()
        val btnClose = dialog.findViewById<Button>(R.id.btn_close)
        val btnDone = dialog.findViewById<Button>(R.id.tv_done)
        val tvHeader = dialog.findViewById<TextView>(R.id.tvHeading)
        tvHeader.text = "Take Photo"
        btnClose.setOnClickListener(TakePhotoClickListener(dialog))
        // However the dialog closes, a running preview is stopped so the camera is free again.
        dialog.setOnDismissListener {
            if (hasFotoStarted) fotoapparat.stop()
            hasFotoStarted = false
        }
        btnDone.setOnClickListener {
            progressDialog.show()
            checkInMember(userId, eventId)
            dialog.dismiss()
        }
        fabCapture.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.camera_capture))
        // Toggles between retake and capture. Retake hides the shown image and restarts the
        // preview. Capture plays the shutter sound, starts takePicture and shows capturedView
        // until takePicture's callback hides it.
        fabCapture.setOnClickListener {
            if (isCaptured) {
                ivCaptured.visibility = View.GONE
                fotoapparat.start()
                hasFotoStarted = true
                isCaptured = false
                fabCapture.setImageDrawable(
                    ContextCompat.getDrawable(
                        this@MemberSearchDialogActivity,
                        R.drawable.camera_capture
                    )
                )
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
        // The preview starts as soon as the dialog is built, with the hasFotoStarted flag kept in
        // step.
        fotoapparat.start()
        hasFotoStarted = true
        // A new dialog starts with no photo, so an earlier member's capture is not sent again.
        isCaptured = false
        userImagePath = ""
        dialog.show()
    }

    /**
     * Builds a camera on the front lens that previews into the current cameraView, with
     * center-crop scaling.
     */
    private fun createFotoApparat(): Fotoapparat {
        return Fotoapparat.with(this)
            .into(cameraView)
            .previewScaleType(io.fotoapparat.parameter.ScaleType.CenterCrop)
            .lensPosition(io.fotoapparat.selector.front())
            .build()
    }

    @Throws(IOException::class)
    private fun takePicture() {
        // Saves the full photo to a temporary JPEG in the cache directory, then converts it to a
        // bitmap scaled to a tenth on each side, so a 3000x4000 capture becomes 300x400. The
        // callback receives the scaled bitmap.
        val photoResult = fotoapparat.takePicture()
        val accountImage = File.createTempFile("User", ".jpg", this.cacheDir)
        photoResult.saveToFile(accountImage)
        photoResult
            .toBitmap(scaled(0.1f))
            .whenDone(object : WhenDoneListener<BitmapPhoto> {
                override fun whenDone(bitmapPhoto: BitmapPhoto?) {
                    // A null bitmap leaves everything as it was: no path, isCaptured false, and
                    // capturedView still showing.
                    if (bitmapPhoto == null) {
                        return
                    }
                    try {
                        fabCapture.setImageDrawable(
                            ContextCompat.getDrawable(
                                this@MemberSearchDialogActivity,
                                R.drawable.retake
                            )
                        )
                        isCaptured = true
                        fotoapparat.stop()
                        hasFotoStarted = false
                        capturedView.visibility = View.GONE
                        // The path returned by AppUtil.convertLowSizeBitmap is the file
                        // checkInUser uploads, not the temporary file saved above.
                        userImagePath = AppUtil.convertLowSizeBitmap(
                            "user.jpg", bitmapPhoto.bitmap, this@MemberSearchDialogActivity
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
    }

    /**
     * Stops a running preview when the activity leaves the screen, so the camera is not held in
     * the background.
     */
    override fun onStop() {
        super.onStop()
        if (hasFotoStarted) {
            fotoapparat.stop()
        }
    }

    /**
     * Wraps a plain value as a multipart text part with the form-data media type, so the server
     * reads it as a form field.
     */
    private fun createPartFromString(userData: String): RequestBody {
        return userData.toRequestBody(MultipartBody.FORM)
    }

    private var locationId = ""
    /**
     * Builds the check-in form: member id, the location id from initViews, and the current UTC
     * time. Retrofit sends these as multipart parts together with the optional photo.
     */
    private fun checkInMember(userId: String, eventId: Int) {
        // The timestamp is the device clock in UTC, with a literal Z appended.
        val currentDateAndTime = SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            Locale.getDefault()
        ).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
        val url = "${baseURL}members/checkin/"
        val params = HashMap<String, RequestBody>()
        params["member"] = createPartFromString(userId)
        params["location"] = createPartFromString(locationId)
        params["in_timestamp"] = createPartFromString(currentDateAndTime)
        // Event id 0 means skipped or no events, so the event field is left out; 12, for example,
        // is sent as "12".
        if (eventId != 0) {
            params["event"] = createPartFromString(eventId.toString())
        }
        checkInUser(url, params)
    }

    /**
     * Posts the check-in form to members/checkin/. The photo part is added only when a captured
     * image path exists, and the response is handled by CheckInUserCallback with this activity.
     */
    private fun checkInUser(url: String, params: HashMap<String, RequestBody>) {
        val apiRequests = Retrofit.Builder()
            .baseUrl(url)
            .addConverterFactory(GsonConverterFactory.create())
            .client(
                OkHttpClient.Builder()
                    .addInterceptor(HttpLoggingInterceptor().setLevel(if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE)).build()
            )
            .build().create(ApiRequests::class.java)
        var fileBody: MultipartBody.Part? = null
        if (userImagePath.isNotEmpty()) {
            val file = File(userImagePath)
            val reqFile = file.asRequestBody("multipart/form-data".toMediaTypeOrNull())
            // The part is named "photo" and keeps the file's own name; its body is the file read
            // from userImagePath.
            fileBody = MultipartBody.Part.createFormData("photo", file.name, reqFile)
        }
        val call = apiRequests.checkInMember(token, fileBody, params)
        call.enqueue(CheckInUserCallback(this))
    }

    // Shows a result dialog; "RED" selects the red background, anything else the default one
    fun successDialog(message: String, mDialogColor: String) {
        val builder = AlertDialog.Builder(this, R.style.DialogTheme)
        val view = LayoutInflater.from(this).inflate(R.layout.custom_dialog_view, null, false)
        builder.setView(view)
        builder.setCancelable(false)
        val btnOkay: TextView = view.findViewById(R.id.btn_okay)
        val rootLayout: RelativeLayout = view.findViewById(R.id.rootLayout)
        rootLayout.background = if (mDialogColor == "RED") ContextCompat.getDrawable(
            this, R.drawable.dialog_red_drawable
        ) else ContextCompat.getDrawable(
            this, R.drawable.dialog_round_shape
        )
        val tvMessage: TextView = view.findViewById(R.id.tvMessage)
        tvMessage.text = message
        // Storing the dialog in the field lets both the Okay button and the runnable from onCreate
        // dismiss it.
        alertDialog = builder.create()
        alertDialog.show()
        // Okay dismisses the dialog and returns to NewHomeActivity with SOURCE "NEW_GUEST" and the
        // clear-top and clear-task flags, the same as the runnable from onCreate.
        btnOkay.setOnClickListener {
            alertDialog.dismiss()
            val intent = Intent(this, NewHomeActivity::class.java)
            intent.putExtra("SOURCE", "NEW_GUEST")
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
        }
    }

    /**
     * Assigned only in successDialog; reading it earlier throws, because it is lateinit.
     */
    private lateinit var alertDialog: AlertDialog
    lateinit var handler2: Handler
    lateinit var runnable2: Runnable
    lateinit var handler: Handler
    lateinit var runnable: Runnable

}
