/*
 * Lets the user pick a location and set a four-digit passcode, then opens the home screen.
 * onCreate builds a tappable "tap here" link that opens a bottom sheet, loads up to 100 locations
 * into a wrapping list, and wires the search box and the complete button. Tapping a row stores it
 * in the location session and sets selectedLocation, which the complete button needs along with a
 * passcode of length 4. Full listings land in mlocationListModelList and search results in
 * mlocationListModelListSearch. setData and the search listeners swap locationAdapter between the
 * two lists, while the network callbacks fill them and hide pb_location.
 */
package com.solvitec.visitormanagement.locationPassCode

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Selection
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat

import com.solvitec.visitormanagement.ApiRequests
import com.solvitec.visitormanagement.BaseActivity
import com.solvitec.visitormanagement.R
import com.solvitec.visitormanagement.RxJavaRestClient
import com.solvitec.visitormanagement.UserSessions
import com.solvitec.visitormanagement.helper.CustomToast
import com.solvitec.visitormanagement.helper.PinCodeEditText
import com.solvitec.visitormanagement.login.OnContentClickListener
import com.solvitec.visitormanagement.login.SignInSuggestionModel
import com.solvitec.visitormanagement.newHome.NewHomeActivity
import com.solvitec.visitormanagement.session.FeatureSession
import com.solvitec.visitormanagement.session.LocationSessions
import com.solvitec.visitormanagement.session.TowerSession
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent

import java.io.IOException

import kotlinx.android.synthetic.main.activity_location_pass_code_set_up.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as the click listener for its own location adapters, so row taps arrive in
 * onContentClickListener.
 */
public class LocationPassCodeSetUp : BaseActivity(), OnContentClickListener<NewLocationModel> {

    lateinit var locationSession: LocationSessions
    private lateinit var featureSession: FeatureSession
    private var towerSession: TowerSession? = null

    /**
     * Filled in init from the feature session as text; a missing key gives the string "null"
     * because toString is called on a nullable value.
     */
    private var passCodeEnabled = ""
    private var towerManagementEnabled = ""

    private lateinit var otpView: PinCodeEditText

    /**
     * Rows from the plain listing; getAllLocation clears and refills this same list in place, so
     * an adapter built on it sees each reload once notified.
     */
    internal var mlocationListModelList = ArrayList<NewLocationModel>()
    /**
     * Rows from the latest term search, filled by getAllLocationBySearch and shown through
     * setData.
     */
    internal var mlocationListModelListSearch = ArrayList<NewLocationModel>()
    private lateinit var searchLocations: SearchView
    private lateinit var locationAdapter: NewLocationAdapter
    /**
     * Set in init to "Token " followed by the stored user key; stays null when the user details
     * hold no key.
     */
    private var token: String? = null
    /**
     * Name of the tapped location; empty until a row is tapped, and the complete button does not
     * finish while it is empty.
     */
    private var selectedLocation = ""
    private var customToast: CustomToast? = null


    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setTheme runs before setContentView so the layout inflates with that theme; init must
        // follow setContentView because it looks up otp_view and searchLocations in the inflated
        // layout.
        setTheme()
        setContentView(R.layout.activity_location_pass_code_set_up)
        init()

        val spannableString =
            SpannableString("Please set a 4 digit numeric passcode. To know why you need an app passcode. tap here")

        val clickableSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val bottomSheetUtils = ArrayList<SignInSuggestionModel>()
                bottomSheetUtils.add(SignInSuggestionModel("Checked in guests."))
                bottomSheetUtils.add(SignInSuggestionModel("Pending pickups."))
                bottomSheetUtils.add(SignInSuggestionModel("All members while adding new delivery (pickup)."))

