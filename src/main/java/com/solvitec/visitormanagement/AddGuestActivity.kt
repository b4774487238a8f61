/*
 * Prepares the guest-entry screen. onCreate locks normal-size screens to portrait, styles the
 * status bar according to the running Android API level, and then inflates the guest form layout.
 * The class declares references for views, identifiers and upload data, and each starts empty or
 * null when the activity is created.
 */
package com.solvitec.visitormanagement

import android.app.Dialog
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.solvitec.visitormanagement.Signature.SignatureView
import com.solvitec.visitormanagement.helper.CheckScreenSize
import com.google.android.material.textfield.TextInputEditText

import java.util.HashMap

import okhttp3.RequestBody

/**
 * Activity hosting the add-guest form; onCreate is its only lifecycle step here.
 */
class AddGuestActivity : AppCompatActivity() {

    private var iv_captured         : ImageView? = null
    private var fabCapture          : ImageView? = null
    private var rotateCam           : ImageView? = null
    private var ivDoc               : ImageView? = null
    private var successView         : View? = null

    private var metContactName      : TextInputEditText? = null
    private var metEmail            : TextInputEditText? = null
    private var metCompany          : TextInputEditText? = null
    private var metIDProofDesc      : TextInputEditText? = null
    private var metName             : TextInputEditText? = null

    private var signatureView       : SignatureView? = null

    private var tvSolvitec                                  : TextView? = null
    private var tv_date_time_of_visit                       : TextView? = null
    private var ivCancel                                    : ImageView? = null
    private var ivSignature                                 : ImageView? = null
    private var token                                       : String?                   = null
    private var contentLinearLayout                         : LinearLayout? = null
    private var photo_layout                                : RelativeLayout? = null
    private var date_time_layout                            : RelativeLayout? = null
    private var is_bhavan                                   : String?                   = null
    /**
     * Declared lateinit, so reading it before it receives a value throws
     * UninitializedPropertyAccessException rather than yielding null.
     */
    private lateinit var signatureFile                      : String
    private var appDomainName                               : String?                   = null
    private var tv_verify_otp                               : TextView?                 = null
    private var guestID                                     : String?                   = null
    private var guestPhotoImagePath                         : String?                   = null
    private var idProofImagePath                            : String?                   = null
    private var iv_guest_photo                              : ImageView?                = null
    private var ndaEnabled                                  : String?                   = null
    private var dialogCovid                                 : Dialog?                   = null
    private var locationSlug                                : String?                   = null
    private var ivBack                                      : ImageView? = null
    private var tv_sign_nda_mssg                            : TextView? = null
    /**
     * Unlike the neighbouring fields, this one is non-null and starts as an empty string.
     */
    private var tenantName                                  = ""
    private var locationId                                  : String?                   = null
    private var locationName                                : String?                   = null
    /**
     * Maps string keys to OkHttp RequestBody values and stays null until a map is assigned.
     */
    private var valuesMap                                   : HashMap<String, RequestBody>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Phones ("normal" screens) are locked to portrait
        if (CheckScreenSize.getSizeName(this) == "normal") {
            // Only the exact size name "normal" from CheckScreenSize triggers this, so other size
            // names keep the activity's default orientation behaviour.
            this.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // The comparison is strict, so API 23 itself skips this branch. API 24 and above get the
        // light status bar flag, API 21 to 23 take the colour branch, and anything older leaves
        // the status bar unchanged.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            val window: Window = this.window
            val decorView = window.decorView
            // Assigning systemUiVisibility replaces the whole flag set, so any other system UI
            // flags on the decor view are cleared here.
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window: Window = this.window
            // On these versions the light-status-bar flag is not applied, so a fixed colour from
            // resources is set on the status bar instead.
            window.statusBarColor = resources.getColor(R.color.colorStatusBarColorBelowMarshmallow)
        }
        // The form layout is inflated only after the orientation and status bar setup above.
        setContentView(R.layout.activity_new_add_guest)
    }
}
