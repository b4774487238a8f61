/*
 * Shows the guests that the evacuation endpoint returns for the current location, optionally
 * behind a passcode lock, and lets the user search them, update them by pressing items, and export
 * them as a CSV. onCreate first calls initViews to load session values, then starts the
 * asynchronous fetch that fills evacModelList, and then wires up search, the lock button and the
 * export button. The single evacModelList feeds every path: the fetch appends to it, search builds
 * filtered copies of it, and presses and the lock toggle rebuild the CSV or the adapter from it.
 * initViews must run first, because the request needs its token and location slug and the
 * visibility checks need passCodeEnabled.
 */
package com.solvitec.visitormanagement.evacManagement

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solvitec.visitormanagement.BuildConfig
import com.solvitec.visitormanagement.ApiRequests
import com.solvitec.visitormanagement.BaseActivity
import com.solvitec.visitormanagement.CustomDialog
import com.solvitec.visitormanagement.R
import com.solvitec.visitormanagement.session.FeatureSession
import com.solvitec.visitormanagement.session.PassCodeSession
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.rengwuxian.materialedittext.MaterialEditText

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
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

class EvacuationActivity : BaseActivity(), EvacManagementAdapter.OnItemCardClickListener {
    /**
     * Created by the first item press or the first export, and replaced on every later press; the
     * export button checks isInitialized before using it.
     */
    private lateinit var evacuationListFile: File
    private var isFileCreated = false
    /**
     * Becomes true only after the correct passcode is entered and false again when the lock button
     * is tapped; it controls search and whether the list is shown once the fetch finishes.
     */
    private var isUnlocked = false
    /**
     * Holds "Token " followed by the session key, and stays empty when the session has no key.
     */
    private var token: String = ""
    private var locationSlug: String = ""
    private lateinit var evacManagementAdapter: EvacManagementAdapter
    private var todayDate: String = ""
    private var evacModelList: ArrayList<EvacModel> = ArrayList()
    /**
     * Any value other than "false", including "null" when the session has no entry, keeps the list
     * locked in onCreate and beginSearch.
     */
    private var passCodeEnabled=""
    /**
     * Loaded only when passCodeEnabled is "true"; otherwise it stays empty.
     */
    private var userPassCode=""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme()
        setContentView(R.layout.activity_evacuation)
        initViews()
        val recyclerView = findViewById<RecyclerView>(R.id.rv_evac)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The request is started before the listeners below are wired; its callback later fills
        // the list and attaches the adapter.
        getAlreadyCheckedInMembers()

