/*
 * Fetches the guests checked in at the current location and shows them in a list that can be
 * searched by name, email or mobile number. When the passcode feature is on, the list stays hidden
 * until the user enters the stored passcode through the lock button. The search bar card slides up
 * and widens when the list is shown or the search field gains focus, and slides back when the list
 * is locked or the field is dismissed. onCreateView reads session values through initViews, starts
 * the fetch and wires the button, focus, background-tap and text listeners, and onResume fetches
 * again. The fetched checkOutModelList is the list that the unlock, lock and search paths build
 * their adapters from, and each change of shown data replaces the adapter rather than updating it.
 */
package com.solvitec.visitormanagement.checkOutFragment

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solvitec.visitormanagement.BuildConfig
import com.solvitec.visitormanagement.ApiRequests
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

import java.io.IOException
import java.util.ArrayList

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class CheckedInMembersFragment : Fragment() {
    private lateinit var txtNoInfo: TextView
    lateinit var recyclerView: RecyclerView
    lateinit var metSearch: MaterialEditText
    lateinit var fab: FloatingActionButton
    /**
     * Stays null until the first adapter is built by a fetch response, an unlock or a search.
     */
    var checkOutAdapter: CheckOutAdapter ?= null
    /**
     * Becomes true only after the dialog accepts the passcode, and becomes false when the button
     * is pressed again. It decides whether fetch results and short queries show the list.
     */
    var isUnlocked = false
    lateinit var progressBar: ProgressBar
    private var token : String? = null
    private var locationSlug = ""
    /**
     * Replaced as a whole by each successful fetch and empty until the first response arrives.
     */
    internal var checkOutModelList: ArrayList<CheckOutModel.Results> = ArrayList()
    /**
     * Holds the search matches. It is rebuilt on every text change and cleared in onResume.
     */
    private var newList: ArrayList<CheckOutModel.Results> = ArrayList()
    lateinit var customToast: CustomToast
    /**
     * Filled only when passcode_enabled is "true", and compared with the dialog input by plain
     * string equality.
     */
    var userPassCode=""
    private var baseURL= ""
    /**
     * Holds the session flag as text. The code tests "true" and "false" separately, so any other
     * string matches neither branch.
     */
    private var passCodeEnabled= ""
    /**
     * Horizontal scale used when the search bar is raised, set in onCreateView from the screen
     * size.
     */
    var transitionValue = 0f
    /**
     * Set only by the focus listener in locked passcode mode, so a background tap lowers the bar
     * only after it was raised that way.
     */
    private var hasFocusOnEditText = false
    private lateinit var searchViewLayout: CardView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view= inflater.inflate(R.layout.fragment_checked_in_members, container, false)
        initViews(view)
        recyclerView.layoutManager = LinearLayoutManager(context)
        progressBar.visibility=View.GONE

        // The fetch starts before the listeners are attached. Its callback uses only views already
        // bound in initViews.
        getCheckedInResults()

        val orientation : Int? = context?.resources?.configuration?.orientation
        var toPercentage = 0f

        // Example: an xlarge screen in landscape gives a 1.04 scale and a 195sp lift, and every
        // other case gives 1.08 and 200sp. A null orientation falls to the else branch.
        if (CheckScreenSize.getSizeName(context)=="xlarge" && orientation != null && orientation==Configuration.ORIENTATION_LANDSCAPE) {
                transitionValue=1.04f
                toPercentage=195f
        } else {
            transitionValue=1.08f
            toPercentage=200f
        }

        // Converts sp to pixels using density times font scale, so 200sp at density 2 and font
        // scale 1 is 400px. The bar is moved up by the negative of this value.
        var spacingSearchBar= TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            toPercentage,
            resources.displayMetrics
        )

        // Bound here rather than in initViews, before any listener below uses it.
        metSearch= view.findViewById(R.id.met_search)
        // One dialog instance is reused for every press of the lock button.
        val dialog = CustomDialog(context)


