/*
 * Collects a guest's rating and written review and posts them, with a name and e-mail, to the
 * feedback endpoint of the current space domain. The name and e-mail come either from the typed
 * fields or from a member picked in a search dialog; picking a member hides the typed fields, and
 * the submit handler checks that visibility to choose the source. The member dialog searches as
 * the user types, and a passcode can unlock the full member list. initViews must run first,
 * because the domain, token and passcode it loads feed the suggestions, the request URL and the
 * unlock check.
 */
package com.solvitec.visitormanagement.feedback

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.RatingBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.amulyakhare.textdrawable.TextDrawable
import com.bumptech.glide.Glide
import com.solvitec.visitormanagement.ApiRequests
import com.solvitec.visitormanagement.BaseActivity
import com.solvitec.visitormanagement.BuildConfig
import com.solvitec.visitormanagement.CustomDialog
import com.solvitec.visitormanagement.R
import com.solvitec.visitormanagement.RestClient
import com.solvitec.visitormanagement.deliveries.DeliveryMembersAdapter
import com.solvitec.visitormanagement.deliveries.MemberModel
import com.solvitec.visitormanagement.helper.CheckEmptyString
import com.solvitec.visitormanagement.helper.RecyclerViewItemDecorator
import com.solvitec.visitormanagement.login.OnContentClickListener
import com.solvitec.visitormanagement.login.SignInSuggestionModel
import com.solvitec.visitormanagement.login.SuggestionAdapter
import com.solvitec.visitormanagement.session.PassCodeSession
import com.rengwuxian.materialedittext.MaterialEditText

import java.io.IOException
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

import kotlinx.android.synthetic.main.activity_share_feed_back.*

