/*
 * Shows a bottom sheet that fetches one list of choices from the server, selected by the SOURCE
 * argument, and hands the user's choice back to the rest of the app. onCreate stores SOURCE, and
 * onCreateView runs init to load the token, base URL and saved slugs from the session classes. It
 * then sets the title and calls one fetch method. Each fetch builds its own Retrofit client with
 * the full listing URL as base, fills recyclerView with an adapter on success and toasts the
 * server's detail message otherwise. A tapped row becomes a Bundle that sendBackResult posts on
 * the EventBus before dismissing; tower, office and location picks also overwrite the matching
 * session first.
 */
package com.solvitec.visitormanagement.changeLocation

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solvitec.visitormanagement.BuildConfig
import com.solvitec.visitormanagement.ApiRequests
import com.solvitec.visitormanagement.R
import com.solvitec.visitormanagement.UserSessions
import com.solvitec.visitormanagement.events.EventAdapter
import com.solvitec.visitormanagement.helper.CustomToast
import com.solvitec.visitormanagement.helper.CustomTypeface
import com.solvitec.visitormanagement.helper.NetworkUtil
import com.solvitec.visitormanagement.helper.URLClass
import com.solvitec.visitormanagement.newGuest.Events
import com.solvitec.visitormanagement.newHome.CustomBottomSheetFrag
import com.solvitec.visitormanagement.plan.ChoosePlanAdapter
import com.solvitec.visitormanagement.session.LocationSessions
import com.solvitec.visitormanagement.session.OfficeSession
import com.solvitec.visitormanagement.session.TowerSession
import com.solvitec.visitormanagement.util.MeetingMemberAdapter
import com.solvitec.visitormanagement.util.MemberModel
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException
import java.net.HttpURLConnection

class LocationBottomSheetFragment : BottomSheetDialogFragment() {


    /**
     * Holds "Token " plus the stored user key, and every fetch sends it. init must have found a
     * key before any fetch runs, because reading this lateinit field unset throws.
     */
    private lateinit var token: String

    /**
     * Shared result list for every listing fetch. Each successful response replaces it wholesale,
     * and the current adapter is built over it.
     */
    internal var locationListModelList = ArrayList<LocationModels.results>()

    /**
     * Root URL from URLClass; each endpoint path is appended to it directly, with no separator
     * added.
     */
    private var baseURL = ""

    private lateinit var locationAdapter: LocationAdapter
    private lateinit var tvSelectLocation: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var locationSession: LocationSessions

    private lateinit var choosePlanAdapter: ChoosePlanAdapter
    private lateinit var officeSession: OfficeSession
    private lateinit var progressbar: ProgressBar
    private lateinit var customToast: CustomToast
    /**
     * officeSlug, towerSlug and locationSlug start as the slugs saved in the session classes and
     * are overwritten by picks in the matching CHANGE_ mode. A missing session slug becomes the
     * text "null" through string templating and goes into URLs as such.
     */
    private var officeSlug = ""
    private lateinit var source: String

    private lateinit var towerSession: TowerSession
    private var towerSlug = ""
    private lateinit var eventAdapter: EventAdapter
    /**
     * Members gathered by getAllMeetings. The init block creates it once, and it is only ever
     * appended to, so it keeps entries across calls for the life of the fragment.
     */
    private lateinit var mMemberList: ArrayList<MemberModel>

    private var locationSlug = ""

    init {
        mMemberList = ArrayList()
    }

    /**
     * Optional callback for the target fragment; selectedItem has an empty default body, so
     * implementers override it only if they want the pick. Only the event flow calls it, right
     * before the EventBus post.
     */
    interface PassSelectedItem {
        fun selectedItem(bundle: Bundle) {

        }
    }




