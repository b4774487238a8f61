/*
 * Shows a window pinned near the top of the screen that lists unpicked deliveries for the current
 * location and lets staff search them and mark them as picked up. initViews reads the token, base
 * URL, location slug, passcode flag and passcode from the sessions, and getPackageLists needs all
 * of these before it runs. The list appears at once only when the passcode feature is "false".
 * Otherwise the user must enter the stored passcode in a dialog first. Clicking an unpicked row
 * confirms and posts a pick-up, which removes the row and fetches the list again. Clicking a
 * picked-up row opens a photo fragment instead.
 */
package com.solvitec.visitormanagement.pickupfragment

import android.app.Activity
import android.app.ProgressDialog
import android.os.Bundle
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.solvitec.visitormanagement.ApiRequests
import com.solvitec.visitormanagement.BuildConfig
import com.solvitec.visitormanagement.CustomDialog
import com.solvitec.visitormanagement.R
import com.solvitec.visitormanagement.UserSessions
import com.solvitec.visitormanagement.helper.CustomToast
import com.solvitec.visitormanagement.helper.URLClass
import com.solvitec.visitormanagement.session.FeatureSession
import com.solvitec.visitormanagement.session.LocationSessions
import com.solvitec.visitormanagement.session.PassCodeSession
import kotlinx.android.synthetic.main.activity_pick_up.*
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException

/**
 * Implementing PickupAdapter.OnItemClicked lets every adapter built here send row clicks back to
 * onItemClick.
 */
