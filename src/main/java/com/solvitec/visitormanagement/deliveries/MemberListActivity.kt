package com.solvitec.visitormanagement.deliveries

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solvitec.visitormanagement.ApiRequests
import com.solvitec.visitormanagement.BuildConfig
import com.solvitec.visitormanagement.CustomDialog
import com.solvitec.visitormanagement.R
import com.solvitec.visitormanagement.UserSessions
import com.solvitec.visitormanagement.helper.CheckScreenSize
import com.solvitec.visitormanagement.helper.CustomToast
import com.solvitec.visitormanagement.helper.URLClass
import com.solvitec.visitormanagement.session.FeatureSession
import com.solvitec.visitormanagement.session.LocationSessions
import com.solvitec.visitormanagement.session.PassCodeSession
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.rengwuxian.materialedittext.MaterialEditText
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException
import java.util.Locale

class MemberListActivity : AppCompatActivity(), DeliveryMembersAdapter.OnItemViewClickListener {
    private lateinit var recyclerView: RecyclerView
    private lateinit var searchViewLayout: CardView
    private lateinit var toolbar: Toolbar
    private lateinit var tvNoInfo: TextView

    /**
     * This list is replaced, not mutated, when the server responds. Every adapter is built from it
     * or from a filtered copy.
     */
    internal var deliveryMemberList = ArrayList<MemberModel.Results>()

    private lateinit var fab: FloatingActionButton
    private var deliveryMemberAdapter: DeliveryMembersAdapter? = null
    private var baseURL: String = ""
    private var token: String? = null
    private lateinit var customToast: CustomToast
    private var locationName: String = ""

    /**
     * When passcode is enabled, the member list is shown only while this is true.
     */
    private var isUnlocked = false
    private var passCodeEnabled = ""

    private var hasFocusOnEditText = false

    private var userPassCode: String = ""
    private var source: String = ""

    private var transitionValue: Float = 0F
    /**
     * This activity contains all the members listed out with their profile photo, name, email id. This list is
     * interactive, clicking on a tile directs the user to AddDeliveryActivity with all the preset details
     */

