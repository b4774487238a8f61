/*
 * Fetches the towers for the location kept in LocationSessions, lists them, and routes the user's
 * choice. onCreate calls init to read views and session values, then getAllTowers, whose Retrofit
 * callback fills towerList and binds a LocationAdapter. When the activity is started with SOURCE
 * "TOWER", a picked tower is saved in TowerSession and the flow moves on to OfficeActivity.
 * Otherwise the pick's name, slug and id go back to the caller as an activity result. A skip
 * control is shown only in the TOWER flow, and it opens SetupPassCode when the passcode feature
 * flag is "true".
 */
package com.solvitec.visitormanagement.towers

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solvitec.visitormanagement.BuildConfig
import com.solvitec.visitormanagement.ApiRequests
import com.solvitec.visitormanagement.R
import com.solvitec.visitormanagement.UserSessions
import com.solvitec.visitormanagement.changeLocation.LocationAdapter
import com.solvitec.visitormanagement.changeLocation.LocationModels
import com.solvitec.visitormanagement.helper.CheckScreenSize
import com.solvitec.visitormanagement.helper.CustomToast
import com.solvitec.visitormanagement.helper.URLClass
import com.solvitec.visitormanagement.office.OfficeActivity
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

class TowerActivity : AppCompatActivity() {

    lateinit var recyclerView: RecyclerView
    lateinit var locationSession: LocationSessions
    private lateinit var progressbar: ProgressBar
    private lateinit var towerSession: TowerSession
    private lateinit var customToast: CustomToast
    /**
     * Starts empty and is replaced by the list from the response body on each successful call, not
     * appended to.
     */
    internal var towerList = ArrayList<LocationModels.results>()
    private lateinit var locationAdapter: LocationAdapter
    private lateinit var officeSession: OfficeSession
    private lateinit var isLocationSelctedSession: IsLocationSelctedSession
    /**
     * Both stay empty until init reads them from URLClass and LocationSessions, which is why init
     * must run before the request URL is built.
     */
    private var baseURL: String = ""
    private var locationSlug: String = ""
    private var token: String? = null
    private lateinit var toolBar: Toolbar
    private lateinit var skipRelativeLayout: RelativeLayout
    private var iv_skip: ImageView? = null
    private var passCodeEnabled: String = ""

    private var source: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The portrait lock applies only to the "normal" screen size class; other sizes can still
        // rotate.
        if (CheckScreenSize.getSizeName(this) == "normal") {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        setContentView(R.layout.activity_tower)

        // init assigns the lateinit views and sessions that the next lines use, so moving any of
        // them above this call would throw UninitializedPropertyAccessException.
        init()
        recyclerView.layoutManager = LinearLayoutManager(this)
        // getStringExtra gives null when no SOURCE extra is present, and toString turns that into
        // the text "null", so such launches take the non-TOWER branches below.
        source = intent.getStringExtra("SOURCE").toString()
        // With a stored slug of "north", the URL is baseURL + "towers/listing/?location=north"; if
        // no slug is stored, the query value becomes "null" because of toString in init.
        getAllTowers(baseURL + "towers/listing/?location=" + locationSlug)
        toolBar.title = "Select Tower"
        Log.d("tower_sourcesss","" + source)
        // In the TOWER flow the whole toolbar, including its back arrow, is hidden, so skip is the
        // only way forward other than picking a tower.
        if (source == "TOWER"){
            skipRelativeLayout.visibility = View.VISIBLE
            toolBar.visibility = View.GONE
        }else{
            skipRelativeLayout.visibility = View.GONE
        }

        toolBar.setNavigationOnClickListener {

            finish()
        }


        // The flag is compared as text, so a missing passcode_enabled entry becomes "null" and the
        // click then does nothing.
        skipRelativeLayout.setOnClickListener {
            if (passCodeEnabled == "true"){
                val intent = Intent(this,SetupPassCode::class.java)
                intent.putExtra("SOURCE","TOWER")
                startActivity(intent)
                finish()
            }
        }


    }

