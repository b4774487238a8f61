/*
 * Screen that fetches the plans for the current location and shows them in a grid. onCreate first
 * calls init, which reads the location slug and name and the user key from the session maps and
 * builds the base URL. It then sets the grid column count from orientation and screen size, and
 * finally getAllPlans starts an asynchronous Retrofit call. Its callback either attaches a
 * ViewPlansAdapter, shows the no-plans text, or shows the server's "detail" message or an offline
 * message in a toast.
 */
package com.solvitec.visitormanagement.plan

import android.content.res.Configuration
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solvitec.visitormanagement.ApiRequests
import com.solvitec.visitormanagement.BaseActivity
import com.solvitec.visitormanagement.BuildConfig
import com.solvitec.visitormanagement.R
import com.solvitec.visitormanagement.helper.CheckScreenSize
import com.solvitec.visitormanagement.helper.RecyclerViewItemDecorator
import com.solvitec.visitormanagement.helper.URLClass

import android.os.Bundle

import java.io.IOException

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ViewPlansActivity : BaseActivity() {

    /**
     * Replaced as a whole by the list from a successful response, not appended to.
     */
    internal var plansModelList =  ArrayList<PlanModel.planResults>()

    private lateinit var viewPlansAdapter : ViewPlansAdapter

    private var baseUrl : String = ""
    /**
     * Stays null when the session has no key, and is passed to the request either way.
     */
    private var token : String ?= null
    private var locationSlug: String ?= null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme()
        setContentView(R.layout.activity_view_plans)

        // Must run before getAllPlans, because it sets baseUrl, locationSlug and token, which the
        // request uses.
        init()

        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }

        // Landscape gives 4 columns, and portrait gives 1 on "normal" or "small" screens and 3 on
        // other sizes. For example, a portrait device that CheckScreenSize reports as "large" gets
        // 3 columns.
        val columns:Int = when (resources.configuration.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> 4
            Configuration.ORIENTATION_PORTRAIT -> {
                if(CheckScreenSize.getSizeName(this)=="normal" || CheckScreenSize.getSizeName(this)=="small"){
                    1
                }else{
                    3
                }
            }
            else -> 0
        }

        findViewById<RecyclerView>(R.id.rv_plans).layoutManager = GridLayoutManager(this,columns)
        findViewById<RecyclerView>(R.id.rv_plans).addItemDecoration(RecyclerViewItemDecorator(12,2))

        getAllPlans()

    }

    private fun getAllPlans() {
        // The location slug is placed in the base URL string itself, after the plans/ path.
        val retrofit = Retrofit.Builder()
            .baseUrl("${baseUrl}plans/?location=$locationSlug")
            .addConverterFactory(GsonConverterFactory.create())
            .client(
                OkHttpClient.Builder()
                    .addInterceptor(HttpLoggingInterceptor().setLevel(if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE)
                        .also { it.redactHeader("Authorization") })
                    .build()
            ).build()

        val apiCall: ApiRequests = retrofit.create(ApiRequests::class.java)

        val call: Call<PlanModel> = apiCall.getSingleResourceTypesPlan(
            token,
            "enabled",
            "app"
        )

        call.enqueue(object : Callback<PlanModel> {
            override fun onResponse(
                call: Call<PlanModel>,
                response: Response<PlanModel>
            ) {
                // Only 200 and 201 count as success. Any other code goes to the error branch,
                // which expects a JSON body with a "detail" field.
                if (response.code() == 200 || response.code() == 201) {
                    plansModelList = response.body()?.plansResultList as ArrayList<PlanModel.planResults>
                    // With an empty list no adapter is attached, and only the no-plans message is
                    // shown.
                    if(plansModelList.size == 0 )
                    {
                        findViewById<ProgressBar>(R.id.pb_plans).visibility = View.GONE
                        findViewById<TextView>(R.id.tv_no_plans).visibility = View.VISIBLE
                    }else{
                        findViewById<TextView>(R.id.tv_no_plans).visibility = View.GONE
                        findViewById<ProgressBar>(R.id.pb_plans).visibility = View.GONE
                        viewPlansAdapter = ViewPlansAdapter(plansModelList)
                        findViewById<RecyclerView>(R.id.rv_plans).adapter = viewPlansAdapter
                    }
                } else{
                    try {
                        findViewById<ProgressBar>(R.id.pb_plans).visibility = View.GONE
                        val jsonObject : JSONObject
                        // If the error body cannot be parsed or lacks "detail", the JSONException
                        // is caught. The progress bar is already hidden by then, and no toast
                        // appears.
                        jsonObject = JSONObject(response.errorBody()?.string())
                        customToast.createToast("" + jsonObject.getString("detail"))

                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
            override fun onFailure(call: Call<PlanModel>, t: Throwable) {
                // Only IOException failures change the screen. For any other Throwable, the
                // progress bar stays visible and no message is shown.
                if(t is IOException){
                    findViewById<ProgressBar>(R.id.pb_plans).visibility = View.GONE
                    customToast.createToast("The internet connection appears to be offline.")
                }
            }
        })
    }

    private fun init() {
        // The slug and name come from the location session map. The name fills both the title and
        // the empty-list text.
        locationSlug = locationSessions.locationDetails["slug"]
        val locationName: String? = locationSessions.locationDetails["name"]
        findViewById<TextView>(R.id.tv_title).text = "Plans @ $locationName"
        findViewById<TextView>(R.id.tv_no_plans).text = "There are no plans available at $locationName"
        baseUrl = URLClass(this).appUrl()

        // The header value is the word Token, a space, then the stored key. For example, the key
        // k1 gives "Token k1".
        if (userSessions.userDetails["key"] != null) {
            token = "Token ${userSessions.userDetails["key"]}"
        }
    }
}