    /**
     * This method overrides the functions that happen during onCreate
     * @param savedInstanceState
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only "normal" size screens are locked to portrait; larger screens may rotate.
        if (CheckScreenSize.getSizeName(this) == "normal") {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // API 23 takes the else branch and gets a coloured status bar instead of the
        // light-status-bar flag.
        if (Build.VERSION.SDK_INT > 23) {
            window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR // dark status bar icons
        } else if (Build.VERSION.SDK_INT >= 21) {
            window.statusBarColor =
                    ContextCompat.getColor(this, R.color.colorStatusBarColorBelowMarshmallow) // Code for older versions
        }
        setContentView(R.layout.member_list_activity)
        initViews()
        toolbar.setNavigationOnClickListener {
            finish()
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.GONE
        /**
         * If Passcode is enabled in the admin panel then get the user passcode from the session
         */
        if (passCodeEnabled == "true") {
            // The session must hold a "pass" entry when passcode is enabled; a missing value makes
            // this cast throw.
            userPassCode = PassCodeSession(this).userDetails["pass"] as String
        }
        /**
         * Get the intent extra to differentiate where from you are receiving the profile.
         */
        source = intent.getStringExtra("SOURCE").toString()
        /**
         * To Get the transition value corresponding to the screen size and orientation
         */
        val height =
                TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_SP,
                        135F,
                        this.resources.displayMetrics
                )
        // This widens the raised search bar by 4% on xlarge landscape screens and by 8% elsewhere.
        transitionValue =
                when {
                    CheckScreenSize.getSizeName(this) == "xlarge" && resources.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE -> 1.04F
                    else -> 1.08F
                }
        /**
         * If passcode is not enabled then move the search bar up and hide the lock fab.
         * Also RecyclerView should be visible
         */
        if (passCodeEnabled == "false") {
            recyclerView.visibility = View.VISIBLE
            fab.hide()
            ObjectAnimator.ofFloat(searchViewLayout, "translationY", 0f, -height).apply {
                duration = 400
            }.start()
            ObjectAnimator.ofFloat(searchViewLayout, "scaleX", transitionValue).apply {
                duration = 400
            }.start()
            searchViewLayout.elevation = 0F
        } else {
            recyclerView.visibility = View.GONE
        }
        /**
         * Function that calls for member list from the server.
         */
        getMemberFromServer()
        val customDialog = CustomDialog(this)
        /**
         * Lock fab to view the recycler view
         */
        fab.setOnClickListener {
            /**
             * If fab is in unlocked mode then lock and hide the recycler view, and if the user has
             * interacted with the search view then clear the contents of the search box and bring it
             * to initial state.
             */
            if (isUnlocked) {
                fab.setImageResource(R.drawable.ic_action_lock)
                isUnlocked = false
                recyclerView.visibility = View.GONE
                // The adapter is rebuilt from the full list so a filtered adapter left by a search
                // is replaced before the next unlock.
                if (deliveryMemberList.size > 0) {
                    deliveryMemberAdapter = DeliveryMembersAdapter(deliveryMemberList, this)
                    recyclerView.adapter = deliveryMemberAdapter
                }
                // Clearing the text fires afterTextChanged, so search("") runs here; isUnlocked is
                // already false, so that call keeps the list hidden when passcode is enabled.
                findViewById<MaterialEditText>(R.id.met_search).clearFocus()
                findViewById<MaterialEditText>(R.id.met_search).text =
                        SpannableStringBuilder("")
                ObjectAnimator.ofFloat(searchViewLayout, "translationY", -height, 0f).apply {
                    duration = 400
                }.start()
                ObjectAnimator.ofFloat(searchViewLayout, "scaleX", 1.06f, 1.0f).apply {
                    duration = 400
                }.start()
                searchViewLayout.elevation = 14F
            } else {
                /**
                 * If fab is in  locked mode then ask the user to enter passcode, if passcode is enabled in the admin panel
                 */
                customDialog.requestCallBackDialog(
                        object : CustomDialog.AlertDialogCallback {
                            override fun buttonPressed(which: String?, editedText: String?) {
                                if (which == "UNLOCK") {
                                    if (editedText == userPassCode) {
                                        isUnlocked = true
                                        // An empty list leaves the RecyclerView hidden even after
                                        // a correct passcode.
                                        if (deliveryMemberList.size > 0) {
                                            recyclerView.visibility = View.VISIBLE
                                            deliveryMemberAdapter =
                                                    DeliveryMembersAdapter(deliveryMemberList, this@MemberListActivity)
                                            recyclerView.adapter = deliveryMemberAdapter
                                        }
                                        fab.setImageResource(R.drawable.ic_action_unlock)
                                        customDialog.dismissAlertDialog()
                                        ObjectAnimator.ofFloat(searchViewLayout, "translationY", 0f, -height).apply {
                                            // A 10 ms duration makes the bar jump into the raised
                                            // position almost at once, so it is already up when
                                            // the list appears.
                                            duration = 10
                                        }.start()
                                        ObjectAnimator.ofFloat(searchViewLayout, "scaleX", transitionValue).apply {
                                            duration = 10
                                        }.start()
                                        searchViewLayout.elevation = 0F
                                    } else {
                                        customToast.createToast("Invalid Passcode")
                                    }
                                } else {
                                    customDialog.dismissAlertDialog()
                                }
                            }
                        },
                        "Enter passcode to view list of guests"
                )
            }
        }

        /**
         * If passcode is enabled, then when the user taps on search bar, the search view is translated
         * so as to get more space when keyboard appears
         */
        findViewById<MaterialEditText>(R.id.met_search).onFocusChangeListener =
                View.OnFocusChangeListener { _, hasFocus ->
                    if (passCodeEnabled == "true" && !isUnlocked) {
                        if (hasFocus) {
                            ObjectAnimator.ofFloat(searchViewLayout, "translationY", 0f, -height).apply {
                                duration = 400
                            }.start()
                            ObjectAnimator.ofFloat(searchViewLayout, "scaleX", transitionValue).apply {
                                duration = 400
                            }.start()
                            hasFocusOnEditText = true
                            searchViewLayout.elevation = 0F
                        }
                    }
                }
        /**
         * The users taps on any area on the screen to dismiss the keyboard, this has no impact
         * when i taps on search view or lock fab
         */
        val rootLayout = findViewById<RelativeLayout>(R.id.root_view)
        rootLayout.setOnClickListener {
            // The flag is set only by the focus listener, which fires only while passcode is on
            // and locked. In every other state, tapping the root does nothing.
            if (hasFocusOnEditText) {
                val inputMethodManager =
                        this@MemberListActivity.getSystemService(
                                Context.INPUT_METHOD_SERVICE
                        ) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(rootLayout.windowToken, 0)
                findViewById<MaterialEditText>(R.id.met_search).clearFocus()
                // Clearing the text triggers search(""), which shows or hides the full list
                // depending on the lock state.
                findViewById<MaterialEditText>(R.id.met_search).text =
                        SpannableStringBuilder("")
                ObjectAnimator.ofFloat(searchViewLayout, "translationY", -height, 0f).apply {
                    duration = 400
                }.start()
                ObjectAnimator.ofFloat(searchViewLayout, "scaleX", 1.06f, 1.0f).apply {
                    duration = 400
                }.start()
                hasFocusOnEditText = false
                searchViewLayout.elevation = 10F
            }
        }
        /**
         * Search the recycler view when the user has typed in the search box
         */
        findViewById<MaterialEditText>(R.id.met_search).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                search(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
    }

    /**
     * This function initialises all the UI elements
     */
    private fun initViews() {
        toolbar = findViewById(R.id.toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_black)
        tvNoInfo = findViewById(R.id.txtNoInfo)
        fab = findViewById(R.id.fab)
        toolbar.title = "List of Members"

        setSupportActionBar(toolbar)
        if (Build.VERSION.SDK_INT >= 21) {
            toolbar.elevation = 0f
        }
        recyclerView = findViewById(R.id.recyclerView)
        searchViewLayout = findViewById(R.id.search_view_layout)
        val userSessions = UserSessions(this)
        val user: HashMap<String, String?> = userSessions.userDetails
        val apiToken = user["key"]
        // With no stored key the token stays null, so the request is made without a "Token" value.
        token = if (apiToken != null) "Token $apiToken" else {
            apiToken
        }
        customToast = CustomToast(this)
        baseURL = URLClass(this).appUrl()
        val userLocation: HashMap<String, String?> = LocationSessions(this).locationDetails
        locationName = userLocation["name"].toString()
        /**
         * Get the feature session
         */
        val featureSession: HashMap<String, String?> = FeatureSession(this).userDetails
        // A missing key becomes the string "null", which matches neither "true" nor "false". The
        // list then starts hidden with the fab shown, but the focus animation never runs.
        passCodeEnabled = featureSession["passcode_enabled"].toString()
    }

    /**
     * This function sends a get request to the server to list all the members and it is stretched to the views
     */
    private fun getMemberFromServer() {
        // Retrofit requires a base URL ending in "/", and this one ends in "listing/".
        val url = "${baseURL}members/listing/"
        val retrofit = Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .client(
                        OkHttpClient.Builder()
                                .addInterceptor(
                                        HttpLoggingInterceptor().setLevel(if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE)
                                                .apply { redactHeader("Authorization") }
                                )
                                .build()
                )
                .build()
        val apiService = retrofit.create(ApiRequests::class.java)
        val call = apiService.getMembers(token)
        call.enqueue(object : Callback<MemberModel> {
            override fun onResponse(call: Call<MemberModel>?, response: Response<MemberModel>?) {
                if (response!!.isSuccessful) {
                    try {
                        // A null body or null list throws inside the try, so the list keeps its
                        // previous contents (empty on first load) and the check below still runs.
                        deliveryMemberList = response.body()?.resultArrayList!!
                        if (deliveryMemberList.size > 0) {
                            deliveryMemberAdapter = DeliveryMembersAdapter(deliveryMemberList, this@MemberListActivity)
                            recyclerView.adapter = deliveryMemberAdapter
                        }
                    } catch (exception: Exception) {
                        exception.printStackTrace()
                    }
                    // The empty message appears only when passcode is disabled; with passcode on,
                    // the list stays hidden behind the lock, so the message is not shown.
                    if (deliveryMemberList.size == 0 && passCodeEnabled == "false") {
                        tvNoInfo.visibility = View.VISIBLE
                        tvNoInfo.text = ("Currently, there are no members at " + locationName)
                    }
                } else {
                    try {
                        // A null error body makes the JSONObject constructor throw, and so does a
                        // body that is not JSON. A body without "detail" throws at getString. All
                        // of these are caught, and no toast is shown.
                        val jObjError = JSONObject(response.errorBody()?.string())
                        customToast.createToast(jObjError.getString("detail"))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<MemberModel>?, t: Throwable?) {
                // Only network I/O failures show a toast; other failures are silent.
                if (t is IOException) {
                    customToast.createToast("The internet connection appears to be offline.")
                }
            }
        })
    }

    /**
     * This function overrides the onItemClickListenerInAdapter and handles the response
     * @param model The member that was clicked
     */
    override fun onItemClickListenerInAdapter(model: MemberModel.Results) {
        /**
         * depending on the src, response is made
         */
        if (source == "ADD_GUEST_ACTIVITY") {
            // This reuses the incoming intent, so its original extras, such as SOURCE, are
            // returned along with the member fields.
            val memberDetailIntent = intent
            memberDetailIntent.putExtra("photo", model.photo)
            memberDetailIntent.putExtra("name", model.name)
            memberDetailIntent.putExtra("email", model.email)
            memberDetailIntent.putExtra("ID", model.id)
            setResult(Activity.RESULT_OK, memberDetailIntent)
            finish()
        } else {
            val delIntent = Intent(this, AddDeliveryActivity::class.java)
            delIntent.putExtra("MEMBER_MODEL", model)
            startActivity(delIntent)
        }
    }

    /**
     * This method filters the recycler view list based on what the user types in the edit text search box
     * @param text The text typed in the search box
     */
    private fun search(text: String?) {
        val lowerCaseQuery = text?.lowercase(Locale.getDefault())
        val filterList = deliveryMemberList.filterTo(ArrayList()) {
            /**
             * Filter the recycler view based on member name, member email, and member mobile
             */
            val lowerCaseName = it.name?.lowercase(Locale.getDefault())
            val lowerCaseEmail = it.email?.lowercase(Locale.getDefault())
            val memberMobile = it.mobile

            // Name and email match by case-insensitive prefix on the trimmed query. Mobile matches
            // by plain prefix on the untrimmed query, so a trailing space stops mobile matches.
            return@filterTo if (memberMobile != null) {
                (
                        lowerCaseName?.startsWith(text.toString().trim(), true) == true ||
                                lowerCaseEmail?.startsWith(text.toString().trim(), true) == true ||
                                memberMobile.startsWith(text.toString())
                        )
            } else (
                    lowerCaseName?.startsWith(text.toString().trim(), true) == true ||
                            lowerCaseEmail?.startsWith(text.toString().trim(), true) == true
                    )
        }
        /**
         * Show Guests based on value length of edit text
         */
        if (text!!.length >= 2) {
            recyclerView.visibility = View.VISIBLE
            deliveryMemberAdapter = DeliveryMembersAdapter(filterList, this)
            recyclerView.adapter = deliveryMemberAdapter
            deliveryMemberAdapter?.setFilter(filterList)
            if (filterList.isEmpty()) {
                // This fires on every keystroke that leaves no match.
                customToast.createToast("No result found")
            }
        } else if (passCodeEnabled == "true") {
            if (isUnlocked) {
                recyclerView.visibility = View.VISIBLE
                deliveryMemberAdapter = DeliveryMembersAdapter(deliveryMemberList, this)
                recyclerView.adapter = deliveryMemberAdapter
            } else {
                recyclerView.visibility = View.GONE
                deliveryMemberAdapter = DeliveryMembersAdapter(deliveryMemberList, this)
                recyclerView.adapter = deliveryMemberAdapter
            }
        } else {
            recyclerView.visibility = View.VISIBLE
            deliveryMemberAdapter = DeliveryMembersAdapter(deliveryMemberList, this)
            recyclerView.adapter = deliveryMemberAdapter
        }
    }
}
