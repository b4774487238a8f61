/*
 * Collects a visitor's name, email, star rating and review text from a form and posts them as a
 * feedback request, then shows a success dialog or a toast depending on the server's JSON reply.
 * onCreateView inflates the layout, and initViews binds the widgets and reads the auth token and
 * space domain from stored sessions. The send button then builds a field map, which addFeedBack
 * submits asynchronously through Retrofit. While a request runs, the button text is cleared and a
 * progress bar is shown until a callback puts them back. After a success, the dialog's Okay button
 * clears the form and resets the rating to five stars.
 */
package com.solvitec.visitormanagement.bottomFragments

import android.app.AlertDialog
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.solvitec.visitormanagement.ApiRequests
import com.solvitec.visitormanagement.BuildConfig
import com.solvitec.visitormanagement.R
import com.solvitec.visitormanagement.UserSessions
import com.solvitec.visitormanagement.helper.CustomToast
import com.solvitec.visitormanagement.session.AppUrlSession
import com.rengwuxian.materialedittext.MaterialEditText

import java.io.IOException

import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class FeedBacksFragment : Fragment() {

    private lateinit var customToast: CustomToast

    /**
     * Elapsed-realtime milliseconds of the last accepted send tap, used to drop taps that come
     * within 1000 ms of it.
     */
    private var mLastClickTime: Long = 0

    private lateinit var btnAddFeedBack: Button
    private lateinit var successView: View
    private lateinit var metName: MaterialEditText
    private lateinit var metEmailAddress: MaterialEditText
    private lateinit var metDescription: MaterialEditText
    private lateinit var ratingBar: RatingBar
    private lateinit var btn_progress_bar: ProgressBar
    /**
     * Kept as a string because the request map is String to String, and it starts at "5" to match
     * the full-star reset in successDialog.
     */
    private var userRating = "5"
    /**
     * Stays empty when no session key is stored; otherwise it is "Token " followed by the key and
     * is passed with every submission.
     */
    private var token: String = ""
    /**
     * Filled from the "spaceDomainGuest" entry, where a missing entry becomes the text "null"
     * through toString.
     */
    private var domainName: String = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_feed_backs, container, false)
        initViews(view)

        // toInt truncates the rating, so a 3.5-star value is sent as "3".
        ratingBar.setOnRatingBarChangeListener { ratingBar, fl, b ->
            userRating = fl.toInt().toString()
        }
        // To make our txt_view can be scrollable
        metDescription.setOnTouchListener { v, event ->
            if (v.id == R.id.met_description) {
                // Stops the enclosing scroll container from stealing the gesture, so the
                // multi-line description field can scroll its own text.
                v.parent.requestDisallowInterceptTouchEvent(true)
                // Masking strips the pointer-index bits, so the ACTION_UP comparison still matches
                // during multi-touch.
                when (event.action and MotionEvent.ACTION_MASK) {
                    MotionEvent.ACTION_UP -> v.parent.requestDisallowInterceptTouchEvent(false)
                }
            }
            // Returning false leaves the event unconsumed, so the edit field still handles cursor
            // placement and scrolling itself.
            false
        }

        btnAddFeedBack.setOnClickListener {
            // preventing double, using threshold of 1000 ms
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return@setOnClickListener
            }
            // The timestamp changes only on accepted taps, so with taps at 5000 and 5600 ms the
            // second is dropped because 600 < 1000.
            mLastClickTime = SystemClock.elapsedRealtime()

            val name = metName.text.toString().trim()
            val email = metEmailAddress.text.toString().trim()
            val comment = metDescription.text.toString().trim()

            // Fields go in trimmed with no validation, so blank inputs are sent as empty strings.
            val feedBackDetails = HashMap<String, String>()
            feedBackDetails["name"] = name
            feedBackDetails["email"] = email
            feedBackDetails["rating"] = userRating
            feedBackDetails["review"] = comment

            btn_progress_bar.visibility = View.VISIBLE
            btnAddFeedBack.text = ""
            addFeedBack(feedBackDetails)
        }
        return view
    }

    private fun initViews(view: View?) {
        customToast = CustomToast(context)
        // The !! throws if the view is null, which onCreateView never passes because it always
        // hands in the freshly inflated layout.
        btn_progress_bar = view!!.findViewById(R.id.progressbar)
        btn_progress_bar.visibility = View.GONE
        ratingBar = view.findViewById(R.id.ratingBar)
        metDescription = view.findViewById(R.id.met_description)
        metName = view.findViewById(R.id.met_name)
        metEmailAddress = view.findViewById(R.id.met_email_address)
        btnAddFeedBack = view.findViewById(R.id.btn)
        successView = view.findViewById(R.id.success_View)
        btnAddFeedBack.text = "Send Feedback"

        val userSessions = UserSessions(context)
        val userDetails = userSessions.userDetails
        val key = userDetails["key"]
        if (key != null) {
            token = "Token $key"
        }

        val appUrlSession = AppUrlSession(context)
        val url = appUrlSession.appUrlStatus
        val spaceName = url["spaceDomainGuest"]
        domainName = spaceName.toString()
    }

    private fun addFeedBack(feedBackDetails: HashMap<String, String>) {
        // The domain is part of the path, and the same string serves as both Retrofit's base URL,
        // which must end in "/", and the per-call URL.
        val baseUrl = "https://api.visitordesk.example/$domainName/api/v1/guests/feedback/"

        // A fresh client is built for each submission, and it logs full bodies only in debug
        // builds.
        val client = OkHttpClient.Builder()
            .addInterceptor(HttpLoggingInterceptor().setLevel(if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE))
            .build()

        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()

        val service = retrofit.create(ApiRequests::class.java)
        val call = service.bookPlan(baseUrl, token, feedBackDetails)

        // Retrofit delivers these callbacks on Android's main thread, which lets them update the
        // views directly.
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful) {
                    val responseData = response.body()

                    // The reply must be a JSON object with a "detail" string and an "error"
                    // boolean, because getString and getBoolean throw if either key is missing.
                    val jsonObject = JSONObject(responseData?.string())


                    val message = jsonObject.getString("detail")
                    val error = jsonObject.getBoolean("error")

                    if (!error) {
                        btn_progress_bar.visibility = View.GONE
                        btnAddFeedBack.text = "Send Feedback"
                        successDialog(message)
                    } else {
                        btn_progress_bar.visibility = View.GONE
                        btnAddFeedBack.text = "Send Feedback"
                        customToast.createToast(message)
                    }
                } else {
                    // Non-2xx responses only restore the button, and no message is shown.
                    btn_progress_bar.visibility = View.GONE
                    btnAddFeedBack.text = "Send Feedback"
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                // Only IOException, meaning network failure, gets a toast and a button reset.
                when (t) {
                    is IOException -> {
                        customToast.createToast("The internet connection appears to be offline.")
                        btn_progress_bar.visibility = View.GONE
                        btnAddFeedBack.text = "Send Feedback"
                    }
                }
            }
        })
    }

    private fun successDialog(message: String) {
        successView.visibility = View.VISIBLE
        // The success view replaces the button, so no second send is possible until the dialog is
        // acknowledged.
        btnAddFeedBack.visibility = View.GONE

        val builder = AlertDialog.Builder(context, R.style.DialogTheme)
        val inflater = LayoutInflater.from(context)
        val dialogLayout: View = inflater.inflate(R.layout.custom_dialog_view, null, false)
        builder.setView(dialogLayout)
        // Non-cancelable, so Okay is the only way out and the form reset below always runs.
        builder.setCancelable(false)

        val textMessage: TextView = dialogLayout.findViewById(R.id.tvMessage)
        textMessage.text = message
        val btnOkay: TextView = dialogLayout.findViewById(R.id.btn_okay)

        val alertDialog = builder.create()
        alertDialog.show()

        // Clear the fields and reset the rating
        btnOkay.setOnClickListener {
            alertDialog.dismiss()
            metDescription.setText("")
            metEmailAddress.setText("")
            metName.setText("")
            ratingBar.rating = 5.0F
            successView.visibility = View.GONE
            // Brings the button back, ready for a new submission.
            btnAddFeedBack.visibility = View.VISIBLE
        }
    }

}
