/*
 * Lists upcoming check-ins for the current location. onCreate binds the views, builds the auth
 * token from the saved login key, reads the location slug and starts the request.
 * getUpcomingCheckIns then builds a Retrofit client and sends token and slug asynchronously. A
 * successful reply installs a new UpcomingCheckInsAdapter or shows the empty message. An error
 * reply toasts the server's "detail" text, and a network failure toasts an offline message.
 * UpcomingCheckInsAdapter renders each result as a name, a date-and-time line and an optional plan
 * or event line.
 */
package com.solvitec.visitormanagement.upcomingcheckin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solvitec.visitormanagement.BuildConfig
import com.solvitec.visitormanagement.ApiRequests
import com.solvitec.visitormanagement.BaseActivity
import com.solvitec.visitormanagement.R

import java.io.IOException

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Lists the guests expected at the selected location, from getUpcomingCheckInResults. Opened from
 * AccountActivity after the passcode check.
 */
class UpcomingCheckInsActivity : BaseActivity() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var txtNoInfo: TextView
    /**
     * This stays null when no login key is saved. A key "abc" gives "Token abc".
     */
    private var token: String? = null
    private var locationSlug = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme()
        setContentView(R.layout.activity_upcoming_check_ins)
        recyclerView = findViewById(R.id.recyclerView)
        progressBar = findViewById(R.id.progressBar)
        txtNoInfo = findViewById(R.id.txtNoInfo)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_title).text = "Upcoming Check Ins"
        recyclerView.layoutManager = LinearLayoutManager(this)

        val key = userSessions.getUserDetails()["key"]
        if (key != null) {
            token = "Token $key"
        }
        // toString() on a missing entry yields the text "null", not an empty string.
        locationSlug = locationSessions.getLocationDetails()["slug"].toString()
        getUpcomingCheckIns()
    }

    private fun getUpcomingCheckIns() {
        // The endpoint path is not in the code (ApiRequests has @GET(" ")); "guests/upcoming/" is
        // an assumed path beside "guests/checkedin/".
        val url = baseURL + "guests/upcoming/"
        // Bodies are logged only in debug builds, and redactHeader masks the token in those logs.
        val loggingInterceptor = HttpLoggingInterceptor().setLevel(if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE)
        loggingInterceptor.redactHeader("Authorization")
        // A new client is built on every call. The base URL is the full endpoint and ends with
        // "/", which Retrofit requires.
        val retrofit = Retrofit.Builder()
            .baseUrl(url)
            .addConverterFactory(GsonConverterFactory.create())
            .client(OkHttpClient.Builder().addInterceptor(loggingInterceptor).build())
            .build()

        val api = retrofit.create(ApiRequests::class.java)
        // Both callbacks hide the spinner again, so it never stays after a reply or failure.
        progressBar.visibility = View.VISIBLE
        api.getUpcomingCheckInResults(token, locationSlug).enqueue(object : Callback<UpcomingCheckInModel?> {
            override fun onResponse(call: Call<UpcomingCheckInModel?>, response: Response<UpcomingCheckInModel?>) {
                progressBar.visibility = View.GONE
                if (response.isSuccessful) {
                    // A null body is treated as an empty list and so shows the empty message.
                    val list = response.body()?.resultsList ?: ArrayList()
                    if (list.size > 0) {
                        txtNoInfo.visibility = View.GONE
                        recyclerView.adapter = UpcomingCheckInsAdapter(list)
                    } else {
                        txtNoInfo.visibility = View.VISIBLE
                        txtNoInfo.text = "There are no upcoming check ins."
                    }
                } else {
                    try {
                        // !! throws when there is no error body. The catch swallows that, bad JSON
                        // and a missing "detail" key, and no toast appears in those cases.
                        val jObjError = JSONObject(response.errorBody()?.string()!!)
                        customToast.createToast(jObjError.getString("detail"))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<UpcomingCheckInModel?>, t: Throwable) {
                progressBar.visibility = View.GONE
                // Only I/O failures get a toast. Other throwables, such as conversion errors, just
                // hide the spinner.
                if (t is IOException) {
                    customToast.createToast("The internet connection appears to be offline.")
                }
            }
        })
    }
}

/**
 * One row per upcoming check-in: guest name, visit date and time, and the plan or event if any.
 */
class UpcomingCheckInsAdapter(private val mList: ArrayList<UpcomingCheckInModel.Results>) :
    RecyclerView.Adapter<UpcomingCheckInsAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.adapter_upcoming_check_in_row_layout, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.bindItem(mList[position])
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindItem(model: UpcomingCheckInModel.Results) {
            itemView.findViewById<TextView>(R.id.tv_name).text = model.guest?.name
            itemView.findViewById<TextView>(R.id.tv_time).text =
                listOfNotNull(model.date_of_visit, model.time_of_visit).joinToString(" ")
            // A plan name wins over an event name. When neither is present, the line is hidden.
            val detail = model.plan?.name ?: model.event?.name
            val tvDescription = itemView.findViewById<TextView>(R.id.tv_description)
            tvDescription.visibility = if (detail == null) View.GONE else View.VISIBLE
            tvDescription.text = detail
        }
    }
}
