/*
 * Shows a list of offices for a tower, fetched from the server, and lets the user pick one.
 * onCreate runs init first, because init loads the base URL, auth token, tower slug and passcode
 * flag from the session stores that every later step reads. It then chooses a tower slug and calls
 * getAllOffices, which sends the request asynchronously and binds a LocationAdapter when the
 * response succeeds. Which mode the activity is in depends on the SOURCE extra: in "OFFICE" mode a
 * tap saves the office and moves on to the passcode setup or main screen; in any other mode the
 * tapped office goes back to the caller as an activity result.
 */
package com.solvitec.visitormanagement.office

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solvitec.visitormanagement.BuildConfig
import com.solvitec.visitormanagement.ApiRequests
import com.solvitec.visitormanagement.MainActivity
import com.solvitec.visitormanagement.R
import com.solvitec.visitormanagement.UserSessions
import com.solvitec.visitormanagement.changeLocation.LocationAdapter
import com.solvitec.visitormanagement.changeLocation.LocationModels
import com.solvitec.visitormanagement.helper.CheckScreenSize
import com.solvitec.visitormanagement.helper.CustomToast
import com.solvitec.visitormanagement.helper.URLClass
import com.solvitec.visitormanagement.passcode.SetupPassCode
import com.solvitec.visitormanagement.session.FeatureSession
import com.solvitec.visitormanagement.session.IsLocationSelctedSession
import com.solvitec.visitormanagement.session.LocationSessions
import com.solvitec.visitormanagement.session.OfficeSession
import com.solvitec.visitormanagement.session.TowerSession