    /**
     * source is only set when arguments exist. The fragment must be created with arguments
     * holding SOURCE, or onCreateView reads an uninitialized source. A missing SOURCE key becomes
     * the text "null".
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            source = "${it.getString("SOURCE")}"
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_bottom_sheet_dialog, container, false)
        init(view)
        // The vertical LinearLayoutManager is set once here. Every later adapter swap reuses it,
        // including the second step of the meeting flow.
        recyclerView.layoutManager = LinearLayoutManager(context)
        // Each SOURCE value picks a title string and a listing URL built from the slugs loaded by
        // init, so init must run first. Any value not listed starts no fetch. Example: with a
        // saved location slug of "east", "CHOOSE_EVENT" requests baseURL +
        // "events/listing/?location=east".
        when (source) {
            "CHOOSE_PLANS", "CHOOSE_PLANS_FROM_ADD_GUEST" -> {
                tvSelectLocation.text = resources.getString(R.string.txtChoosePlan)
                locationSlug = "${locationSession.locationDetails["slug"]}"
                val completeUrl = "${baseURL}plans/listing/?location=$locationSlug"
                getAllPlans(completeUrl)
            }
            "CHANGE_TOWER", "CHANGE_TOWER_ADD_GUEST" -> {
                // The tower and office variants share getAllLocation; the _ADD_GUEST suffix only
                // changes how a pick is tagged and saved in the click handler.
                getAllLocation("${baseURL}towers/listing/?location=$locationSlug")
                tvSelectLocation.text = resources.getString(R.string.txtSelectTower)
            }
            "CHANGE_OFFICE", "CHANGE_OFFICE_ADD_GUEST" -> {
                tvSelectLocation.text = resources.getString(R.string.txtSelectOffice)
                getAllLocation("${baseURL}offices/listing/?tower=$towerSlug")
            }
            "CHANGE_LOCATION" -> {
                // CHANGE_LOCATION sets no title, so the layout's own text stays.
                getAllLocation("${baseURL}locations/listing/")
            }
            "CHOOSE_EVENT" -> {
                tvSelectLocation.text = resources.getString(R.string.txtSelectEvent)
                val completeUrl = "${baseURL}events/listing/?location=$locationSlug"
                getAllEvents(completeUrl)
            }
            "CHOOSE_MEETING" -> {
                tvSelectLocation.text = resources.getString(R.string.txtSelectMeetingRooms)
                val completeUrl = "${baseURL}resources/?meeting_room=true"
                getAllMeetingsRooms(completeUrl)
            }
        }
        return view
    }

    /**
     * Reads everything the URL builders need from the session helpers. It runs once per view
     * creation, so the saved slugs are a snapshot taken when the sheet opens.
     */
    private fun init(view: View) {
        val key = UserSessions(context).userDetails["key"]
        // With no stored key, token stays uninitialized and the first fetch throws when it reads
        // it.
        if (key != null) {
            token = "Token $key"
        }
        tvSelectLocation = view.findViewById(R.id.tv_select_location)
        recyclerView = view.findViewById(R.id.recyclerView)
        progressbar = view.findViewById(R.id.progressBar)
        locationSession = LocationSessions(context)
        customToast = CustomToast(activity as Context)

        baseURL = URLClass(context).appUrl()
        officeSession = OfficeSession(context)
        officeSlug = "${officeSession.officeDetails["slug"]}"

        locationSlug = "${locationSession.locationDetails["slug"]}"
        towerSession = TowerSession(context)
        towerSlug = "${towerSession.towerDetails["slug"]}"

        val typeface = CustomTypeface(context)
        typeface.setTypefaceBlack(tvSelectLocation)
    }

