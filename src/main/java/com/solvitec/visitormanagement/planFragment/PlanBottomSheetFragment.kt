/*
 * Shows a bottom sheet that lists the plans for the current location and hands the tapped plan
 * back to the target fragment. onCreateView calls init, which reads the session token, the
 * location session and the base URL. It then calls getAllPlans, which builds an OkHttp client with
 * a disk cache and two caching interceptors and runs a Retrofit call whose reply fills the
 * RecyclerView. A tap in the adapter goes to sendBackResult, which forwards the plan and dismisses
 * the sheet. init must run before getAllPlans, because token, baseURL and locationSession are only
 * set there.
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
import com.solvitec.visitormanagement.newHome.CustomBottomSheetFrag
import com.solvitec.visitormanagement.plan.PlansAdapter
import com.solvitec.visitormanagement.session.LocationSessions
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import java.io.File
import java.io.IOException

import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class PlanBottomSheetFragment : BottomSheetDialogFragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var progressbar: ProgressBar
    private lateinit var plansAdapter: PlansAdapter
    private lateinit var token: String
    private lateinit var customToast: CustomToast
    /**
     * Replaced as a whole by the list from each successful reply, and passed to the adapter as it
     * is.
     */
    internal var plansListModelList: ArrayList<PlanModelInBottomSheet.Results> = ArrayList()
    private lateinit var locationSession: LocationSessions
    private var baseURL = ""
    private var locationSlug = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view: View = inflater.inflate(R.layout.fragment_plan_bottom_sheet, container, false)
        init(view)
        recyclerView.layoutManager = LinearLayoutManager(context)

        // The slug comes from the location session that init created, so this line must stay after
        // init(view).
        locationSlug = locationSession.locationDetails["slug"].toString()

        // The whole listing URL, with the location slug as a query parameter, is given to Retrofit
        // as its base URL.
        getAllPlans("${baseURL}plans/listing/?location=${locationSlug}")


        return view
    }

    private fun init(view: View) {

        val userSession = UserSessions(context)
        val map = userSession.userDetails
        val key = map["key"]
        // token is assigned only when the user session holds a "key" entry, and it gets the "Token
        // " prefix.
        if (key != null) {
            token = "Token " + key
        }
        recyclerView = view.findViewById(R.id.recyclerView)
        progressbar = view.findViewById(R.id.progressBar)
        locationSession = LocationSessions(context)
        customToast = CustomToast(activity)

        val urlClass = URLClass(context)
        baseURL = urlClass.appUrl()


    }


    interface PassSelectedItem {
        /**
         * The empty default body lets an implementer compile without overriding selectedItem.
         */
        fun selectedItem(planModelInBottomSheet: PlanModelInBottomSheet.Results) {}
    }

    fun sendBackResult(planModelInBottomSheet: PlanModelInBottomSheet.Results) {
        // The fragment that set itself as target must implement PassSelectedItem, or this cast
        // throws ClassCastException before the sheet is dismissed.
        val listener: PassSelectedItem = targetFragment as PassSelectedItem
        listener.selectedItem(planModelInBottomSheet)
        dismiss()
    }

    private fun getAllPlans(url: String) {

        // If the fragment has no context, cache stays null and the client is built with no disk
        // cache.
        val cacheDir: File? = context?.cacheDir
        val cache: Cache? = if (cacheDir != null) {
            // 2 * 1024 * 1024 = 2,097,152 bytes of cache space under the app cache directory.
            Cache(cacheDir, 2 * 1024 * 1024)
        } else {
            null
        }

        val httpLoggingInterceptor = HttpLoggingInterceptor()
        // Full request and response bodies are logged only in debug builds.
        httpLoggingInterceptor.level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE

        val client = OkHttpClient.Builder()
            .cache(cache)
            .addInterceptor(httpLoggingInterceptor)
            .addNetworkInterceptor(provideCacheInterceptor())
            .addInterceptor(provideOfflineCacheInterceptor())
            .build()


        val retrofit = Retrofit.Builder()
            .baseUrl(url)
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()

        val api = retrofit.create(ApiRequests::class.java)

        val call = api.getAllPlans(token)

        call.enqueue(object : Callback<PlanModelInBottomSheet> {
            override fun onResponse(
                call: Call<PlanModelInBottomSheet>?,
                response: retrofit2.Response<PlanModelInBottomSheet>?
            ) {
                // The sheet may have been dismissed before the reply came.
                if (!isAdded) return

                // Only 200 and 201 count as success; every other code goes to the error-body
                // branch.
                if (response?.code() == 200 || response?.code() == 201) {

                    plansListModelList = response.body()?.resultsArrayList as ArrayList<PlanModelInBottomSheet.Results>

                    // An empty list shows a toast and never sets an adapter, so the RecyclerView
                    // stays empty.
                    if (plansListModelList.size == 0) {

                        customToast.createToast("No Plans in this location")
                        progressbar.visibility = View.GONE
                    } else {

                        progressbar.visibility = View.GONE
                        plansAdapter =
                            PlansAdapter(plansListModelList, context!!, object :
                                PlansAdapter.onItemCardClicked {
                                override fun onBtnClick(planModelInBottomSheet: PlanModelInBottomSheet.Results) {
                                    sendBackResult(planModelInBottomSheet)
                                }

                            })
                        recyclerView.adapter = plansAdapter

                    }
                } else {
                    try {
                        progressbar.visibility = View.GONE
                        // The error body is read as JSON and its "detail" string is shown. A body
                        // that is not JSON, or that lacks "detail", falls into the catch, so no
                        // toast is shown, but the progress bar is already hidden.
                        val jsonObject =
                            JSONObject(response?.errorBody()?.string())
                        customToast.createToast(jsonObject.getString("detail"))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<PlanModelInBottomSheet>?, t: Throwable?) {

                // Only IOException failures hide the progress bar and show the offline message.
                if (t is IOException) {
                    progressbar.visibility = View.GONE
                    customToast.createToast("The internet connection appears to be offline.")
                }
            }


        })
    }

    // Forces a cacheable Cache-Control header on responses that are missing one or forbid caching
    private fun provideCacheInterceptor(): Interceptor {


        return object : Interceptor {

            override fun intercept(chain: Interceptor.Chain): Response {

                val response =
                    chain.proceed(chain.request())

                val cacheControl = response.header("Cache-Control")

                // For example, a reply with "no-cache", or with no Cache-Control at all, is
                // rewritten to "public, max-age=50000", which keeps it fresh for about 13.9 hours.
                // A header such as "max-age=600" passes through unchanged.
                return if (cacheControl == null ||
                    cacheControl.contains("no-store") ||
                    cacheControl.contains("no-cache") ||
                    cacheControl.contains("must-revalidate") ||
                    cacheControl.contains("max-age=0")
                ) {
                    response
                        .newBuilder()
                        .header("Cache-Control", "public, max-age=" + 50000)
                        .build()
                } else {

                    response
                }

            }
        }
    }

    // When offline, serves requests from the cache only
    private fun provideOfflineCacheInterceptor(): Interceptor {

        return object : Interceptor {

            override fun intercept(chain: Interceptor.Chain): Response {

                var request = chain.request()

                // The connectivity check needs a context. Once the fragment is detached, the
                // request goes out unchanged.
                if (context != null) {
                    if (!NetworkUtil().isOnline(context!!)) {
                        // With only-if-cached, OkHttp answers from the cache or returns a 504
                        // without using the network. A 504 then reaches the non-200 branch of
                        // onResponse.
                        request = request
                            .newBuilder()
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
        // Replaces the default bottom sheet dialog with the custom one and passes in this
        // fragment's theme.
        return CustomBottomSheetFrag.CustomBottomSheet(context!!, theme)
    }


}