import java.io.IOException
import java.net.HttpURLConnection
import java.util.ArrayList

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class OfficeActivity : AppCompatActivity() {
    private lateinit var progressbar : ProgressBar
    private lateinit var toolBar: Toolbar
    lateinit var recyclerView: RecyclerView
    private var token : String? = null
    /**
     * Replaced as a whole by each successful response; it is empty until the first response
     * arrives.
     */
    internal var officeList = arrayListOf<LocationModels.results>()
    private var baseURL = ""
    private lateinit var locationAdapter: LocationAdapter
    private var locationSlug = ""
    private lateinit var customToast: CustomToast
    private lateinit var towerSession : TowerSession
    private lateinit var skipRelativeLayout : RelativeLayout
    private var towerSlug = ""
    /**
     * Holds the SOURCE extra; only "OFFICE" selects the setup-flow mode.
     */
    private var source= ""
    /**
     * Kept as text; only the exact string "true" counts as enabled.
     */
    private var passCodeEnabled = ""

    private lateinit var officeSession : OfficeSession
    lateinit var locationSession : LocationSessions
    private lateinit var isLocationSelctedSession : IsLocationSelctedSession

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Portrait is locked only when the size name is "normal"; every other size keeps the
        // default rotation.
        if(CheckScreenSize.getSizeName(this@OfficeActivity) == "normal"){
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        setContentView(R.layout.activity_office)

        init()

        Log.d("towerslug", towerSlug.toString())

        recyclerView.apply {
            layoutManager = LinearLayoutManager(this@OfficeActivity)
        }
        // A missing extra becomes the text "null" through toString, so it falls into the else
        // branch like any value other than "OFFICE".
        source = intent.getStringExtra("SOURCE").toString()

        // Setup-flow mode: offices always come from the tower saved in TowerSession, the skip
        // control is shown and the toolbar is hidden.
        if (source == "OFFICE"){
            getAllOffices("${baseURL}offices/listing/?tower=${towerSlug}")
            toolBar.title = "Select Office"
            skipRelativeLayout.visibility = View.VISIBLE
            toolBar.visibility = View.GONE
        }
        else{
            val slug = intent.getStringExtra("SLUG")
            // For example, if SLUG is "" or absent, the stored tower slug is used; if it is "t1",
            // then "t1" is queried.
            val slugChange = if (slug == "" || slug == null) towerSlug else slug

            getAllOffices("${baseURL}offices/listing/?tower=${slugChange}")
            toolBar.title = "Select Office"
            skipRelativeLayout.visibility = View.GONE
        }

        skipRelativeLayout.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // Skipping saves no office and passes SOURCE "TOWER", while choosing an office in
                // getAllOffices passes "OFFICE".
                if (passCodeEnabled == "true") {
                    val intent = Intent(this@OfficeActivity, SetupPassCode::class.java)
                    intent.putExtra("SOURCE", "TOWER")
                    startActivity(intent)
                    finish()
                } else {
                    val intent = Intent(this@OfficeActivity, MainActivity::class.java)
                    intent.putExtra("SOURCE", "TOWER")
                    startActivity(intent)
                    finish()
                }
            }
        })

        // The back arrow finishes without calling setResult, so a caller waiting for a result gets
        // RESULT_CANCELED.
        toolBar?.setNavigationOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                finish()
            }
        })
    }

    /**
     * token is set only when a user key is stored; without one, getAllOffices sends no
     * Authorization header.
     */
    private fun init() {
        progressbar = findViewById(R.id.progressBar)
        toolBar = findViewById(R.id.toolbar)
        recyclerView = findViewById(R.id.recyclerView)
        toolBar.setNavigationIcon(R.drawable.ic_arrow_black)
        isLocationSelctedSession = IsLocationSelctedSession(this@OfficeActivity)
        var userSession = UserSessions(this@OfficeActivity)

        var user = userSession.getUserDetails()
        var key = user.get("key")
        if (key != null) {
            // Builds the value in the "Token <key>" form that getAllOffices passes on as the
            // token.
            token =   "Token " +key
        }

        officeSession = OfficeSession(this@OfficeActivity)
        locationSession = LocationSessions(this@OfficeActivity)
        val locationDetails = locationSession.getLocationDetails()
        // If the map has no "slug" entry, toString yields the text "null" instead of failing.
        locationSlug = locationDetails["slug"].toString()
        customToast = CustomToast(this@OfficeActivity)
        val urlClass = URLClass(this@OfficeActivity)
        baseURL = urlClass.appUrl()

        towerSession = TowerSession(this@OfficeActivity)
        skipRelativeLayout = findViewById(R.id.skip_relative_layout)
        towerSession = TowerSession(this@OfficeActivity)
        val towerDetails = towerSession.getTowerDetails()
        // If no tower is stored, this becomes the text "null", and that text then goes into the
        // listing URL's tower query.
        towerSlug = towerDetails["slug"].toString()

        val featureSession = FeatureSession(this@OfficeActivity)
        val getFeature = featureSession.getUserDetails()
        // A missing flag becomes "null", which the checks treat the same as disabled.
        passCodeEnabled = getFeature.get("passcode_enabled").toString()
    }

    /**
     * Builds a new Retrofit client on each call, using the full listing URL (query included) as
     * the base URL. Retrofit delivers the callbacks on the main thread, so the views are updated
     * directly inside them.
     */
    private fun getAllOffices(url: String) {

        val retrofit = Retrofit.Builder()
            .baseUrl(url)
            .addConverterFactory(GsonConverterFactory.create())
            .client(
                OkHttpClient.Builder()
                    .addInterceptor(HttpLoggingInterceptor().apply {
                        // Request and response bodies are logged only in debug builds.
                        level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE })
                    .build()
            )
            .build()

        val apiRequest = retrofit.create(ApiRequests :: class.java)

        apiRequest.getAllLocation(token).enqueue(object : Callback<LocationModels> {
            override fun onResponse(call: Call<LocationModels>, response: Response<LocationModels>) {
                // Both 200 and 201 count as success; any other status is handled as an error
                // response.
                if (response?.code() == HttpURLConnection.HTTP_OK || response?.code() == HttpURLConnection.HTTP_CREATED) {
                    officeList = response.body()?.getResultsArrayList() as ArrayList<LocationModels.results>
                    if (officeList.size < 0) {
                        progressbar.visibility = View.GONE
                    } else {
                        progressbar.visibility = View.GONE
                        // The adapter hands each tap over as a Bundle; the keys ID, SLUG, NAME and
                        // PHOTO are read from it.
                        locationAdapter = LocationAdapter(officeList, object : LocationAdapter.onItemCardClicked {
                            override fun onBtnClick(bundle: Bundle) {
                                val photo = bundle.getString("PHOTO")
                                if (source == "OFFICE") {
                                    // Saves the chosen office with the flag "true" before leaving,
                                    // so the office is already stored when the next screen starts.
                                    officeSession.createOfficeSession(bundle.getString("ID"), bundle.getString("SLUG"), bundle.getString("NAME"), photo, "true")
                                    if (passCodeEnabled == "true") {
                                        val intent = Intent(this@OfficeActivity, SetupPassCode::class.java)
                                        intent.putExtra("SOURCE", "OFFICE")
                                        startActivity(intent)
                                        finish()
                                    } else {
                                        val intent = Intent(this@OfficeActivity, MainActivity::class.java)
                                        intent.putExtra("SOURCE", "OFFICE")
                                        startActivity(intent)
                                        finish()
                                    }
                                } else {
                                    // Result mode reuses the launching intent to carry NAME, SLUG
                                    // and ID back to the caller; PHOTO is not returned.
                                    intent.putExtra("NAME", bundle.getString("NAME"))
                                    intent.putExtra("SLUG", bundle.getString("SLUG"))
                                    intent.putExtra("ID", bundle.getString("ID"))
                                    setResult(RESULT_OK, intent)
                                    finish()
                                }
                            }

                        })
                        recyclerView.adapter = locationAdapter
                    }
                } else {
                    // The error body is expected to be JSON with a "detail" message, which is
                    // shown as a toast. If it cannot be parsed, only the stack trace is printed.
                    // The spinner is hidden first, so it is cleared either way.
                    var body: String? = null
                    try {
                        progressbar.visibility = View.GONE
                        body = response?.errorBody()?.string()
                        val reader = JSONObject(body)
                        customToast.createToast(reader.getString("detail"))

                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }

            }

            override fun onFailure(call: Call<LocationModels>, t: Throwable) {
                // Only I/O failures, such as having no connection, hide the spinner and show the
                // no-internet toast; other throwables change nothing on screen.
                if (t is IOException) {
                    progressbar.visibility = View.GONE
                    customToast.createToast(resources.getString(R.string.txtNoInternetConnection))
                }
            }
        })
    }

}
