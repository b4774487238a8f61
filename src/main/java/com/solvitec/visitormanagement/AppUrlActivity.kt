/*
 * Lets the user enter a space (tenant) name and registers this device with that space before
 * opening the login screen. Pressing Done on the keyboard or tapping the proceed icon calls
 * checkDomain, which asks a tenant-check endpoint whether the name exists. On success it stores
 * the returned tenant name in domainName, then starts sendPhoneDetails and a background logo
 * download. sendPhoneDetails posts device details to a per-tenant endpoint and, if accepted, saves
 * the session and hands over to LoginScreen. The requests are chained because domainName must be
 * set by the first response before the second one saves it; iv_proceed_card and pb are swapped to
 * show whether a request is running.
 */
package com.solvitec.visitormanagement

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.solvitec.visitormanagement.helper.CheckScreenSize
import com.solvitec.visitormanagement.helper.CustomToast
import com.solvitec.visitormanagement.helper.NetworkUtil
import com.solvitec.visitormanagement.login.LoginScreen
import com.solvitec.visitormanagement.session.AppUrlSession

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.NetworkInterface
import java.net.SocketException
import java.net.URL
import java.util.Collections
import java.util.HashMap

import kotlinx.android.synthetic.main.activity_app_url.*

import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Holds the entered space name's resolved display name in domainName and the device maker and
 * model read during onCreate, all reused by sendPhoneDetails.
 */
class AppUrlActivity : AppCompatActivity() {
    private lateinit var appUrlSession: AppUrlSession
    private lateinit var customToast: CustomToast
    private lateinit var rootLayout: LinearLayout
    private var mDeviceManufacturerName = ""
    private var mDeviceModelName = ""
    private lateinit var findSpaceName: RelativeLayout
    private lateinit var customDialog: CustomDialog
    private var domainName = ""