class PickUpActivity : FragmentActivity(), PickupAdapter.OnItemClicked {
    lateinit var progressBar: ProgressBar
    var pickupAdapter: PickupAdapter?=null
    private var token:String?=null
    private var locationSlug=""
    /**
     * Set in onItemClick and read after a successful pick-up to remove that row from the current
     * adapter.
     */
    private var pickupItemClickedPosition=0
    /**
     * Replaced as a whole by each successful list response, and read by every adapter rebuild and
     * by search.
     */
    var pickupModelList=ArrayList<PickupModel.Results>()
    /**
     * Becomes true only after the matching passcode is entered, and the lock button sets it back
     * to false.
     */
    var isUnlocked = false
    lateinit var customToast: CustomToast
    lateinit var customDialog: CustomDialog
    var userPassCode=""
    private  var baseURL=""
    /**
     * Kept as a string and compared with "false" in getPackageLists and "true" in search, so any
     * other value is treated differently by each of them.
     */
    private var passCodeEnabled= ""
    private var locationName=""
    private var source: String? = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pick_up)
        // Anchors the window to the top with a 72-pixel offset, and makes the decor transparent so
        // only the layout's own background shows.
        val params = window.attributes
        params.gravity = Gravity.TOP
        params.y = 72
        getWindow().attributes = params
        getWindow().getDecorView().setBackgroundResource(android.R.color.transparent)
        // Must run before the listeners and getPackageLists, because they use customDialog,
        // customToast, progressBar, the token and the URL parts it fills in.
        initViews()
        rv_search.layoutManager=LinearLayoutManager(this)
        rv_search.visibility=View.GONE
        source= intent.getStringExtra("SOURCE")
        // Every edit reruns search, including the programmatic clear on relock. After that clear,
        // search("") makes the recycler visible again: empty when passcode is "true" and locked,
        // the full list when passcode is not "true".
        met_search.addTextChangedListener(object :TextWatcher{
            override fun afterTextChanged(s: Editable) {
                if (s.isNotEmpty()){
                    tv_search_static.visibility=View.GONE
                }else{
                    tv_search_static.visibility=View.VISIBLE
                }
                search(s.toString())
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        tv_close.setOnClickListener {
            finish()
        }

        // Toggles the lock. When unlocked it relocks and clears the query, and when locked it asks
        // for the passcode.
        tv_unlock_list.setOnClickListener {
            if(isUnlocked){
                isUnlocked=false
                rv_search.visibility=View.GONE
                tv_unlock_list.text= resources.getString(R.string.txtUnlockList)
                if (pickupModelList.size >0){
                    progressBar.visibility=View.GONE
                    pickupAdapter= PickupAdapter(pickupModelList,this)
                    rv_search.adapter=pickupAdapter
                }else{
                    progressBar.visibility=View.GONE
                }
                met_search.clearFocus()
                met_search.text=SpannableStringBuilder("")
            }
            else{
                // Selection "UNLOCK" with a matching passcode unlocks and closes the dialog. A
                // wrong passcode only toasts and leaves the dialog open, and any other selection
                // closes it.
                customDialog.requestCallBackDialog(object : CustomDialog.AlertDialogCallback{
                    override fun buttonPressed(selection: String?,extra:String?) {
                        if (selection.equals("UNLOCK")){
                            if (extra.equals(userPassCode)){
                                isUnlocked=true
                                // With an empty list the screen counts as unlocked, but the
                                // recycler stays hidden and the button keeps its unlock label.
                                if (pickupModelList.size>0){
                                    rv_search.visibility=View.VISIBLE
                                    progressBar.visibility=View.GONE
                                    pickupAdapter= PickupAdapter(pickupModelList,this@PickUpActivity)
                                    rv_search.adapter=pickupAdapter
                                    tv_unlock_list.text=resources.getString(R.string.txtLockList)
                                }else{
                                    progressBar.visibility=View.GONE

                                }
                                customDialog.dismissAlertDialog()
                            }else{
                                customToast.createToast("Invalid Passcode")
                            }
                        }else{
                            customDialog.dismissAlertDialog()
                        }
                    }
                },"Enter passcode to view list of pickups")
            }
        }
        getPackageLists()
    }

    private fun initViews(){
        // token is set only when the session has a "key", otherwise it stays null and is passed to
        // the API that way.
        UserSessions(this@PickUpActivity).userDetails["key"]?.let { token = "Token $it" }
        customToast= CustomToast(this@PickUpActivity)
        customDialog= CustomDialog(this@PickUpActivity)
        baseURL= URLClass(this@PickUpActivity).appUrl()

        val locationDetails=LocationSessions(this@PickUpActivity).locationDetails
        // toString on a missing map entry yields the text "null", which would then go into the
        // request URL.
        locationName=locationDetails["name"].toString()
        locationSlug=locationDetails["slug"].toString()
        passCodeEnabled=FeatureSession(this@PickUpActivity).userDetails["passcode_enabled"].toString()
        // The cast to a non-null String throws if the "pass" entry is null or not a String.
        userPassCode=PassCodeSession(this@PickUpActivity).userDetails["pass"] as String
        progressBar =findViewById(R.id.pb_pickups)
    }
    private fun getPackageLists(){
        // Retrofit needs a base URL ending in "/", which the trailing slash supplies, and each
        // call builds its own client. Bodies are logged only in debug builds.
        val URL= "${baseURL}locations/$locationSlug/delivery/"
        val retrofit = Retrofit.Builder().baseUrl(URL).addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpClient.Builder().addInterceptor(HttpLoggingInterceptor().setLevel(if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE)).build())
                .build()
        retrofit.create(ApiRequests::class.java).getAllPackagesList(token,"unpicked").enqueue(object : Callback<PickupModel> {
            override fun onResponse( call: Call<PickupModel>, response: Response<PickupModel>) {
                if (response.isSuccessful){
                    pickupModelList =response.body()?.getResultsList() as ArrayList<PickupModel.Results>
                    // When passcode is not "false", nothing here changes the view, so the progress
                    // bar stays until the user unlocks.
                    if (passCodeEnabled == "false"){
                        if (pickupModelList.size >0){
                            progressBar.visibility=View.GONE
                            pickupAdapter= PickupAdapter(pickupModelList,this@PickUpActivity)
                            rv_search.adapter=pickupAdapter
                            rv_search.visibility=View.VISIBLE
                        }else{
                            progressBar.visibility=View.GONE
                        }
                    }
                }else{
                    // An error body that is not JSON or has no "detail" is only logged, and the
                    // progress bar stays visible.
                    try {
                        val jObjError = JSONObject(response.errorBody()?.string())
                        customToast.createToast(jObjError.getString("detail"))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            override fun onFailure(call: Call<PickupModel>, t: Throwable) {
                // Only IOExceptions are reported, so other failures leave the progress bar showing
                // with no message.
                if (t is IOException) {
                    progressBar.visibility=View.GONE
                    customToast.createToast("The Internet connection appears to be offline.")
                }
            }
        })
    }

    /**
     * Matches each delivery by prefix. Name and email use the trimmed query and ignore case, while
     * mobile uses the raw query. For example, "jo" matches the name "John", but the matched rows
     * are shown only once the query reaches three characters. The Boolean result is always false.
     */
    private fun search(newText:String) :Boolean{
        var emptyResults= ArrayList<PickupModel.Results>()
        var matchedList= ArrayList<PickupModel.Results>()
        for (result in pickupModelList){
            val userName=result.member?.name?.toLowerCase()
            val userEmail=result.member?.email?.toLowerCase()
            val userPhone=result.member?.mobile
            // The !! on name and email require every result to have a member with both, or this
            // loop throws. Members without a mobile are matched on name and email only.
            if (userPhone != null){
                if (userName!!.startsWith(newText.trim(),true)||userEmail!!.startsWith(newText.trim(),true)||userPhone.startsWith(newText) ){
                    matchedList.add(result)
                }
            }else{
                if (userName!!.startsWith(newText.trim(),true)||userEmail!!.startsWith(newText.trim(),true)){
                    matchedList.add(result)
                }
            }
        }

        // The length check uses the untrimmed text, so "ab " (with a trailing space) counts as
        // three characters and shows matches for "ab".
        if (newText.length >=3){
            tv_search_static.visibility=View.GONE
            rv_search.visibility=View.VISIBLE
            pickupAdapter= PickupAdapter(matchedList,this)
            rv_search.adapter=pickupAdapter
            pickupAdapter!!.setFilter(matchedList)
            // tv_no_info is only set when there are no matches, and this method never resets it.
            if (matchedList.isEmpty()) tv_no_info.text ="No result found"
        }else{
            rv_search.visibility=View.VISIBLE
            // For queries shorter than three characters, passcode "true" shows the full list if
            // unlocked and an empty adapter if locked. Any other passcode value shows the full
            // list.
            if (passCodeEnabled == "true"){
                if (isUnlocked){
                    pickupAdapter= PickupAdapter(pickupModelList,this)
                    rv_search.adapter=pickupAdapter
                    if (matchedList.isEmpty()) tv_no_info.text ="No result found"
                }else{
                    // emptyResults is never filled, so a locked list shows no rows for short
                    // queries.
                    pickupAdapter= PickupAdapter(emptyResults,this)
                    rv_search.adapter=pickupAdapter
                }
            }else{
                rv_search.visibility=View.VISIBLE
                pickupAdapter= PickupAdapter(pickupModelList,this)
                rv_search.adapter=pickupAdapter
            }
        }
        return false
    }

    override fun onItemClick(position: Int, itemView: View, model: PickupModel.Results) {
        val deliveryId=model.id
        pickupItemClickedPosition=position
        // is_picked_up is compared as text, so only the exact string "false" leads to the confirm
        // dialog.
        if (model.is_picked_up == "false"){
            customDialog.confirmPickUpDialog(object : CustomDialog.AlertDialogCallback{
                override fun buttonPressed(selection: String?,extra:String?) {
                    if (selection.equals("UNLOCK")){
                        sendRequest(deliveryId,itemView)
                    }else{
                        customDialog.dismissAlertDialog()
                    }
                }
            })
        }else{
            // Rows that are already picked up open the photo fragment, with the row's label passed
            // under "images".
            val fragment= PickUpPhotoFragment.newInstance()
            val bundle= Bundle()
            bundle.putString("SOURCE","PHOTOS")
            bundle.putString("images",model.label)
            fragment.arguments=bundle
            fragment.show(supportFragmentManager.beginTransaction(),"IMAGES")
        }
    }

    /**
     * Posts the pick-up for one delivery. The full delivery URL serves as both the Retrofit base
     * URL and the request's URL argument.
     */
    private fun sendRequest(id:Int,itemView: View){
        val URL= "${baseURL}deliveries/$id/"
        val retrofit = Retrofit.Builder().baseUrl(URL).addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpClient.Builder().addInterceptor(HttpLoggingInterceptor().setLevel(if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE)).build())
                .build()
        val getRequests=retrofit.create(ApiRequests::class.java)
        val customToast=CustomToast(itemView.context)
        // This dialog cannot be cancelled. Every response path closes it, but a failure that is
        // not an IOException leaves it open.
        val progressDialog= ProgressDialog(itemView.context,R.style.DialogTheme)
        progressDialog.setMessage("Please Wait...")
        progressDialog.setCancelable(false)
        progressDialog.show()
        getRequests.postPickedUpRequest(URL,token,"true").enqueue(object : Callback<ResponseBody>{
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful){
                    val responseData=response.body()!!.string()
                    val jObjResponse= JSONObject(responseData)
                    // A 2xx response can still report failure through its "error" flag. In that
                    // case the confirm dialog stays open and only the progress dialog closes.
                    if (jObjResponse.getBoolean("error")){
                        customToast.createToast(""+jObjResponse.getString("detail"))
                        progressDialog.dismiss()
                    }else{
                        customToast.createToast(""+jObjResponse.getString("detail"))
                        // Updates the clicked row's view right away, before the item is removed
                        // and the list is fetched again.
                        itemView.findViewById<TextView>(R.id.tv_status).text=itemView.resources.getString(R.string.txtPickUpCompleted)
                        itemView.findViewById<TextView>(R.id.tv_status).setTextColor(itemView.resources.getColor(R.color.colorDarkGray))
                        customDialog.dismissAlertDialog()
                        // The stored position refers to whichever adapter was current at click
                        // time. Search replaces the adapter, so that position belongs to the
                        // filtered list.
                        pickupAdapter?.removeItem(pickupItemClickedPosition)
                        refreshAdapter()
                        progressDialog.dismiss()
                    }
                }else{
                    // As in the list request, an error body that is not JSON or has no "detail"
                    // is only logged.
                    try {
                        val responseData=response.errorBody()!!.string()
                        val jObjResponse= JSONObject(responseData)
                        customToast.createToast(""+jObjResponse.getString("detail"))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    progressDialog.dismiss()
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                if (t is IOException) {
                    progressDialog.dismiss()
                    customToast.createToast("The internet connection appears to be offline.")
                }
            }

        })

    }
    /**
     * getPackageLists is asynchronous, so notifyDataSetChanged runs on the current adapter before
     * new data arrives. The response then replaces pickupModelList, but it rebuilds the adapter
     * only when passcode is "false".
     */
    private fun refreshAdapter(){
        if (pickupAdapter != null){
            getPackageLists()
            pickupAdapter!!.notifyDataSetChanged()
        }
    }



}
