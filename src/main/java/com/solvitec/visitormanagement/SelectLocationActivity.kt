/*
 * Lets the user pick a location from a server list and then routes to the next setup step.
 * onCreate styles the window and runs init, which loads the auth token, base URL and feature flags
 * that getAllLocation needs, before fetching the list. The Retrofit response fills a
 * LocationAdapter. Its click callback saves the chosen location, marks it as selected and opens
 * the tower, passcode or main screen depending on the flags. Error responses show the server's
 * detail message, and network failures show an offline toast.
 */
package com.solvitec.visitormanagement

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solvitec.visitormanagement.changeLocation.LocationAdapter
import com.solvitec.visitormanagement.changeLocation.LocationModels
import com.solvitec.visitormanagement.helper.CheckScreenSize
import com.solvitec.visitormanagement.helper.CustomToast
import com.solvitec.visitormanagement.helper.URLClass
import com.solvitec.visitormanagement.passcode.SetupPassCode
import com.solvitec.visitormanagement.session.FeatureSession
import com.solvitec.visitormanagement.session.IsLocationSelctedSession
import com.solvitec.visitormanagement.session.LocationSessions
import com.solvitec.visitormanagement.session.TowerSession
import com.solvitec.visitormanagement.towers.TowerActivity

import java.io.IOException
import java.net.HttpURLConnection

