/*
 * Shows the location's evacuation list of checked-in guests, optionally behind a passcode, and
 * lets staff mark each guest and share the result as a CSV file. onCreateView first calls
 * initViews to load session values (token, location slug, base URL, passcode flag). It then starts
 * the network fetch that fills evacModelList and wires the lock button, search field and send
 * button. The shared state is evacModelList plus isUnlocked and passCodeEnabled, which together
 * decide whether the RecyclerView is shown; the paths that change them rebuild the adapter from
 * the list. Marking a guest through onPress rewrites the CSV, after which the send button can
 * attach it to an email.
 */
package com.solvitec.visitormanagement.checkOutFragment

import android.Manifest
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solvitec.visitormanagement.ApiRequests
import com.solvitec.visitormanagement.CustomDialog
import com.solvitec.visitormanagement.R
import com.solvitec.visitormanagement.UserSessions
import com.solvitec.visitormanagement.evacManagement.EvacManagementAdapter
import com.solvitec.visitormanagement.evacManagement.EvacModel
import com.solvitec.visitormanagement.helper.CheckScreenSize
import com.solvitec.visitormanagement.helper.URLClass
import com.solvitec.visitormanagement.session.FeatureSession
import com.solvitec.visitormanagement.session.LocationSessions
import com.solvitec.visitormanagement.session.PassCodeSession
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.rengwuxian.materialedittext.MaterialEditText

import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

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
 * Acts as the adapter's card listener, so every EvacManagementAdapter built here receives this
 * fragment and reports status changes back through onPress.
 */
class EvacMangementFragment : Fragment(), EvacManagementAdapter.OnItemCardClickListener {
    lateinit var fab: FloatingActionButton
    lateinit var metSearch: MaterialEditText
    /**
     * Set when focusing the search field raised the search bar while locked; the root-layout tap
     * handler reads it to lower the bar and then resets it.
     */
    private var hasFocusOnEditText = false

    lateinit var customToast: com.solvitec.visitormanagement.helper.CustomToast

    /**
     * Stays empty unless the passcode flag is "true", in which case onCreateView loads the stored
     * passcode that the unlock dialog compares against.
     */
    private var userPassCode = ""
    private var baseURL = ""
    private var locationSlug = ""
    private var passCodeEnabled = ""
    /**
     * Holds "Token " followed by the stored key, or stays null when no key is stored; passed as-is
     * to the evacuation request.
     */
    private var token: String? = null

    lateinit var recyclerView: RecyclerView
    /**
     * Full, unfiltered list filled by getAlreadyCheckedInMembers; search builds filtered copies,
     * but onPress and the CSV work on this list.
     */
    var evacModelList: ArrayList<EvacModel> = ArrayList()
    lateinit var evacManagementAdapter: EvacManagementAdapter
    lateinit var progressBar: ProgressBar

    /**
     * True only after the correct passcode was entered and until the lock button is pressed again;
     * together with passCodeEnabled it decides whether the list may be shown.
     */
    var isUnlocked = false
    /**
     * Horizontal scale applied to the search card when it is raised: 1.04 on xlarge landscape
     * screens, 1.08 otherwise.
     */
    var transitionValue = 0f

    private lateinit var txtpermission: TextView

    private var isPermissonGranted = false

    /**
     * Timestamp fixed once per view creation, so every onPress in this view overwrites the same
     * CSV file name instead of creating a new one.
     */
    private lateinit var todaysDate: String
    /**
     * Limits the created-file toast to the first successful write in this fragment instance.
     */
    private var isFileCreated = false

    /**
     * Assigned by generateEvacuatedListFile and read by sendEmailIntent, which is why the send
     * button is only made visible from onPress after a write.
     */
    lateinit var evacuationListFile: File

    lateinit var btnSendEmail: Button

