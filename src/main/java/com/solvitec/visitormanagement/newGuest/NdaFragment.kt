/*
 * Shows a non-disclosure agreement PDF in a guest sign-up flow, captures a drawn signature, and
 * hands the result to the host activity. onCreateView wires the views, reads session and
 * preference values, and then calls getNDA, which fetches the latest agreement record for the
 * current location and loads its PDF from the returned URL or from a bundled asset. When the
 * device is offline, a PDF stored in the app's external files area is loaded instead. Signing
 * encodes the signature bitmap as a string, which is kept in a shared bundle and in the NDA_PHOTO
 * preferences. The Next button moves on only after a signature exists, while Back always passes
 * the bundle on; both post EventBus messages. The host must implement OnDataPassInterface, because
 * onAttach casts to it.
 */
package com.solvitec.visitormanagement.newGuest

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.solvitec.visitormanagement.ApiRequests
import com.solvitec.visitormanagement.BuildConfig
import com.solvitec.visitormanagement.R
import com.solvitec.visitormanagement.Signature.SignatureView
import com.solvitec.visitormanagement.helper.CustomToast
import com.solvitec.visitormanagement.helper.NetworkUtil
import com.solvitec.visitormanagement.helper.URLClass
import com.solvitec.visitormanagement.session.AppUrlSession
import com.solvitec.visitormanagement.session.LocationSessions
import com.solvitec.visitormanagement.util.AppUtil
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.listener.OnErrorListener
import com.github.barteksc.pdfviewer.listener.OnFileDownloadCompleteListener
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener

import java.io.File
import java.io.IOException

import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor

import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [NdaFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class NdaFragment : Fragment(), OnLoadCompleteListener, OnErrorListener,
    OnFileDownloadCompleteListener {

    /**
     * Set in onAttach from the host activity, and used by both navigation buttons to pass the
     * shared bundle.
     */
    private var onDataPassInterFace: OnDataPassInterface? = null

    /**
     * Collects SOURCE, NDA_PATH and NDA_ID as the signature and the agreement record arrive, and
     * is handed over unchanged on each navigation click.
     */
    lateinit var bundle:Bundle
    private var locationSlug:String = ""
    private var baseURL:String =""
    var ndaID:String=""
    /**
     * Null means no signature in this instance; the Next button checks it before moving on.
     */
    private var ndaImagePath:String?=null
    private var isBhavan:String = ""
    private lateinit var ivSignature:ImageView
    private lateinit var ivCancel: ImageView
    private lateinit var frameLayout: FrameLayout
    private lateinit var signature: SignatureView
    private var isNotIndian:String? = ""
    private lateinit var customToast: CustomToast
    /**
     * Shared by Next and Back, so a click on either button also blocks the other for one second.
     */
    private var mLastClickTime: Long = 0
    private lateinit var viewSignature: View
    private lateinit var roundNext: ImageView
    private lateinit var roundBack: ImageView
    private lateinit var nextbtn: RelativeLayout
    private lateinit var prevBtn: RelativeLayout
    private lateinit var tvPrevious: TextView
    private lateinit var tvNext: TextView
    private lateinit var ivPrevious: ImageView
    private lateinit var ivNext: ImageView
    private lateinit var pdfView: PDFView
    private lateinit var tvSolvitec:TextView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view =inflater.inflate(R.layout.fragment_nda, container, false)
        ivSignature = view.findViewById(R.id.iv_signature)
        pdfView=view.findViewById(R.id.pdfView)
        // The PDF view stays disabled until loadComplete reports that pages have loaded.
        pdfView.isEnabled=false


        tvSolvitec=view.findViewById(R.id.tv_solvitec)

        ivCancel = view.findViewById(R.id.iv_cancel)
        var bitmap: Bitmap?=null
        signature =
            SignatureView(context, null)

        frameLayout = view.findViewById(R.id.frameLayout)
        // The signature pad is created in code and stretched over the whole frame; viewSignature
        // points at that frame.
        frameLayout.addView(signature, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        viewSignature = frameLayout

        roundBack = view.findViewById(R.id.round_back)
        roundNext = view.findViewById(R.id.round_next)
        nextbtn=view.findViewById(R.id.next_button)
        prevBtn=view.findViewById(R.id.prev_button)
        tvPrevious=view.findViewById(R.id.tv_previous)
        tvNext=view.findViewById(R.id.tv_next)
        ivPrevious=view.findViewById(R.id.iv_previous)
        ivNext=view.findViewById(R.id.iv_skip)

        ivPrevious.setColorFilter(
            ContextCompat.getColor(
                context!!,
                R.color.colorGreen
            ), PorterDuff.Mode.SRC_IN
        )

        tvPrevious.setTextColor(ContextCompat.getColor(context!!, R.color.colorGreen))

        ivNext.setColorFilter(
            ContextCompat.getColor(
                context!!,
                R.color.colorGreen
            ), PorterDuff.Mode.SRC_IN
        )

        tvNext.setTextColor(ContextCompat.getColor(context!!, R.color.colorGreen))


        context?.getSharedPreferences("NATIONALITY", Context.MODE_PRIVATE)?.apply {
            isNotIndian=getString("IS_NOT_INDIAN", null)
        }

        val appUrlStatus = AppUrlSession(context).appUrlStatus
        val tenantOrSpaceName=(appUrlStatus["spacenameGuest"]).toString()


        isBhavan = (appUrlStatus["isbhawanGuest"]).toString()
        tvSolvitec.text=tenantOrSpaceName
        tvSolvitec.rotation=-10f
        // Created before getNDA so that both the network callback and the signature listener have
        // a bundle to write into.
        bundle = Bundle()
        customToast = CustomToast(context)
        locationSlug = LocationSessions(context).locationDetails.get("slug").toString()
        baseURL = URLClass(context).appUrl()
        // Must run after locationSlug and baseURL are set on the previous lines, because the
        // request URL is built from them.
        getNDA()

        val sharedPreferences = context?.getSharedPreferences("NDA_PHOTO", Context.MODE_PRIVATE)
        if (sharedPreferences!=null){
            // Restores a previously saved signature string as a bitmap.
            if (sharedPreferences.getString("NDA_PHOTO",null)!=null) {
                val userImage=sharedPreferences.getString("NDA_PHOTO",null)

                if (userImage!=null){
                     bitmap= AppUtil.StringToBitMap(userImage)
                }
               ivSignature.setImageBitmap(bitmap)
                // The restored image is shown only if ndaImagePath is already set on this
                // instance, as when the view is rebuilt after signing; on a fresh instance the
                // field is still null, so both views are hidden.
                if (ndaImagePath != null) {
                    ivSignature.visibility = View.VISIBLE
                    ivCancel.visibility = View.VISIBLE
                }else{
                    ivSignature.visibility = View.GONE
                    ivCancel.visibility = View.GONE
                }

            }
        }

        ivCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                ivSignature.visibility = View.GONE
                ivCancel.visibility = View.GONE
                // Resetting the path makes Next show the terms toast again until a new signature
                // is drawn.
                ndaImagePath = null
                signature.clear()
            }

        })

        signature.setOnSignedListener(object : SignatureView.OnSignedListener {
            override fun onStartSigning() {
                ivCancel.visibility = View.VISIBLE
            }

            override fun onSigned() {
                viewSignature.isDrawingCacheEnabled = true
                ivCancel.visibility = View.VISIBLE
                val bitmap =  signature.bitmap
                 // The string form from AppUtil.bitMapToString is what later travels in the bundle
                 // and preferences, and onCreateView turns it back into a bitmap with
                 // StringToBitMap.
                 ndaImagePath  = AppUtil.bitMapToString(bitmap)

                bundle.putString("SOURCE","NDA")
                bundle.putString("NDA_PATH",ndaImagePath)

                val preferences = context?.getSharedPreferences("NDA_PHOTO", Context.MODE_PRIVATE)
                val editor =  preferences?.edit()
                editor?.putString("NDA_PHOTO",ndaImagePath)
                // Saving under NDA_PHOTO lets the signature be restored the next time this view is
                // created.
                editor?.apply()

            }
            override fun onClear() {

            }
        })

        if (isNotIndian == "true") {
        }

       roundNext.setOnClickListener(object : View.OnClickListener {
           override fun onClick(p0: View?) {
               // Debounce: with a last click at 5000 ms, a click at 5600 ms gives 600, which is
               // under 1000, so it is ignored; a click at 6100 ms goes through.
               if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                   return
               }
               mLastClickTime = SystemClock.elapsedRealtime()
                // Proceed only once the NDA has been signed
                if (!ndaImagePath.equals(null)){
                    // Next posts its event before passing the bundle, while Back does these in the
                    // reverse order.
                    EventBus.getDefault().post(Events.ActivityMessage("NDA_FRAGMENT", 2))
                    onDataPassInterFace?.passData(bundle)
                }else{
                    customToast.createToast("Please agree to terms and conditions before proceeding.")
                }
            }
        })

        roundBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return
                }
                mLastClickTime = SystemClock.elapsedRealtime()
                onDataPassInterFace?.passData(bundle)
                EventBus.getDefault().post(Events.ActivityMessage("NDA_FRAGMENT_PREV", 1))
            }

        })

        if(context != null) {
            // getNDA has already been queued at this point; when offline, the locally stored PDF
            // is loaded straight away.
            if(!NetworkUtil().isOnline(context!!))
                getOfflinePdf()
        }
        view.findViewById<ImageView>(R.id.iv_tenant).setImageBitmap(AppUtil.getTenantLogo(context))

        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host activity does not implement OnDataPassInterface.
        onDataPassInterFace = context as OnDataPassInterface?
    }
    companion object {

        @JvmStatic
        fun newInstance(param1: Int, param2: String) =
            NdaFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }

    /**
     * Called by the PDF library through onLoad(this); it re-enables the view that onCreateView
     * disabled.
     */
    override fun loadComplete(nbPages: Int) {
        pdfView.isEnabled=true
    }

    private fun getNDA(){
        // The base URL must end with a slash for Retrofit's baseUrl; for example, base "B/" and
        // slug "lobby" give "B/locations/lobby/nda/latest/", and getPhotos is resolved against
        // that URL.
        val latestNdaUrl = "$baseURL" + "locations/$locationSlug/nda/latest/"
        val retrofit = Retrofit.Builder()
            .baseUrl(latestNdaUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .client(
                OkHttpClient.Builder()
                    .addInterceptor(
                        HttpLoggingInterceptor()
                            .setLevel(if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE)
                    )
                    .build()
            )
            .build()
        val requests = retrofit.create(
            ApiRequests::class.java)

        val call = requests.getPhotos()

        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                if (response.isSuccessful) {
                    val jsonObject : JSONObject
                    try {
                        val result = response.body()!!.string()
                        jsonObject = JSONObject(result)
                        // A missing id or url key throws JSONException, which is caught below; in
                        // that case no PDF is loaded and NDA_ID is not added to the bundle.
                        ndaID = jsonObject.getString("id")
                        bundle.putString("NDA_ID", ndaID)
                        val ndaUrl = jsonObject.getString("url")

                        // An empty url falls back to the nda.pdf file bundled in the app's assets.
                        if(ndaUrl.isNotEmpty()) {
                            // Each render fits the pages to the view width; load errors go to this
                            // fragment's onError.
                            pdfView.fromUrl(ndaUrl)
                                .onLoad(this@NdaFragment)
                                .spacing(1)
                                .onError(this@NdaFragment)
                                .onRender { pages, pageWidth, pageHeight ->
                                    pdfView.fitToWidth()

                                }
                                .loadFromUrl()

                        }else {
                            pdfView.fromAsset("nda.pdf").onLoad(this@NdaFragment).spacing(1)
                                .onRender { pages, pageWidth, pageHeight ->
                                    pdfView.fitToWidth()

                                }.load()
                        }

                    }catch (e:IOException){
                        e.printStackTrace()
                    }catch (e:JSONException){
                       e.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {

            }
        })

    }

    private fun getOfflinePdf() {
        try {
            // Reads a file named pdf inside the pdf directory of the app-specific external
            // storage; load failures are only printed.
            val file = File(context?.getExternalFilesDir("pdf"), File.separator + "pdf")

            pdfView.fromFile(file)
                .onLoad(this)
                .spacing(1)
                .onRender { pages, pageWidth, pageHeight -> pdfView.fitToWidth() }
                .load()
        }catch (e:Exception) {
                e.printStackTrace()
            }

    }

    override fun onError(t: Throwable?) {

    }

    override fun onDownloadComplete(file: File?) {

    }
}
