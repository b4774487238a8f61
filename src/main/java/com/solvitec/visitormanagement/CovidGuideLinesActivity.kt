/*
 * Gates a visitor flow behind a guidelines consent screen. onCreate reads the SOURCE extra to
 * decide what data to keep, fills a liability notice with the space name from AppUrlSession, and
 * tracks both radio buttons in local flags. Pressing btnAgree forwards the source, both flags and
 * the kept bundle to the next screen, or shows a toast while agree is unchecked.
 */
package com.solvitec.visitormanagement

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast

import com.solvitec.visitormanagement.alreadyMemberCheckIn.AlreadyCheckedInMembersModel
import com.solvitec.visitormanagement.newAlreadyVisited.NewAlreadyVisitedActivity
import com.solvitec.visitormanagement.newGuest.NewGuestFormActivity
import com.solvitec.visitormanagement.session.AppUrlSession

import kotlinx.android.synthetic.main.activity_covid_guide_lines.*

class CovidGuideLinesActivity : BaseActivity() {

    // Stays empty only when there is no intent. Otherwise it holds ALREADY_CHECKED_IN_MEMBERS,
    // AUTH_CODE or GUIDE_LINES, which btnAgree uses to pick the next screen.
    var mIncomingSource = ""
    // Starts as an empty Bundle, so the GUIDE_LINES path forwards an empty bundle. The other two
    // paths replace it with the BUNDLE extra, which may be null.
    var bundle: Bundle? = Bundle()
    // Assigned only on the ALREADY_CHECKED_IN_MEMBERS path. Reading it after any other source
    // throws because it is lateinit.
    lateinit var model: AlreadyCheckedInMembersModel.Guest

    override fun onCreate(savedInstanceState: Bundle?) {
        
        super.onCreate(savedInstanceState)
        setTheme()
        setContentView(R.layout.activity_covid_guide_lines)

        if (intent != null) {

            val incomingSource = intent.getStringExtra("SOURCE")
            if (incomingSource == "ALREADY_CHECKED_IN_MEMBERS") {
                bundle = intent.getBundleExtra("BUNDLE")
                model = bundle?.getSerializable("MODEL") as AlreadyCheckedInMembersModel.Guest
                mIncomingSource = incomingSource!!
            } else if (incomingSource == "AUTH_CODE") {
                bundle = intent.getBundleExtra("BUNDLE")
                mIncomingSource = "AUTH_CODE"
            } else {
                mIncomingSource = "GUIDE_LINES"
            }
        }

        iv_back.setOnClickListener {
            finish()
        }

        // These local flags are captured by the listeners below and read when btnAgree is pressed,
        // so they hold the radio state at click time.
        var isAgree = false
        var isFailed = false

        radio_agree.setOnCheckedChangeListener { buttonView, isChecked ->
            isAgree = isChecked
        }

        radio_2.setOnCheckedChangeListener { buttonView, isChecked ->
            isFailed = isChecked
        }

        // Calling toString on a missing map entry yields the text "null", which would then appear
        // inside the notice.
        val spacenameGuest = AppUrlSession(this).getAppUrlStatus()["spacenameGuest"].toString();
        val warningString = "I understand that while, $spacenameGuest is taking all necessary safety and hygiene precautions,\nit cannot be held liable in the unfortunate event that a coworkers and staff is diagnosed with COVID-19."
        val tv3 = findViewById<TextView>(R.id.tv_views_3)
        tv3.text = warningString

        btnAgree.setOnClickListener {

            if (isAgree) {
                val intent: Intent
                // Only AUTH_CODE goes to NewAlreadyVisitedActivity; every other source opens the
                // new guest form.
                intent = when (mIncomingSource) {
                    "AUTH_CODE" -> {
                        Intent(this, NewAlreadyVisitedActivity::class.java)
                    }
                    else -> {
                        Intent(this, NewGuestFormActivity::class.java)
                    }
                }
                intent.putExtra("SOURCE", mIncomingSource)
                intent.putExtra("AGREE", isAgree)
                intent.putExtra("FAILED", isFailed)
                intent.putExtra("BUNDLE", bundle)
                startActivity(intent)
                // Called right after startActivity and finish so the fade animations replace the
                // default transition.
                finish()
                overridePendingTransition(
                    R.anim.fade_in_anim,
                    R.anim.fade_out_anim
                )
            } else {
                Toast.makeText(this, "Please agree to guidelines.", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
