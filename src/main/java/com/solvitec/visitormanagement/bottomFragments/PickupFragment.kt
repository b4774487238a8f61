/*
 * Lists the deliveries still awaiting pickup at the location stored in the session, and lets staff
 * search them, mark one as picked up, or view the photos of one already collected. initViews must
 * run first, because it loads the token, location, base URL and passcode flag that every later
 * step reads. getPackageLists fills pickupModelList asynchronously. onQueryTextChange, the lock
 * button and refreshAdapter all rebuild pickupAdapter from that list. When the passcode feature is
 * on, the list stays hidden until the passcode is entered. onItemClick stores the clicked
 * position, and sendRequest later uses it to drop the row.
 */
package com.solvitec.visitormanagement.bottomFragments

import android.animation.ObjectAnimator
import android.app.ProgressDialog
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.SpannableStringBuilder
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
import androidx.fragment.app.FragmentActivity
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
import com.solvitec.visitormanagement.pickupfragment.PickUpPhotoFragment
import com.solvitec.visitormanagement.pickupfragment.PickupAdapter
import com.solvitec.visitormanagement.pickupfragment.PickupModel
import com.solvitec.visitormanagement.session.FeatureSession
import com.solvitec.visitormanagement.session.LocationSessions
import com.solvitec.visitormanagement.session.PassCodeSession
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.rengwuxian.materialedittext.MaterialEditText

import java.io.IOException
import java.util.Locale

import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Also acts as the adapter's click listener, so every PickupAdapter built here is passed this
 * fragment.
 */