import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ShareFeedBackActivity : BaseActivity(), OnContentClickListener<SignInSuggestionModel>,
    DeliveryMembersAdapter.OnItemViewClickListener {
    lateinit var metSearch: MaterialEditText
    /**
     * Time of the last accepted submit tap, in elapsedRealtime milliseconds, used to drop repeat
     * taps.
     */
    private var mLastClickTime: Long = 0
    /**
     * Whole-star rating sent as text; it starts at "5", the same value the success dialog resets
     * the bar to.
     */
    private var userRating: String = "5"
    /**
     * Rebuilt on each opening of the member search, and dismissed when a member is picked, so a
     * pick must follow searchHostDetails.
     */
    private lateinit var dialog: Dialog
    private var token = ""
    private var domainName = ""
    /**
     * Kept across dialog openings; true after a correct passcode until the list is locked again.
     */
    var isUnlocked = false
    var userPassCode = ""
    lateinit var deliveryMemberAdapter: DeliveryMembersAdapter
    lateinit var recyclerView: RecyclerView
    /**
     * Holds the latest non-null member listing; getMemberFromServer replaces it and the lock
     * branch reuses it.
     */
    var deliveryMemberList = ArrayList<MemberModel.Results>()

    //Guest Details
    private var userName = ""
    /**
     * Hold a chosen member's details until the typed fields are shown again, when the submit
     * handler overwrites them from the inputs.
     */
    private var userEmailAddress = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme()
        setContentView(R.layout.activity_share_feed_back)
        initViews()
        iv_back.setOnClickListener { finish() }
        tv_title.text = resources.getString(R.string.feedback)

        //Rating
        ratingBar.onRatingBarChangeListener =
            RatingBar.OnRatingBarChangeListener { ratingBar, rating, fromUser ->
                userRating = rating.toInt().toString()
            }
        met_description.setOnTouchListener(View.OnTouchListener { v, event ->
            if (v.id == R.id.met_description) {
                // Stops the scrolling parent from taking the drag, so a long description scrolls
                // inside its own field; the grab is released on ACTION_UP.
                v.parent.requestDisallowInterceptTouchEvent(true)
                when (event.action and MotionEvent.ACTION_MASK) {
                    MotionEvent.ACTION_UP -> v.parent.requestDisallowInterceptTouchEvent(false)
                }
            }
            // Returning false leaves normal text editing and cursor handling to the field.
            false
        })


        btn.setOnClickListener {
            // Taps less than a second after the last accepted one are ignored: an accepted tap at
            // 5000 ms blocks one at 5800 ms, and one at 6000 ms goes through.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return@setOnClickListener
            }
            mLastClickTime = SystemClock.elapsedRealtime()

            // A chosen member's name and e-mail are kept; the typed fields are hidden then.
            if (invited_by_layout.visibility != View.VISIBLE) {
                userName = met_name.text.toString().trim()
                userEmailAddress = met_email_add.text.toString().trim()
            }
            val description = met_description.text.toString().trim()


            val feedBackDetails: HashMap<String, String> = HashMap()
            feedBackDetails["name"] = userName
            feedBackDetails["email"] = userEmailAddress
            feedBackDetails["rating"] = userRating
            feedBackDetails["review"] = description

            // The label is blanked while the spinner shows; every handled outcome of addFeedBack
            // puts it back.
            btn.text = ""
            progressbar.visibility = View.VISIBLE
            addFeedBack(feedBackDetails)
        }

        rv_suggestion.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rv_suggestion.addItemDecoration(RecyclerViewItemDecorator(12, 0))
        // Must run after initViews, since the first three suffixes are built from domainName.
        suggestionViews()

        tv_select_member.setOnClickListener {
            searchHostDetails()
        }

        iv_clear_host.setOnClickListener {
            // Undoing a selection shows the typed fields again, so the next submit reads name and
            // e-mail from them rather than from the member.
            invited_by_layout.visibility = View.GONE
            user_name_field.visibility = View.VISIBLE
            email_field.visibility = View.VISIBLE
            rv_suggestion.visibility = View.VISIBLE
            tv_select_member.text = "Are you a member?"
        }
    }

    // Data Assign
    private fun initViews() {
        //User Token
        val userDetails = userSessions.userDetails
        val key = userDetails["key"]
        if (key != null) {
            // With no stored key the token stays empty and the request goes out with that empty
            // value.
            token = "Token $key"
        }

        //Domain Name
        val appUrlList = appUrlSession.appUrlStatus
        // A missing entry becomes the text "null", which then ends up in the URLs and suggestions.
        domainName = appUrlList["spaceDomainGuest"].toString()

        //User PassCode
        passCodeSession = PassCodeSession(this@ShareFeedBackActivity)
        // Also "null" when no passcode is stored; the unlock check compares the entered code to
        // this text.
        userPassCode = passCodeSession.userDetails["pass"].toString()

        //Text
        btn.text = resources.getString(R.string.txtShareFeedBack)

    }

    private fun addFeedBack(feedBackDetails: HashMap<String, String>) {
        // The domain is put into the path, so each space posts to its own feedback route.
        val BASE_URL = "https://api.feedbackhost.example/$domainName/api/v1/guests/feedback/"
        val interceptor = HttpLoggingInterceptor()
        // Bodies are logged only in debug builds, and the Authorization header is masked in those
        // logs.
        interceptor.level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        interceptor.redactHeader("Authorization")
        // A new client and Retrofit instance are built on each submission, separate from
        // RestClient.
        val client = OkHttpClient.Builder().addInterceptor(interceptor).build()

        val retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()
        val apiService = retrofit.create(ApiRequests::class.java)

        // bookPlan is handed the full URL, the token and the field map.
        apiService.bookPlan(BASE_URL, token, feedBackDetails)
            .enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    // A 2xx body is read as JSON with a "detail" message and an "error" flag; a
                    // non-2xx reply only restores the button.
                    if (response.isSuccessful && response.body() != null) {
                        val result = response.body()!!.string()
                        val jsonObject = JSONObject(result)
                        val mData = jsonObject.getString("detail")
                        val error = jsonObject.getBoolean("error")

                        // error false leads to the success dialog with the server's message, true
                        // to a toast with the same text.
                        if (!error) {
                            progressbar.visibility = View.GONE
                            btn.text = resources.getString(R.string.txtShareFeedBack)
                            successDialog(mData)
                        } else {
                            progressbar.visibility = View.GONE
                            btn.text = resources.getString(R.string.txtShareFeedBack)
                            customToast.createToast(mData)
                        }
                    } else {
                        progressbar.visibility = View.GONE
                        btn.text = resources.getString(R.string.txtShareFeedBack)
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    // Only an IOException shows the offline toast and restores the button and
                    // spinner.
                    if (t is IOException) {
                        customToast.createToast("The internet connection appears to be offline.")
                        progressbar.visibility = View.GONE
                        btn.text = resources.getString(R.string.txtShareFeedBack)
                    }
                }
            })
    }

    private fun successDialog(mData: String) {
        // The success overlay stays up behind the dialog until OK is pressed.
        success_View.visibility = View.VISIBLE
        btn.text = resources.getString(R.string.txtShareFeedBack)

        val alertBuilder: AlertDialog.Builder = AlertDialog.Builder(this, R.style.DialogTheme)
        val factory = LayoutInflater.from(this)
        val entryView = factory.inflate(R.layout.custom_dialog_view, null)

        alertBuilder.setView(entryView)
        // Not cancelable, so OK is the only way out, and it always ends the activity.
        alertBuilder.setCancelable(false)

        val message = entryView.findViewById<TextView>(R.id.message)
        message.text = mData

        val btnOkay: TextView = entryView.findViewById(R.id.btn_okay)

        // Alert Box Show
        val alertDialog: AlertDialog = alertBuilder.create()
        alertDialog.show()

        //Okay Button
        btnOkay.setOnClickListener {
            // The form is reset to an empty description and five stars before finish closes the
            // screen.
            alertDialog.dismiss()
            met_description.setText("")
            ratingBar.rating = 5.0F
            success_View.visibility = View.GONE
            btnOkay.text = resources.getString(R.string.txtShareFeedBack)
            this.finish()
        }
    }

    private fun suggestionViews() {
        val list = ArrayList<SignInSuggestionModel>()
        // With a domain of "acme" these three read "@acme.com", "@acme.in" and "@acme.co.in".
        list.add(SignInSuggestionModel("@$domainName.com"))
        list.add(SignInSuggestionModel("@$domainName.in"))
        list.add(SignInSuggestionModel("@$domainName.co.in"))
        list.add(SignInSuggestionModel("@gmail.com"))
        list.add(SignInSuggestionModel("@outlook.com"))
        list.add(SignInSuggestionModel("@yahoo.com"))
        list.add(SignInSuggestionModel("@yahoo.co.in"))
        list.add(SignInSuggestionModel("@icloud.com"))
        list.add(SignInSuggestionModel("@yandex.com"))

        // This activity receives the chip taps through onContentClickListener.
        val suggestionAdapter = SuggestionAdapter(list, this@ShareFeedBackActivity)
        rv_suggestion.adapter = suggestionAdapter
    }

    override fun onContentClickListener(model: SignInSuggestionModel, position: Int) {
        if (met_email_add != null) {
            if (!met_email_add.text.toString().trim().contains("@")) {
                met_email_add.append(model.name)
            }
        }
    }

    //Search Host
    private fun searchHostDetails() {
        dialog = Dialog(this, R.style.MaterialDialogTheme)
        dialog.setContentView(R.layout.activity_member_search_dialog)

        //Position dialog at the top
        val window: Window? = dialog.window
        // wlp.y is a pixel offset, so the dialog sits 72 px below the top edge.
        val wlp: WindowManager.LayoutParams = dialog.window!!.attributes
        wlp.gravity = Gravity.TOP
        wlp.y = 72
        window?.attributes = wlp
        window?.decorView?.setBackgroundResource(android.R.color.transparent)

        //Close
        dialog.findViewById<TextView>(R.id.close).setOnClickListener {
            dialog.dismiss()
        }

        val viewDeliveries = dialog.findViewById<TextView>(R.id.view_deliveries)

        // recyclerView and metSearch are rebound to the new dialog's views each time, so
        // getMemberFromServer fills the list that is showing.
        recyclerView = dialog.findViewById(R.id.rv_search)
        recyclerView.layoutManager = LinearLayoutManager(this)

        //For Search
        metSearch = dialog.findViewById(R.id.met_search)
        metSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, p1: Int, p2: Int, p3: Int) {
            }

            override fun afterTextChanged(charSequence: Editable) {
                // Empty text hides the list but still sends a request below.
                val visibility: Int = if (charSequence.isEmpty()) View.GONE else View.VISIBLE
                recyclerView.visibility = visibility

                // Each edit sends a query with the raw text, so typing "jo" requests
                // members/listing/?term=jo.
                val ROOT_URL = "${this@ShareFeedBackActivity.baseURL}members/listing/?term=$charSequence"
                getMemberFromServer(ROOT_URL)
            }
        })

        //Lock / unlock the member list
        viewDeliveries.setOnClickListener {
            // Locking hides the list and reattaches the last fetched members; clearing the text
            // then fires afterTextChanged, which hides the list again and queries with an empty
            // term.
            if (isUnlocked) {
                isUnlocked = false
                viewDeliveries.text = resources.getString(R.string.txtUnlockList)
                recyclerView.visibility = View.GONE
                if (deliveryMemberList.size > 0) {
                    deliveryMemberAdapter = DeliveryMembersAdapter(deliveryMemberList, this@ShareFeedBackActivity)
                    recyclerView.adapter = deliveryMemberAdapter
                }
                metSearch.clearFocus()
                metSearch.setText("")
            } else {
                // While locked, a tap asks for the passcode before anything is loaded.
                this@ShareFeedBackActivity.customDialog.requestCallBackDialog(object : CustomDialog.AlertDialogCallback {
                    override fun buttonPressed(decision: String, code: String?) {
                        if (decision == "UNLOCK") {
                            // A matching code fetches the listing with no term, relabels the
                            // button and closes the prompt; a wrong code leaves the prompt open
                            // with a toast.
                            if (code == userPassCode) {
                                isUnlocked = true
                                this@ShareFeedBackActivity.getMemberFromServer(
                                    "${this@ShareFeedBackActivity.baseURL}members/listing/"
                                )
                                viewDeliveries.text = this@ShareFeedBackActivity.resources.getString(R.string.txtLockList)
                                this@ShareFeedBackActivity.customDialog.dismissAlertDialog()
                            } else {
                                this@ShareFeedBackActivity.customToast.createToast("Invalid Passcode")
                            }
                        } else {
                            // Any decision other than "UNLOCK" just closes the prompt.
                            this@ShareFeedBackActivity.customDialog.dismissAlertDialog()
                        }
                    }
                }, "Enter passcode to view hosts")
            }
        }
        dialog.show()
    }

    /**
     * Member Details
     */
    fun getMemberFromServer(url: String) {
        // Uses the shared RestClient rather than the per-call client of addFeedBack.
        val apiInterface = RestClient.getClient(this@ShareFeedBackActivity).create(ApiRequests::class.java)

        apiInterface.getMembersFromUrl(url).enqueue(object : Callback<MemberModel> {
            override fun onResponse(call: Call<MemberModel>, response: Response<MemberModel>) {
                if (response.isSuccessful && response.body() != null) {
                    // Any successful non-null body replaces the stored list, even an empty one.
                    deliveryMemberList = response.body()!!.resultArrayList
                    // The adapter is swapped only for a non-empty result, so an empty reply leaves
                    // the earlier rows on screen.
                    if (deliveryMemberList.size > 0) {
                        deliveryMemberAdapter = DeliveryMembersAdapter(deliveryMemberList, this@ShareFeedBackActivity)
                        recyclerView.adapter = deliveryMemberAdapter
                    }
                }
            }

            // Failures are ignored; the list keeps what it showed before.
            override fun onFailure(call: Call<MemberModel>, t: Throwable) {}
        })
    }

    // Details of Host
    override fun onItemClickListenerInAdapter(model: MemberModel.Results) {
        // Picking a member closes the search and swaps the typed name and e-mail fields for the
        // member card.
        dialog.dismiss()

        val memberName = model.name
        val userEmail = model.email
        val userPhoto = model.photo
        val userId = model.id

        tv_select_member.text = "Selected Member"
        invited_by_layout.visibility = View.VISIBLE
        tv_invited_by_name.text = memberName
        tv_invited_by_email.text = userEmail
        user_name_field.visibility = View.GONE
        email_field.visibility = View.GONE
        rv_suggestion.visibility = View.GONE

        // Values are copied only when checkString does not give "null"; otherwise userName and
        // userEmailAddress keep what they held before.
        if ((CheckEmptyString.checkString(model.name) != "null")) {
            userName = model.name!!
        }

        if ((CheckEmptyString.checkString(model.email) != "null")) {
            userEmailAddress = model.email!!
        }

        // Without a photo, a round badge shows the first letter of the name in upper case, so a
        // name starting with "a" shows "A"; an absent name gives an empty badge.
        if ((CheckEmptyString.checkString(userPhoto) == "null")) {
            val drawable = TextDrawable.builder().beginConfig()
                .withBorder(1).textColor(ContextCompat.getColor(this@ShareFeedBackActivity, R.color.colorBlack)).fontSize(40)
                .endConfig()
                .buildRound(
                    memberName.orEmpty().take(1).uppercase(Locale.getDefault()), ContextCompat.getColor(
                        this@ShareFeedBackActivity, R.color.colorLightBlue
                    )
                )
            iv_invited_by_guest_photo.setImageDrawable(drawable)
        } else {
            // A photo value is handed to Glide, which loads it into the card's image.
            Glide.with(this).load(userPhoto).into(iv_invited_by_guest_photo)
        }
    }
}