import org.json.JSONException
import org.json.JSONObject

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class SelectLocationActivity : AppCompatActivity() {
    lateinit var recyclerView: RecyclerView
    private lateinit var progressbar: ProgressBar
    private lateinit var locationAdapter: LocationAdapter
    /**
     * Replaced wholesale by the list from each successful response, not appended to.
     */
    internal var locationListModelList: ArrayList<LocationModels.results> = ArrayList()
    /**
     * Assigned in init only when a stored key exists, in the form "Token <key>", and passed to the
     * listing request in getAllLocation.
     */
    private lateinit var token: String
    lateinit var locationSession: LocationSessions
    private lateinit var customToast: CustomToast
    private lateinit var isLocationSelctedSession: IsLocationSelctedSession
    private var baseURL = ""
    private lateinit var featureSession: FeatureSession
    /**
     * Feature flags are kept as text because map values go through toString. A missing entry
     * becomes "null" and counts as disabled, since only the exact string "true" enables a branch.
     */
    private var passCodeEnabled = ""
    private var towerManagementEnabled = ""
  private lateinit var towerSession : TowerSession

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only screens that CheckScreenSize reports as "normal" are locked to portrait. Other
        // sizes keep free rotation.
        if (CheckScreenSize.getSizeName(this) == "normal") {
            this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // The check is strictly greater than M, so API 24 and up get dark status bar icons. API 21
        // to 23, M included, fall through to a fixed status bar colour instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            val window = window
            val decorView = window.decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = this@SelectLocationActivity.window
            window.statusBarColor = this@SelectLocationActivity.resources.getColor(R.color.colorStatusBarColorBelowMarshmallow)
        }
        setContentView(R.layout.activity_select_location)

        // init must run first because it sets baseURL and token, which the URL below and
        // getAllLocation depend on.
        init()
        recyclerView.layoutManager = LinearLayoutManager(this)

        val url = "$baseURL" + "locations/listing/"
        getAllLocation(url)
    }

    private fun init() {
        progressbar = findViewById(R.id.progressBar)
        recyclerView = findViewById(R.id.recyclerView)
        isLocationSelctedSession = IsLocationSelctedSession(this)
        val key = UserSessions(this).userDetails["key"]
        if (key != null) {
            token = "Token $key"
        }
        locationSession = LocationSessions(this)
        customToast = CustomToast(this)
        baseURL = URLClass(this).appUrl()
        featureSession = FeatureSession(this)
        val map = featureSession.userDetails
        passCodeEnabled = map["passcode_enabled"].toString()
        towerManagementEnabled = map["tower_enabled"].toString()
        towerSession  = TowerSession(this)
    }

    private fun getAllLocation(url: String) {
        val retrofitBuilder = Retrofit.Builder()
        // The full listing URL serves as the base URL. Retrofit requires it to end with a slash,
        // which "locations/listing/" does.
        retrofitBuilder.baseUrl(url)
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create())
        val okHttpClientBuilder = OkHttpClient.Builder()
        val interceptor = HttpLoggingInterceptor().apply {
            this.level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
            // Debug builds log bodies in full, but the auth token is kept out of the log output.
            redactHeader("Authorization")
        }
        okHttpClientBuilder.addInterceptor(interceptor)
        retrofitBuilder.client(okHttpClientBuilder.build())
        val retrofit = retrofitBuilder.build()
        val requests = retrofit.create(ApiRequests::class.java)

        requests.getAllLocation(token).enqueue(object : Callback<LocationModels> {
            override fun onResponse(call: Call<LocationModels>, response: Response<LocationModels>?) {
                // && binds tighter than ||, so this reads as a non-null response with code 200 or
                // 201. Anything else, including a null response, goes to the error branch.
                if (response != null && response.code() == HttpURLConnection.HTTP_OK || response != null && response.code() == HttpURLConnection.HTTP_CREATED) {

                    locationListModelList = response.body()!!.resultsArrayList
                    if (locationListModelList.size < 0) {
                        progressbar.visibility = View.GONE
                    } else {
                        progressbar.visibility = View.GONE
                        // Each card click hands over a Bundle with ID, SLUG, NAME and PHOTO
                        // strings, which are stored together as the current location.
                        locationAdapter = LocationAdapter(locationListModelList, object : LocationAdapter.onItemCardClicked {
                            override fun onBtnClick(bundle: Bundle) {

                                val photoUri =
                                    bundle.getString("PHOTO")

                                locationSession.createLocationSession(
                                    bundle.getString("ID"),
                                    bundle.getString("SLUG"),
                                    bundle.getString("NAME"),
                                    photoUri
                                )
                                // Persisted before navigating, so the selection is stored
                                // whichever screen opens next.
                                isLocationSelctedSession.createIsSelectedSession(true, false)
                                // Tower management takes priority. With both flags "true" the
                                // tower screen opens and the passcode flag is not checked.
                                if(towerManagementEnabled == "true"){
                                    val intent = Intent(this@SelectLocationActivity,TowerActivity::class.java)
                                    intent.putExtra("SOURCE","TOWER")
                                    startActivity(intent)
                                    finish()
                                } else {
                                    // Unlike the other two branches, this one does not call
                                    // finish, so this screen stays on the back stack beneath
                                    // SetupPassCode.
                                    if(passCodeEnabled == "true"){
                                        val intent = Intent(this@SelectLocationActivity,SetupPassCode::class.java)
                                        intent.putExtra("SOURCE","SELECT_LOCATION")
                                        startActivity(intent)
                                    }else{
                                        val intent = Intent(this@SelectLocationActivity,MainActivity::class.java)
                                        intent.putExtra("SOURCE","SELECT_LOCATION")
                                        startActivity(intent)
                                        finish()
                                    }
                                }
                            }
                        })
                        recyclerView.adapter = locationAdapter
                    }
                } else {
                    try {
                        progressbar.visibility = View.GONE
                        // A missing error body ends up as a JSONException like any other unparsable body
                        val obj = JSONObject(response?.errorBody()?.string() ?: "")
                        // If the body parses but has no "detail" key, getString also throws
                        // JSONException and no toast is shown.
                        customToast.createToast(obj.getString("detail"))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<LocationModels>, t: Throwable) {
                // Only IOException is handled. Any other failure leaves the progress bar visible
                // and shows nothing.
                if (t is IOException) {
                    progressbar.visibility = View.GONE
                    customToast.createToast("The internet connection appears to be offline.")
                }
            }
        })
    }
}