                val passCodeInfoBottomSheet = PassCodeInfoBottomSheet()
                val bundle = Bundle()
                bundle.putString("SOURCE", "LOCATION")
                bundle.putParcelableArrayList("LIST", bottomSheetUtils)
                passCodeInfoBottomSheet.arguments = bundle
                passCodeInfoBottomSheet.show(
                    supportFragmentManager,
                    ""
                )
                // After the sheet is shown, the selection on the spannable text is reset to index
                // 0.
                Selection.setSelection(spannableString, 0)
            }
        }
        // The message is 85 characters long and "tap here" starts at index 77, so the range 77 to
        // 85 covers exactly those eight characters; changing the message text means recounting
        // both ends for both spans.
        spannableString.setSpan(clickableSpan, 77, 85, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(
            ForegroundColorSpan(
                ContextCompat.getColor(
                    this@LocationPassCodeSetUp,
                    R.color.colorBlueDark
                )
            ), 77, 85, 0
        )
        // LinkMovementMethod routes touches on the text to the ClickableSpan; without it the link
        // does not react to taps.
        tv_passcode_message.movementMethod = LinkMovementMethod.getInstance()
        tv_passcode_message.text = spannableString
        tv_passcode_message.setHintTextColor(Color.TRANSPARENT)


        // Row direction with FLEX_START lays location items left to right and wraps them onto new
        // lines.
        val layoutManager = FlexboxLayoutManager(this@LocationPassCodeSetUp)
        layoutManager.flexDirection = FlexDirection.ROW
        layoutManager.justifyContent = JustifyContent.FLEX_START
        rv_location.layoutManager = layoutManager
        rv_location.isNestedScrollingEnabled = false

        // The first page of the listing is requested with room for 100 rows.
        val url: String = baseURL + "locations/listing?page=1&results=" + 100

        getAllLocation(url)

        btn.text = resources.getString(R.string.txtCompleteSetup)

        btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                val typedPassCode: String = otpView.getText().toString()
                val passCode: String = typedPassCode.trim()

                // The three checks below each show their own toast, so an empty location and an
                // empty passcode give two toasts from one tap.
                if (selectedLocation.isEmpty()) {
                    Toast.makeText(
                        this@LocationPassCodeSetUp,
                        "Please select location",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                if (passCode.isEmpty()) {
                    Toast.makeText(
                        this@LocationPassCodeSetUp,
                        "Please enter passcode",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                // The passcode was trimmed first, so " 123 " becomes "123", has length 3 and gets
                // the invalid message.
                if (passCode.isNotEmpty() && passCode.length != 4) {
                    Toast.makeText(
                        this@LocationPassCodeSetUp,
                        "Please enter a valid passcode",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                // Only when all checks pass are the passcode and the selected flag saved, here as
                // true, true; onContentClickListener stores the flag as true, false.
                if (passCode.isNotEmpty() && passCode.length == 4 && selectedLocation.isNotEmpty()) {
                    passCodeSession.createPassCodeSession(passCode)
                    isLocationSelctedSession.createIsSelectedSession(true, true)

                    val intent = Intent(this@LocationPassCodeSetUp, NewHomeActivity::class.java)
                    intent.putExtra("SOURCE", "PASSCODE")
                    // CLEAR_TASK together with NEW_TASK empties the back stack, so Back from the
                    // home screen does not return here; finish also ends this screen.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK

                    startActivity(intent)
                    finish()
                }
            }
        })

        // The adapter starts on the still empty full list; getAllLocation fills that same list and
        // notifies this adapter when the reply arrives.
        this.locationAdapter = NewLocationAdapter(mlocationListModelList, this)
        rv_location.adapter = this.locationAdapter
        Log.e("locations size", mlocationListModelList.size.toString())

        searchLocations.setIconifiedByDefault(false)
        // Closing search hides the keyboard, binds a fresh adapter to the full list and reloads
        // it, so the reload's notify reaches the adapter now on screen. Returning false lets the
        // SearchView run its own close handling.
        searchLocations.setOnCloseListener(object : SearchView.OnCloseListener {
            override fun onClose(): Boolean {
                val imm =
                    getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
                searchLocations.clearFocus()

                locationAdapter = NewLocationAdapter(mlocationListModelList, this@LocationPassCodeSetUp)
                rv_location.adapter = locationAdapter


                val url: String = baseURL + "locations/listing?page=1&results=" + 100
                getAllLocation(url)
                return false
            }
        })
        searchLocations.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // A submit clears old search rows first. An empty query restores the full list,
                // reloads it and hides the keyboard after 500 ms; the term search below is sent
                // for every submit, empty or not.
                mlocationListModelListSearch.clear()
                locationAdapter.notifyDataSetChanged()
                if (query.isEmpty()) {
                    val handler = Handler()
                    handler.postDelayed(object : Runnable {
                        override fun run() {
                            val imm =
                                getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                            imm.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
                            searchLocations.clearFocus()
                        }
                    }, 500)

                    setData(mlocationListModelList)
                    val url: String = baseURL + "locations/listing?page=1&results=" + 100
                    getAllLocation(url)
                }

                // Term searches allow up to 500 rows and pass the query through Uri.encode so
                // spaces and symbols stay inside the term parameter.
                val url: String = baseURL + "locations/listing?page=1&results=" + 500 + "&term=" + Uri.encode(query)
                getAllLocationBySearch(url)
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Cleared text shows the full list again and hides the keyboard half a second
                // later, as on submit. Typing "ab" only clears the search rows, while "abc" also
                // sends a term search.
                mlocationListModelListSearch.clear()
                locationAdapter.notifyDataSetChanged()
                if (newText.isEmpty()) {
                    val handler = Handler()
                    handler.postDelayed(object : Runnable {
                        override fun run() {
                            val imm =
                                getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                            imm.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
                            searchLocations.clearFocus()
                        }
                    }, 500)

                    setData(mlocationListModelList)
                    val url: String = baseURL + "locations/listing?page=1&results=" + 100
                    getAllLocation(url)
                }

                // Search only once at least three characters are typed
                if (newText.length >= 3) {
                    val url: String =
                        baseURL + "locations/listing?page=1&results=" + 500 + "&term=" + Uri.encode(newText)
                    getAllLocationBySearch(url)
                }
                return false
            }
        })
    }

    /**
     * Reads the stored user and feature details and looks up the two views that onCreate uses
     * right after this returns.
     */
    private fun init() {
        val userSession = UserSessions(this)
        val user = userSession.userDetails
        val key = user["key"]
        if (key != null) {
            token = "Token $key"
        }
        locationSession = LocationSessions(this)
        featureSession = FeatureSession(this)

        val features = featureSession.userDetails
        passCodeEnabled = features["passcode_enabled"].toString()
        towerManagementEnabled = features["tower_enabled"].toString()
        towerSession = TowerSession(this)

        otpView = findViewById<PinCodeEditText>(R.id.otp_view)
        searchLocations = findViewById<SearchView>(R.id.searchLocations)
    }

    /**
     * Sends the given listing URL through the shared client; Retrofit delivers the callbacks on
     * the main thread, so the list and progress bar are changed directly inside them.
     */
    fun getAllLocation(textValue: String?) {
        val retrofit = RxJavaRestClient.getClient(this)
        val apiRequests = retrofit.create(ApiRequests::class.java)
        apiRequests.getLocations(textValue).enqueue(object : Callback<LocationResults> {
            override fun onResponse(call: Call<LocationResults>, response: Response<LocationResults>) {
                // A non-successful reply or an empty body leaves the list and the progress bar as
                // they were.
                if (response.isSuccessful && response.body() != null) {
                    val locationResults = response.body()!!
                    val list =
                        locationResults.mLocationList
                    Log.e("list size", mlocationListModelList.size.toString())
                    // The list is cleared first, so each reload replaces the rows instead of
                    // repeating them.
                    mlocationListModelList.clear()
                    for (i in list.indices) {
                        mlocationListModelList.add(list[i])
                    }
                    Log.e("list size", mlocationListModelList.size.toString())
                    pb_location.visibility = View.GONE
                    // Only the adapter currently held in locationAdapter is notified; it shows
                    // these rows only when it was built over mlocationListModelList.
                    locationAdapter.notifyDataSetChanged()
                    Log.e("adapter notified", "yess")
                }
            }

            override fun onFailure(call: Call<LocationResults>, t: Throwable) {
                // Only network-level IOExceptions hide the progress bar here; other failures leave
                // it showing.
                if (t is IOException) {
                    pb_location.visibility = View.GONE
                }
            }
        })
    }

    /**
     * Same request path as getAllLocation, but the rows go to the search list and setData binds a
     * new adapter to them.
     */
    fun getAllLocationBySearch(textValue: String?) {
        val retrofit = RxJavaRestClient.getClient(this)
        val apiRequests = retrofit.create(ApiRequests::class.java)
        apiRequests.getLocations(textValue).enqueue(object : Callback<LocationResults> {
            override fun onResponse(call: Call<LocationResults>, response: Response<LocationResults>) {
                if (response.isSuccessful && response.body() != null) {
                    val locationResults = response.body()!!
                    val list =
                        locationResults.mLocationList
                    Log.e("list size", mlocationListModelListSearch.size.toString())
                    // Each answer replaces the search rows, so answers to earlier terms do not mix.
                    mlocationListModelListSearch.clear()
                    for (i in list.indices) {
                        mlocationListModelListSearch.add(list[i])
                    }
                    Log.e("list size search ", mlocationListModelListSearch.size.toString())
                    pb_location.visibility = View.GONE
                    setData(mlocationListModelListSearch)
                    Log.e("adapter notified", "yess")
                }
            }

            override fun onFailure(call: Call<LocationResults>, t: Throwable) {
                if (t is IOException) {
                    pb_location.visibility = View.GONE
                }
            }
        })
    }

    /**
     * Always hides the progress bar. A non-empty list gets a new adapter that replaces the one on
     * screen; an empty list keeps the current adapter and its rows.
     */
    fun setData(mLocationList: ArrayList<NewLocationModel>) {
        pb_location.visibility = View.GONE
        if (mLocationList.size != 0) {
            locationAdapter = NewLocationAdapter(mLocationList, this)
            rv_location.adapter = locationAdapter
        }
    }

    /**
     * Stores the tapped location's id, slug, name and has_photos as strings in the location
     * session and records the name for the complete button check; tapping another row overwrites
     * all of them.
     */
    override fun onContentClickListener(mModel: NewLocationModel, pos: Int) {
        selectedLocation = mModel.name
        locationSession.createLocationSession(
            mModel.id.toString(), mModel.slug, mModel.name, mModel.has_photos.toString()
        )
        isLocationSelctedSession.createIsSelectedSession(true, false)
    }
}