//        if device has no passcode enabled
        if (passCodeEnabled=="false")
        {
            // Without a passcode the list is visible at once, the lock button is hidden, and the
            // bar is raised almost instantly (10 ms).
            recyclerView.visibility=View.VISIBLE
            fab.hide()


            //         Slide the search bar to the top and widen it
            ObjectAnimator.ofFloat(
                searchViewLayout,
                "translationY",
                0f,
                -spacingSearchBar
            ).setDuration(10).start()


            // With a single target value, scaleX animates from its current value to
            // transitionValue.
            ObjectAnimator.ofFloat(
                searchViewLayout,
                "scaleX",
                transitionValue
            ).setDuration(10).start()

            // A raised bar has no elevation, and lowering it restores 10.
            searchViewLayout.elevation = 0f

        }
        else
        {
            // With a passcode the list stays hidden until unlock.
            recyclerView.visibility=View.GONE
        }

        // Toggles between unlocked and locked on each press.
        fab.setOnClickListener {
            if (!isUnlocked)
            {

//            pop a dialog box to enter passcode
                dialog.requestCallBackDialog(object : CustomDialog.AlertDialogCallback {
                    override fun buttonPressed(buttonType: String?, passcode: String?) {
                        // Any other button just closes the dialog. A wrong passcode leaves the
                        // dialog open and shows a toast.
                        if (buttonType == "UNLOCK") {
                            if (passcode==userPassCode)
                            {
                                isUnlocked=true
                                // Builds the adapter only if data has already arrived. Otherwise
                                // the fetch callback's isUnlocked branch shows the list when the
                                // response comes.
                                if (checkOutModelList.size>0) {
                                    recyclerView.visibility=View.VISIBLE
                                    progressBar.visibility=View.GONE
                                    checkOutAdapter = CheckOutAdapter(checkOutModelList)
                                    recyclerView.adapter = checkOutAdapter
                                }
                                else
                                {
                                    progressBar.visibility=View.GONE
                                }
                                fab.setImageResource(R.drawable.ic_action_unlock)
                                dialog.dismissAlertDialog()

                                // Raises the bar as quickly as the no-passcode case does.
                                ObjectAnimator.ofFloat(
                                    requireView().findViewById(R.id.search_view_layout),
                                    "translationY",
                                    0f,
                                    -spacingSearchBar
                                ).setDuration(10).start()


                                ObjectAnimator.ofFloat(
                                    requireView().findViewById(R.id.search_view_layout),
                                    "scaleX",
                                    transitionValue
                                ).setDuration(10).start()

                                requireView().findViewById<CardView>(R.id.search_view_layout).elevation = 0f

                            }
                            else
                            {
                                customToast.createToast("Invalid Passcode")
                            }

                        } else {
                            dialog.dismissAlertDialog()

                        }
                    }
                },"Enter passcode to view list of guests")
            }
            else
            {
                // Locking hides the list and resets the adapter to the full unfiltered list.
                fab.setImageResource(R.drawable.ic_action_lock)
                isUnlocked=false
                recyclerView.visibility=View.GONE
                if (checkOutModelList.size>0) {
                    progressBar.visibility=View.GONE
                    checkOutAdapter = CheckOutAdapter(checkOutModelList)
                    recyclerView.adapter = checkOutAdapter
                }
                else
                {
                    progressBar.visibility=View.GONE
                }
                metSearch.clearFocus()
                metSearch.text = Editable.Factory.getInstance().newEditable("")
//                Slide the search bar back down and restore its width
                ObjectAnimator.ofFloat(
                    requireView().findViewById(R.id.search_view_layout),
                    "translationY",
                    -spacingSearchBar,
                    0f

                ).setDuration(400).start()


                // Returns the bar to its natural width over 400 ms, matching the slide-down.
                ObjectAnimator.ofFloat(
                    requireView().findViewById(R.id.search_view_layout),
                    "scaleX",
                    1.06f,
                    1f
                ).setDuration(400).start()

                requireView().findViewById<CardView>(R.id.search_view_layout).elevation = 10f

            }
        }

        // Acts only in locked passcode mode and only when focus is gained. Losing focus does
        // nothing here, and the bar is lowered by the background tap instead.
        metSearch.setOnFocusChangeListener { _, isFocus ->
            if (passCodeEnabled == "true" && !isUnlocked) {
                if (isFocus) {
//                    Slide the search bar to the top and widen it
                    ObjectAnimator.ofFloat(
                        requireView().findViewById(R.id.search_view_layout),
                        "translationY",
                        0f,
                        -spacingSearchBar
                    ).setDuration(400).start()


                    ObjectAnimator.ofFloat(
                        requireView().findViewById(R.id.search_view_layout),
                        "scaleX",
                        transitionValue
                    ).setDuration(400).start()

                    hasFocusOnEditText=true
                    requireView().findViewById<CardView>(R.id.search_view_layout).elevation = 0f
                }
            }
        }

        val rootLayout= view.findViewById<RelativeLayout>(R.id.rootLayout)
        // A tap on the background always clears focus. It lowers the bar and clears the text only
        // if the focus listener raised it.
        rootLayout.setOnClickListener {

            metSearch.clearFocus()
            if (hasFocusOnEditText) {
                val inputMethodManager =
                    context?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(
                    rootLayout.windowToken,
                    0
                )
                metSearch.clearFocus()
                // Clearing the text runs onQueryTextChange(""), which in locked mode leaves an
                // empty adapter.
                metSearch.text = Editable.Factory.getInstance().newEditable("")

//            Slide the search bar back down and restore its width
                ObjectAnimator.ofFloat(
                    requireView().findViewById(R.id.search_view_layout),
                    "translationY",
                    -spacingSearchBar,
                    0f

                ).setDuration(400).start()


                ObjectAnimator.ofFloat(
                    requireView().findViewById(R.id.search_view_layout),
                    "scaleX",
                    1.06f,
                    1f
                ).setDuration(400).start()

                hasFocusOnEditText=false
                requireView().findViewById<CardView>(R.id.search_view_layout).elevation = 10f

            }

        }

        // Only afterTextChanged is used, so every edit, including programmatic clearing, filters
        // the list again.
        metSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                onQueryTextChange(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })


        return view
    }
    /**
     * Binds views and reads the session stores. It must run before any fetch, because the fetch
     * needs the token, location slug and base URL.
     */
    private fun initViews(view: View) {
        txtNoInfo = view.findViewById(R.id.txtNoInfo)
        fab = view.findViewById(R.id.fab)
        recyclerView = view.findViewById(R.id.recyclerView)
        progressBar = view.findViewById(R.id.progressBar)

        val userDetails =
            UserSessions(context).userDetails
        val userToken = userDetails["key"]
        if (userToken != null) {
            // Stays null when the user session has no key.
            token="Token "+userToken
        }

        locationSlug=LocationSessions(context).locationDetails["slug"].toString()
        customToast = CustomToast(activity)
        baseURL= URLClass(context).appUrl()

        passCodeEnabled=FeatureSession(context).userDetails["passcode_enabled"].toString()

        if (passCodeEnabled=="true") {
            // The passcode is read only when the feature is enabled, so userPassCode stays empty
            // otherwise.
            userPassCode = PassCodeSession(context).userDetails["pass"] as String
        }

        searchViewLayout = view.findViewById(R.id.search_view_layout)

    }

    /**
     * Fetches again on every resume and clears the search matches. On first display this runs
     * right after onCreateView, so the list is requested twice. The notify call reaches only the
     * current adapter, which the fetch callback later replaces.
     */
    override fun onResume() {
        super.onResume()
        if (checkOutAdapter==null)
        {
            getCheckedInResults()
            newList.clear()
            checkOutAdapter?.notifyDataSetChanged()
        }
        else
        {
            getCheckedInResults()
            newList.clear()
            checkOutAdapter?.notifyDataSetChanged()
        }
    }

    private fun getCheckedInResults() {
        // The path ends with "/", as Retrofit requires of a base URL. The endpoint relative to it
        // is declared in ApiRequests.
        val url=baseURL+"guests/checkedin/"
        // The auth token is kept out of the request log
        val loggingInterceptor = HttpLoggingInterceptor().setLevel(if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE)
        loggingInterceptor.redactHeader("Authorization")
        // A new client and a new Retrofit instance are built for each fetch.
        val retrofit = Retrofit.Builder()
            .baseUrl(url)
            .addConverterFactory(GsonConverterFactory.create())
            .client(OkHttpClient.Builder().addInterceptor(loggingInterceptor).build())
            .build()

        val api = retrofit.create(ApiRequests::class.java)
        val call = api.getCheckedInResults(token,locationSlug)
        call.enqueue(object : Callback<CheckOutModel?> {
            override fun onResponse(call: Call<CheckOutModel?>, response: retrofit2.Response<CheckOutModel?>) {
                // The response can arrive after the fragment has detached, and using resources
                // then would throw, so the result is dropped.
                if (!isAdded) return
                if (response.isSuccessful) {
                    checkOutModelList = response.body()?.resultsList as ArrayList<CheckOutModel.Results>
                    // Without a passcode the list or an empty message is shown. In locked passcode
                    // mode the data is only stored until unlock.
                    if (passCodeEnabled=="false") {
                        if (checkOutModelList.size>0) {
                            progressBar.visibility=View.GONE
                            checkOutAdapter = CheckOutAdapter(checkOutModelList)
                            recyclerView.adapter = checkOutAdapter
                        }
                        else
                        {
                            progressBar.visibility=View.GONE
                            txtNoInfo.visibility=View.VISIBLE
                            txtNoInfo.text=resources.getString(R.string.txtCheckOutActivity)

                        }
                    }
                    else if (isUnlocked)
                    {
                        recyclerView.visibility=View.VISIBLE
                        checkOutAdapter = CheckOutAdapter(checkOutModelList)
                        recyclerView.adapter = checkOutAdapter

                    }
                } else {
                    // Shows the "detail" field of a JSON error body. Any parse failure is only
                    // printed.
                    try {
                        val jObjError =
                            JSONObject(response.errorBody()?.string()!!)
                        customToast.createToast(jObjError.getString("detail"))
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<CheckOutModel?>, t: Throwable) {
                // Only network I/O failures hide the progress bar and show a toast. Other failures
                // are ignored.
                if (t is IOException) {
                    progressBar.visibility=View.GONE
                    customToast.createToast("The internet connection appears to be offline.")
                }
            }
        })
    }

    /**
     * Name and email match when they start with the trimmed query, ignoring case. Mobile numbers
     * match on a prefix of the untrimmed query. Example: " jo" matches the name "John", and "07"
     * matches a mobile starting "07".
     */
    private fun onQueryTextChange(newText: String) {
        newText.lowercase()
        val queryList = ArrayList<CheckOutModel.Results>()
        newList = ArrayList()
        for (resultsModel in checkOutModelList) {
            val name = resultsModel.guest?.name?.lowercase()
            val email = resultsModel.guest?.email?.lowercase()
            val mobileNumber = resultsModel.guest?.mobile
            if (mobileNumber==null) {
                if (name?.startsWith(newText.trim { it <= ' ' }, true) == true
                    || email?.startsWith(newText.trim { it <= ' ' }, true) == true) {
                    newList.add(resultsModel)
                }
            }
            else
            {
                if (name?.startsWith(newText.trim { it <= ' ' }, true) == true
                    || email?.startsWith(newText.trim { it <= ' ' }, true) == true || mobileNumber.startsWith(newText)) {
                    newList.add(resultsModel)
                }
            }
        }

        // The filtered matches are shown only for queries of two or more characters. Example: "j"
        // falls to the else branch and "jo" shows the matches.
        if (newText.length>=2)
        {
            recyclerView.visibility=View.VISIBLE
            checkOutAdapter = CheckOutAdapter(newList)
            recyclerView.adapter = checkOutAdapter
            // The filter is applied to the adapter that was just built from the same matches.
            checkOutAdapter?.setFilter(newList)
            if (newList.isEmpty()) customToast.createToast("No result found")
        }
        else
        {
            // Short queries in passcode mode show the full list when unlocked. When locked they
            // show the always-empty queryList, so nothing appears.
            if (passCodeEnabled=="true") {
                recyclerView.visibility = if (isUnlocked) View.VISIBLE else View.GONE
                if (isUnlocked) {
                    checkOutAdapter = CheckOutAdapter(checkOutModelList)
                    recyclerView.adapter = checkOutAdapter
                    checkOutAdapter!!.notifyDataSetChanged()
                    // newList holds the matches for the one-character or empty query, and this
                    // toast appears when none matched.
                    if (newList.isEmpty()) customToast.createToast("No result found")
                } else {

                    checkOutAdapter = CheckOutAdapter(queryList)
                    recyclerView.adapter = checkOutAdapter

                }
            }
            else {
                // Without a passcode, short queries show the full fetched list.
                recyclerView.visibility=View.VISIBLE
                checkOutAdapter = CheckOutAdapter(checkOutModelList)
                recyclerView.adapter = checkOutAdapter
            }
        }
    }


}