    // Mis-clicking Prevention, using threshold of 1000 ms
    private var mLastClickTime: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only devices whose size class is "normal" are locked to portrait; larger screens keep
        // free rotation.
        if (CheckScreenSize.getSizeName(this) == "normal")
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // The test is strictly greater than M, so Marshmallow itself falls through to the status
        // bar colour branch; newer versions get dark status bar icons instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = resources.getColor(R.color.colorStatusBarColorBelowMarshmallow)
        }
        setContentView(R.layout.activity_app_url)

        customToast = CustomToast(this)
        appUrlSession = AppUrlSession(this)
        customDialog = CustomDialog(this)
        findSpaceName = findViewById(R.id.find_space_name)
        rootLayout = findViewById(R.id.root_layout)

        // The Done key calls checkDomain directly, with no empty-text check and no 1000 ms guard,
        // and it leaves the proceed card and progress bar unchanged.
        met_domain.setOnEditorActionListener(TextView.OnEditorActionListener { textView, actionId, keyEvent ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard()
                checkDomain()
                return@OnEditorActionListener true
            }
            false
        })
        val message = SpannableString("Enter your space name to give your guests a modern and seamless experience!")
        // Index 25 is where "give" starts, and 75 is the full length of the message, so everything
        // after "Enter your space name to " is coloured; editing the text must keep the end within
        // its length, or setSpan throws.
        message.setSpan(ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorBtnDarkGradient)), 25, 75, 0)
        tv_message.text = message

        iv_proceed.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(this, R.color.colorBlueDark), PorterDuff.Mode.SRC_IN)

        iv_proceed.setOnClickListener {
            // Mis-clicking prevention, using threshold of 1000 ms
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return@setOnClickListener
            }
            mLastClickTime = SystemClock.elapsedRealtime()
            // Blank or whitespace-only input does nothing, so the proceed card stays visible.
            if (met_domain.text.toString().trim().isNotEmpty()) {
                checkDomain()
                iv_proceed_card.visibility = View.GONE
                pb.visibility = View.VISIBLE
            }
        }
        findSpaceName.setOnClickListener {
            customDialog.showDetailsDialog(this@AppUrlActivity, R.drawable.iv_tenant_name)
        }

        // Kept so sendPhoneDetails can send them as the device name, such as "Maker T1".
        mDeviceManufacturerName = Build.MANUFACTURER
        mDeviceModelName = Build.MODEL
    }

    /**
     * Returns the hardware address of the interface named wlan0, or "" if there is no such
     * interface, its address is null, or any exception occurs. Each byte becomes two upper-case
     * hex digits followed by a colon, and the last colon is removed, so bytes 0x0A and 0xFF give
     * "0A:FF".
     */
    private fun getMacAddress(): String {
        try {
            val all: List<NetworkInterface> = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (nif in all) {
                if (nif.name != "wlan0") continue
                val macBytes: ByteArray = nif.hardwareAddress ?: return ""
                val address = StringBuilder()
                for (b in macBytes) {
                    address.append(String.format("%02X:", b))
                }
                if (address.isNotEmpty()) {
                    address.deleteCharAt(address.length - 1)
                }
                return address.toString()
            }
        } catch (ex: Exception) {
        }
        return ""
    }

    private fun checkDomain() {
        // Only trailing whitespace is trimmed, and the name goes into the query string without
        // encoding. A new client is built on each call, and bodies are logged only in debug
        // builds.
        val url = "https://api.guestdesk.example/public/api/v1/core/tenant-check/?tenant=${met_domain.text.toString().trimEnd()}"

        // Objects for Retrofit
        val retrofit: Retrofit
        val apiRequests: ApiRequests

        //Intermediate class for requesting retrofit service
        retrofit = Retrofit.Builder().baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpClient.Builder().addInterceptor(HttpLoggingInterceptor().setLevel(if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE)).build())
                .build()
        apiRequests = retrofit.create(ApiRequests::class.java)
        val call = apiRequests.appUrlCall()

        // Retrofit delivers these callbacks on the main thread, so the views can be changed here
        // directly.
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful && response.body() != null) {
                    val jsonResponse = response.body()!!.string()
                    val jsonObject = JSONObject(jsonResponse)
                    val isErrorInJSON = jsonObject.getBoolean("error")
                    // This is read before the error flag is checked, so an error reply without
                    // tenant_name leaves it empty.
                    domainName = jsonObject.optString("tenant_name")
                    // The proceed button comes back before the error flag is branched on, so it
                    // shows again even while device registration is still running.
                    iv_proceed_card.visibility = View.VISIBLE
                    pb.visibility = View.GONE
                    if (isErrorInJSON) {
                        val msg = jsonObject.getString("detail")
                        customToast.createToast("" + msg)
                    } else {
                        // is_bhawan is passed through so it can be saved in the session once the
                        // device is accepted.
                        val isBhavan = jsonObject.getBoolean("is_bhawan")
                        sendPhoneDetails(isBhavan)
                        val imageUrl = jsonObject.getString("small_logo")
                        // downloadLogo does blocking network and file I/O, so it runs on its own
                        // thread, alongside the device registration request.
                        Thread { downloadLogo(imageUrl) }.start()
                    }
                } else {
                    // For a non-2xx reply, the "detail" field of the error body is shown; any
                    // failure to read or parse it is only printed.
                    try {
                        iv_proceed_card.visibility = View.VISIBLE
                        pb.visibility = View.GONE
                        if (response.errorBody() != null) {
                            val jsonResponse = response.errorBody()!!.string()
                            val jsonObject = JSONObject(jsonResponse)
                            val msg = jsonObject.getString("detail")
                            customToast.createToast(msg)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                // Only I/O failures restore the proceed button; for any other Throwable the
                // progress bar stays visible.
                if (t is IOException || t is SocketException) {
                    iv_proceed_card.visibility = View.VISIBLE
                    pb.visibility = View.GONE
                }
            }
        })
    }

    private fun sendPhoneDetails(isBhavan: Boolean) {
        // Here the tenant name becomes a path segment rather than a query value.
        val url = "https://api.guestdesk.example/${met_domain.text.toString().trimEnd()}/api/v1/management/devices/"

        // Objects for Retrofit
        val retrofit: Retrofit
        val apiRequests: ApiRequests

        //Intermediate class for requesting retrofit service
        retrofit = Retrofit.Builder().baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpClient.Builder().addInterceptor(HttpLoggingInterceptor().setLevel(if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE)).build())
                .build()
        apiRequests = retrofit.create(ApiRequests::class.java)

        val postBody = HashMap<String, String>()
        // mac is sent only when an address was found; getMacAddress is called a second time to
        // fill it in.
        if (getMacAddress() != "")
            postBody["mac"] = getMacAddress()
        postBody["device_id"] = Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
        postBody["name"] = "$mDeviceManufacturerName $mDeviceModelName"
        // The SDK level is sent as text, for example "30".
        postBody["os_info"] = Build.VERSION.SDK_INT.toString()
        val call = apiRequests.userLoginRequests(postBody)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful && response.body() != null) {
                    val jsonResponse = response.body()!!.string()
                    val jsonObject = JSONObject(jsonResponse)
                    val isErrorInJSON = jsonObject.getBoolean("error")
                    if (isErrorInJSON) {
                        val msg = jsonObject.getString("detail")
                        customToast.createToast(msg)
                        iv_proceed_card.visibility = View.VISIBLE
                        pb.visibility = View.GONE
                    } else {
                        // Saves the trimmed space name, the domainName set by checkDomain, and
                        // isBhavan, then finishes this activity so Back does not return to it.
                        appUrlSession.createdAppUrlSession(true, met_domain.text.toString().trimEnd(), domainName, isBhavan)
                        val myIntent = Intent(this@AppUrlActivity, LoginScreen::class.java)
                        startActivity(myIntent)
                        finish()
                    }
                } else {
                    try {
                        iv_proceed_card.visibility = View.VISIBLE
                        pb.visibility = View.GONE
                        // A null error body makes the JSONObject constructor throw, and the catch
                        // below absorbs that.
                        val jsonResponse = response.errorBody()?.string()
                        val jsonObject = JSONObject(jsonResponse)
                        val msg = jsonObject.getString("detail")
                        customToast.createToast(msg)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                if (t is IOException || t is SocketException) {
                    iv_proceed_card.visibility = View.VISIBLE
                    pb.visibility = View.GONE
                }
            }
        })
    }

    private fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The root layout's window token identifies which window's keyboard to close.
        imm.hideSoftInputFromWindow(rootLayout.windowToken, 0)
    }

    /**
     * Returns null when offline or on an unexpected exception, false when the file cannot be
     * opened or the copy fails, and true once the logo is saved; the calling thread ignores the
     * result.
     */
    private fun downloadLogo(imageUrl: String): Boolean? {
        val netWorkUtil = NetworkUtil()
        if (!netWorkUtil.isOnline(this)) {
            return null
        }
        try {
            val url = URL(imageUrl)
            // An https URL yields an HttpsURLConnection, which is a subclass, so this cast holds
            // for it too.
            val connection = url.openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()
            val input = connection.inputStream
            // Each download overwrites the same small_logo file in the app's external "png"
            // directory.
            val myImagePath = File(this.getExternalFilesDir("png"), File.separator + "small_logo")
            var fos: FileOutputStream? = null
            try {
                fos = FileOutputStream(myImagePath)
            } catch (e: IOException) {
                // The stream is closed here because this early return skips the finally block
                // below.
                input.close()
                return false
            }
            try {
                val buffer = ByteArray(4096)
                var n = input.read(buffer)
                // Copies the stream in chunks of up to 4096 bytes until read returns -1 at end of
                // stream.
                while (-1 != n) {
                    fos.write(buffer, 0, n)
                    n = input.read(buffer)
                }
                fos.flush()
            } catch (e: IOException) {
                return false
            } finally {
                input.close()
                fos.close()
            }
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }
}
