/*
 * Shows a bottom sheet that lists the plans for the current location and reports the one the user
 * taps. onCreateView must call init first, because init loads the session token, views, location
 * session, toast helper and base URL. It then builds the listing URL from the location slug and
 * calls getAllPlans. getAllPlans sends the request through an OkHttp client that has a disk cache
 * and header-rewriting interceptors. The reply either fills the adapter or shows a toast, and a
 * tapped item goes to sendBackResult, which posts it on EventBus and closes the sheet.
 */
package com.solvitec.visitormanagement.planFragment

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solvitec.visitormanagement.ApiRequests
import com.solvitec.visitormanagement.BuildConfig
import com.solvitec.visitormanagement.R
import com.solvitec.visitormanagement.UserSessions
import com.solvitec.visitormanagement.helper.CustomToast
import com.solvitec.visitormanagement.helper.NetworkUtil
import com.solvitec.visitormanagement.helper.URLClass
import com.solvitec.visitormanagement.newGuest.Events
import com.solvitec.visitormanagement.newHome.CustomBottomSheetFrag
import com.solvitec.visitormanagement.plan.PlansAdapter
import com.solvitec.visitormanagement.session.LocationSessions
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import java.io.IOException

import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class PlanBottomSheetFragmentNew : BottomSheetDialogFragment() {
    lateinit var recyclerView: RecyclerView
    lateinit var plansAdapter: PlansAdapter
    internal var plansListModelList: ArrayList<PlanModelInBottomSheet.Results> = ArrayList()
    lateinit var progressbar : ProgressBar
    private lateinit var locationSession: LocationSessions
    lateinit var customToast: CustomToast
    /**
     * Set by init only when the user session holds a key; getAllPlans reads it, so a session key
     * must exist before the sheet opens.
     */
    private lateinit var token: String
    /**
     * Empty until init fills it from URLClass, so the listing URL must be built after init.
     */
    private var baseURL = ""
    private var locationSlug = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_plan_bottom_sheet, container, false)
        // Must run before the next lines, which read recyclerView, locationSession and baseURL set
        // here.
        init(view)
        recyclerView.layoutManager = LinearLayoutManager(context)
        // If the slug entry is missing, toString gives the text "null", and that text is sent as
        // the location.
        locationSlug = locationSession.locationDetails["slug"].toString()
        // For a slug of north, this requests baseURL followed by plans/listing/?location=north,
        // and getAllPlans uses that whole string as the Retrofit base URL.
        getAllPlans(baseURL + "plans/listing/?location=${locationSlug}")
        return view
    }

    private fun init(view: View) {
        val key = UserSessions(context).userDetails["key"]
        if (key != null) {
            // The server gets the key in the form "Token <key>" as the Authorization value passed
            // to getAllPlans.
            token = "Token " + key
        }
        recyclerView = view.findViewById(R.id.recyclerView)
        progressbar = view.findViewById(R.id.progressBar)
        locationSession = LocationSessions(context)
        customToast = CustomToast(activity)
        baseURL = URLClass(context).appUrl()
    }

    fun sendBackResult(planModelInBottomSheet: PlanModelInBottomSheet.Results) {
        // Post the selected plan to subscribers and close the sheet
        val result = Bundle()
        // SOURCE lets passBundle subscribers tell plan results apart from other bundles sent on
        // the same bus.
        result.putString("SOURCE", "PLANS")
        result.putSerializable("PLANS_RESULTS", planModelInBottomSheet)
        EventBus.getDefault().post(Events.passBundle(result))
        dismiss()
    }

    interface PassSelectedItem {
        fun selectedItem(planModelInBottomSheet: PlanModelInBottomSheet.Results) {
        }
    }

    private fun getAllPlans(url: String) {
        val cacheSize = 2 * 1024 * 1024 // 2 MiB
        // When the fragment has no context, myCache is null, and the client is built with no disk
        // cache.
        val myCache = context?.cacheDir?.let { Cache(it, cacheSize.toLong()) }
        val interceptor = HttpLoggingInterceptor()
        // Full request and response bodies are logged only in debug builds.
        interceptor.level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        // Application interceptors run in the order added, logging then offline. The network
        // interceptor runs only when a request really reaches the network, and it rewrites headers
        // before the cache stores the response.
        val okHttpClient = OkHttpClient.Builder().cache(myCache)
            .addInterceptor(interceptor).addNetworkInterceptor(provideCacheInterceptor())
            .addInterceptor(provideOfflineCacheInterceptor()).build()

        val retrofit = Retrofit.Builder()
            .baseUrl(url)
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClient)
            .build()

        val apiRequests = retrofit.create(ApiRequests::class.java)

        apiRequests.getAllPlans(token).enqueue(object : Callback<PlanModelInBottomSheet> {
            override fun onResponse(
                call: Call<PlanModelInBottomSheet>,
                response: retrofit2.Response<PlanModelInBottomSheet>
            ) {
                // The sheet may have been dismissed before the reply came.
                if (!isAdded) return
                // Only 200 and 201 count as success; any other code, including other 2xx, goes to
                // the error branch.
                if (response.code() == 200 || response.code() == 201) {
                    plansListModelList =
                        response.body()?.resultsArrayList as ArrayList<PlanModelInBottomSheet.Results>
                    // With an empty list no adapter is set, so the list stays blank and only the
                    // toast shows.
                    if (plansListModelList.size == 0) {
                        customToast.createToast("No Plans in this location")
                        progressbar.visibility = View.GONE
                    } else {
                        progressbar.visibility = View.GONE
                        plansAdapter = PlansAdapter(
                            plansListModelList,
                            context!!,
                            object : PlansAdapter.onItemCardClicked {
                                override fun onBtnClick(planModelInBottomSheet: PlanModelInBottomSheet.Results) {
                                    sendBackResult(planModelInBottomSheet)
                                }
                            }
                        )
                        recyclerView.adapter = plansAdapter
                    }
                } else {
                    try {
                        progressbar.visibility = View.GONE
                        val errors: String? = response.errorBody()?.string()
                        // The error body is read as JSON with a "detail" string; if it is not JSON
                        // or has no such key, the JSONException is caught and no toast is shown.
                        val jsonObject = JSONObject(errors)
                        customToast.createToast(jsonObject.getString("detail"))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<PlanModelInBottomSheet>, t: Throwable) {
                // Only IOException, such as no connection or a timeout, hides the spinner and
                // shows a message.
                when (t) {
                    is IOException -> {
                        progressbar.visibility = View.GONE
                        customToast.createToast("The internet connection appears to be offline.")
                    }
                }
            }
        })
    }

    private fun provideCacheInterceptor(): Interceptor {
        return object : Interceptor {
            @Throws(IOException::class)
            override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
                val response = chain.proceed(chain.request())

                // re-write response header to force use of cache
                val cacheControl: String? = response.header("Cache-Control")
                // A response is rewritten when it has no Cache-Control header or has one that
                // forbids reuse.
                return if (cacheControl == null ||
                    cacheControl.contains("no-store") ||
                    cacheControl.contains("no-cache") ||
                    cacheControl.contains("must-revalidate") ||
                    cacheControl.contains("max-age=0")
                ) {
                    // max-age is in seconds, so 10 * 5000 = 50000 s, about 13.9 hours, before a
                    // stored listing goes stale.
                    val cacheTime = 10 * 5000
                    response.newBuilder()
                        .header(
                            "Cache-Control",
                            "public, max-age=$cacheTime"
                        )
                        .build()
                } else {
                    // Responses that already allow caching keep their own header.
                    response
                }
            }
        }
    }

    private fun provideOfflineCacheInterceptor(): Interceptor {
        return object : Interceptor {
            @Throws(IOException::class)
            override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
                var request = chain.request()
                // When the fragment is detached there is no context, and the request goes out
                // unchanged.
                if (context != null) {

                    // Offline, only-if-cached makes OkHttp answer from the disk cache or, if
                    // nothing is stored, return a 504 without using the network; that 504 then
                    // reaches onResponse's error branch.
                    if (!NetworkUtil().isOnline(context!!)) {
                        request = request.newBuilder()
                            .header(
                                "Cache-Control",
                                "public, only-if-cached"
                            )
                            .build()
                    }
                }
                return chain.proceed(request)
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Needs an attached context, and uses the fragment's theme for the custom sheet.
        return CustomBottomSheetFrag.CustomBottomSheet(context!!, theme)
    }
}