    /**
     * Loads towers, offices or locations into a LocationAdapter, depending on the URL that
     * onCreateView built. The response is typed as LocationModels, so every endpoint reached this
     * way is parsed into that shape.
     */
    private fun getAllLocation(url: String) {

        // The whole listing URL, query included, serves as the Retrofit base, and body logging is
        // on only in debug builds. A new client is built per call, so nothing is shared between
        // fetches.
        val retrofit = Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpClient.Builder()
                        .addInterceptor(HttpLoggingInterceptor().setLevel(if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE))
                        .build())
                .build()
        val apiRequests = retrofit.create(ApiRequests::class.java)
        apiRequests.getAllLocation(token).enqueue(object : Callback<LocationModels> {
            override fun onResponse(call: Call<LocationModels>?, response: Response<LocationModels>?) {
                // Only 200 and 201 count as success; every other code, including other 2xx codes,
                // goes to the error branch.
                if (response != null && response.code() == HttpURLConnection.HTTP_OK || response != null && response.code() == HttpURLConnection.HTTP_CREATED) {
                    locationListModelList = response.body()?.resultsArrayList as ArrayList<LocationModels.results>
                    if (locationListModelList.size < 0) {
                        progressbar.visibility = View.GONE
                    } else {
                        progressbar.visibility = View.GONE
                        // The handler reads ID, SLUG, NAME and PHOTO from the tapped row's Bundle.
                        locationAdapter = LocationAdapter(locationListModelList, object : LocationAdapter.onItemCardClicked {
                            override fun onBtnClick(bundle: Bundle) {
                                // The plain CHANGE_ modes save the pick to their session and
                                // update the cached slug; tower and office pass "true" as the last
                                // argument, and CHANGE_LOCATION also tags SOURCE. The _ADD_GUEST
                                // modes save nothing and only retag SOURCE as "OFFICE" or "TOWER",
                                // so the listener can tell the two flows apart. CHANGE_TOWER and
                                // CHANGE_OFFICE leave SOURCE as the adapter set it, if it set one.
                                when (source) {
                                    "CHANGE_TOWER" -> {
                                        towerSlug = "${bundle.getString("SLUG")}"
                                        towerSession.createTowerSession(
                                                bundle.getString("ID"),
                                                bundle.getString("SLUG"),
                                                bundle.getString("NAME"),
                                                bundle.getString("PHOTO"), "true")
                                    }
                                    "CHANGE_OFFICE" -> {
                                        officeSlug = "${bundle.getString("SLUG")}"
                                        officeSession.createOfficeSession(
                                                bundle.getString("ID"),
                                                bundle.getString("SLUG"),
                                                bundle.getString("NAME"),
                                                bundle.getString("PHOTO"), "true")

                                    }
                                    "CHANGE_LOCATION" -> {
                                        locationSlug = "${bundle.getString("SLUG")}"
                                        locationSession.createLocationSession(
                                                bundle.getString("ID"),
                                                bundle.getString("SLUG"),
                                                bundle.getString("NAME"),
                                                bundle.getString("PHOTO"))
                                        bundle.putString("SOURCE", "CHANGE_LOCATION")
                                    }
                                    "CHANGE_OFFICE_ADD_GUEST" -> bundle.putString("SOURCE", "OFFICE")
                                    "CHANGE_TOWER_ADD_GUEST" -> bundle.putString("SOURCE", "TOWER")
                                }
                                // Runs for every mode after any session write, so listeners that
                                // read the sessions on receipt see the new values.
                                sendBackResult(bundle)
                            }
                        })
                        recyclerView.adapter = locationAdapter
                    }
                } else {
                    // The error body is parsed as JSON and its "detail" field is shown. A body
                    // that is not JSON or lacks "detail" raises JSONException, which is only
                    // printed, leaving the user with no message.
                    try {
                        progressbar.visibility = View.GONE
                        val json = JSONObject(response?.errorBody()?.string())
                        customToast.createToast(json.getString("detail"))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }

            // Only an IOException, such as a dropped connection, hides the progress bar and shows
            // the offline toast; other throwables change nothing on screen.
            override fun onFailure(call: Call<LocationModels>?, t: Throwable?) {
                if (t is IOException) {
                    progressbar.visibility = View.GONE
                    customToast.createToast("The internet connection appears to be offline.")

                }
            }

        })

    }

    /**
     * Every selection flow ends here. The result is wrapped in Events.passBundle and posted on the
     * default EventBus before the sheet is dismissed.
     */
    fun sendBackResult(bundle: Bundle) {
        EventBus.getDefault().post(Events.passBundle(bundle))
        dismiss()
    }

    /**
     * Lists plans for the saved location in a ChoosePlanAdapter. An empty result keeps the sheet
     * open with a toast, and a tapped plan's Bundle is passed on unchanged.
     */
    private fun getAllPlans(url: String) {
        val retrofit = Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpClient.Builder()
                        .addInterceptor(HttpLoggingInterceptor().setLevel(if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE))
                        .build())
                .build()
        val apiRequests = retrofit.create(ApiRequests::class.java)
        // Uses the same getAllLocation request as the other listings; only the base URL differs,
        // so plans are parsed into LocationModels too.
        apiRequests.getAllLocation(token).enqueue(object : Callback<LocationModels> {
            override fun onResponse(call: Call<LocationModels>?, response: Response<LocationModels>?) {
                if (response != null && response.code() == HttpURLConnection.HTTP_OK || response != null && response.code() == HttpURLConnection.HTTP_CREATED) {
                    locationListModelList = response.body()?.resultsArrayList as ArrayList<LocationModels.results>
                    if (locationListModelList.size == 0) {
                        customToast.createToast("No plans in this location.")
                        progressbar.visibility = View.GONE
                    } else {
                        progressbar.visibility = View.GONE
                        // context!! requires the fragment to still be attached when the response
                        // arrives.
                        choosePlanAdapter = ChoosePlanAdapter(locationListModelList, context!!, object : ChoosePlanAdapter.onItemCardClicked {
                            override fun onBtnClick(bundle: Bundle) {
                                sendBackResult(bundle)
                            }
                        })
                        recyclerView.adapter = choosePlanAdapter

                    }
                } else {
                    try {
                        progressbar.visibility = View.GONE
                        val json = JSONObject(response?.errorBody()?.string())
                        customToast.createToast(json.getString("detail"))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<LocationModels>?, t: Throwable?) {
                if (t is IOException) {
                    progressbar.visibility = View.GONE
                    customToast.createToast("The internet connection appears to be offline.")

                }
            }

        })
    }

    /**
     * Loads events like the other listings but through a caching client: up to 2 * 1024 * 1024 =
     * 2,097,152 bytes in the app cache directory, or no cache when the fragment has no context.
     * Unlike plans, an empty list closes the sheet after the toast.
     */
    private fun getAllEvents(url: String) {
        // Cache Implementation
        val cache = context?.cacheDir?.let { Cache(it, 2 * 1024 * 1024) }
        val logging = HttpLoggingInterceptor()
        logging.level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE

        // The network interceptor rewrites what gets stored in the cache. The application
        // interceptor decides, per request, whether to use the network at all.
        val httpClient = OkHttpClient.Builder()
                .cache(cache)
                .addInterceptor(logging)
                .addNetworkInterceptor(provideCacheInterceptor())
                .addInterceptor(provideOfflineCacheInterceptor()).build()

        val retrofit = Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient)
                .build()
        val apiRequests = retrofit.create(ApiRequests::class.java)
        apiRequests.getAllLocation(token).enqueue(object : Callback<LocationModels> {
            override fun onResponse(call: Call<LocationModels>?, response: Response<LocationModels>?) {
                if (response != null && response.code() == HttpURLConnection.HTTP_OK || response != null && response.code() == HttpURLConnection.HTTP_CREATED) {
                    locationListModelList = response.body()?.resultsArrayList as ArrayList<LocationModels.results>
                    if (locationListModelList.size == 0) {
                        progressbar.visibility = View.GONE
                        customToast.createToast("No ongoing events available.")
                        dismiss()
                    } else {
                        progressbar.visibility = View.GONE
                        eventAdapter = EventAdapter(locationListModelList, object : EventAdapter.OnCardItemClickListener {
                            override fun onItemClick(it: Bundle) {
                                // The row Bundle is copied into a fresh one holding only ID, NAME,
                                // SCHEDULE and SOURCE "EVENT"; a missing ID becomes 0.
                                val bundle = Bundle()
                                bundle.putInt("ID", it.getInt("ID", 0))
                                bundle.putString("NAME", it.getString("NAME"))
                                bundle.putString("SCHEDULE", it.getString("SCHEDULE"))
                                bundle.putString("SOURCE", "EVENT")
                                // A target fragment that implements PassSelectedItem gets the
                                // pick directly as well.
                                (targetFragment as? PassSelectedItem)?.selectedItem(bundle)
                                sendBackResult(bundle)
                            }
                        }
                        )
                        recyclerView.adapter = eventAdapter
                    }
                } else {
                    try {
                        progressbar.visibility = View.GONE
                        val json = JSONObject(response?.errorBody()?.string())
                        customToast.createToast(json.getString("detail"))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<LocationModels>?, t: Throwable?) {
                if (t is IOException) {
                    progressbar.visibility = View.GONE
                    customToast.createToast("The internet connection appears to be offline.")

                }
            }

        })
    }


    /**
     * First step of meeting selection: lists resources flagged as meeting rooms in a
     * ChoosePlanAdapter. Tapping a room does not close the sheet; it retitles the sheet and loads
     * that room's meetings into the same list.
     */
    private fun getAllMeetingsRooms(url: String) {
        val retrofit = Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpClient.Builder()
                        .addInterceptor(HttpLoggingInterceptor().setLevel(if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE))
                        .build())
                .build()
        val apiRequests = retrofit.create(ApiRequests::class.java)
        apiRequests.getAllLocation(token).enqueue(object : Callback<LocationModels> {
            override fun onResponse(call: Call<LocationModels>?, response: Response<LocationModels>?) {
                if (response != null && response.code() == HttpURLConnection.HTTP_OK || response != null && response.code() == HttpURLConnection.HTTP_CREATED) {
                    locationListModelList = response.body()?.resultsArrayList as ArrayList<LocationModels.results>
                    if (locationListModelList.size == 0) {
                        customToast.createToast("No plans in this location.")
                        progressbar.visibility = View.GONE
                    } else {
                        progressbar.visibility = View.GONE
                        choosePlanAdapter = ChoosePlanAdapter(locationListModelList, context!!, object : ChoosePlanAdapter.onItemCardClicked {
                            override fun onBtnClick(bundle: Bundle) {
                                val slug = bundle.getString("SLUG")
                                val meetingRoomName = bundle.getString("NAME")
                                tvSelectLocation.text = resources.getString(R.string.txtSelectMeeting)
                                // Example: a room with slug "r7" and name "Board" requests baseURL
                                // + "guests/meetings/?resource=r7" and carries "Board" through to
                                // the final Bundle as MEETING_ROOM_NAME.
                                getAllMeetings("${baseURL}guests/meetings/?resource=$slug", meetingRoomName)

                            }
                        })
                        recyclerView.adapter = choosePlanAdapter
                    }
                } else {
                    try {
                        progressbar.visibility = View.GONE
                        val json = JSONObject(response?.errorBody()?.string())
                        customToast.createToast(json.getString("detail"))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<LocationModels>?, t: Throwable?) {
                if (t is IOException) {
                    progressbar.visibility = View.GONE
                    customToast.createToast("The internet connection appears to be offline.")

                }
            }

        })

    }

    /**
     * Second step of meeting selection, with the raw body parsed by hand. Each entry in "results"
     * yields one MemberModel, taken from "member" when present and otherwise from "team"."leader".
     * A tapped member becomes a Bundle with MEETING_ROOM_NAME, SLUG, NAME, EMAIL and SOURCE
     * "MEETING".
     */
    fun getAllMeetings(url: String, meetingName: String?) {
        val retrofit = Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpClient.Builder()
                        .addInterceptor(HttpLoggingInterceptor().setLevel(if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE))
                        .build())
                .build()
        val apiRequest = retrofit.create(ApiRequests::class.java)
        apiRequest.universalGet(token).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // Any 2xx response with a body counts as success here, unlike the listing fetches,
                // which accept only 200 and 201.
                if (response.isSuccessful && response.body() != null) {
                    val jsonString = response.body()!!.string()
                    val jsonObject = JSONObject(jsonString)
                    val jsonArray = jsonObject.getJSONArray("results")
                    if (jsonArray.length() != 0) {
                        for (i in 0 until jsonArray.length()) {
                            val resultObject = jsonArray.getJSONObject(i)
                            // isNull is true both for a missing key and for a JSON null. Example:
                            // an entry of {"member": null, "team": {"leader": {...}}} adds the
                            // leader's name, slug and email. Without a member, the entry must hold
                            // team.leader with all three fields, or getJSONObject or getString
                            // throws.
                            if (!resultObject.isNull("member")) {
                                val memberObject = resultObject.getJSONObject("member")
                                val memberModel = MemberModel()
                                memberModel.name = memberObject.getString("name")
                                memberModel.slug = memberObject.getString("slug")
                                memberModel.email = memberObject.getString("email")
                                mMemberList.add(memberModel)
                            } else {
                                val teamObject = resultObject.getJSONObject("team")
                                val leaderObject = teamObject.getJSONObject("leader")
                                val memberModel = MemberModel().apply {
                                    name = leaderObject.getString("name")
                                    slug = leaderObject.getString("slug")
                                    email = leaderObject.getString("email")
                                }
                                mMemberList.add(memberModel)
                            }
                        }
                    }
                    // The count covers the whole mMemberList, so members kept from an earlier room
                    // still count.
                    if (mMemberList.size == 0) {
                        customToast.createToast("No meetings in this resource.")
                        progressbar.visibility = View.GONE
                    } else {
                        progressbar.visibility = View.GONE
                        // The member list replaces the room list in the same RecyclerView. Its
                        // click handler builds the final Bundle, closing the two-step flow.
                        recyclerView.adapter = MeetingMemberAdapter(mMemberList, object : MeetingMemberAdapter.onItemCardClicked {
                            override fun onBtnClick(memberModel: MemberModel) {
                                val bundle = Bundle()
                                bundle.putString("MEETING_ROOM_NAME", meetingName)
                                bundle.putString("SLUG", memberModel.slug)
                                bundle.putString("NAME", memberModel.name)
                                bundle.putString("EMAIL", memberModel.email)
                                bundle.putString("SOURCE", "MEETING")
                                sendBackResult(bundle)

                            }
                        })
                    }
                } else {
                    try {
                        progressbar.visibility = View.GONE
                        // Unlike the listing fetches, this one skips a missing error body rather
                        // than parsing it.
                        if (response.errorBody() != null) {
                            val errorObject = JSONObject(response.errorBody()!!.string())
                            customToast.createToast(errorObject.getString("detail"))
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }

            // As in the other fetches, only an IOException updates the screen.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                if (t is IOException) {
                    progressbar.visibility = View.GONE
                    customToast.createToast("The internet connection appears to be offline.")

                }
            }

        })
    }


    /**
     * Network interceptor for the event client. It sees server responses before OkHttp stores
     * them, so the rewritten header decides how long the cache keeps an entry.
     */
    private fun provideCacheInterceptor(): Interceptor {
        return Interceptor { chain ->
            val response = chain.proceed(chain.request())

            // re-write response header to force use of cache
            val cacheControl = response.header("Cache-Control")
            // Matching is by substring. Example: "private, max-age=0" contains "max-age=0", so it
            // becomes "public, max-age=50000", about 13.9 hours, while "max-age=600" is kept as
            // is.
            if (cacheControl == null || cacheControl.contains("no-store") ||
                            cacheControl.contains("no-cache") ||
                            cacheControl.contains("must-revalidate") ||
                            cacheControl.contains("max-age=0")) {
                response.newBuilder()
                        .header("Cache-Control", "public, max-age=" + 50000)
                        .build()
            } else
                response
        }
    }

    /**
     * Application interceptor for the event client. When NetworkUtil reports no connection, the
     * request asks for a cached reply only, and OkHttp answers 504 if nothing is cached, which
     * lands in the error branch of getAllEvents. Requests made while online pass unchanged.
     */
    private fun provideOfflineCacheInterceptor(): Interceptor {
        return Interceptor { chain ->
            var request = chain.request()

            // while offline, answer only from the cache
            if (context != null && !NetworkUtil().isOnline(context!!)) {
                request = request.newBuilder()
                        .header("Cache-Control", "public, only-if-cached")
                        .build()
            }
            // The possibly rewritten request continues down the chain, so the cache check happens
            // before any network interceptor runs.
            chain.proceed(request)
        }
    }



    /**
     * Replaces the default dialog with CustomBottomSheetFrag.CustomBottomSheet using this
     * fragment's theme; context!! requires the fragment to be attached when the dialog is created.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return CustomBottomSheetFrag.CustomBottomSheet(context!!, theme)
    }

}
