/*
 * Runs a multi-page guest check-in form inside a non-swipeable ViewPager and sends the result to
 * the server, or stores it locally when offline. Each page hands its values to passData, and the
 * activity files them into two maps under server field names: multipart text parts for upload and
 * plain strings for the offline row. Pages ask to move by posting EventBus messages, which
 * getMessage turns into page changes according to which of the two adapters is in use. The last
 * page either opens a COVID declaration dialog or sends at once, and the upload attaches the
 * photo, NDA and ID-proof files. A confetti success dialog then returns to the home screen after
 * OK or five seconds. init must run before the adapter is chosen, because it reads the NDA feature
 * flag and finds the pager.
 */
package com.solvitec.visitormanagement.newGuest;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.solvitec.visitormanagement.ApiRequests;
import com.solvitec.visitormanagement.BuildConfig;
import com.solvitec.visitormanagement.CustomDialog;
import com.solvitec.visitormanagement.R;
import com.solvitec.visitormanagement.UserSessions;
import com.solvitec.visitormanagement.alreadyMemberCheckIn.AlreadyCheckedInMembersModel;
import com.solvitec.visitormanagement.database.AddGuestModel;
import com.solvitec.visitormanagement.database.AppDatabase;
import com.solvitec.visitormanagement.helper.BitmapHelper;
import com.solvitec.visitormanagement.helper.CenterImageSpan;
import com.solvitec.visitormanagement.helper.CheckScreenSize;
import com.solvitec.visitormanagement.helper.CustomToast;
import com.solvitec.visitormanagement.helper.CustomViewPager;
import com.solvitec.visitormanagement.helper.NetworkUtil;
import com.solvitec.visitormanagement.helper.URLClass;
import com.solvitec.visitormanagement.multidocuments.MultiDocumentModel;
import com.solvitec.visitormanagement.newHome.NewHomeActivity;
import com.solvitec.visitormanagement.session.AppUrlSession;
import com.solvitec.visitormanagement.session.FeatureSession;
import com.solvitec.visitormanagement.session.LocationSessions;
import com.solvitec.visitormanagement.util.AppUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import nl.dionsegijn.konfetti.KonfettiView;
import nl.dionsegijn.konfetti.models.Shape;
import nl.dionsegijn.konfetti.models.Size;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class NewGuestFormActivity extends FragmentActivity implements OnDataPassInterface {

    /**
     * Only one of these two adapters is created, according to the NDA flag. Code elsewhere checks
     * whether adapterViewPagerWithoutNda is null to tell which page order is active.
     */
    MyPagerAdapter adapterViewPager;
    PagerAdapterWithoutNda adapterViewPagerWithoutNda;
    CustomViewPager pager;
    RelativeLayout btnNext, btnPrevious;
    TextView tv_back, tvPrevious, tvNext;
    ImageView ivPrevious, ivNext, ivArrowBack;
    /**
     * Text parts for the upload, keyed by server field name. Entries are only ever added or
     * overwritten, never removed, so a value from an earlier page stays unless a later page
     * replaces it.
     */
    HashMap<String, RequestBody> map = new HashMap<>();
    /**
     * Plain-string copies of the collected values. addGuestOffline reads them when the device has
     * no connection.
     */
    HashMap<String, String> offlineDataMap = new HashMap<>();
    CustomToast customToast;
    ProgressDialog progressDialog;
    String token;
    /**
     * guestPhotoImagePath comes from the FACE page and idProofImagePath from the DOCUMENT page.
     * ndaPath is the file that the DOC_FRAGMENT step writes from the NDA image.
     */
    String ndaPath, guestPhotoImagePath, idProofImagePath;
    String baseURL;
    String returnValueFromRequest;
    String domainName;
    private View successView;
    private AlertDialog alertDialog;
    /**
     * Posts the delayed return to the home screen after a successful check-in. The OK button
     * cancels the pending post so that moveToHome runs only once.
     */
    private Handler handler;
    private Runnable runnable;
    /**
     * successDialog sets this before the delayed runnable reads it. It is true after an online
     * submission and false after an offline save, so the files named in the saved row stay on
     * disk.
     */
    private boolean canDeleteImages;
    private AppDatabase appDatabase;
    /**
     * The SOURCE intent extra. "ALREADY_CHECKED_IN_MEMBERS" prefills the form and makes the upload
     * a PUT that carries guest_id instead of a POST.
     */
    private String source;
    /**
     * Prefill values handed to the form pages. setAllDataToFormBundle fills it in onCreate for a
     * returning guest; otherwise it stays empty.
     */
    Bundle dataBundleToChild = new Bundle();
    /**
     * Set by the SECOND page. The value "true" sends the NDA and photo pages' Previous back to
     * passport/visa at page 1 instead of page 0.
     */
    private String isNotIndian;
    String planId;
    String unitsRequired;
    String ndaId;
    String is_bhavan;
    private String tenantName;
    private ArrayList<MultiDocumentModel> multiDocumentModelArrayList = new ArrayList<>();
    private boolean hasAgreeToTerms = false;
    /**
     * Id of the returning guest. sendFormRequest sends it as guest_id and addGuestOffline stores
     * it.
     */
    String guestID;
    /**
     * Assigned in onCreate after init. createCovidDialog builds its Dialog with it, and
     * addGuestOffline checks it for null.
     */
    private Context context;
    String startDate;
    String startTime;
    /**
     * The text "true" from FeatureSession selects MyPagerAdapter and NDA upload. Any other value,
     * null included, gives the flow without an NDA.
     */
    private String ndaEnabled;
    CustomDialog customDialog;
    String ndaPhotoImagePath;
    private Dialog dialogCovid;
    /**
     * Builds the checkout URL guests/<slug>/checkout/<id>/ when the server reports that the guest
     * is already checked in.
     */
    String guestSlug;
    String locationId, locationSlug, locationName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Devices in the "normal" size class are locked to portrait; larger screens keep rotation.
        if (Objects.equals(CheckScreenSize.getSizeName(this), "normal")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // COLOR STATUS BAR FOR SDK_INT>23
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            // The light status bar flag draws dark status icons over a light bar.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            // set color only for SDK_INT from 21 to 23
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(getResources().getColor(R.color.colorStatusBarColorBelowMarshmallow));
            }
        }
        setContentView(R.layout.activity_new_guest_form);
        // init has to come first: it finds the pager and reads ndaEnabled, and both are used just
        // below.
        init();
        context = this;
        // Objects.equals tolerates a missing flag, which then counts as NDA disabled.
        if (Objects.equals(ndaEnabled, "true")) {
            adapterViewPager = new MyPagerAdapter(getSupportFragmentManager());
            pager.setAdapter(adapterViewPager);
        } else {
            adapterViewPagerWithoutNda = new PagerAdapterWithoutNda(getSupportFragmentManager());
            pager.setAdapter(adapterViewPagerWithoutNda);
        }
        ivPrevious.setColorFilter(getResources().getColor(R.color.colorDarkGray), PorterDuff.Mode.SRC_IN);
        ivNext.setColorFilter(getResources().getColor(R.color.colorGreenEnd), PorterDuff.Mode.SRC_IN);

        tvPrevious.setTextColor(getResources().getColor(R.color.colorDarkGray));
        tvNext.setTextColor(getResources().getColor(R.color.colorGreenEnd));

        // Starts from cleared sessions, as moveToHome and the back dialog also do when leaving, so
        // values from an earlier guest do not carry over.
        AppUtil.clearAllSessions(this);
        // The bottom buttons stay hidden because each page posts its own Next and Previous events
        // to getMessage.
        btnNext.setVisibility(View.GONE);
        btnPrevious.setVisibility(View.GONE);
        UserSessions session = new UserSessions(this);
        // get user data from session
        HashMap<String, String> user = session.getUserDetails();
        // get key from session
        String key = user.get("key");
        // Authorization value "Token <key>". A missing key produces "Token null", because Java
        // string concatenation writes null as text.
        token = "Token " + key;
        // With swiping off, only getMessage changes the page, which keeps its skip rules in
        // control of the order.
        pager.setSwipeable(false);
        ivArrowBack.setOnClickListener(view -> onBackPressedMessageDialog());
        tv_back.setOnClickListener(view -> onBackPressedMessageDialog());
        //Get Instance of Database
        appDatabase = AppDatabase.getInstance(this);
        //get Source of Request
        source = getIntent().getStringExtra("SOURCE");
        if (Objects.equals(source, "ALREADY_CHECKED_IN_MEMBERS")) {
            Bundle bundle = getIntent().getBundleExtra("BUNDLE");
            // The returning guest arrives serialized in the "BUNDLE" extra under "MODEL".
            AlreadyCheckedInMembersModel.Guest guest = (AlreadyCheckedInMembersModel.Guest) bundle.getSerializable("MODEL");
            if (guest != null) {
                setAllDataToFormBundle(guest);
            }
            // The "FAILED" extra inverts into covid_free: FAILED true sends "false", and absent or
            // false sends "true". createCovidDialog overwrites this value on the NDA path, but the
            // path without an NDA sends it as it is.
            boolean isGuestAlreadyCheckedIn = getIntent().getBooleanExtra("FAILED", false);
            map.put("covid_free", isGuestAlreadyCheckedIn ? createPartFromString("false") : createPartFromString("true"));
            offlineDataMap.put("covid_free", isGuestAlreadyCheckedIn ? "false" : "true");
        }
        // Created on the main thread, so the runnable also runs there. The lambda reads
        // canDeleteImages when it runs, not when it is created.
        handler = new Handler();
        runnable = () -> moveToHome(canDeleteImages);
    }

    /**
     * Initialization of variables
     */
    public void init() {
        LocationSessions locationSessions = new LocationSessions(this);
        // The location id goes into both maps before any page runs, so every submission and every
        // offline row carries it.
        HashMap<String, String> user = locationSessions.getLocationDetails();
        locationId = user.get("id");
        locationSlug = user.get("slug");
        locationName = user.get("name");
        map.put("location", createPartFromString(locationId));
        offlineDataMap.put("location", locationId);
        // The base URL for requests; sendFormRequest and checkOutGuest append "guests/" and
        // further segments to it.
        baseURL = new URLClass(this).appUrl();
        //bottom navigation items
        pager = findViewById(R.id.pager);
        btnPrevious = findViewById(R.id.prev_button);
        btnNext = findViewById(R.id.next_button);
        pager.setOffscreenPageLimit(0);
        tv_back = findViewById(R.id.tv_back);
        FeatureSession featureSession = new FeatureSession(this);
        HashMap<String, String> featureUser = featureSession.getUserDetails();
        ndaEnabled = featureUser.get("nda_enabled");
        tvPrevious = findViewById(R.id.tv_previous);
        tvNext = findViewById(R.id.tv_next);
        ivPrevious = findViewById(R.id.iv_previous);
        ivNext = findViewById(R.id.iv_skip);
        ivArrowBack = findViewById(R.id.iv_arrow_back);
        ivArrowBack.setColorFilter(getResources().getColor(R.color.colorBlack), PorterDuff.Mode.SRC_IN);
        customToast = new CustomToast(this);
        // The progress dialog cannot be cancelled by the user. It is shown before each request,
        // and the callbacks dismiss it.
        progressDialog = new ProgressDialog(this, R.style.DialogThemeForCoupons);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Please Wait...");
        successView = findViewById(R.id.success_view);
        customDialog = new CustomDialog(this);

        //fetch App url from Session
        AppUrlSession appUrlSession = new AppUrlSession(this);
        HashMap<String, Object> appUrlSessionData = appUrlSession.getAppUrlStatus();
        // The raw value is kept as an Object for the Boolean test below; is_bhavan holds its text
        // form, which the DOCUMENT page compares with "false" and the upload with "true".
        Object isBhawan = appUrlSessionData.get("isbhawanGuest");
        tenantName = appUrlSessionData.get("spacenameGuest").toString();
        is_bhavan = appUrlSessionData.get("isbhawanGuest").toString();
        domainName = appUrlSessionData.get("spaceDomainGuest").toString();
        // The literal true autoboxes to Boolean.TRUE, so only a stored Boolean true matches; the
        // text "true" would fall to the else branch.
        if (Objects.equals(isBhawan, true)) {
            map.put("is_bhawan_guest", createPartFromString("true"));
            offlineDataMap.put("is_bhawan_guest", "true");
        } else {
            map.put("is_bhawan_guest", createPartFromString("false"));
            offlineDataMap.put("is_bhawan_guest", "false");
        }
        //initialize network util class
        networkUtil = new NetworkUtil();
    }

    private NetworkUtil networkUtil;

    @Override
    public void passData(Bundle bundle) {
        // Each page tags its bundle with SOURCE, and only the matching branch runs. A bundle with
        // an unknown or missing tag changes nothing.
        String source = bundle.getString("SOURCE");
        if (Objects.equals(source, "FIRST")) {
            // DATE and TIME are the values sent to the server; the SHOWN_ keys below hold the
            // display forms.
            String dateOfVisit = bundle.getString("DATE");
            String timeOfVisit = bundle.getString("TIME");
            startDate = dateOfVisit;
            startTime = timeOfVisit;
            String invited_by = bundle.getString("INVITED_GUEST_ID");
            map.put("date_of_visit", createPartFromString(dateOfVisit));
            map.put("time_of_visit", createPartFromString(timeOfVisit));
            offlineDataMap.put("date_of_visit", dateOfVisit);
            offlineDataMap.put("time_of_visit", timeOfVisit);
            // A missing host leaves any invited_by set earlier in place, because the maps are
            // never cleared.
            if (!Objects.equals(invited_by, null)) {
                Log.e("invite key added", "yes");
                map.put("invited_by", createPartFromString(invited_by));
                offlineDataMap.put("invited_by", invited_by);
            }
            String event_id = bundle.getString("EVENT_ID");
            if (!Objects.equals(event_id, null)) {
                map.put("event", createPartFromString(event_id));
                offlineDataMap.put("event", event_id);
            }
            // The display versions of the date and time go into the static shownDateTimeBundle, which
            // AddGuestFragment receives as page 0 of PagerAdapterWithoutNda.
            shownDateTimeBundle.putString("DATE", bundle.getString("SHOWN_DATE"));
            shownDateTimeBundle.putString("TIME", bundle.getString("SHOWN_TIME"));
            // The display date and time are also written out through AppUtil.updateSharedPrefs.
            AppUtil.updateSharedPrefs(shownDateTimeBundle, this);
        } else if (Objects.equals(source, "PLANS_FRAGMENT")) {
            String plan = bundle.getString("PLAN_ID");
            String period_multiples = bundle.getString("PERIOD_MULTIPLE");
            String units_required = bundle.getString("UNITS_REQUIRED");
            // The field keeps its last non-null value. The plan branch below still puts
            // units_required in both maps even when this bundle has none.
            if (units_required != null) {
                unitsRequired = units_required;
            }
            if (plan != null) {
                planId = plan;
                map.put("plan", createPartFromString(plan));
                map.put("units_required", createPartFromString(units_required));
                offlineDataMap.put("plan", plan);
                offlineDataMap.put("units_required", units_required);
            }
            if (period_multiples != null) {
                periodMultiple = period_multiples;
                map.put("period_multiples", createPartFromString(period_multiples));
                offlineDataMap.put("period_multiples", period_multiples);
            }

        } else if (Objects.equals(source, "SECOND")) {
            String nameStr = bundle.getString("NAME");
            String emailStr = bundle.getString("EMAIL");
            String companyStr = bundle.getString("COMPANY");
            String contactStr = bundle.getString("CONTACT");
            String extra_info = bundle.getString("EXTRA_INFO");
            String purpose = bundle.getString("PURPOSE");
            isNotIndian = bundle.getString("IS_NOT_INDIAN");
            String invited_by = bundle.getString("INVITED_GUEST_ID");
            Log.e("purpose body bundle", bundle.getString("PURPOSE"));
            String dateOfVisit = bundle.getString("DATE_OF_VISIT");
            String timeOfVisit = bundle.getString("TIME_OF_VISIT");
            // PagerAdapterWithoutNda starts with AddGuestFragment, whose picked date and time (FIRST) stay.
            if (adapterViewPagerWithoutNda == null) {
                map.put("date_of_visit", createPartFromString(dateOfVisit));
                map.put("time_of_visit", createPartFromString(timeOfVisit));
                offlineDataMap.put("date_of_visit", dateOfVisit);
                offlineDataMap.put("time_of_visit", timeOfVisit);
            }
            // A cleared host or event is kept as the text "null" (FirstFragment) and is not sent.
            if (!Objects.equals(invited_by, null) && !invited_by.equals("null")) {
                Log.e("invite key added", "yes");
                map.put("invited_by", createPartFromString(invited_by));
                offlineDataMap.put("invited_by", invited_by);
            }
            String event_id = bundle.getString("EVENT_ID");
            if (!Objects.equals(event_id, null) && !event_id.equals("null")) {
                map.put("event", createPartFromString(event_id));
                offlineDataMap.put("event", event_id);
            }
            if (!Objects.equals(nameStr, null)) {
                map.put("name", createPartFromString(nameStr));
                offlineDataMap.put("name", nameStr);
            }
            if (!Objects.equals(purpose, null)) {
                Log.e("purpose key added", "yes");
                map.put("purpose", createPartFromString(purpose));
                offlineDataMap.put("purpose", purpose);
                Log.e("purpose body", purpose);
            }
            if (!Objects.equals(emailStr, null)) {
                Log.e("email key added", "yes");
                map.put("email", createPartFromString(emailStr));
                offlineDataMap.put("email", emailStr);
            }
            if (!Objects.equals(companyStr, null)) {
                map.put("company", createPartFromString(companyStr));
                offlineDataMap.put("company", companyStr);
            }
            if (!Objects.equals(extra_info, null)) {
                map.put("extra_info", createPartFromString(extra_info));
                offlineDataMap.put("extra_info", extra_info);
            }
            if (!Objects.equals(contactStr, null)) {
                map.put("mobile", createPartFromString(contactStr));
                offlineDataMap.put("mobile", contactStr);
            }
            // Only the exact text "false" marks an Indian guest and adds nationality INDIAN to the
            // upload alone. Any other value leaves nationality to the passport page, which
            // overwrites this key when it sends one.
            if (!Objects.equals(isNotIndian, null) && Objects.equals(isNotIndian, "false")) {
                map.put("nationality", createPartFromString("INDIAN"));
            }
            // The same plan handling as the PLANS_FRAGMENT branch, for pages that send their plan
            // choice together with the guest details.
            String plan = bundle.getString("PLAN_ID");
            String period_multiples = bundle.getString("PERIOD_MULTIPLE");
            String units_required = bundle.getString("UNITS_REQUIRED");
            if (units_required != null) {
                unitsRequired = units_required;
            }
            if (plan != null) {
                planId = plan;
                map.put("plan", createPartFromString(plan));
                map.put("units_required", createPartFromString(units_required));
                offlineDataMap.put("plan", plan);
                offlineDataMap.put("units_required", units_required);
            }
            if (period_multiples != null) {
                periodMultiple = period_multiples;
                map.put("period_multiples", createPartFromString(period_multiples));
                offlineDataMap.put("period_multiples", period_multiples);
            }
        } else if (Objects.equals(source, "VISA_DETAILS")) {
            String designationStr = bundle.getString("DESIGNATION");
            String pov = bundle.getString("POV");
            String arrivedFrom = bundle.getString("ARRIVED_FROM");
            String nxtDestination = bundle.getString("NXT_DESTINATION");
            String stayDuration = bundle.getString("STAY_DURATION");
            String arrivalDate = bundle.getString("ARRIVAL_DATE");
            // Every visa field is optional: a missing key neither adds nor removes an entry.
            if (!Objects.equals(designationStr, null)) {
                map.put("designation", createPartFromString(designationStr));
                offlineDataMap.put("designation", designationStr);
            }
            if (!Objects.equals(pov, null)) {
                map.put("purpose_of_visit", createPartFromString(pov));
                offlineDataMap.put("pov", pov);
            }
            if (!Objects.equals(arrivedFrom, null)) {
                map.put("arrived_from", createPartFromString(arrivedFrom));
                offlineDataMap.put("arrived_from", arrivedFrom);
            }
            if (!Objects.equals(nxtDestination, null)) {
                map.put("next_destination", createPartFromString(nxtDestination));
                offlineDataMap.put("next_destination", nxtDestination);
            }
            if (!Objects.equals(stayDuration, null)) {
                map.put("duration_of_stay_india", createPartFromString(stayDuration));
                offlineDataMap.put("duration_of_stay_india", stayDuration);
            }
            if (!Objects.equals(arrivalDate, null)) {
                map.put("date_of_arrival", createPartFromString(arrivalDate));
                offlineDataMap.put("date_of_arrival", arrivalDate);
            }
        } else if (Objects.equals(source, "PASSPORT_DETAILS")) {
            String visaNumber = bundle.getString("VISA_NUMBER");
            String passportNumber = bundle.getString("PASSPORT_NUMBER");
            String visaIssueDate = bundle.getString("ISSUE_DATE");
            String nationality = bundle.getString("NATIONALITY");
            String passportIssueDate = bundle.getString("PASSPORT_ISSUE_DATE");
            String visaIssuePlace = bundle.getString("VISA_ISSUE_PLACE");
            String passportIssuePlace = bundle.getString("PASSPORT_ISSUE_PLACE");
            String visaExpiryDate = bundle.getString("VISA_EXPIRY_DATE");
            String passportExpiryDate = bundle.getString("PASSPORT_EXPIRY_DATE");
            String isEmployedInIndia = bundle.getString("IS_EMPLOYED_IN_INDIA");
            String dob = bundle.getString("DOB");

            if (!Objects.equals(visaIssuePlace, null)) {
                map.put("visa_issue_place", createPartFromString(visaIssuePlace));
                offlineDataMap.put("visa_issue_place", visaIssuePlace);
            }
            if (!Objects.equals(passportIssuePlace, null)) {
                map.put("passport_issue_place", createPartFromString(passportIssuePlace));
                offlineDataMap.put("passport_issue_place", passportIssuePlace);
            }
            if (!Objects.equals(visaExpiryDate, null)) {
                map.put("visa_expiry_date", createPartFromString(visaExpiryDate));
                offlineDataMap.put("visa_expiry_date", visaExpiryDate);
            }
            if (!Objects.equals(passportExpiryDate, null)) {
                map.put("passport_expiry_date", createPartFromString(passportExpiryDate));
                offlineDataMap.put("passport_expiry_date", passportExpiryDate);
            }
            if (!Objects.equals(visaNumber, null)) {
                map.put("visa_num", createPartFromString(visaNumber));
                offlineDataMap.put("visa_num", visaNumber);
            }
            if (!Objects.equals(passportNumber, null)) {
                map.put("passport_num", createPartFromString(passportNumber));
                offlineDataMap.put("passport_num", passportNumber);
            }
            if (!Objects.equals(visaIssueDate, null)) {
                map.put("visa_issue_date", createPartFromString(visaIssueDate));
                offlineDataMap.put("visa_issue_date", visaIssueDate);
            }
            if (!Objects.equals(passportIssueDate, null)) {
                map.put("passport_issue_date", createPartFromString(passportIssueDate));
                offlineDataMap.put("passport_issue_date", passportIssueDate);
            }
            // Overwrites the INDIAN value that the SECOND branch may have set.
            if (!Objects.equals(nationality, null)) {
                map.put("nationality", createPartFromString(nationality));
                offlineDataMap.put("nationality", nationality);
            }
            if (!Objects.equals(dob, null)) {
                map.put("date_of_birth", createPartFromString(dob));
                offlineDataMap.put("date_of_birth", dob);
            }
            if (!Objects.equals(isEmployedInIndia, null)) {
                map.put("employed_in_india", createPartFromString(isEmployedInIndia));
                offlineDataMap.put("employed_in_india", isEmployedInIndia);
            }
        } else if (Objects.equals(source, "FACE")) {
            String faceId = bundle.getString("FACE_ID");
            // The photo path is replaced even when this bundle has none. The face_id put here can
            // later be overridden by the stored FACE_ID preference in sendFormRequest.
            guestPhotoImagePath = bundle.getString("IMAGE_PATH");
            if (!Objects.equals(faceId, null)) {
                map.put("face_id", createPartFromString(faceId));
                offlineDataMap.put("face_id", faceId);
            }
        } else if (Objects.equals(source, "NDA")) {
            ndaId = bundle.getString("NDA_ID");
            // The NDA_PATH text is not a file yet: the DOC_FRAGMENT step decodes it with
            // AppUtil.StringToBitMap and writes it to the file ndaPath.
            ndaPhotoImagePath = bundle.getString("NDA_PATH");
            if (!Objects.equals(ndaId, null)) {
                map.put("nda", createPartFromString(ndaId));
                offlineDataMap.put("nda", ndaId);
            }
        } else if (Objects.equals(source, "DOCUMENT")) {
            //get doc details
            String docsAdditionalInfo = bundle.getString("DOCS_ADDITIONAL_INFO");
            if (!Objects.equals(docsAdditionalInfo, null)) {
                // Non-Bhawan guests send one description through the map. Bhawan guests send one
                // description per document as separate parts built in sendFormRequest.
                if (Objects.equals(is_bhavan, "false")) {
                    map.put("id_proof_desc", createPartFromString(docsAdditionalInfo));
                    offlineDataMap.put("id_proof_desc", docsAdditionalInfo);
                }
            }
            // get doc image url
            idProofImagePath = bundle.getString("DOC_IMAGE_PATH");
            //only applicable for bhavan guests from here
            multiDocumentModelArrayList = bundle.getParcelableArrayList("MULTI_DOCS");

        }
    }

    /**
     * Builds a Retrofit client for the given base URL and attaches the file parts. It then picks
     * PUT or POST and a single-document or multi-document endpoint. The callbacks show the success
     * dialog, a toast, or an offer to check the guest out. The ndaPath parameter shadows the field
     * of the same name.
     */
    private void sendFormRequest(HashMap<String, RequestBody> paramsMap,
                                 String url, String ndaPath, String customDialogColor) {
        //OkHttp Logging Interceptor
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // Full request and response bodies are logged only in debug builds.
        logging.setLevel(BuildConfig.DEBUG ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
        client.addInterceptor(logging);
        // set your desired timeout
        client.connectTimeout(60, TimeUnit.SECONDS);
        client.readTimeout(60, TimeUnit.SECONDS);
        client.build();
        // url is the full ".../guests/" address. Retrofit rejects a base URL that does not end in
        // "/", and every caller passes one that does.
        Retrofit.Builder builder = new Retrofit.Builder().baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create()).client(client.build());
        Retrofit retrofit = builder.build();
        ApiRequests postProductInterface = retrofit.create(ApiRequests.class);
        ArrayList<MultipartBody.Part> multipartDocUrlList = new ArrayList<>();
        MultipartBody.Part faceImage = null;
        MultipartBody.Part ndaImage = null;
        MultipartBody.Part docUrlImage = null;
        MultipartBody.Part docDescImage = null;
        // Each file part takes the file's own name as its filename. The existence of the file is
        // not checked here.
        if (guestPhotoImagePath != null) {
            File file = new File(guestPhotoImagePath);
            RequestBody fileReqBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
            faceImage = MultipartBody.Part.createFormData("photo", file.getName(), fileReqBody);
        }
        // The NDA signature is attached only when NDA is enabled and a file was produced. The flow
        // without an NDA always passes null.
        if (Objects.equals(ndaEnabled, "true")) {
            if (ndaPath != null) {
                File file = new File(ndaPath);
                RequestBody fileReqBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
                ndaImage = MultipartBody.Part.createFormData("nda_sign", file.getName(), fileReqBody);
            }
        }
        ArrayList<MultipartBody.Part> multiPartDocDescList = new ArrayList<>();
        // Bhawan guests get paired lists with one id_proof file part and one id_proof_desc text
        // part per document, in the same order. For example, two documents give two entries in
        // each list. Other guests send at most one id_proof part.
        if (Objects.equals(is_bhavan, "true")) {
            if (multiDocumentModelArrayList.size() != 0) {
                for (int i = 0; i < multiDocumentModelArrayList.size(); i++) {
                    File file = new File(multiDocumentModelArrayList.get(i).getDocImageUrl());
                    RequestBody fileReqBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
                    docUrlImage = MultipartBody.Part.createFormData("id_proof", file.getName(), fileReqBody);
                    docDescImage = MultipartBody.Part.createFormData("id_proof_desc", multiDocumentModelArrayList.get(i).getDocDetails());
                    multipartDocUrlList.add(docUrlImage);
                    multiPartDocDescList.add(docDescImage);
                }
            }
        } else {
            if (idProofImagePath != null) {
                File file = new File(idProofImagePath);
                RequestBody fileReqBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
                docUrlImage = MultipartBody.Part.createFormData("id_proof", file.getName(), fileReqBody);
            }
        }
        try {
            // A FACE_ID stored in shared preferences replaces any face_id set by the FACE page.
            SharedPreferences sharedPreferences = getSharedPreferences("FACE_ID", Context.MODE_PRIVATE);
            String faceId = sharedPreferences.getString("FACE_ID", null);
            if (faceId != null) {
                paramsMap.put("face_id", createPartFromString(faceId));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Call<ResponseBody> call;
        if (Objects.equals(source, "ALREADY_CHECKED_IN_MEMBERS")) {
            // Put into the caller's map itself, so a later resend from checkOutGuest already
            // carries guest_id.
            paramsMap.put("guest_id", createPartFromString(guestID));
            // Bhawan guests send every document with its description, as in the POST below.
            if (Objects.equals(is_bhavan, "true")) {
                call = postProductInterface.putTestForm(token, multipartDocUrlList, multiPartDocDescList, faceImage, ndaImage, paramsMap);
            } else {
                call = postProductInterface.putForm(token, docUrlImage, faceImage, ndaImage, paramsMap);
            }
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // A successful status still carries an "error" flag in the body. When it is
                    // true, only the detail is shown as a toast and no success dialog appears.
                    if (response.isSuccessful()) {
                        try {
                            if (response.body() != null) {
                                JSONObject jsonObject = new JSONObject(response.body().string());
                                boolean error = jsonObject.getBoolean("error");
                                if (error) {
                                    customToast.createToast(jsonObject.getString("detail"));
                                    progressDialog.dismiss();
                                } else {
                                    // Passing true means the captured images are deleted when the
                                    // activity moves home.
                                    successDialog(jsonObject.getString("detail"), true, customDialogColor);
                                    progressDialog.dismiss();
                                }
                            }
                        } catch (JSONException | IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            if (response.errorBody() != null) {
                                progressDialog.dismiss();
                                JSONObject jsonObject = new JSONObject(response.errorBody().string());
                                int responseCode = response.code();
                                // Status 400 on the PUT path means the guest is already checked
                                // in. The RIGHT button checks the guest out using checkin_id from
                                // the error body, and checkOutGuest then resends this form.
                                if (responseCode == 400) {
                                    customDialog.universalDialogWithHorizontalBtn("Already Checked In",
                                            jsonObject.getString("detail"), true, "Yes", "No", (leftOrRightBtn, storeCurrPickedImgPathTitleDesc) -> {
                                                if (Objects.equals(leftOrRightBtn, "RIGHT")) {
                                                    try {
                                                        checkOutGuest(jsonObject.getString("checkin_id"), customDialogColor);
                                                        progressDialog.show();
                                                        customDialog.dismissDialog();
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                } else {
                                                    customDialog.dismissDialog();
                                                }
                                            });
                                } else {
                                    customToast.createToast(jsonObject.getString("detail"));
                                }
                            }
                        } catch (JSONException | IOException e) {
                            e.printStackTrace();
                            // Used when the error body cannot be read or is not JSON; the status
                            // code is shown instead.
                            customToast.createToast("Check-in failed (error " + response.code() + ").");
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // Unlike the POST callback below, the PUT failure path dismisses the progress
                    // dialog for every kind of failure.
                    progressDialog.dismiss();
                    if (t instanceof IOException) {
                        customToast.createToast("The internet connection appears to be offline.");
                    }
                }
            });
        } else {
            if (Objects.equals(is_bhavan, "true")) {
                call = postProductInterface.postTestForm(token, multipartDocUrlList, multiPartDocDescList, faceImage, ndaImage, paramsMap);
            } else {
                call = postProductInterface.postForm(token, docUrlImage, faceImage, ndaImage, paramsMap);
            }
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        if (response.body() != null) {
                            JSONObject jsonObject;
                            try {
                                jsonObject = new JSONObject(response.body().string());
                                boolean error = jsonObject.getBoolean("error");
                                if (error) {
                                    customToast.createToast(jsonObject.getString("detail"));
                                    progressDialog.dismiss();
                                } else {
                                    successDialog(jsonObject.getString("detail"), true, customDialogColor);
                                    progressDialog.dismiss();
                                }
                            } catch (JSONException | IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        try {
                            if (response.errorBody() != null) {
                                // An error status ends the request whatever the body's error flag
                                // says.
                                progressDialog.dismiss();
                                JSONObject jsonObject = new JSONObject(response.errorBody().string());
                                // optString returns an empty string when "detail" is missing, so
                                // the toast never shows the text "null".
                                customToast.createToast(jsonObject.optString("detail") + "");
                            }
                        } catch (IOException | JSONException e) {
                            e.printStackTrace();
                            customToast.createToast("Check-in failed (error " + response.code() + ").");
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // Only I/O failures dismiss the progress dialog and report being offline.
                    if (t instanceof IOException) {
                        progressDialog.dismiss();
                        customToast.createToast("The internet connection appears to be offline.");
                    }
                }
            });
        }
    }

    private RequestBody createPartFromString(String descriptionString) {
        // Wraps a value as a text part with the multipart/form-data media type, so it travels as a
        // plain form field.
        return RequestBody.create(okhttp3.MultipartBody.FORM, descriptionString);
    }

    @Override
    public void onBackPressed() {
        // The system Back button goes through the same confirmation as the on-screen back
        // controls.
        onBackPressedMessageDialog();
    }

    private void onBackPressedMessageDialog() {
        //displays a  alert dialog when back button is pressed
        customDialog.universalDialogWithHorizontalBtn("Warning",
                "All entered data will be lost. Do you want to proceed?", true, "Proceed", "Cancel", (leftOrRightBtn, storeCurrPickedImgPathTitleDesc) -> {
                    // RIGHT clears the sessions, deletes the captured photo and ID-proof files,
                    // and closes the form. Any other button only closes the dialog.
                    if (leftOrRightBtn.equals("RIGHT")) {
                        AppUtil.clearAllSessions(this);
                        customDialog.dismissDialog();
                        deleteSavedImages();
                        finish();
                    } else {
                        customDialog.dismissDialog();
                    }
                });
    }

    /**
     * Static, so it belongs to the class rather than to one form: values from an earlier guest
     * remain until the next FIRST bundle overwrites them.
     */
    static Bundle shownDateTimeBundle = new Bundle();

    private void successDialog(String message, boolean isDeleteImages, String dialogColor) {

        //show success view
        successView.setVisibility(View.VISIBLE);
        // A non-cancelable dialog over the success view. The OK button or the five-second timer
        // leaves it.
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this, R.style.DialogTheme);
        LayoutInflater inflater = LayoutInflater.from(this);
        @SuppressLint("InflateParams") View mView = inflater.inflate(R.layout.custom_dialog_view, null, false);
        builder1.setView(mView);
        builder1.setCancelable(false);
        canDeleteImages = isDeleteImages;
        startKonfettiViews();
        TextView btnOkay = mView.findViewById(R.id.btn_okay);
        RelativeLayout relativeDialogLayout = mView.findViewById(R.id.dialog_layout);
        // "RED" is passed when the guest did not agree to the COVID declaration; every other value
        // uses the normal rounded background.
        if (Objects.equals(dialogColor, "RED")) {
            relativeDialogLayout.setBackground(getResources().getDrawable(R.drawable.dialog_red_drawable));
        } else {
            relativeDialogLayout.setBackground(getResources().getDrawable(R.drawable.dialog_round_shape));
        }

        TextView tv_welcome = mView.findViewById(R.id.tv_welcome_user);
        tv_welcome.setText(message);
        // display alert dialog view
        alertDialog = builder1.create();
        alertDialog.show();
        btnOkay.setOnClickListener(v -> {
            handler.removeCallbacks(runnable);
            moveToHome(canDeleteImages);
        });
        // Auto-return after 5000 ms; the delay is in milliseconds.
        handler.postDelayed(runnable, 5000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Events are only delivered between onResume and onPause, so messages posted while the
        // activity is paused are not received.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the register call in onResume. EventBus throws if the same subscriber
        // registers twice, so the two must stay balanced.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Set from the plan pages. ndaSkipped is set only by SECOND_FRAGMENT_OPTIONAL_EMAIL and
     * nothing here resets it, so later passport/visa Next presses also skip the NDA page.
     */
    String periodMultiple;
    private boolean ndaSkipped;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getMessage(Events.ActivityMessage message) {
        // Each page posts its own position, so most moves are relative to the page that sent the
        // event.
        int currItem = message.getPosition();
        if (Objects.equals(message.getMessage(), "FIRST_FRAGMENT") || Objects.equals(message.getMessage(), "PLANS_FRAGMENT")) {
            // Move one page forward, for example from page 1 (plans) to page 2 in
            // PagerAdapterWithoutNda.
            pager.setCurrentItem(currItem + 1, true);
        } else if (Objects.equals(message.getMessage(), "PLANS_FRAGMENT_PREV")) {
            pager.setCurrentItem(currItem - 1, true);
        } else if (Objects.equals(message.getMessage(), "FIRST_FRAGMENT_PREV") || Objects.equals(message.getMessage(), "SECOND_FRAGMENT_PREV")) {
            // Page 0 of either adapter has no page before it, so Previous there asks to leave, as
            // Back does.
            if (pager.getCurrentItem() > 0) pager.setCurrentItem(pager.getCurrentItem() - 1, true);
            else onBackPressedMessageDialog();
        } else if (Objects.equals(message.getMessage(), "SECOND_FRAGMENT")) {
            // FirstFragment posts 1 for Indian guests and 0 for foreigners. With MyPagerAdapter that
            // leads to the NDA page or to passport/visa; PagerAdapterWithoutNda has FirstFragment at 2
            // and no passport page, so the photo page follows.
            pager.setCurrentItem(adapterViewPagerWithoutNda != null ? 3 : currItem + 1, true);
        } else if (Objects.equals(message.getMessage(), "SECOND_FRAGMENT_OPTIONAL_EMAIL")) {
            // Sent when the NDA is optional for guests: the NDA page is skipped, so Indian guests
            // go to the photo page and foreigners to passport/visa, whose Next then skips it too.
            ndaSkipped = true;
            // Example with MyPagerAdapter: an Indian guest posts from position 1 and lands on 3
            // (photo); a foreigner posts from position 0 and lands on 1 (passport/visa). Without
            // NDA the target is always 3.
            pager.setCurrentItem(adapterViewPagerWithoutNda != null || currItem == 1 ? 3 : 1, true);
        } else if (Objects.equals(message.getMessage(), "PASSPORT_VISA_FRAGMENT")) {
            // From passport/visa at 1 this normally goes to 2, the NDA page, or to 3, the photo
            // page, once the NDA was skipped.
            pager.setCurrentItem(ndaSkipped ? 3 : currItem + 1, true);
        } else if (Objects.equals(message.getMessage(), "PASSPORT_VISA_FRAGMENT_PREV")) {
            pager.setCurrentItem(currItem - 1, true);
        } else if (Objects.equals(message.getMessage(), "NDA_FRAGMENT")) {
            // NDA page 2 to photo page 3.
            pager.setCurrentItem(currItem + 1, true);
        } else if (Objects.equals(message.getMessage(), "NDA_FRAGMENT_PREV")) {
            // Foreigners came to the NDA page from passport/visa (1), Indian guests from page 0.
            pager.setCurrentItem(Objects.equals(isNotIndian, "true") ? 1 : 0, true);
        } else if (Objects.equals(message.getMessage(), "PHOTO_FRAGMENT")) {
            // Photo page 3 to documents page 4.
            pager.setCurrentItem(currItem + 1, true);
        } else if (Objects.equals(message.getMessage(), "PHOTO_FRAGMENT_PREV")) {
            // From the photo page at 3 back to 2: the NDA page with MyPagerAdapter, FirstFragment
            // without NDA.
            pager.setCurrentItem(currItem - 1, true);
        } else if (Objects.equals(message.getMessage(), "PHOTO_FRAGMENT_PREV_OPTIONAL_NDA")) {
            // Posted with MyPagerAdapter when the NDA page was skipped: back to passport/visa for
            // foreigners, else to page 0. All offsets in this method depend on the page order in
            // the two adapters.
            pager.setCurrentItem(Objects.equals(isNotIndian, "true") ? 1 : 0, true);
        } else if (Objects.equals(message.getMessage(), "DOC_FRAGMENT")) {
            try {
                // The NDA image is scaled to 400 by 400 and written to a file. If this fails,
                // ndaPath keeps its earlier value, and a null path simply sends no signature.
                Bitmap bitmap = AppUtil.getResizedBitmap(AppUtil.StringToBitMap(ndaPhotoImagePath), 400, 400);
                ndaPath = BitmapHelper.convertBitmapToFile(bitmap, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Online, the COVID declaration dialog performs the upload; offline, the row is saved
            // at once without the declaration.
            if (networkUtil.isOnline(this)) {
                createCovidDialog();
            } else {
                addGuestOffline(offlineDataMap);
            }
        } else if (Objects.equals(message.getMessage(), "DOC_FRAGMENT_PREV")) {
            pager.setCurrentItem(currItem - 1, true);
        } else if (Objects.equals(message.getMessage(), "DOC_FRAGMENT_WITHOUT_NDA")) {
            // This flow has no COVID dialog: it posts straight away with the normal dialog color
            // and no NDA file.
            String url = baseURL + "guests/";
            if (networkUtil.isOnline(this)) {
                progressDialog.show();
                sendFormRequest(map, url, null, "NORMAL");
            } else {
                addGuestOffline(offlineDataMap);
            }
        }
    }


    /**
     * Deletes only the guest photo and the single ID-proof image, and only when each file exists.
     * The boolean that File.delete returns is not checked.
     */
    public void deleteSavedImages() {
        try {
            if (!Objects.equals(guestPhotoImagePath, null)) {
                File guestPhotoFile = new File(guestPhotoImagePath);
                if (guestPhotoFile.exists()) {
                    guestPhotoFile.delete();
                }
            }
            if (!Objects.equals(idProofImagePath, null)) {
                File idProofFile = new File(idProofImagePath);
                if (idProofFile.exists()) {
                    idProofFile.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the returning guest's details under the keys the pages read for prefilling. It also
     * keeps the slug for the checkout URL and the id for guest_id.
     */
    public void setAllDataToFormBundle(AlreadyCheckedInMembersModel.Guest guest) {
        dataBundleToChild.putString("EMAIL", guest.getEmail());
        dataBundleToChild.putString("NAME", guest.getName());
        dataBundleToChild.putString("PHONE", guest.getMobile());
        dataBundleToChild.putString("GUEST_PHOTO", guest.getPhoto());
        dataBundleToChild.putString("COMPANY_NAME", guest.getCompany_name());
        dataBundleToChild.putString("EXTRA_INFO", guest.getExtra_info());
        dataBundleToChild.putString("DOC_DETAILS", guest.getId_proof_desc());
        dataBundleToChild.putString("ID_PROOF_PHOTO", guest.getId_proof());
        guestSlug = guest.getSlug();
        guestID = guest.getId();
    }

    private void checkOutGuest(String checkInId, String customDialogColor) {
        progressDialog.show();
        // The end date has the form yyyy-MM-dd. The end time has an hour from 00 to 23 followed by
        // an AM/PM marker, both in the US locale so the output does not depend on the device
        // language.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
        String enddate = dateFormat.format(Calendar.getInstance().getTime());
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm a", java.util.Locale.US);
        String endTime = timeFormat.format(Calendar.getInstance().getTime());
        // Each check-out gets its own base URL, which ends in "/" as Retrofit requires.
        String baseUrlForCheckOut = baseURL + "guests/" + guestSlug + "/" + "checkout/" + checkInId + "/";
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(baseUrlForCheckOut)
                .addConverterFactory(GsonConverterFactory.create()).client(new OkHttpClient.Builder()
                        .addInterceptor(new HttpLoggingInterceptor().setLevel(BuildConfig.DEBUG ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE))
                        .build());

        Retrofit retrofit = builder.build();
        ApiRequests postProductInterface = retrofit.create(ApiRequests.class);
        HashMap<String, String> map = new HashMap<>();
        map.put("end_date", enddate);
        map.put("end_time", endTime);
        Call<ResponseBody> call = postProductInterface.checkOutGuest(token, map);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        if (response.body() != null) {
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            boolean error = jsonObject.getBoolean("error");
                            String url = baseURL + "guests/";
                            if (error) {
                                progressDialog.dismiss();
                                customToast.createToast(jsonObject.getString("detail"));
                                return;
                            } else {
                                // After a successful check-out the same form map is sent again.
                                // Since source is unchanged, this is the PUT again, with guest_id
                                // still in the map.
                                if (Objects.equals(ndaEnabled, "true")) {
                                    sendFormRequest(NewGuestFormActivity.this.map, url, ndaPath, customDialogColor);
                                } else {
                                    sendFormRequest(NewGuestFormActivity.this.map, url, null, customDialogColor);
                                }

                            }
                        }
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A failure status from the check-out shows the server's detail in an error
                    // dialog instead of a toast.
                    if (response.errorBody() != null) {
                        try {
                            progressDialog.dismiss();
                            JSONObject jsonObject = new JSONObject(response.errorBody().string());
                            customDialog.errorAlertDialog("Error", jsonObject.getString("detail") + "");
                        } catch (JSONException | IOException e) {
                            e.printStackTrace();
                        }

                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progressDialog.dismiss();
                if (t instanceof IOException) {
                    customToast.createToast("The internet connection appears to be offline.");
                }
            }
        });
    }

    private void checkResourceAvailability(CustomViewPager pager, int position) {
        String baseUrlForBooking = "https://api.checkin-service.example/" + domainName + "/api/v2/bookings/check/";
        HashMap<String, String> bookingMap = new HashMap<>();
        bookingMap.put("units_required", String.valueOf(unitsRequired));
        bookingMap.put("plan", planId);
        bookingMap.put("start_date", startDate);
        bookingMap.put("period_multiples", String.valueOf(periodMultiple));
        bookingMap.put("start_time", startTime);
        Retrofit.Builder builder = new Retrofit.Builder().baseUrl(baseUrlForBooking)
                .addConverterFactory(GsonConverterFactory.create()).client(new OkHttpClient.Builder()
                        .addInterceptor(new HttpLoggingInterceptor().setLevel(BuildConfig.DEBUG ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE))
                        .build());
        Retrofit retrofit = builder.build();
        ApiRequests postProductInterface = retrofit.create(ApiRequests.class);
        Call<ResponseBody> call = postProductInterface.bookPlan(baseUrlForBooking, token, bookingMap);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(response.body().string());
                        boolean error = jsonObject.getBoolean("error");
                        boolean available = jsonObject.getBoolean("available");
                        if (error) {
                            customToast.createToast(jsonObject.getString("detail"));
                            returnValueFromRequest = "false";
                        } else {
                            if (!available) {
                                returnValueFromRequest = "false";
                                customDialog.universalDialogWithHorizontalBtn("Error",
                                        jsonObject.getString("detail"), false, "Ok", "", (leftOrRightBtn, storeCurrPickedImgPathTitleDesc) -> {
                                            if (leftOrRightBtn.equals("RIGHT")) {
                                                customDialog.dismissDialog();
                                            }
                                        });
                            } else {
                                pager.setCurrentItem(position + 1, true);
                            }
                        }
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                //do nothing here
            }
        });
    }

    /**
     * Writes one local row from the offline map plus this activity's fields, then shows the
     * welcome dialog. It passes false so the image files named in the row are kept.
     */
    private void addGuestOffline(HashMap<String, String> data) {
        AddGuestModel addGuestModel = new AddGuestModel();
        addGuestModel.setDate(data.get("date_of_visit"));
        addGuestModel.setTime(data.get("time_of_visit"));
        addGuestModel.setInvitedBy(data.get("invited_by"));
        addGuestModel.setEvent(data.get("event"));
        addGuestModel.setPlanId(data.get("plan"));
        addGuestModel.setUnitRequired(data.get("units_required"));
        addGuestModel.setIsBhawan(data.get("is_bhawan_guest"));
        addGuestModel.setPeriodMultiples(data.get("period_multiples"));
        addGuestModel.setName(data.get("name"));
        addGuestModel.setEmail(data.get("email"));
        addGuestModel.setCompanyName(data.get("company"));
        addGuestModel.setDescription(data.get("extra_info"));
        addGuestModel.setMobile(data.get("mobile"));
        addGuestModel.setNdaId(data.get("nda"));
        addGuestModel.setDocDescription(data.get("id_proof_desc"));
        addGuestModel.setLocation(locationId);
        addGuestModel.setSource(source);
        addGuestModel.setFaceId("");
        addGuestModel.setNdaId("0");
        addGuestModel.setGuestId(guestID);
        addGuestModel.setDocImagePath(idProofImagePath);
        addGuestModel.setUserImagePath(guestPhotoImagePath);
        addGuestModel.setNdaImage(ndaPath);
        // The row is inserted through the DAO directly on the calling thread, before the success
        // dialog is shown.
        appDatabase.myDao().addGuest(addGuestModel);
        if (context != null) {
            successDialog("Thank you for checking in.\n Welcome to " + locationName, false, "NORMAL");
        }

    }


    private void createCovidDialog() {
        // Reset every time the dialog opens, so an earlier answer is never reused.
        hasAgreeToTerms = false;
        dialogCovid = new Dialog(context);
        dialogCovid.setContentView(R.layout.custom_dialog_for_covid);
        Rect displayRectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        int width, height;
        Log.e("width", String.valueOf(displayRectangle.width()));
        Log.e("height", String.valueOf(displayRectangle.height()));
        if (CheckScreenSize.getSizeName(this).equals("normal")) {
            Log.e("yes", "in");
            width = displayRectangle.width();
            height = displayRectangle.height();
            // The dialog takes 70 percent of the screen in pixels; for example, 1080 by 1920 gives
            // 756 by 1344.
            width = (int) (getResources().getDisplayMetrics().widthPixels * 0.70);
            height = (int) (getResources().getDisplayMetrics().heightPixels * 0.70);
            Log.e("width new", String.valueOf(width));
            Log.e("height new", String.valueOf(height));
        } else {
            width = displayRectangle.width();
            height = displayRectangle.height();
            width = (int) (getResources().getDisplayMetrics().widthPixels * 0.70);
            height = (int) (getResources().getDisplayMetrics().heightPixels * 0.70);
        }
        RadioGroup radioGroup = dialogCovid.findViewById(R.id.radioGroup);
        RadioButton radioButtonAgree = dialogCovid.findViewById(R.id.radioButtonAgree);
        RadioButton radioButtonReject = dialogCovid.findViewById(R.id.radioButtonDisagree);
        TextView paragraph = dialogCovid.findViewById(R.id.tv_first_paragraph);
        paragraph.setText("I understand that while, " + tenantName + " is taking all necessary safety and hygiene precautions, it cannot be held liable in the unfortunate event that a coworkers and staff is diagnosed with COVID-19.");
        // The trailing spaces matter: setSpans covers the last character with the icon.
        radioButtonAgree.setText(setSpans("Click here to agree   ", R.drawable.ic_tick_green));
        radioButtonReject.setText(setSpans("One or more conditions above are not true for me, I understand that the space might restrict entry to the premises.  ", R.drawable.ic_cross));
        TextView btnProceed = dialogCovid.findViewById(R.id.tv_next);
        btnProceed.setOnClickListener(v -> {
            int selectedId = radioGroup.getCheckedRadioButtonId();
            // Only a checked "agree" button counts as agreement. No selection returns -1, so it
            // counts as disagreeing and the success dialog turns red.
            hasAgreeToTerms = selectedId == radioButtonAgree.getId();
            dialogCovid.dismiss();
            progressDialog.show();
            // Overwrites any covid_free value set in onCreate for a returning guest.
            map.put("covid_free", hasAgreeToTerms ? createPartFromString("true") : createPartFromString("false"));
            offlineDataMap.put("covid_free", hasAgreeToTerms ? "true" : "false");
            String customDialogColor = hasAgreeToTerms ? "NORMAL" : "RED";
            String url = baseURL + "guests/";
            sendFormRequest(map, url, ndaPath, customDialogColor);
        });
        dialogCovid.getWindow().setLayout(width, height);
        dialogCovid.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialogCovid.setCancelable(false);
        dialogCovid.show();
    }


    public SpannableString setSpans(String paragraph, int iconId) {
        // adding icon image at the end of the text
        Drawable myDrawable = ResourcesCompat.getDrawable(getResources(), iconId, null);
        // The icon bounds are 24 by 24 pixels, not density-scaled units.
        myDrawable.setBounds(0, 0, 24, 24);
        CenterImageSpan centerImageSpan = new CenterImageSpan(myDrawable);
        SpannableString strikethroughSpannable = new SpannableString(paragraph);
        // The icon span covers the last character. The text must be non-empty, or the span range
        // starts at -1 and setSpan throws.
        strikethroughSpannable.setSpan(centerImageSpan, strikethroughSpannable.length() - 1, strikethroughSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // adding text color
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.colorDarkGray));
        strikethroughSpannable.setSpan(foregroundColorSpan, 0, strikethroughSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return strikethroughSpannable;
    }

    private void moveToHome(boolean isDeleteImages) {
        // Sessions are cleared and images deleted before leaving, and files are kept only after an
        // offline save.
        AppUtil.clearAllSessions(this);
        if (isDeleteImages) {
            deleteSavedImages();
        }
        alertDialog.dismiss();
        Intent intent = new Intent(NewGuestFormActivity.this, NewHomeActivity.class);
        intent.putExtra("SOURCE", "NEW_GUEST");
        // If NewHomeActivity is already in the task, CLEAR_TOP finishes the activities above it,
        // this form included. The "NEW_GUEST" extra tells the home screen where the user came
        // from.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void startKonfettiViews() {
        KonfettiView konfettiView = findViewById(R.id.konfettiView);
        // Streams confetti for five seconds from a line just above the view, 50 pixels past each
        // side, in all directions. Each piece fades out after two seconds.
        konfettiView.build()
                .addColors(Color.YELLOW, Color.GREEN, Color.MAGENTA)
                .setDirection(0.0, 359.0)
                .setSpeed(1f, 5f)
                .setFadeOutEnabled(true)
                .setTimeToLive(2000L)
                .addShapes(Shape.Square.INSTANCE, Shape.Circle.INSTANCE)
                .addSizes(new Size(12, 5f))
                .setPosition(-50f, konfettiView.getWidth() + 50f, -50f, -50f)
                .streamFor(300, 5000L);
    }


    /**
     * Page order without NDA: add guest, plans, guest details, photo, documents. The fixed targets
     * in getMessage, such as jumping to 3, rely on this order.
     */
    public class PagerAdapterWithoutNda extends FragmentPagerAdapter {
        PagerAdapterWithoutNda(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            // Five pages, so the default branch below is never reached.
            return 5;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // This is the only page that gets shownDateTimeBundle, the static bundle holding the date
                    // and time shown to the user.
                    return AddGuestFragment.newInstance(shownDateTimeBundle);
                case 1:
                    return PlansFragment.newInstance(dataBundleToChild);
                case 2:
                    return FirstFragment.newInstance(dataBundleToChild);
                case 3:
                    return UserPhotoFragment.newInstance(dataBundleToChild);
                case 4:
                    return DocumentsFragment.newInstance(dataBundleToChild);
                default:
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "Page " + position;
        }

    }

    /**
     * Page order with NDA: guest details, passport/visa, NDA, photo, documents. The passport page
     * exists for every guest, and getMessage skips it for Indian guests.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter {
        MyPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return 5;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return FirstFragment.newInstance(dataBundleToChild);
                case 1:
                    return PassportVisaFragment.newInstance();
                case 2:
                    // The NDA page is the only one built without the prefill bundle.
                    return NdaFragment.newInstance(0, "Page #3");
                case 3:
                    return UserPhotoFragment.newInstance(dataBundleToChild);
                case 4:
                    return DocumentsFragment.newInstance(dataBundleToChild);
                default:
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "Page " + position;
        }
    }
}