        // A search runs after every text change, including deletions back to an empty field.
        findViewById<MaterialEditText>(R.id.met_search).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable) {
                beginSearch(editable.toString())
            }
        })

        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tv_title).text = resources.getString(R.string.txtEvacuationManagement)
        findViewById<MaterialButton>(R.id.btn).text = resources.getString(R.string.txtExport)
        findViewById<MaterialButton>(R.id.btn).setOnClickListener {
            // If nothing has been pressed yet, the CSV is built here from the list as it is now.
            if (!::evacuationListFile.isInitialized) generateEvacuatedListFile(evacModelList)
            sendEmailIntent(evacuationListFile, this@EvacuationActivity)
        }

        // With the passcode feature off, the list and the export button are shown at once; the
        // adapter is attached only when the fetch returns.
        if(passCodeEnabled=="false")
        {
            findViewById<RecyclerView>(R.id.rv_evac).visibility=VISIBLE
            findViewById<MaterialButton>(R.id.btn).visibility=VISIBLE
            findViewById<TextView>(R.id.txtNoInfo).visibility=GONE
        }else {
            findViewById<TextView>(R.id.txtNoInfo).visibility = VISIBLE
            findViewById<RecyclerView>(R.id.rv_evac).visibility = GONE

        }
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            // Tapping while unlocked locks again: the list and export button are hidden, and the
            // adapter is rebuilt from the full list, which drops any active filter.
            if(isUnlocked)
            {
                findViewById<FloatingActionButton>(R.id.fab).setImageResource(R.drawable.ic_action_lock)
                isUnlocked=false
                findViewById<RecyclerView>(R.id.rv_evac).visibility=GONE

                if(evacModelList.size>0){
                    findViewById<ProgressBar>(R.id.pb_evacuation).visibility=GONE
                    evacManagementAdapter=EvacManagementAdapter(evacModelList,this@EvacuationActivity)
                    findViewById<RecyclerView>(R.id.rv_evac).adapter=evacManagementAdapter
                }else{
                    findViewById<ProgressBar>(R.id.pb_evacuation).visibility=GONE
                }
                findViewById<MaterialButton>(R.id.btn).visibility=GONE
            }
            else {
                // The dialog callback receives the action chosen and the code entered; the dialog
                // stays open until it is dismissed explicitly.
                customDialog.requestCallBackDialog(object:CustomDialog.AlertDialogCallback{
                    override fun buttonPressed(action: String?, passCode: String?) {
                        if (action == "UNLOCK") {
                            // A wrong code shows a toast and leaves the dialog open, so the user
                            // can try again.
                            if (passCode == userPassCode) {
                                isUnlocked = true
                                // The list replaces the no-info text only when it has entries; an
                                // empty list unlocks the export button but keeps the text visible.
                                if (evacModelList.size > 0) {
                                    findViewById<TextView>(R.id.txtNoInfo).visibility = GONE
                                    findViewById<RecyclerView>(R.id.rv_evac).visibility = VISIBLE

                                    findViewById<ProgressBar>(R.id.pb_evacuation).visibility = GONE
                                    evacManagementAdapter =
                                        EvacManagementAdapter(evacModelList, this@EvacuationActivity)
                                    findViewById<RecyclerView>(R.id.rv_evac).adapter = evacManagementAdapter
                                } else {
                                    findViewById<ProgressBar>(R.id.pb_evacuation).visibility = GONE
                                }

                                findViewById<FloatingActionButton>(R.id.fab).setImageResource(R.drawable.ic_action_unlock)
                                customDialog.dismissAlertDialog()
                                findViewById<MaterialButton>(R.id.btn).visibility = VISIBLE
                            } else {
                                customToast.createToast("Invalid Passcode")
                            }
                        } else {
                            customDialog.dismissAlertDialog()
                        }
                    }

                },"Enter passcode to view list of guests")
            }
        }
    }

    private fun initViews() {
        val key = userSessions.userDetails["key"]
        if (key != null) {
            token = "Token $key"
        }
        // toString turns a missing slug into the text "null", which is then sent in the request
        // query.
        locationSlug = locationSessions.locationDetails["slug"].toString()
        // The pattern produces an underscore-separated timestamp
        // (year_month_day_hour_minute_second) with no spaces or colons.
        val simpleDateFormat: SimpleDateFormat = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault())
        val currentDate = Date()
        todayDate = simpleDateFormat.format(currentDate)
        passCodeEnabled = FeatureSession(this@EvacuationActivity).userDetails["passcode_enabled"].toString()
        if(passCodeEnabled=="true"){
            // The non-null assertion throws if the passcode feature is on but no pass is stored.
            userPassCode=PassCodeSession(this@EvacuationActivity).userDetails["pass"]!!
        }
        // The export button stays hidden until the list is unlocked (onCreate shows it at once
        // when the passcode feature is off).
        findViewById<MaterialButton>(R.id.btn).visibility=GONE
    }

    private fun getAlreadyCheckedInMembers() {
        // A new Retrofit instance is built on each call, and the location query is part of its
        // base URL.
        val apiURL= baseURL + "guests/evacuate/?location=" + locationSlug
        val retrofit = Retrofit.Builder().baseUrl(apiURL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(
                        OkHttpClient.Builder()
                                .addInterceptor(
                                        HttpLoggingInterceptor()
                                                .setLevel(if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE)
                                                .apply { redactHeader("Authorization") }
                                ).build()
                )
                .build()
        val apiInterface = retrofit.create(ApiRequests::class.java)
        val userCall = apiInterface.getAllEvacMembers(token)
        userCall.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                if (response.isSuccessful && response.body() != null) {
                    // The body can be read only once, so it is copied to a string before it is
                    // parsed.
                    val jsonData = response.body()!!.string()
                    val jsonObject = JSONObject(jsonData)
                    val jsonArray = jsonObject.getJSONArray("results")
                    if (jsonArray.length() != 0) {
                        for (i in 0 until jsonArray.length()) {
                            val result = jsonArray.getJSONObject(i)
                            val itemModel = EvacModel()
                            // id, name, email and mobile are required; getInt and getString throw
                            // if any of them is missing.
                            itemModel.id = result.getInt("id")
                            itemModel.name = result.getString("name")
                            itemModel.email = result.getString("email")
                            itemModel.mobile = result.getString("mobile")
                            // A missing or null photo is stored as a single space rather than
                            // null.
                            if (result.has("photo") && !result.isNull("photo")) {
                                itemModel.photo = result.getString("photo")
                            } else {
                                itemModel.photo = " "
                            }
                            // Results are appended to the shared list; this method is called only
                            // once, from onCreate.
                            evacModelList.add(itemModel)
                        }
                        // The adapter is attached even while the list is locked; visibility alone
                        // decides whether the user sees it.
                        evacManagementAdapter = EvacManagementAdapter(evacModelList, this@EvacuationActivity)
                        findViewById<RecyclerView>(R.id.rv_evac).adapter = evacManagementAdapter
                        findViewById<ProgressBar>(R.id.pb_evacuation).visibility = GONE
                        // If the user unlocked before the response arrived, the list is revealed
                        // now.
                        if (isUnlocked) {
                            findViewById<TextView>(R.id.txtNoInfo).visibility = GONE
                            findViewById<RecyclerView>(R.id.rv_evac).visibility = VISIBLE
                        }
                    } else {
                        // An empty results array only hides the spinner, so the no-info text stays
                        // visible.
                        findViewById<ProgressBar>(R.id.pb_evacuation).visibility = GONE
                    }
                } else {
                    findViewById<ProgressBar>(R.id.pb_evacuation).visibility = GONE
                    // The error body is parsed for a "detail" message to show; any parse failure
                    // is only printed.
                    try {
                        if (response.errorBody() != null) {
                            val jsonError = response.errorBody()!!.string()
                            val objError = JSONObject(jsonError)
                            customToast.createToast(objError.getString("detail"))
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                // Only an IOException hides the spinner and shows the offline toast; other
                // failures leave the screen unchanged.
                if (t is IOException) {
                    findViewById<ProgressBar>(R.id.pb_evacuation).visibility = GONE
                    customToast.createToast("The internet connection appears to be offline.")
                }
            }
        })
    }

    private fun beginSearch(s: String) {
        // The list stays hidden while the passcode lock is active
        if (passCodeEnabled != "false" && !isUnlocked) {
            return
        }
        val filterArray = ArrayList<EvacModel>()
        for (itemModel in evacModelList) {
            val name = itemModel.name
            val email = itemModel.email
            // The non-null assertions throw if any item has a null name or email.
            if (name!!.contains(s, ignoreCase = true) || email!!.contains(s, ignoreCase = true)) {
                filterArray.add(itemModel)
            }
        }
        // Queries shorter than three characters show the full list
        if (s.length >= 3) {
            findViewById<RecyclerView>(R.id.rv_evac).visibility = VISIBLE
            // A fresh adapter is created over the matches, and setFilter is then given the same
            // list.
            evacManagementAdapter = EvacManagementAdapter(filterArray, this)
            findViewById<RecyclerView>(R.id.rv_evac).adapter = evacManagementAdapter
            evacManagementAdapter.setFilter(filterArray)
            if (filterArray.isEmpty()) {
                customToast.createToast("No result found")
            }
        } else {
            findViewById<RecyclerView>(R.id.rv_evac).visibility = VISIBLE
            // A fresh adapter over the full list restores every entry; for example, typing "an"
            // shows all guests.
            evacManagementAdapter = EvacManagementAdapter(evacModelList, this)
            findViewById<RecyclerView>(R.id.rv_evac).adapter = evacManagementAdapter
        }
    }

    override fun onPress(model: EvacModel, holder: EvacManagementAdapter.MyViewHolder, position: Int) {
        // position indexes the shown (maybe filtered) list, so the model is found in the full list.
        // The CSV is then regenerated from that list before the view refreshes.
        evacModelList[evacModelList.indexOf(model)] = model
        // The CSV is rebuilt on every press, so an export right after a press includes it.
        generateEvacuatedListFile(evacModelList)

        // This refreshes whichever adapter is current, which may be a filtered one from
        // beginSearch.
        evacManagementAdapter.notifyDataSetChanged()

    }

    private fun generateEvacuatedListFile(evacModelList: ArrayList<EvacModel>) {
        // The file is rebuilt from the whole list on every press, so it always reflects the latest
        // statuses.
        // The export button shares this file; it also creates it when nothing has been pressed yet.
        evacuationListFile= CSVHelper.evacuationListFile(this@EvacuationActivity, "EvacuationList", evacModelList, "Status")
    }

    private fun sendEmailIntent(file: File, context: Context) {
        // The file is handed to CSVHelper, which shares it from this context.
        CSVHelper.shareFile(file,context)
    }
}