    private lateinit var searchViewLayout : CardView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_evac_mangement, container, false)
        // initViews must run before anything below, because it binds the views and reads
        // passCodeEnabled, token, slug and base URL from the sessions.
        initViews(root)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.visibility = View.GONE
        progressBar.visibility = View.GONE

        // The flag is compared as text: the list starts visible and the lock button hidden only
        // for "false"; a missing entry reads as "null" and takes the else branch.
        if (passCodeEnabled == "false") {
            recyclerView.visibility = View.VISIBLE
            fab.hide()
        } else {
            recyclerView.visibility = View.GONE
        }
        // The request is asynchronous; its callback attaches the adapter itself only when no lock
        // applies, otherwise the unlock handler does it later.
        getAlreadyCheckedInMembers()

        var orientation = context?.resources?.configuration?.orientation
        val spacingSearchBar: Float
        // Distance the search bar moves up when the list is shown
        if (CheckScreenSize.getSizeName(context) == "xlarge"
            && orientation != null
            && (orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                // applyDimension scales sp by the screen's scaled density, so for example 200sp at
                // a scaled density of 2.0 gives 400 pixels of upward travel.
                spacingSearchBar = TypedValue
                    .applyDimension(
                        TypedValue.COMPLEX_UNIT_SP,
                        195f,
                        this.resources.displayMetrics
                    )
            transitionValue = 1.04f
        } else {
            spacingSearchBar = TypedValue
                .applyDimension(
                    TypedValue.COMPLEX_UNIT_SP,
                    200f,
                    this.resources.displayMetrics
                )
            transitionValue = 1.08f
        }

        metSearch = root.findViewById(R.id.met_search)
        // With a passcode the search bar stays in place until unlock or focus; without one it is
        // raised at once because the list is already showing.
        if (passCodeEnabled == "true") {
            val userDetails = PassCodeSession(context).userDetails
            userPassCode = userDetails["pass"] as String
        } else {
            ObjectAnimator.ofFloat(searchViewLayout, "translationY", 0f, -spacingSearchBar)
                .setDuration(400).start()
            ObjectAnimator.ofFloat(searchViewLayout, "scaleX", transitionValue)
                .setDuration(400)
                .start()
            searchViewLayout.elevation = 0f
        }


        val dialog = CustomDialog(context)
        // Toggles the lock: the unlocked branch locks and restores the layout, the locked branch
        // asks for the passcode.
        fab.setOnClickListener {
            if (isUnlocked) {
                fab.setImageResource(R.drawable.ic_action_lock)
                isUnlocked = false
                recyclerView.visibility = View.GONE
                if (evacModelList.size > 0) {
                    progressBar.visibility = View.GONE
                    evacManagementAdapter =
                        EvacManagementAdapter(evacModelList, this@EvacMangementFragment)
                    recyclerView.adapter = evacManagementAdapter
                } else {
                    progressBar.visibility = View.GONE
                }

                metSearch.clearFocus()
                // Clearing the text fires afterTextChanged, so beginSearch runs with an empty
                // query and, now locked, rebuilds the adapter and keeps the list hidden.
                metSearch.setText(SpannableStringBuilder(""))
                ObjectAnimator.ofFloat(requireView().findViewById(R.id.search_view_layout), "translationY", -spacingSearchBar, 0f)
                    .setDuration(400).start()
                ObjectAnimator.ofFloat(requireView().findViewById(R.id.search_view_layout), "scaleX", 1.06f, 1f)
                    .setDuration(400)
                    .start()
                requireView().findViewById<CardView>(R.id.search_view_layout).elevation = 14f

                // Pins the lock button to the bottom again and hides the send button, undoing what
                // onPress changed.
                val params = fab.layoutParams as RelativeLayout.LayoutParams
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                fab.layoutParams = params

                btnSendEmail.visibility = View.GONE

            } else {
                dialog.requestCallBackDialog(object : CustomDialog.AlertDialogCallback {
                    override fun buttonPressed(type: String?, passCode: String?) {
                        // Any dialog result other than "UNLOCK" just closes the dialog; a wrong
                        // passcode leaves it open and shows a toast.
                        if (type == "UNLOCK") {
                            if (passCode == userPassCode) {
                                isUnlocked = true
                                // If the fetch has not returned yet the list is left empty here;
                                // the fetch callback then sees isUnlocked and attaches and shows
                                // the adapter itself.
                                if (evacModelList.size > 0) {
                                    recyclerView.visibility = View.VISIBLE
                                    progressBar.visibility = View.GONE
                                    evacManagementAdapter = EvacManagementAdapter(
                                        evacModelList,
                                        this@EvacMangementFragment
                                    )
                                    recyclerView.adapter = evacManagementAdapter

                                } else {
                                    progressBar.visibility = View.GONE
                                }

                                fab.setImageResource(R.drawable.ic_action_unlock)
                                dialog.dismissAlertDialog()

                                // The 10 ms duration raises the search bar almost instantly,
                                // unlike the 400 ms used elsewhere.
                                ObjectAnimator.ofFloat(requireView().findViewById(R.id.search_view_layout), "translationY", 0f, -spacingSearchBar)
                                    .setDuration(10)
                                    .start()
                                ObjectAnimator.ofFloat(requireView().findViewById(R.id.search_view_layout), "scaleX", transitionValue)
                                    .setDuration(10)
                                    .start()
                                requireView().findViewById<CardView>(R.id.search_view_layout).elevation = 0f
                            } else {
                                customToast.createToast("Invalid Passcode")
                            }
                        } else {
                            dialog.dismissAlertDialog()
                        }
                    }
                }, "Enter passcode to view list of guests")
            }
        }

        // Only while a passcode is required and the list is locked does gaining focus raise the
        // search bar; losing focus is not handled here but by the root-layout tap.
        metSearch.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            if (passCodeEnabled == "true") {
                if (!isUnlocked) {
                    if (hasFocus) {
                        ObjectAnimator.ofFloat(requireView().findViewById(R.id.search_view_layout), "translationY", 0f, -spacingSearchBar).setDuration(400).start()
                        ObjectAnimator.ofFloat(requireView().findViewById(R.id.search_view_layout), "scaleX", transitionValue)
                            .setDuration(400).start()
                        hasFocusOnEditText = true
                        requireView().findViewById<CardView>(R.id.search_view_layout).elevation = 0f
                    }
                }
            }
        }

        val rootLayout = root.findViewById(R.id.rootLayout) as RelativeLayout
        // Tapping outside the field reverses the focus-raise by hiding the keyboard, clearing the
        // query and lowering the card; it does nothing unless the focus listener set
        // hasFocusOnEditText.
        rootLayout.setOnClickListener {
            if (hasFocusOnEditText) {
                val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(rootLayout.windowToken, 0)
                metSearch.clearFocus()
                metSearch.setText(SpannableStringBuilder(""))

                ObjectAnimator.ofFloat(requireView().findViewById(R.id.search_view_layout), "translationY", -spacingSearchBar, 0f).setDuration(400).start()
                ObjectAnimator.ofFloat(requireView().findViewById(R.id.search_view_layout), "scaleX", 1.06f, 1f)
                    .setDuration(400).start()
                hasFocusOnEditText = false
                requireView().findViewById<CardView>(R.id.search_view_layout).elevation = 10f
            }

        }

        metSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(
                charSequence: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            // Every edit, including the programmatic clears above, reruns the search against the
            // full list.
            override fun afterTextChanged(editable: Editable) {
                beginSearch(editable.toString())
            }
        })

        btnSendEmail.setOnClickListener {
            sendEmailIntent()
        }
        return root
    }

    /**
     * Binds views and copies session values into fields; it runs before onCreateView returns, so
     * requireView is not yet usable and lookups go through root.
     */
    private fun initViews(root: View) {
        fab = root.findViewById(R.id.fab)
        recyclerView = root.findViewById(R.id.recyclerView)
        progressBar = root.findViewById(R.id.progressBar)
        txtpermission = root.findViewById(R.id.txtPermission)

        val userDetails = UserSessions(context).userDetails
        val userToken = userDetails["key"] as String?
        if (userToken != null) {
            token = "Token $userToken"
        }
        val slugDetails = LocationSessions(context).locationDetails
        locationSlug = slugDetails["slug"].toString()

        // Locale.US keeps the digits in ASCII regardless of device locale, so the file name stays
        // predictable.
        val format = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US)
        todaysDate = format.format(Date())

        customToast = com.solvitec.visitormanagement.helper.CustomToast(context)

        baseURL = URLClass(context).appUrl()

        val featureSession = FeatureSession(context).userDetails
        passCodeEnabled = featureSession["passcode_enabled"].toString()

        // Asks for storage access when it is missing; the answer arrives in
        // onRequestPermissionsResult under the same request code 893.
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 893)
        }

        // Starts with the lock button at the bottom; onPress removes this rule while the send
        // button is shown.
        val params = fab.layoutParams as RelativeLayout.LayoutParams
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        fab.layoutParams = params
        btnSendEmail = root.findViewById(R.id.btnSendEmail)
        searchViewLayout = root.findViewById(R.id.search_view_layout)
    }

    /**
     * Fetches the guests for this location and appends them to evacModelList. The base URL already
     * carries the location as a query parameter, and the token is passed to getAllEvacMembers. The
     * raw body is parsed by hand with JSONObject rather than through the Gson converter.
     */
    private fun getAlreadyCheckedInMembers() {
        val evacApiUrl = baseURL + "guests/evacuate/?location=" + locationSlug
        val retrofit = Retrofit.Builder()
            .baseUrl(evacApiUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .client(OkHttpClient.Builder().addInterceptor(
                HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC)).build())
            .build()
        val request = retrofit.create(ApiRequests::class.java)
        val call = request.getAllEvacMembers(token)
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>) {
                if (response.isSuccessful) {
                    // Expects an object with a results array whose entries each carry id, name,
                    // email and mobile.
                    val responseObj = JSONObject(response.body()?.string())
                    val resultsArray = responseObj.getJSONArray("results")
                    if (resultsArray.length() == 0) {
                        progressBar.visibility = View.GONE
                    }

                    for (i in 0 until resultsArray.length()) {
                        val result = resultsArray.getJSONObject(i)
                        val evacModel = EvacModel()

                        evacModel.id = result.getInt("id")
                        evacModel.name = result.getString("name")
                        evacModel.email = result.getString("email")
                        evacModel.mobile = result.getString("mobile")

                        // A missing or JSON-null photo is stored as a single space rather than
                        // null.
                        if (result.has("photo") && !result.isNull("photo")) {
                            evacModel.photo = result.getString("photo")
                        } else {
                            evacModel.photo = " "
                        }
                        evacModelList.add(evacModel)
                    }

                    // When locked, the data waits in evacModelList for the unlock handler;
                    // otherwise the adapter is attached now, and visibility is only forced when
                    // unlocked because the passcode-free case was already made visible in
                    // onCreateView.
                    if (passCodeEnabled == "false" || isUnlocked) {
                        evacManagementAdapter =
                            EvacManagementAdapter(evacModelList, this@EvacMangementFragment)
                        recyclerView.adapter = evacManagementAdapter
                        if (isUnlocked) recyclerView.visibility = View.VISIBLE
                        progressBar.visibility = View.GONE
                    }
                } else {
                    try {
                        // Error bodies are read for a detail message to show; a body that is
                        // missing or not such JSON is only logged.
                        val responseObject = JSONObject(response.errorBody()?.string())
                        customToast.createToast(responseObject.getString("detail"))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onFailure(call: Call<ResponseBody>?, t: Throwable) {
                // Only I/O failures, such as no connection, hide the progress bar and show the
                // offline toast; other throwables are ignored.
                if (t is IOException) {
                    progressBar.visibility = View.GONE
                    customToast.createToast("The internet connection appears to be offline.")
                }
            }
        })
    }

    /**
     * Once storage permission is granted, for example after returning from the settings screen,
     * hides the permission message and shows the list again when no lock applies.
     */
    override fun onResume() {
        super.onResume()
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            if (passCodeEnabled == "false" || isUnlocked) recyclerView.visibility = View.VISIBLE
            txtpermission.visibility = View.GONE
        }
    }

    /**
     * Filters evacModelList by case-insensitive substring match on name or email and decides
     * visibility. Example: the query "An" becomes "an" and matches a guest named Joanna or one
     * whose email contains "an". Only queries of two or more characters apply the filter; shorter
     * ones restore the full list, shown or hidden by the lock state.
     */
    fun beginSearch(s: String) {
        val filteredModelList: MutableList<EvacModel> = ArrayList()
        val input = s.lowercase(Locale.getDefault())
        for (model in evacModelList) {
            val name = model.name?.lowercase(Locale.getDefault())
            val email = model.email?.lowercase(Locale.getDefault())
            if (name!!.contains(input) || email!!.contains(input)) {
                filteredModelList.add(model)
            }
        }
        // A filtered query shows its matches even while locked, and an empty match list triggers a
        // toast.
        if (s.length > 1) {
            recyclerView.visibility = View.VISIBLE
            // filteredModelList was created as an ArrayList, so this cast holds.
            evacManagementAdapter =
                EvacManagementAdapter(filteredModelList as ArrayList<EvacModel>, this)
            recyclerView.adapter = evacManagementAdapter
            evacManagementAdapter.setFilter(filteredModelList)
            if (filteredModelList.isEmpty()) {
                customToast.createToast("No result found")
            }
        } else if (passCodeEnabled == "true") {
            if (isUnlocked) {
                recyclerView.visibility = View.VISIBLE
                evacManagementAdapter = EvacManagementAdapter(evacModelList, this)
                recyclerView.adapter = evacManagementAdapter
            } else {
                evacManagementAdapter = EvacManagementAdapter(evacModelList, this)
                recyclerView.adapter = evacManagementAdapter
                recyclerView.visibility = View.GONE
            }
        } else {
            recyclerView.visibility = View.VISIBLE
            evacManagementAdapter = EvacManagementAdapter(evacModelList, this)
            recyclerView.adapter = evacManagementAdapter
        }
    }

    /**
     * Writes the whole list as a CSV under an EvacuationList folder in external storage, replacing
     * any file of that name since FileWriter opens without append. A guest named Ann with
     * currentStatus 1 yields the row "Ann,status: Safe". Rows are separated by an empty line
     * because each row both starts and ends with a newline.
     */
    private fun generateEvacuatedListFile(sFileName: String, listOfUsers: ArrayList<EvacModel>) {
        try {
            val root = Environment.getExternalStorageDirectory()
            val dir = File(root, "EvacuationList")
            if (!dir.exists()) {
                dir.mkdirs()
            }

            // Kept in a field so sendEmailIntent can attach the same file later.
            evacuationListFile = File(dir, sFileName)

            val writer = FileWriter(evacuationListFile)
            writer.append("Name,Evacuation Status")

            writer.append("\n\n")
            val listSize = listOfUsers.size
            var evacuationStatus = ""
            for (i in 0 until listSize) {
                val name = listOfUsers[i].name
                writer.append("\n$name,")
                // Maps status 0, 1 and 2 to UnKnown, Safe and UnSafe.
                if (listOfUsers[i].currentStatus == 0) {
                    evacuationStatus = "UnKnown"
                } else if (listOfUsers[i].currentStatus == 1) {
                    evacuationStatus = "Safe"
                } else if (listOfUsers[i].currentStatus == 2) {
                    evacuationStatus = "UnSafe"
                }
                writer.append("status: $evacuationStatus" + "\n")
                writer.append("")
            }
            writer.flush()
            writer.close()

            if (!isFileCreated) {
                isFileCreated = true
                customToast.createToast("Created Evacuation List in Evacuation List Folder in your device storage")
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Called by the adapter after a card's status changes. It writes the model back into
     * evacModelList at the slot indexOf finds by equals, rewrites the CSV from the full list,
     * refreshes the adapter and reveals the send button.
     */
    override fun onPress(model: EvacModel, holder: EvacManagementAdapter.MyViewHolder, position: Int) {
        evacModelList[evacModelList.indexOf(model)] = model
        generateEvacuatedListFile("EvacList$todaysDate.csv", evacModelList)
        evacManagementAdapter.notifyDataSetChanged()

        // Frees the lock button from the bottom edge while the send button is shown; the lock
        // branch in onCreateView restores both.
        val params = fab.layoutParams as RelativeLayout.LayoutParams
        params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        fab.layoutParams = params
        btnSendEmail.visibility = View.VISIBLE
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only handles request 893 from initViews; on denial it hides the list and turns
        // txtPermission into a link to this app's settings page, and onResume hides the message
        // once permission is granted.
        if (requestCode == 893) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("grantResult", "perimiss granted")
            } else {
                recyclerView.visibility = View.GONE
                requireView().findViewById<TextView>(R.id.txtPermission).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.txtPermission).text =
                    "Please allow storage permission to store Evacuation List\n Go to Settings"
                requireView().findViewById<TextView>(R.id.txtPermission).setOnClickListener {
                    isPermissonGranted = true
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    val uri = Uri.fromParts("package", context?.packageName, null)
                    intent.data = uri
                    startActivityForResult(intent, 1000)
                }
            }
        }
    }

    /**
     * Shares the CSV written by generateEvacuatedListFile through the FileProvider authority
     * formed from the package name plus ".fileprovider", which must match the app's provider
     * declaration. The read-URI flag lets the chosen mail app open the file; recipient, subject
     * and body are left blank for the user.
     */
    private fun sendEmailIntent() {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(""))
        intent.putExtra(Intent.EXTRA_SUBJECT, "")
        intent.putExtra(Intent.EXTRA_TEXT, "")
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(requireContext(),
            requireContext().packageName + ".fileprovider", evacuationListFile))
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(intent, "Send email..."))
    }
}