    private fun init() {
        progressbar = findViewById(R.id.progressBar)
        toolBar = findViewById(R.id.toolbar)
        recyclerView = findViewById(R.id.recyclerView)
        toolBar.setNavigationIcon(R.drawable.ic_arrow_back)
        isLocationSelctedSession = IsLocationSelctedSession(this)

        // token stays null when no key is stored, and no Authorization header is sent
        UserSessions(this).getUserDetails().get("key")?.let {
            token = "Token $it"
        }
        officeSession = OfficeSession(this)

        // The also block stores the LocationSessions instance in the public field as a side effect
        // while reading the slug from it.
        locationSlug = LocationSessions(this).also { locationSession = it }.getLocationDetails()
            .get("slug").toString()
        customToast = CustomToast(this)
        baseURL = URLClass(this).appUrl()

        towerSession = TowerSession(this)
        skipRelativeLayout = findViewById(R.id.skip_relative_layout)

        passCodeEnabled = FeatureSession(this).getUserDetails().get("passcode_enabled").toString()

    }


    /**
     * Runs asynchronously; the callbacks run after onCreate has returned and are the only place
     * that hides the progress bar.
     */
    private fun getAllTowers(url: String) {
        // A new client is built on every call; it logs full request and response bodies only in
        // debug builds.
        val retrofit = Retrofit.Builder()
            .baseUrl(url)
            .addConverterFactory(GsonConverterFactory.create())
            .client(
                OkHttpClient.Builder()
                    .addInterceptor(HttpLoggingInterceptor().setLevel(if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE))
                    .build()
            )
            .build()
        val requests = retrofit.create(ApiRequests::class.java)
        val response = requests.getAllLocation(token)
        response.enqueue(object : Callback<LocationModels> {
            override fun onResponse(
                call: Call<LocationModels>?,
                response: Response<LocationModels>?
            ) {
                // Both 200 and 201 count as success; a null response fails both checks and falls
                // through to the error branch.
                if (response?.code() == HttpURLConnection.HTTP_OK || response?.code() == HttpURLConnection.HTTP_CREATED) {
                    towerList = response.body()?.getResultsArrayList() as ArrayList<LocationModels.results>

                    when {
                        towerList.size < 0 -> progressbar.visibility = View.GONE
                        else -> {
                            progressbar.visibility = View.GONE
                            locationAdapter =
                                LocationAdapter(towerList, object : LocationAdapter.onItemCardClicked {


                                    // The adapter passes the tapped row's fields in a Bundle under
                                    // the keys ID, SLUG, NAME and PHOTO.
                                    override fun onBtnClick(bundle: Bundle) {

                                        val photo = bundle.getString("PHOTO")



                                        if (source == "TOWER") {
                                            // The chosen tower is saved before OfficeActivity
                                            // starts, so that the next screen can read it from the
                                            // session.
                                            towerSession.createTowerSession(
                                                bundle.getString("ID"),
                                                bundle.getString("SLUG"),
                                                bundle.getString("NAME"),
                                                photo,
                                                "true"
                                            )
                                            val intent = Intent(
                                                this@TowerActivity,
                                                OfficeActivity::class.java
                                            )
                                            intent.putExtra("SOURCE", "OFFICE")
                                            startActivity(intent)
                                            // Finishing here takes this screen off the back stack,
                                            // so Back from OfficeActivity does not return to the
                                            // tower list.
                                            finish()

                                        } else {
                                            // This reuses the intent that launched the activity
                                            // rather than a new one, so any extras it arrived with
                                            // go back to the caller along with NAME, SLUG and ID.
                                            val returnIntent = intent
                                            returnIntent.putExtra(
                                                "NAME",
                                                bundle.getString("NAME")
                                            )
                                            returnIntent.putExtra(
                                                "SLUG",
                                                bundle.getString("SLUG")
                                            )
                                            returnIntent.putExtra("ID", bundle.getString("ID"))
                                            setResult(Activity.RESULT_OK, returnIntent)
                                            finish()
                                        }

                                    }
                                })
                            recyclerView.adapter = locationAdapter
                        }
                    }
                } else {
                    try {
                        // The progress bar is hidden before parsing so that it also goes away when
                        // the error body cannot be read as JSON.
                        progressbar.visibility = View.GONE
                        // The server's error JSON is expected to carry a "detail" field; if that
                        // field is absent or the text is not JSON, the JSONException is only
                        // printed and no toast appears.
                        val jObjError = JSONObject(response?.errorBody()?.string())
                        customToast.createToast(jObjError.getString("detail"))

                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                }
            }

            override fun onFailure(call: Call<LocationModels>?, t: Throwable?) {
                // Only IOException, such as a lost connection, gets the no-connection toast; any
                // other throwable leaves the progress bar visible and shows nothing.
                if (t is IOException) {
                    progressbar.visibility = View.GONE
                    customToast.createToast(resources.getString(R.string.txtNoInternetConnection))
                }
            }
        })
    }
}
