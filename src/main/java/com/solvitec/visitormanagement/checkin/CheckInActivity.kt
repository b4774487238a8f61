/*
 * Shows the check-in menu and sends the visitor to the new-guest form, the code entry screen or a
 * returning-visitor screen, depending on which card is tapped. The new-guest and returning paths
 * first pass through checkPermissions, which requests any missing storage or camera permission and
 * blocks navigation until all are granted. The returning path relies on the face_enabled flag,
 * read from FeatureSession once in onCreate, to choose between face-based lookup and searching by
 * name.
 */
package com.solvitec.visitormanagement.checkin

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.solvitec.visitormanagement.R
import com.solvitec.visitormanagement.alreadyMemberCheckIn.AlreadyVisitedActivity
import com.solvitec.visitormanagement.alreadyMemberCheckIn.SearchByNameActivity
import com.solvitec.visitormanagement.guestCode.CodeActivity
import com.solvitec.visitormanagement.helper.CheckScreenSize
import com.solvitec.visitormanagement.newGuest.NewGuestFormActivity
import com.solvitec.visitormanagement.session.FeatureSession

class CheckInActivity : AppCompatActivity() {
    private lateinit var newView: CardView
    private lateinit var haveCodeView: CardView
    private lateinit var alreadyVisitedView: CardView
    private lateinit var icArrowBack: ImageView
    /**
     * Each entry is checked by checkPermissions, and any that are not yet granted are requested
     * together in one dialog.
     */
    var permissions: Array<String> = arrayOf(WRITE_EXTERNAL_STORAGE, CAMERA, READ_EXTERNAL_STORAGE)
    /**
     * Request code passed to requestPermissions and compared again in onRequestPermissionsResult.
     */
    private val MY_PERMISSIONS_REQUEST_CAMERA = 122
    private var isFaceDetectionEnabled:String=""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Screens that CheckScreenSize reports as "normal" are locked to portrait; other sizes
        // keep the default rotation.
        if (CheckScreenSize.getSizeName(this) == "normal") {
            this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        }

        // Dark status bar icons apply only from API 24 up, because the check is strictly greater
        // than M; API 21 to 23 instead get a fixed status bar colour from resources.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            val decor = this.window.decorView
            decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.window.statusBarColor = ContextCompat.getColor(this, R.color.colorStatusBarColorBelowMarshmallow)
        }
        setContentView(R.layout.activity_check_in)

        icArrowBack = findViewById(R.id.ic_arrow_back)
        icArrowBack?.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                finish()
            }
        })

        newView = findViewById(R.id.new_View)
        newView?.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                if(checkPermissions()) {
                    val intent = Intent(this@CheckInActivity, NewGuestFormActivity::class.java)
                    intent.putExtra("SOURCE", "CHECK_IN")
                    startActivity(intent)
                }
            }

        })

        haveCodeView = findViewById(R.id.have_code_view)
        alreadyVisitedView = findViewById(R.id.already_visited)

        // Entering a code needs no permission check, so this card opens CodeActivity directly.
        haveCodeView?.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                val intent: Intent = Intent(this@CheckInActivity, CodeActivity::class.java)
                startActivity(intent)
            }
        })

        // Read once at creation; toString turns a missing key into the text "null", which, like
        // any value other than "true", leads to search by name.
        isFaceDetectionEnabled = FeatureSession(this).getUserDetails()["face_enabled"].toString()
        alreadyVisitedView?.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                if(checkPermissions()) {
                    if (isFaceDetectionEnabled == "true") {
                        val intent = Intent(this@CheckInActivity, AlreadyVisitedActivity::class.java)
                        startActivity(intent)
                    } else {
                        val intent = Intent(this@CheckInActivity, SearchByNameActivity::class.java)
                        startActivity(intent)
                    }
                }
            }
        })
    }

    /**
     * Returns true only when every listed permission is already granted; otherwise it starts the
     * system request and returns false at once, without waiting for the answer, so the click that
     * called it navigates nowhere.
     */
    private fun checkPermissions(): Boolean {
        var allGranted = true
        var permissionsNeeded: MutableList<String> = ArrayList()

        for (p in permissions) {
            val result = ContextCompat.checkSelfPermission(this, p)
            if (result != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(p)
            }
        }

        if (!permissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionsNeeded.toTypedArray(), MY_PERMISSIONS_REQUEST_CAMERA)
            allGranted = false
        }
        return allGranted
    }

    /**
     * Nothing here starts an activity, so after granting, the user taps the card again to
     * continue.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        var deniedPermissions = ""

        // Only responses to this activity's own request code that contain at least one result are
        // inspected.
        if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA && grantResults.isNotEmpty()) {
            for (permission in permissions) {
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    deniedPermissions += "\n" + permission
                }
            }
        }
    }
}