class PickupFragment : Fragment(), PickupAdapter.OnItemClicked {
    private lateinit var metSearch: MaterialEditText
    /**
     * Replaced with a new instance each time the list is shown, filtered or locked, so it always
     * refers to whatever the RecyclerView currently displays.
     */
    var pickupAdapter:PickupAdapter?=null
    /**
     * Only meaningful when the passcode feature is on; it is true between a correct passcode entry
     * and the next lock tap.
     */
    var isUnlocked = false
    private lateinit var fab: FloatingActionButton
    private lateinit var customDialog: CustomDialog
    private lateinit var customToast: CustomToast
    private lateinit var searchViewLayout: CardView
    private lateinit var rootLayout:RelativeLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var txtNoInfo: TextView
    private lateinit var recyclerView: RecyclerView
    /**
     * Holds "Token " followed by the session key, or stays null when the session has no key.
     */
    private var token:String?=null
    private var locationSlug:String=""
    /**
     * Written by onItemClick and read again only after the pickup POST succeeds, to remove that
     * row from the current adapter.
     */
    private var pickupItemClickedPosition = 0
    /**
     * Replaced wholesale by each successful fetch; filtering builds new lists from it and never
     * changes it.
     */
    var pickupModelList=ArrayList<PickupModel.Results>()
    private var locationName=""
    private var baseURL:String=""
    private var userPassCode=""
    /**
     * Target horizontal scale for the search card while it sits in its raised position.
     */
    private var transitionValue=0f
    /**
     * Kept as text from the feature session and compared against the literal strings "true" and
     * "false".
     */
    private var passCodeEnabled=""
    /**
     * Set when the search box gains focus while locked, so a tap on the background knows to undo
     * the raised search layout.
     */
    private var hasFocusOnEditText=false



    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
       val view=inflater.inflate(R.layout.fragment_pickup, container, false)
        // Must run before the checks below, since passCodeEnabled and baseURL are empty until
        // initViews reads the sessions.
        initViews(view)
        recyclerView.layoutManager=LinearLayoutManager(context)
        progressBar.visibility= View.GONE
        val cardViewHeight = 200f
        // Converts 200 sp into pixels, the distance the search card slides up; at a text scale
        // factor of 2.0 this is 400 px.
        val spacingSearchBar = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, cardViewHeight,
            resources.displayMetrics
        )
        val layoutSize = CheckScreenSize.getSizeName(context)
        val orientation = context?.resources?.configuration?.orientation
        // Extra-large screens in landscape get a smaller scale (1.04) than every other screen and
        // orientation (1.09).
        transitionValue = if (layoutSize=="xlarge" && orientation== Configuration.ORIENTATION_LANDSCAPE){
            1.04f
        }else{
            1.09f
        }
        //IF PASSCODE IS DISABLED.
        if (passCodeEnabled=="false"){
            recyclerView.visibility=View.VISIBLE
            fab.hide()
            txtNoInfo.visibility=View.GONE
            ObjectAnimator.ofFloat(searchViewLayout, "translationY", 0f, -spacingSearchBar).setDuration(10).start()
            ObjectAnimator.ofFloat(searchViewLayout, "scaleX",
                transitionValue
            ).setDuration(10).start()
            searchViewLayout.elevation=0f
            //IF PASSCODE IS ENABLED.
        }else{
            val passCode = PassCodeSession(context)
            // Loaded only when the feature may be on, and compared verbatim with the dialog input
            // on unlock; the stored value is expected to be a String.
            userPassCode=passCode.userDetails["pass"] as String
        }
        // With an empty base URL no request is made, so the list stays empty and every later view
        // of it shows nothing.
        if (baseURL!=""){
            getPackageLists()
        }



        // Created before the listeners below, because both the unlock flow and onItemClick call
        // into this dialog.
        customDialog= CustomDialog(context)

        // The button toggles between locked and unlocked; which branch runs depends only on
        // isUnlocked.
        fab.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                // Locking hides the list but still rebuilds the adapter from the full list, so a
                // search typed while unlocked does not survive to the next unlock.
                if (isUnlocked) {
                    fab.setImageResource(R.drawable.ic_action_lock)
                    isUnlocked=false
                    recyclerView.visibility=View.GONE
                    if (pickupModelList.size>0) {
                        progressBar.visibility = View.GONE
                        pickupAdapter = PickupAdapter(pickupModelList, this@PickupFragment)
                        recyclerView.adapter=pickupAdapter
                    }else{
                        txtNoInfo.text="Currently, there are no pickups pending at " +locationName + "."
                        progressBar.visibility=View.GONE
                    }
                    requireView().findViewById<MaterialEditText>(R.id.met_search).clearFocus()
                    val editText = requireView().findViewById<MaterialEditText>(R.id.met_search)
                    // Clearing the text fires afterTextChanged, which reruns onQueryTextChange
                    // with an empty query after the lock has been applied.
                    editText.text = SpannableStringBuilder("")
                    ObjectAnimator.ofFloat(searchViewLayout, "translationY", -spacingSearchBar, 0f).setDuration(400).start()
                    ObjectAnimator.ofFloat(searchViewLayout, "scaleX",1.06f, 1f).setDuration(400).start()
                    searchViewLayout.elevation=10f
                    txtNoInfo.visibility=View.GONE

                    

                    
                } else {
                    // Opens the passcode prompt; the callback receives the pressed button's text
                    // and the typed input.
                    customDialog.requestCallBackDialog(object : CustomDialog.AlertDialogCallback {
                        override fun buttonPressed(buttonText: String?, input: String?) {
                            if (buttonText == "UNLOCK") {

                                // Requires an exact, case-sensitive match. A null or empty input
                                // fails unless the stored passcode is also equal to it.
                                if (input==userPassCode){
                                    isUnlocked=true
                                    if (pickupModelList.size>0) {
                                        txtNoInfo.visibility = View.GONE
                                        recyclerView.visibility = View.VISIBLE
                                        progressBar.visibility = View.GONE
                                        pickupAdapter = PickupAdapter(pickupModelList, this@PickupFragment)
                                        recyclerView.adapter = pickupAdapter
                                    }else{
                                        progressBar.visibility=View.GONE
                                        txtNoInfo.visibility = View.VISIBLE
                                        txtNoInfo.text="Currently, there are no pickups pending at " +locationName + "."
                                    }
                                    fab.setImageResource(R.drawable.ic_action_unlock)
                                    customDialog.dismissAlertDialog()
                                    // Moves the search card to the raised position that the
                                    // passcode-free layout uses from the start.
                                    ObjectAnimator.ofFloat(searchViewLayout, "translationY", 0f, -spacingSearchBar).setDuration(10).start()
                                    ObjectAnimator.ofFloat(searchViewLayout, "scaleX",
                                        transitionValue
                                    ).setDuration(10).start()
                                    searchViewLayout.elevation=0f
                                }else{
                                    customToast.createToast("Invalid Passcode")
                                }

                            } else {
                                customDialog.dismissAlertDialog()
                            }
                        }

                    }, "Enter passcode to view list of pickups")


                }
            }
        })

        // Only while the passcode is on and the list is still locked does focusing the search box
        // raise the card. This allows a search without unlocking; losing focus is handled by the
        // root tap listener rather than here.
        metSearch.onFocusChangeListener= object :View.OnFocusChangeListener{
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                if (passCodeEnabled=="true"){
                    if (!isUnlocked){
                        if (hasFocus){
                            ObjectAnimator.ofFloat(searchViewLayout, "translationY", 0f, -spacingSearchBar).setDuration(400).start()
                            ObjectAnimator.ofFloat(searchViewLayout, "scaleX",
                                transitionValue
                            ).setDuration(400).start()
                            hasFocusOnEditText=true
                            searchViewLayout.elevation=0f
                        }
                    }
                }
            }
        }
        metSearch.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            // Every edit refilters from the full list; earlier matches are never reused.
            override fun afterTextChanged(s: Editable) {
                onQueryTextChange(s.toString())
            }

        })


        // A background tap does something only after the search box raised the card. It hides the
        // keyboard, empties the query (which refilters) and slides the card back down.
        rootLayout.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                if (hasFocusOnEditText){
                    val imm =
                        activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(requireView().findViewById<RelativeLayout>(R.id.root_layout).windowToken, 0)
                    metSearch.clearFocus()
                    metSearch.text=SpannableStringBuilder("")
                    ObjectAnimator.ofFloat(searchViewLayout, "translationY", -spacingSearchBar, 0f).setDuration(400).start()
                    ObjectAnimator.ofFloat(searchViewLayout, "scaleX",1.06f, 1f).setDuration(400).start()
                    hasFocusOnEditText=false
                    searchViewLayout.elevation=10f
                }
            }

        })

        return view
    }

    /**
     * Binds the views and copies the session values into fields; calling it again would simply
     * overwrite them.
     */
    private fun initViews(view: View) {
        txtNoInfo=view.findViewById(R.id.txtNoInfo)
        fab=view.findViewById(R.id.fab)
        recyclerView=view.findViewById(R.id.recyclerView)
        progressBar=view.findViewById(R.id.progressBar)
        searchViewLayout=view.findViewById(R.id.search_view_layout)
        rootLayout=view.findViewById(R.id.root_layout)
        metSearch=view.findViewById(R.id.met_search)
        val userSessions = UserSessions(context)
        val key = userSessions.userDetails["key"]
        if (key != null) {
            // Sent as the Authorization header value on both requests; with no key it stays null.
            token = "Token $key"
        }
        val locationDetails = LocationSessions(context).locationDetails
        // A missing entry becomes the text "null" through toString, and would end up in the
        // request URL as such.
        locationSlug =  locationDetails["slug"].toString()
         locationName = locationDetails["name"].toString()
        customToast= CustomToast(activity)
        val urlClass = URLClass(context)
        baseURL=urlClass.appUrl()
        val featureSession = FeatureSession(context)
        // Any value other than "true" or "false", including the "null" text from a missing entry,
        // is treated as enabled in onCreateView. The focus listener, however, still waits for
        // "true".
        passCodeEnabled=featureSession.userDetails["passcode_enabled"].toString()

    }

    /**
     * Builds a fresh Retrofit client for each call, with the location's delivery path as its base
     * URL, and asks only for entries with status "unpicked".
     */
    private fun getPackageLists() {
        val url = "${baseURL}locations/$locationSlug/delivery/"
        val retrofit = Retrofit.Builder()
            .baseUrl(url).addConverterFactory(GsonConverterFactory.create())
            .client(
                OkHttpClient.Builder().addInterceptor(
                    loggingInterceptor()
                ).build()
            ).build()
        val request = retrofit.create(
            ApiRequests::class.java
        )
        val call = request.getAllPackagesList(token,"unpicked")

        call!!.enqueue(object : Callback<PickupModel?> {
            override fun onResponse(call: Call<PickupModel?>, response: Response<PickupModel?>) {
                if (response.isSuccessful) {
                    // The fetched results replace the list even when the passcode is on; they are
                    // shown later, when the user unlocks.
                    pickupModelList = response.body()?.getResultsList() as ArrayList<PickupModel.Results>
                    // With the passcode on, nothing is displayed here, which keeps the list hidden
                    // until unlock.
                    if (passCodeEnabled=="false"){
                        if (pickupModelList.size>0) {
                            progressBar.visibility = View.GONE
                            pickupAdapter = PickupAdapter(pickupModelList, this@PickupFragment)
                            recyclerView.adapter=pickupAdapter
                        }else{
                            progressBar.visibility=View.GONE
                            txtNoInfo.visibility = View.VISIBLE
                            txtNoInfo.text="Currently, there are no pickups pending at $locationName."
                        }
                    }
                } else {
                    // Non-success responses are expected to carry a JSON body with a "detail"
                    // message. If parsing fails, only a stack trace is printed.
                    try {
                        val jObjError = JSONObject(response.errorBody()?.string())
                        customToast.createToast(jObjError.getString("detail"))
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
            }


            // Only network errors (IOException) hide the spinner and show the offline toast.
            override fun onFailure(call: Call<PickupModel?>, t: Throwable) {
                if (t is IOException) {
                    progressBar.visibility=View.GONE
                    customToast.createToast("The Internet connection appears to be offline.")
                }
            }
        })
    }

    // Filters the pickups whose member name or e-mail starts with the query, or whose mobile number does
    private fun onQueryTextChange(newText: String?): Boolean {
        newText?.lowercase(Locale.getDefault())
        val emptyResults = ArrayList<PickupModel.Results>()
        val matchedList = ArrayList<PickupModel.Results>()

        // Name and e-mail are matched case-insensitively as prefixes against the trimmed query.
        // The mobile number is matched only when present, as a case-sensitive prefix of the
        // untrimmed query. For example, "jo" matches a member named "John" or one whose e-mail is
        // "joe@..." .
        for (model in pickupModelList) {
            val name = model.getMember()?.getName()?.lowercase(Locale.getDefault())
            val email = model.getMember()?.getEmail()?.lowercase(Locale.getDefault())
            val number = model.getMember()?.getMobile()

            if (number != null && (name!!.startsWith(newText!!.trim(), true) || email!!.startsWith(newText.trim(), true) || number.startsWith(newText))) {
                matchedList.add(model)
            } else if (name!!.startsWith(newText!!.trim(), true) || email!!.startsWith(newText.trim(), true)) {
                matchedList.add(model)
            }
        }

        // Queries of two or more characters show only the matches. Shorter ones, such as "j" or an
        // empty box, fall back to the full or empty list below.
        return if (newText!!.length >= 2) {
            txtNoInfo.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
            pickupAdapter = PickupAdapter(matchedList, this)
            recyclerView.adapter = pickupAdapter
            // Sets the adapter and then applies the same matched list again through setFilter.
            pickupAdapter!!.setFilter(matchedList)
            if (matchedList.isEmpty()) {
                customToast.createToast("No result found")
                return false
            }
            return false
        } else {
            recyclerView.visibility = View.VISIBLE

            // While locked, short queries show an empty adapter, so clearing the search never
            // reveals the list.
            if (passCodeEnabled == "true") {
                if (isUnlocked) {
                    txtNoInfo.visibility = View.GONE
                    pickupAdapter = PickupAdapter(pickupModelList, this)
                    recyclerView.adapter = pickupAdapter

                    // The "No result found" toast fires here too, for a short query that matched
                    // nothing while unlocked; for an empty query that includes every list with at
                    // least one entry whose fields are present.
                    if (matchedList.isEmpty()) {
                        customToast.createToast("No result found")
                        return false
                    } else {
                        return false
                    }
                } else {
                    pickupAdapter = PickupAdapter(emptyResults, this)
                    recyclerView.adapter = pickupAdapter
                }
            } else {
                recyclerView.visibility = View.VISIBLE
                pickupAdapter = PickupAdapter(pickupModelList, this)
                recyclerView.adapter = pickupAdapter
            }
            false
        }
    }


    /**
     * Positions refer to whichever adapter is current, which may be a filtered list rather than
     * pickupModelList.
     */
    override fun onItemClick(position: Int, itemView: View, model: PickupModel.Results) {
        pickupItemClickedPosition = position
        // The pickup flag is compared as the text "false". Only pending items open the confirm
        // dialog, and confirming it is signalled by the button text "UNLOCK".
        if (model.is_picked_up() == "false") {
            customDialog.confirmPickUpDialog(object : CustomDialog.AlertDialogCallback {
                override fun buttonPressed(buttonText: String?, input: String?) {
                    if (buttonText == "UNLOCK") {
                        sendRequest(model.getId(),itemView)
                    } else {
                        customDialog.dismissAlertDialog()
                    }
                }
            })
        } else {
            // Already collected items open PickUpPhotoFragment as a dialog, passing the item's
            // label under "images" and the source "PHOTOS".
            val bundle = Bundle()
            bundle.putString("SOURCE", "PHOTOS")
            bundle.putString("images", model.getLabel())
            // Assumes the fragment is hosted by a FragmentActivity, since its context is cast to
            // one to reach the fragment manager.
            val manager = (context as FragmentActivity).supportFragmentManager
            val dialog: PickUpPhotoFragment = PickUpPhotoFragment.newInstance()
            dialog.arguments = bundle
            dialog.show(manager.beginTransaction(), "IMAGES")

        }
    }
    /**
     * Marks one delivery as picked up. The delivery URL serves as both the Retrofit base URL and
     * the explicit URL handed to postPickedUpRequest, with the value "true".
     */
    private fun sendRequest(id: Int, itemView: View) {
        val url = "${baseURL}deliveries/$id/"
        val retrofit: Retrofit = Retrofit.Builder()
            .baseUrl(url)
            .addConverterFactory(GsonConverterFactory.create())
            .client(
                OkHttpClient.Builder()
                    .addInterceptor(loggingInterceptor())
                    .build()
            )
            .build()
        val request: ApiRequests = retrofit.create(ApiRequests::class.java)
        val toast = CustomToast(itemView.context)
        // Non-cancellable, so the user cannot act on the list until a response or network error
        // dismisses it.
        val progressDialog = ProgressDialog(itemView.context, R.style.DialogTheme)
        progressDialog.setMessage("Please Wait...")
        progressDialog.setCancelable(false)
        progressDialog.show()

        val call: Call<ResponseBody?>? = request.postPickedUpRequest(url, token,"true")
        call!!.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                // A 2xx response can still report failure through the JSON "error" flag. In that
                // case only the "detail" message is shown, and the row and the confirm dialog stay
                // as they are.
                if (response.isSuccessful) {
                    val json = JSONObject(response.body()!!.string())
                    val error = json.getBoolean("error")
                    if (error){
                        toast.createToast("" + json.getString("detail"))
                        progressDialog.dismiss()
                    }else{
                        toast.createToast("" + json.getString("detail"))
                        // Updates the tapped row's status text and color in place before the
                        // adapter drops that row.
                        itemView.findViewById<TextView>(R.id.tv_status).text = itemView.resources.getString(R.string.txtPickUpCompleted)
                        itemView.findViewById<TextView>(R.id.tv_status).setTextColor(itemView.resources.getColor(R.color.colorDarkGray))
                        customDialog.dismissAlertDialog()
                        // Removes the row at the position stored by onItemClick, then refetches
                        // the list from the server.
                        pickupAdapter?.removeItem(pickupItemClickedPosition)
                        refreshAdapter()
                        progressDialog.dismiss()
                    }
                } else {
                    // For HTTP errors the body is parsed for "detail"; a missing or non-JSON body
                    // is only logged. The progress dialog is closed either way.
                    try {
                        val json = JSONObject(response.errorBody()!!.string())
                        toast.createToast("" + json.getString("detail"))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    progressDialog.dismiss()
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                // Only an IOException closes the progress dialog and shows the offline message.
                if (t is IOException) {
                    progressDialog.dismiss()
                    toast.createToast("The internet connection appears to be offline.")
                }
            }
        })
    }
    /**
     * Logs full request and response bodies only in debug builds, and masks the Authorization
     * header so the token never appears in the log.
     */
    private fun loggingInterceptor(): HttpLoggingInterceptor {
        val interceptor = HttpLoggingInterceptor().setLevel(if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE)
        interceptor.redactHeader("Authorization")
        return interceptor
    }

    /**
     * The refetch is asynchronous, so notifyDataSetChanged runs on the current adapter straight
     * away, before new data arrives. When the passcode is off, the fetch callback later installs a
     * new adapter with the fresh list.
     */
    private fun refreshAdapter() {
        if (pickupAdapter!=null){
            getPackageLists()
            pickupAdapter!!.notifyDataSetChanged()
        }
    }



}
