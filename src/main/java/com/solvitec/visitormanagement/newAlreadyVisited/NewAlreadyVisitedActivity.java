/*
 * Runs the check-in screen for a returning visitor. The form is prefilled from the launching
 * intent: a guest-code invitation, an auth-code profile, or a serialized guest record. The visitor
 * can add a photo and an ID photo through a camera dialog, verify their mobile by OTP, sign in a
 * signature pad, and choose a host, event, meeting room, plan or booking duration. Bottom sheets
 * send those choices back as EventBus events while the activity is between onStart and onPause.
 * Form values build up in the shared dataParams map. Submitting runs validation, then a COVID
 * declaration dialog, then a multipart request; if the server reports an existing check-in, the
 * guest can be checked out and the same map sent again.
 */
package com.solvitec.visitormanagement.newAlreadyVisited;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaActionSound;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.amulyakhare.textdrawable.TextDrawable;
import com.bumptech.glide.Glide;
import com.solvitec.visitormanagement.ApiRequests;
import com.solvitec.visitormanagement.BaseActivity;
import com.solvitec.visitormanagement.BuildConfig;
import com.solvitec.visitormanagement.NDABottomSheetFragment;
import com.solvitec.visitormanagement.R;
import com.solvitec.visitormanagement.RestClient;
import com.solvitec.visitormanagement.Signature.SignatureView;
import com.solvitec.visitormanagement.alreadyMemberCheckIn.AlreadyCheckedInMembersModel;
import com.solvitec.visitormanagement.changeLocation.LocationBottomSheetFragment;
import com.solvitec.visitormanagement.deliveries.DeliveryMembersAdapter;
import com.solvitec.visitormanagement.deliveries.MemberModel;
import com.solvitec.visitormanagement.helper.BitmapHelper;
import com.solvitec.visitormanagement.helper.CenterImageSpan;
import com.solvitec.visitormanagement.helper.CheckEmptyString;
import com.solvitec.visitormanagement.helper.CheckScreenSize;
import com.solvitec.visitormanagement.helper.NetworkUtil;
import com.solvitec.visitormanagement.helper.PinCodeEditText;
import com.solvitec.visitormanagement.newGuest.Events;
import com.solvitec.visitormanagement.newHome.BookingDurationBottomFragNew;
import com.solvitec.visitormanagement.newHome.NewHomeActivity;
import com.solvitec.visitormanagement.planFragment.PlanBottomSheetFragmentNew;
import com.solvitec.visitormanagement.planFragment.PlanDurationModel;
import com.solvitec.visitormanagement.planFragment.PlanModelInBottomSheet;
import com.solvitec.visitormanagement.session.AppUrlSession;
import com.solvitec.visitormanagement.session.FeatureSession;
import com.solvitec.visitormanagement.session.PassCodeSession;
import com.solvitec.visitormanagement.util.AppUtil;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.rengwuxian.materialedittext.MaterialEditText;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.configuration.CameraConfiguration;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.result.PhotoResult;
import io.fotoapparat.view.CameraView;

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
import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import static io.fotoapparat.result.transformer.ResolutionTransformersKt.scaled;
import static io.fotoapparat.selector.AspectRatioSelectorsKt.standardRatio;
import static io.fotoapparat.selector.LensPositionSelectorsKt.back;
import static io.fotoapparat.selector.LensPositionSelectorsKt.front;
import static io.fotoapparat.selector.ResolutionSelectorsKt.highestResolution;


/**
 * Implements the member adapter's click listener, so a tap on a row in the host search dialog
 * arrives in onItemClickListenerInAdapter.
 */
public class NewAlreadyVisitedActivity extends BaseActivity implements DeliveryMembersAdapter.OnItemViewClickListener {

    private TextInputEditText metName, metEmail, metContactNumber, metCompany, metIDProofDesc;
    MaterialCardView btnVerify;
    private MaterialCardView iv_doc_card;
    Dialog otpDialog;
    private Dialog verifyDialog;
    private TextView tvSolvitec;
    /**
     * isPhotoCaptured is true once a photo exists, either loaded from the server record or taken
     * in this session, and validation refuses to submit while it is false; isOTPVerified is only
     * set when the server says the mobile is already verified.
     */
    boolean isOTPVerified, isPhotoCaptured;
    private boolean isUnlocked;
    private RecyclerView recyclerView;
    private MaterialEditText metSearch;
    TextView tv_verify_otp;
    CardView iv_invited_user;
    ImageView iv_invited_by_guest_photo;
    private ImageView iv_guest_photo, ivDoc;
    TextView tv_invited_by, tv_meet_someone, tv_invited_user_name, tv_invited_user_email;
    RelativeLayout invited_by_relative_layout;
    LinearLayout invited_content_linear_layout;
    private TextInputLayout company_field, email_field;
    private NetworkUtil networkUtil;
    private ArrayList<MemberModel.Results> deliveryMemberList = new ArrayList<>();
    private DeliveryMembersAdapter deliveryMemberAdapter;
    private Dialog dialog;
    private RelativeLayout date_time_layout;
    private TextView tv_date_time_of_visit;
    private ImageView ivSignature, ivCancel, ivBack;
    /**
     * guestID is sent as guest_id for guest-code and auth-code check-ins and as member otherwise;
     * guestSlug is only used to build the checkout URL; the two image paths hold files written in
     * this session and are null until a capture succeeds.
     */
    private String token, source, guestSlug, companyName, idProofDescription, name,
            email, contactNumber, locationSlug, postDateOfVisit, postTimeOfVisit,
            locationId, locationName, guestPhotoImagePath, idProofImagePath,
            appDomainName, tenantName, guestID, purpose;
    /**
     * Id of the inviting member, read from the guest-code data and sent as invited_by only on the
     * GUEST_CODE path.
     */
    String invitedById;
    private SignatureView signature;
    /**
     * Set on each completed stroke and cleared when the pad is cleared; a non-null value is what
     * validation counts as a signed NDA.
     */
    private Bitmap signatureBitmap;
    MaterialCardView host_card, event_card;
    /**
     * Multipart text fields for the check-in request, filled by validation and by the host, event,
     * plan, seat and duration handlers; the same map is sent again unchanged after a successful
     * checkout.
     */
    private final HashMap<String, RequestBody> dataParams = new HashMap<>();
    private View successView;
    private AlertDialog alertDialog;
    private TextView tv_sign_nda_mssg;
    private Handler handler;
    /**
     * Runnable that closes the success dialog and returns to the home screen; it is posted five
     * seconds after success and removed if Done is tapped first.
     */
    private Runnable runnable;
    private boolean hasAgreeToTerms = false;
    TextView tvVerify;
    ProgressBar progressBar;
    ImageView rotateCam;
    /**
     * Tracks which lens the preview shows; each tap on the rotate icon flips it before switching.
     */
    boolean activeCameraBack = false;
    /**
     * Makes the capture button a toggle: false means the next tap shoots, true means the next tap
     * discards the shot and restarts the preview.
     */
    boolean isCaptured = false;
    View capturedView;
    ImageView fabCapture, iv_captured;
    File saveImageFile;
    /**
     * Used only when switching lenses, asking for the highest resolution available in the standard
     * aspect ratio.
     */
    private final CameraConfiguration cameraConfiguration = CameraConfiguration.builder()
            .photoResolution(standardRatio(highestResolution()))
            .build();
    private Fotoapparat fotoapparat;
    private CameraView cameraView;
    /**
     * True while the camera preview runs, so stop is called only on a started camera in the
     * dismiss listener and onStop.
     */
    private boolean hasFotoStarted = false;
    private Dialog dialogCovid;
    /**
     * Holds the "isbhawanGuest" flag as text; "true" changes the plan labels and keeps the ID
     * proof out of the request.
     */
    private String isBhavan = "";
    private String is_bhavan;
    /**
     * "true" hides the signature section, makes the signature optional in validation and keeps it
     * out of the request.
     */
    private String isNDAOptionalGuests;
    private String isSmsEnabled, ndaEnabled, isOffice;
    /**
     * counter is the seat count, starting at 1; numberOfEnabledResource comes from the chosen plan
     * and caps counter, with 0 meaning no cap.
     */
    private int counter = 1, numberOfEnabledResource = 0;
    /**
     * Path of the resized signature image written during validation and attached as nda_sign.
     */
    private String signatureFile;
    LinearLayout plan_layout, plan_seats_layout, hostLayout, eventLayout;
    LinearLayout meeting_dsc_layout, purpose_dsc_layout, booking_duration_linear_layout;
    FrameLayout invited_by_layout, selected_event_layout;
    ImageView iv_clear_host, iv_invited_by_guest_photo2, iv_event_clear, iv_event;
    private ArrayList<PlanDurationModel> planBookingDurationList = new ArrayList<>();
    /**
     * Plan chosen through the PLANS event; the booking duration picker multiplies its access
     * period.
     */
    PlanModelInBottomSheet.Results planModel;
    private String userPassCode;
    LinearLayout llNDA;
    TextView tv_invited_by_name2, tv_invited_by_email2, tv_units, tv_selected_plan,
            tv_event_name, tv_event_email, tv_event_message,
            tv_meeting_message, tv_host_message, btn_minus, btn_plus,
            tv_booking_duration, tv_choose_plan, tv_purpose, tv_host;
    ArrayAdapter<String> purposes;

    AutoCompleteTextView tv_purpose_spinner;
    String[] arr;
    /**
     * Set when a host row is tapped and cleared by the host clear icon; in office mode validation
     * requires it unless the visitor came with a guest or auth code.
     */
    boolean hostSelected;
    private Button btnAdd;
    private ProgressBar btnProgressBar;
    private RelativeLayout photo_layout;
    private View viewSignature;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout picks it up.
        setTheme();
        setContentView(R.layout.activity_new_already_visited);

        // initViews must run before the listeners and the branches below, because it binds every
        // view and reads the session flags, such as isNDAOptionalGuests, used at the end of this
        // method.
        initViews();
        ivBack.setOnClickListener(v -> finish());

        if (getIntent() != null) {

            source = getIntent().getStringExtra("SOURCE");

            // With a guest code the host is already known from the invitation, so the host picker
            // card is hidden.
            if (source.equals("GUEST_CODE")) {

                host_card.setVisibility(View.GONE);

                Bundle bundle = getIntent().getBundleExtra("BUNDLE");
                try {
                    // A JSON error here is only logged; any fields set before the failing key stay
                    // filled.
                    setGuestCodeData(bundle);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (source.equals("AUTH_CODE")) {
                Bundle bundle = getIntent().getBundleExtra("BUNDLE");
                setAuthPersonalData(bundle);
            } else {

                // Any other source expects the guest as a serialized model under "MODEL"; when it
                // is absent the form stays empty.
                AlreadyCheckedInMembersModel.Guest model = (AlreadyCheckedInMembersModel.Guest) getIntent().getSerializableExtra("MODEL");
                if (model != null) {
                    setAllData(model);
                }

            }

            Log.e("sss", "" + source);
        }

        // Fixed list of visit purposes; picking the last entry, "Others", opens a dialog for free
        // text.
        arr = new String[]{"Official", "Personal", "Interview", "Sales Meeting", "Day Pass", "Day Pass - My HQ", "Day Pass - Qdesq", "Day Pass - Others", "Others"};
        purposes = new ArrayAdapter<>(this, R.layout.education_list, arr);
        tv_purpose_spinner.setAdapter(purposes);

        tv_purpose_spinner.setOnClickListener(v -> {
            tv_purpose_spinner.showDropDown();
        });
        tv_purpose_spinner.setOnItemClickListener((parent, view, position, id) -> {
            Log.e("position in spinner", tv_purpose_spinner.getAdapter().getItem(position).toString());
            // For "Others", the text typed in the purpose dialog replaces the field's text and
            // becomes the purpose sent; a fresh adapter over the same list is then installed and
            // the click handler set again.
            if (tv_purpose_spinner.getAdapter().getItem(position).toString().equals("Others")) {

                customDialog.purposeDialog((action, msg) -> {
                    if (action.equals("SUBMIT")) {

                        tv_purpose_spinner.setText(msg);
                        customDialog.dismissAlertDialog();

                        arr = new String[]{"Official", "Personal", "Interview", "Sales Meeting", "Day Pass", "Day Pass - My HQ", "Day Pass - Qdesq", "Day Pass - Others", "Others"};
                        purposes = new ArrayAdapter<>(this, R.layout.education_list, arr);
                        tv_purpose_spinner.setAdapter(purposes);

                        tv_purpose_spinner.setOnClickListener(v -> {
                            tv_purpose_spinner.showDropDown();
                        });
                    } else {
                        customDialog.dismissAlertDialog();
                    }
                });

            }
        });

        // Renders the NDA notice as white text followed by a green "Tap here" part; a tap anywhere
        // on the text opens the agreement bottom sheet.
        tv_sign_nda_mssg.setText(Html.fromHtml("<font color='white'>By singing here you agree to our Non-Disclosure\nAgreement / Terms & Conditions</font><font color='#01B460'> Tap here to view agreement</font>"), TextView.BufferType.SPANNABLE);

        tv_sign_nda_mssg.setOnClickListener(v -> {
            NDABottomSheetFragment fragment = new NDABottomSheetFragment();
            fragment.show(getSupportFragmentManager(), NDABottomSheetFragment.class.getCanonicalName());
        });

        date_time_layout.setOnClickListener(v -> {
        });

        // The cancel icon hides the preview and clears the pad; clearing fires onClear, which
        // drops signatureBitmap.
        ivCancel.setOnClickListener(v -> {
            ivSignature.setVisibility(View.GONE);
            ivCancel.setVisibility(View.GONE);
            signature.clear();
        });

        // The rotated domain-name label is set here because appDomainName is only read inside
        // initViews.
        tvSolvitec.setText(appDomainName);
        tvSolvitec.setRotation(-45);

        signature.setOnSignedListener(new SignatureView.OnSignedListener() {
            @Override
            public void onStartSigning() {

            }

            @Override
            public void onSigned() {
                viewSignature.setDrawingCacheEnabled(true);
                ivCancel.setVisibility(View.VISIBLE);
                // The bitmap is taken again after each stroke, so it always holds the whole
                // signature drawn so far.
                signatureBitmap = signature.getBitmap();
            }

            @Override
            public void onClear() {
                ivCancel.setVisibility(View.GONE);
                signatureBitmap = null;
            }
        });

        btnAdd.setOnClickListener(v -> validation());

        // Any edit to the number turns the verify indicator red and resets its label, so a number
        // marked verified earlier no longer shows as verified after a change.
        metContactNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                tv_verify_otp.setTextColor(getResources().getColor(R.color.colorRed));
                tv_verify_otp.setText(getResources().getString(R.string.txtVerify));
                btnVerify.setStrokeColor(getResources().getColor(R.color.colorRed));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        photo_layout.setOnClickListener(v -> {
            takePhoto(true);
        });

        iv_doc_card.setOnClickListener(v -> {
            takePhoto(false);
        });

        // With SMS enabled the number is sent for an OTP; otherwise a ten-digit length check is
        // the only verification. For example, "98765" gets an error, while any 10-character entry
        // turns the indicator green. Nothing happens while offline.
        btnVerify.setOnClickListener(v -> {
            if (networkUtil.isOnline(this)) {
                if (Objects.equals(isSmsEnabled, "true")) {
                    contactNumber = metContactNumber.getText().toString().trim();
                    HashMap<String, String> params = new HashMap<>();
                    params.put("mobile", contactNumber);
                    sendOTP(params);
                } else {
                    contactNumber = metContactNumber.getText().toString().trim();
                    if (contactNumber.length() == 10) {

                        btnVerify.setStrokeColor(ColorStateList.valueOf(getResources().getColor(R.color.colorBtnDarkGradient)));
                        tv_verify_otp.setTextColor(getResources().getColor(R.color.colorBtnDarkGradient));

                    } else {
                        metContactNumber.requestFocus();
                        metContactNumber.setError("Please enter a valid number");
                    }
                }
            }

        });

        // Handler on the main looper, used to post the delayed return to the home screen after a
        // successful check-in.
        handler = new Handler();

        // Clears activities above the home screen and finishes this one, so Back does not return
        // to the finished form.
        runnable = () -> {
            alertDialog.dismiss();
            Intent intent = new Intent(this, NewHomeActivity.class);
            intent.putExtra("SOURCE", "NEW_GUEST");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        };

        hostLayout.setOnClickListener(v -> {
            searchHostDetails();
        });

        // Opens the shared location bottom sheet in event mode; the chosen event comes back as an
        // EventBus event with SOURCE "EVENT".
        eventLayout.setOnClickListener(v -> {
            LocationBottomSheetFragment bottomSheetFragmentLocation = new LocationBottomSheetFragment();
            Bundle bundle = new Bundle();
            bundle.putString("SOURCE", "CHOOSE_EVENT");
            bottomSheetFragmentLocation.setArguments(bundle);
            bottomSheetFragmentLocation.show(getSupportFragmentManager(), "");
        });

        iv_clear_host.setOnClickListener(v -> {
            invited_by_layout.setVisibility(View.GONE);
            tv_host_message.setVisibility(View.VISIBLE);
            // Clearing the host sends the literal text "null" as invited_by and resets
            // hostSelected, so office-mode validation asks for a host again.
            dataParams.put("invited_by", createPartFromString("null"));
            hostSelected = false;
        });

        iv_event_clear.setOnClickListener(v -> {
            selected_event_layout.setVisibility(View.GONE);
            tv_event_message.setVisibility(View.VISIBLE);
            // Clearing an event sends the literal text "null" as the event part.
            dataParams.put("event", createPartFromString("null"));
        });

        // The plan sheet replies with a "PLANS" event, which sets planModel and the seat cap.
        tv_choose_plan.setOnClickListener(v -> {
            PlanBottomSheetFragmentNew bookingPlanFragmentNew = new PlanBottomSheetFragmentNew();
            Bundle bundle = new Bundle();
            bundle.putString("SOURCE", "CHOOSE_PLANS");
            bookingPlanFragmentNew.setArguments(bundle);
            bookingPlanFragmentNew.show(getSupportFragmentManager(), " ");
        });

        btn_minus.setOnClickListener(v -> {
            // At 1 the minus button only redraws the label, so this button never takes the seat
            // count below 1.
            if (counter == 1) {
                String numberOfSeats = getString(R.string.txtNumberOfSeats) + " : " + counter;
                tv_units.setText(numberOfSeats);
            } else {
                decrementCounter();
            }
        });

        btn_plus.setOnClickListener(v -> {
            incrementCounter();
        });

        booking_duration_linear_layout.setOnClickListener(v -> {
            // planModel is only set after a PLANS event.
            bookingDurationSpinner(planModel);
        });

        // The meeting room chooser replies with a "MEETING" event that fills the host slot's
        // display.
        meeting_dsc_layout.setOnClickListener(v -> {
            LocationBottomSheetFragment bottomSheetFragmentLocation = new LocationBottomSheetFragment();
            Bundle bundle = new Bundle();
            bundle.putString("SOURCE", "CHOOSE_MEETING");
            bottomSheetFragmentLocation.setArguments(bundle);
            bottomSheetFragmentLocation.show(getSupportFragmentManager(), "");
        });


        // Guests who do not need to sign have the whole NDA and signature section hidden.
        if (isNDAOptionalGuests.equals("true")) {

            llNDA.setVisibility(View.GONE);
        } else {
            llNDA.setVisibility(View.VISIBLE);
        }

    }

    private void initViews() {
        tv_sign_nda_mssg = findViewById(R.id.tv_sign_nda_mssg);
        ivBack = findViewById(R.id.back_imageview);
        TextView tvName = findViewById(R.id.tv_user_name);
        tvName.setText(getResources().getString(R.string.txtVerifyDetails));
        tv_date_time_of_visit = findViewById(R.id.tv_date_time_of_visit);
        iv_guest_photo = findViewById(R.id.iv_guest_photo);
        metName = findViewById(R.id.met_full_name);
        metEmail = findViewById(R.id.met_email);
        metCompany = findViewById(R.id.met_company_name);
        metContactNumber = findViewById(R.id.met_number);
        metIDProofDesc = findViewById(R.id.met_id_proof_description);
        btnVerify = findViewById(R.id.btn_verify);
        iv_doc_card = findViewById(R.id.iv_doc_card);
        ivDoc = findViewById(R.id.iv_doc);
        date_time_layout = findViewById(R.id.date_time_layout);
        tvSolvitec = findViewById(R.id.tv_solvitec);
        ivSignature = findViewById(R.id.iv_signature);
        llNDA = findViewById(R.id.llNDA);
        // The signature pad is created in code and placed to fill the frame layout; viewSignature
        // points at that frame.
        signature = new SignatureView(this, null);
        ivCancel = findViewById(R.id.iv_cancel);

        FrameLayout frameLayout = findViewById(R.id.frameLayout);
        frameLayout.addView(signature, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        viewSignature = frameLayout;

        photo_layout = findViewById(R.id.photo_layout);

        email_field = findViewById(R.id.email_field);
        company_field = findViewById(R.id.company_field);

        btnAdd = findViewById(R.id.btn_add);
        btnAdd.setText(getResources().getString(R.string.txtCheckIn));
        btnProgressBar = findViewById(R.id.progressBar);

        hostLayout = findViewById(R.id.host_layout);
        eventLayout = findViewById(R.id.event_layout);
        meeting_dsc_layout = findViewById(R.id.meeting_dsc_layout);
        purpose_dsc_layout = findViewById(R.id.purpose_dsc_layout);
        plan_layout = findViewById(R.id.plan_layout);
        plan_seats_layout = findViewById(R.id.plan_seats_layout);
        booking_duration_linear_layout = findViewById(R.id.booking_duration_linear_layout);

        tv_host = findViewById(R.id.tv_host);
        tv_host_message = findViewById(R.id.tv_host_message);
        tv_invited_by_name2 = findViewById(R.id.tv_invited_by_name2);
        tv_invited_by_email2 = findViewById(R.id.tv_invited_by_email2);
        tv_event_message = findViewById(R.id.tv_event_message);
        tv_event_name = findViewById(R.id.tv_event_name);
        tv_event_email = findViewById(R.id.tv_event_email);
        tv_meeting_message = findViewById(R.id.tv_meeting_message);
        tv_purpose = findViewById(R.id.tv_purpose);
        tv_choose_plan = findViewById(R.id.tv_choose_plan);
        tv_selected_plan = findViewById(R.id.tv_selected_plan);
        tv_booking_duration = findViewById(R.id.tv_booking_duration);

        tv_units = findViewById(R.id.tv_units);
        btn_minus = findViewById(R.id.btn_minus);
        btn_plus = findViewById(R.id.btn_plus);
        String seats = getString(R.string.txtNumberOfSeats) + " : " + counter;
        tv_units.setText(seats);

        invited_by_layout = findViewById(R.id.invited_by_layout);
        selected_event_layout = findViewById(R.id.selected_event_layout);
        iv_clear_host = findViewById(R.id.iv_clear_host);
        iv_invited_by_guest_photo2 = findViewById(R.id.iv_invited_by_guest_photo2);
        iv_event_clear = findViewById(R.id.iv_event_clear);
        iv_event = findViewById(R.id.iv_event);
        host_card = findViewById(R.id.host_card);
        event_card = findViewById(R.id.event_card);
        tv_purpose_spinner = findViewById(R.id.tv_purpose_spinner);


        // Authorization header value built from the stored session key, in the form "Token <key>".
        token = "Token " + userSessions.getUserDetails().get("key");
        FeatureSession featureSession = new FeatureSession(this);
        // Feature flags are stored as strings, so every check compares against the text "true".
        HashMap<String, String> featureUser = featureSession.getUserDetails();

        ndaEnabled = featureUser.get("nda_enabled");
        isSmsEnabled = featureUser.get("sms_enabled");
        isOffice = featureUser.get("is_office");
        isNDAOptionalGuests = featureUser.get("nda_removal_guests");

        // Office mode hides plans and events and marks company, purpose and host as required,
        // matching the extra checks in validation.
        if (isOffice.equals("true")) {
            plan_layout.setVisibility(View.GONE);
            event_card.setVisibility(View.GONE);
            email_field.setHint("Email address");
            company_field.setHint("Company name *");
            tv_purpose.setText("Purpose *");
            tv_host.setText("Host *");
        }

        final PassCodeSession passCode = new PassCodeSession(this);
        HashMap<String, String> showPassCode = passCode.getUserDetails();
        // Passcode that must be entered to unlock the full host list in the search dialog.
        userPassCode = showPassCode.get("pass");

        AppUrlSession appUrlSession = new AppUrlSession(this);
        HashMap<String, Object> stringObjectHashMap = appUrlSession.getAppUrlStatus();
        isBhavan = stringObjectHashMap.get("isbhawanGuest").toString();

        // Both branches show the seat row; isBhavan "true" only changes the plan labels to the
        // room and people wording.
        if (Objects.equals(isBhavan, "true")) {
            String howMany = getString(R.string.txtHowManyPeople) + " : " + counter;
            tv_choose_plan.setText(howMany);
            tv_selected_plan.setText(getString(R.string.txtSelectARoom));
            plan_seats_layout.setVisibility(View.VISIBLE);
        } else {
            String seats2 = getString(R.string.txtNumberOfSeats) + " : " + counter;
            tv_units.setText(seats2);
            plan_seats_layout.setVisibility(View.VISIBLE);
        }

        // INVISIBLE rather than GONE keeps the button's space in the layout when SMS is off.
        if (!Objects.equals(isSmsEnabled, "true")) {
            btnVerify.setVisibility(View.INVISIBLE);
        } else {
            btnVerify.setVisibility(View.VISIBLE);

        }

        HashMap<String, String> locationData = locationSessions.getLocationDetails();
        locationId = locationData.get("id");
        locationSlug = locationData.get("slug");
        locationName = locationData.get("name");
        successView = findViewById(R.id.cl_success);

        HashMap<String, Object> appDetails = appUrlSession.getAppUrlStatus();
        // appDomainName labels the watermark and tenantName fills the COVID message; both come
        // from the same "spacenameGuest" entry.
        appDomainName = (String) appDetails.get("spacenameGuest");
        tenantName = appDetails.get("spacenameGuest").toString();
        networkUtil = new NetworkUtil();

        tv_verify_otp = findViewById(R.id.tv_verify_otp);


        iv_invited_user = findViewById(R.id.iv_invited_user);
        iv_invited_by_guest_photo = findViewById(R.id.iv_invited_by_guest_photo);
        tv_invited_by = findViewById(R.id.tv_invited_by);
        tv_meet_someone = findViewById(R.id.tv_meet_someone);
        invited_by_relative_layout = findViewById(R.id.invited_by_relative_layout);
        invited_content_linear_layout = findViewById(R.id.invited_content_linear_layout);
        tv_invited_user_name = findViewById(R.id.tv_invited_user_name);
        tv_invited_user_email = findViewById(R.id.tv_invited_user_email);

        Calendar c = Calendar.getInstance();
        // Builds the visible "weekday, month day at h:mm AM/PM" label and the values sent to the
        // server: "yyyy-MM-dd" for the date and "kk:mm" for the time, where kk counts hours 1 to
        // 24, so five past two in the afternoon is sent as "14:05".
        SimpleDateFormat sdfDate = new SimpleDateFormat("EEEE, MMM d", Locale.getDefault());
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdfTime = new SimpleDateFormat("h:mm a", Locale.getDefault());
        String strDate = sdfDate.format(c.getTime());
        String time = sdfTime.format(c.getTime());
        postDateOfVisit = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Calendar.getInstance().getTime());
        postTimeOfVisit = new SimpleDateFormat("kk:mm", Locale.getDefault()).format(Calendar.getInstance().getTime());

        String date = strDate + " at " + time;
        tv_date_time_of_visit.setText(date);
    }

    /**
     * Fills the form from a serialized guest record and copies the same values into the fields
     * used for submission.
     */
    private void setAllData(AlreadyCheckedInMembersModel.Guest model) {
        guestID = model.getId();
        // With no stored photo, a gray tile with the name's first letter in upper case is shown (a
        // name starting with "k" shows "K") and isPhotoCaptured stays false, so a photo must be
        // taken before submitting.
        if (CheckEmptyString.checkString(model.getPhoto()).equals("null")) {

            @SuppressLint("ResourceType") TextDrawable drawableImage = TextDrawable.builder()
                    .beginConfig()
                    .textColor(Color.DKGRAY)
                    .fontSize(70)
                    .endConfig()
                    .buildRect(model.getName().substring(0, 1).toUpperCase(), Color.LTGRAY);
            iv_guest_photo.setImageDrawable(drawableImage);
            isPhotoCaptured = false;
        } else {
            Glide.with(this).load(model.getPhoto()).into(iv_guest_photo);
            isPhotoCaptured = true;
        }
        // Refreshes the shown visit time so it reflects when the form opened.
        currentDateTime();
        metName.setText(model.getName());
        metEmail.setText(model.getEmail());
        metContactNumber.setText(model.getMobile());
        metCompany.setText(model.getCompany_name());

        if (CheckEmptyString.checkString(model.getId_proof()).equals("null")) {

            @SuppressLint({"ResourceAsColor", "ResourceType"}) TextDrawable drawableImage = TextDrawable.builder()
                    .beginConfig()
                    .textColor(Color.DKGRAY)
                    .fontSize(70)
                    .endConfig()
                    .buildRect("I", Color.LTGRAY);
            ivDoc.setImageDrawable(drawableImage);
        } else {
            Glide.with(this).load(model.getId_proof()).into(ivDoc);
        }

        metIDProofDesc.setText(model.getId_proof_desc());

        name = model.getName();
        email = model.getEmail();
        contactNumber = model.getMobile();
        companyName = model.getCompany_name();
        idProofDescription = model.getId_proof_desc();
        guestSlug = model.getSlug();

        // A stored mobile number is shown as verified without asking for an OTP.
        if (!CheckEmptyString.checkString(model.getMobile()).equals("null")) {
            tv_verify_otp.setTextColor(getResources().getColor(R.color.colorBtnDarkGradient));
            tv_verify_otp.setText("Verified");
            btnVerify.setStrokeColor(getResources().getColor(R.color.colorBtnDarkGradient));
        }

    }

    /**
     * Reads the form, checks required fields and signature and photo rules, loads dataParams, and
     * opens the COVID dialog, which leads on to the request.
     */
    private void validation() {
        // The visit date and time are taken again at submission, not at screen open.
        currentDateTime();
        name = metName.getText().toString().trim();
        email = metEmail.getText().toString().trim();
        contactNumber = metContactNumber.getText().toString().trim();
        companyName = metCompany.getText().toString().trim();
        idProofDescription = metIDProofDesc.getText().toString().trim();
        purpose = tv_purpose_spinner.getText().toString().trim();


        // An empty name sets the error but does not return; the non-empty checks further down then
        // keep the COVID dialog from opening.
        if (name.isEmpty()) {
            metName.setError("Full name cannot be empty", null);
            metName.requestFocus();
        }

        // Office mode needs a company name, other spaces need an email; either failure stops here.
        if (isOffice.equals("true")) {
            if (companyName.isEmpty()) {
                metCompany.setError("Please enter a valid company name!", null);
                metCompany.requestFocus();
                return;
            }

        } else {
            if (email.isEmpty()) {
                metEmail.setError("Email cannot be empty!", null);
                metEmail.requestFocus();
                return;
            }
        }


        if (contactNumber.isEmpty()) {
            metContactNumber.setError("Contact number cannot be empty", null);
            metContactNumber.requestFocus();
        }

        // Purpose is only checked in office mode, and like the name check this one does not
        // return.
        if (isOffice.equals("true")) {
            if (Objects.equals(purpose, "")) {
                Log.e("purpose data", "empty");
                tv_purpose_spinner.setError("Purpose cannot be empty!");
                tv_purpose_spinner.requestFocus();
            }

            if (getIntent() != null) {

                // Host selection is enforced only for visitors who came without a guest or auth
                // code.
                source = getIntent().getStringExtra("SOURCE");

                // Guests arriving with a guest code or auth code need no host selection
                if (source.equals("GUEST_CODE") || source.equals("AUTH_CODE")) {

                } else {
                    if (!hostSelected) {
                        tv_host_message.setError("Please select the host");
                        tv_host_message.requestFocus();
                        return;
                    }
                }
                Log.e("sss", "" + source);
            }
        }
        // The text fields are written into dataParams before the signature and photo checks, so
        // the map always holds the latest entries even when submission stops below.
        dataParams.put("name", createPartFromString(name));
        dataParams.put("email", createPartFromString(email));
        dataParams.put("company", createPartFromString(companyName));
        dataParams.put("id_proof_desc", createPartFromString(idProofDescription));
        dataParams.put("mobile", createPartFromString(contactNumber));
        dataParams.put("date_of_visit", createPartFromString(postDateOfVisit));
        dataParams.put("time_of_visit", createPartFromString(postTimeOfVisit));
        dataParams.put("location", createPartFromString(locationId));
        dataParams.put("purpose", createPartFromString(purpose));

        // A drawn signature is needed unless signing is optional for guests.
        if (isNDAOptionalGuests.equals("true") || signatureBitmap != null) {

            // The photo check passes for a photo taken in this session or one loaded from the
            // server.
            if (isPhotoCaptured) {
                Log.e("photo captured", String.valueOf(isPhotoCaptured));

                // Office check-ins need name, purpose, company and contact number filled; other
                // check-ins need name, email and contact number. If one is empty nothing more
                // happens, since the error was already shown above.
                if (isOffice.equals("true")) {
                    if (isNDAOptionalGuests.equals("true")) {

                        if (!name.isEmpty() && !purpose.isEmpty()
                                && !companyName.isEmpty()
                                && !contactNumber.isEmpty()) {

                            createCovidDialog();

                        }
                    } else {

                        if (signatureBitmap != null) {

                            if (!name.isEmpty() && !purpose.isEmpty() && !companyName.isEmpty() && !contactNumber.isEmpty()) {
                                // The signature is resized to 400 by 400 and written to a file;
                                // sendFormRequest attaches that path as nda_sign.
                                signatureFile = BitmapHelper.convertBitmapToFile(BitmapHelper.getResizedBitmap(signatureBitmap,
                                        400, 400), this);

                                createCovidDialog();

                            }
                        }
                    }

                } else {

                    if (isNDAOptionalGuests.equals("true")) {
                        if (!name.isEmpty() && !email.isEmpty()
                                && !contactNumber.isEmpty()) {

                            createCovidDialog();

                        }
                    } else {
                        if (signatureBitmap != null) {

                            if (!name.isEmpty() && !email.isEmpty() && !contactNumber.isEmpty()) {
                                signatureFile = BitmapHelper.convertBitmapToFile(BitmapHelper.getResizedBitmap(signatureBitmap,
                                        400, 400), this);

                                createCovidDialog();

                            }

                        }
                    }
                }
            } else {
                Toast.makeText(this, "Please add your photo", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, "Please sign nda", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sets the date and time to be sent and refreshes the shown label, using the same formats as
     * initViews.
     */
    private void currentDateTime() {
        postDateOfVisit = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Calendar.getInstance().getTime());
        String strDate = new SimpleDateFormat("EEEE, MMM d", Locale.getDefault()).format(Calendar.getInstance().getTime());
        String times = new SimpleDateFormat("h:mm a", Locale.getDefault()).format(Calendar.getInstance().getTime());
        postTimeOfVisit = new SimpleDateFormat("kk:mm", Locale.getDefault()).format(Calendar.getInstance().getTime());

        String date = strDate + " at " + times;
        tv_date_time_of_visit.setText(date);
    }


    /**
     * Each call builds its own client and, in debug builds, logs full request and response bodies.
     * Connect and read timeouts are 60 seconds each.
     */
    private void sendFormRequest(HashMap<String, RequestBody> dataContentBody, String postUrl, String mDialogColor) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(BuildConfig.DEBUG ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
        builder.addInterceptor(logging);
        builder.connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS).build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(postUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(builder.build())
                .build();

        ApiRequests apiRequests = retrofit.create(ApiRequests.class);
        Call<ResponseBody> call = null;

        // Only a photo taken in this session is uploaded; a photo loaded from the server record is
        // not sent again.
        MultipartBody.Part photo = null;
        if (guestPhotoImagePath != null) {
            File imageFile = new File(guestPhotoImagePath);
            RequestBody reqFile = RequestBody.create(MediaType.parse("multipart/form-data"), imageFile);
            photo = MultipartBody.Part.createFormData("photo", imageFile.getName(), reqFile);
        }
        MultipartBody.Part signature = null;
        // The signature file goes out only when signing is required for guests and the nda_enabled
        // flag is "true".
        if (!isNDAOptionalGuests.equals("true")) {
            if (Objects.equals(ndaEnabled, "true")) {
                if (signatureFile != null) {
                    File imageFile = new File(signatureFile);
                    RequestBody reqFile = RequestBody.create(MediaType.parse("multipart/form-data"), imageFile);
                    signature = MultipartBody.Part.createFormData("nda_sign", imageFile.getName(), reqFile);
                }
            }
        }

        ArrayList<MultipartBody.Part> bodyParts = new ArrayList<>();

        MultipartBody.Part idProof = null;
        // The ID proof part is attached only when isBhavan is not "true" and a document photo was
        // captured in this session. A proof loaded from the server is not resent.
        if (!Objects.equals(isBhavan, "true")) {
            if (idProofImagePath != null) {
                File imageFileIdProof = new File(idProofImagePath);
                RequestBody reqFileIdProof = RequestBody.create(MediaType.parse("multipart/form-data"), imageFileIdProof);
                idProof = MultipartBody.Part.createFormData("id_proof", imageFileIdProof.getName(), reqFileIdProof);
            }
        }

        // Guest-code check-ins send guest_id and invited_by through putForm; auth-code ones send
        // guest_id through putForm; every other source sends the record id as member through
        // postForm.
        if (Objects.equals(source, "GUEST_CODE")) {
            dataContentBody.put("guest_id", createPartFromString(guestID));
            dataContentBody.put("invited_by", createPartFromString(invitedById));
            call = apiRequests.putForm(token, idProof, photo, signature, dataContentBody);
        } else if (Objects.equals(source, "AUTH_CODE")) {
            dataContentBody.put("guest_id", createPartFromString(guestID));
            call = apiRequests.putForm(token, idProof, photo, signature, dataContentBody);
        } else {
            dataContentBody.put("member", createPartFromString(guestID));
            call = apiRequests.postForm(token, idProof, photo, signature, dataContentBody);
        }

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NotNull Call<ResponseBody> call, @NotNull Response<ResponseBody> response) {
                // A 2xx reply carries an "error" flag: true shows the "detail" text as a toast,
                // false opens the success dialog with that text.
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            boolean error = jsonObject.getBoolean("error");

                            if (error) {
                                customToast.createToast(jsonObject.getString("detail"));
                                btnProgressBar.setVisibility(View.GONE);
                                btnAdd.setText(getResources().getString(R.string.txtCheckIn));
                            } else {
                                String detail = jsonObject.getString("detail");
                                successDialog(detail, true, mDialogColor);
                                btnProgressBar.setVisibility(View.GONE);
                                btnAdd.setText(getResources().getString(R.string.txtCheckIn));
                            }

                        } catch (JSONException | IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    if (response.errorBody() != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.errorBody().string());
                            // A 400 reply is treated as "already checked in"; choosing the
                            // right-hand button checks the guest out using the "checkin_id" from
                            // the error body, and that path sends this check-in again afterwards.
                            if (response.code() == 400) {
                                btnProgressBar.setVisibility(View.GONE);
                                btnAdd.setText(getResources().getString(R.string.txtCheckIn));
                                customDialog.universalDialogWithHorizontalBtn("Already Checked In", jsonObject.getString("detail"), true,
                                        "Yes", "No", (action, selected) -> {
                                            if (Objects.equals(action, "RIGHT")) {
                                                try {
                                                    checkOutGuest(jsonObject.getString("checkin_id"), mDialogColor);
                                                    btnProgressBar.setVisibility(View.VISIBLE);
                                                    btnAdd.setText("");
                                                    customDialog.dismissDialog();
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                customDialog.dismissDialog();
                                            }
                                        });
                            }


                        } catch (JSONException | IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }


            @Override
            public void onFailure(@NotNull Call<ResponseBody> call, @NotNull Throwable t) {
                btnProgressBar.setVisibility(View.GONE);
                btnAdd.setText(getResources().getString(R.string.txtCheckIn));
                // Only IOException failures, such as no connection, get the offline toast; the
                // button is restored in every failure case.
                if (t instanceof IOException) {
                    customToast.createToast("The internet connection appears to be offline.");
                }
            }
        });
    }

    @NonNull
    private RequestBody createPartFromString(String descriptionString) {
        return RequestBody.create(
                MultipartBody.FORM, descriptionString);
    }

    private void createCovidDialog() {

        // Reset on every opening, so a previous answer never carries over to a new submission.
        hasAgreeToTerms = false;
        dialogCovid = new Dialog(this);
        dialogCovid.setContentView(R.layout.custom_dialog_for_covid);
        Rect displayRectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        int width;
        int height;
        // Both screen-size branches size the dialog to 70% of the display; for example, a 1080 by
        // 1920 display gives a 756 by 1344 dialog.
        if (CheckScreenSize.getSizeName(this).equals("normal")) {
            Log.e("yes", "in");
            width = (int) (getResources().getDisplayMetrics().widthPixels * 0.7);
            height = (int) (getResources().getDisplayMetrics().heightPixels * 0.7);
            Log.e("width new", String.valueOf(width));
            Log.e("height new", String.valueOf(height));
        } else {
            width = (int) (getResources().getDisplayMetrics().widthPixels * 0.7);
            height = (int) (getResources().getDisplayMetrics().heightPixels * 0.7);
        }
        RadioGroup radioGroup = dialogCovid.findViewById(R.id.radioGroup);
        RadioButton rbAgree = dialogCovid.findViewById(R.id.rbAgree);
        RadioButton rbDisAgree = dialogCovid.findViewById(R.id.rbDisAgree);
        TextView tv_covid_message = dialogCovid.findViewById(R.id.tv_covid_warning_message);

        String message = "I understand that while, " + tenantName + " is taking all necessary safety and hygiene precautions, it cannot be held liable in the unfortunate event that a coworkers and staff is diagnosed with COVID-19.";
        tv_covid_message.setText(message);
        // setSpans puts its icon over the last character, which is why both option texts end in
        // spaces.
        rbAgree.setText(setSpans("Click here to agree   ", R.drawable.ic_tick_green));
        String disagreeMessage = "One or more conditions above are not true for me, I understand that the space might restrict entry to the premises.  ";
        rbDisAgree.setText(setSpans(disagreeMessage, R.drawable.ic_cross));

        TextView btnYes = dialogCovid.findViewById(R.id.tv_next);

        btnYes.setOnClickListener(v -> {

            // Agreement counts only when the agree button is checked; no choice or the disagree
            // button sends covid_free "false" and colours the success dialog red. The request is
            // sent either way.
            hasAgreeToTerms = radioGroup.getCheckedRadioButtonId() == rbAgree.getId();
            dialogCovid.dismiss();

            dataParams.put("covid_free", createPartFromString(hasAgreeToTerms ? "true" : "false"));
            String dialogColour = !hasAgreeToTerms ? "RED" : "NORMAL";
            // Next is the only way out of this non-cancelable dialog, and it always sends the
            // check-in.
            String url = baseURL + "guests/";
            btnAdd.setText("");
            btnProgressBar.setVisibility(View.VISIBLE);
            sendFormRequest(dataParams, url, dialogColour);
        });

        dialogCovid.getWindow().setLayout(width, height);
        dialogCovid.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogCovid.setCancelable(false);
        dialogCovid.show();

    }

    private void checkOutGuest(String checkInId, String mDialogColor) {

        // The end date uses the US locale, so the digits stay ASCII on any device language.
        String vDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());
        // "hh" is the 12-hour hour and "a" appends the marker, so five past two in the afternoon
        // becomes "02:05 PM".
        String vTime = new SimpleDateFormat("hh:mm a", Locale.US).format(Calendar.getInstance().getTime());

        // The checkout endpoint is built from the guest slug and the check-in id from the 400
        // reply; it serves as Retrofit's base URL, which is why it ends in "/".
        String URL = baseURL + "guests/" + guestSlug + "/checkout/" + checkInId + "/";

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(new OkHttpClient.Builder().addInterceptor(new HttpLoggingInterceptor().setLevel(BuildConfig.DEBUG ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE)).build())
                .build();


        ApiRequests apiRequests = retrofit.create(ApiRequests.class);

        HashMap<String, String> params = new HashMap<>();
        params.put("end_date", vDate);
        params.put("end_time", vTime);

        // The end date and time fields mark when the existing check-in closes.
        Call<ResponseBody> call = apiRequests.checkOutGuest(token, params);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NotNull Response<ResponseBody> response) {
                if (response.isSuccessful()) {

                    try {
                        if (response.body() != null) {
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            boolean error = jsonObject.getBoolean("error");
                            String urlL = baseURL + "guests/";

                            // After a successful checkout the same dataParams and dialog colour go
                            // to the guests endpoint again, retrying the check-in that was
                            // refused.
                            if (!error) {
                                if (Objects.equals(ndaEnabled, "true")) {
                                    sendFormRequest(dataParams, urlL, mDialogColor);
                                } else {
                                    sendFormRequest(dataParams, urlL, mDialogColor);
                                }

                            } else {
                                btnAdd.setText(getResources().getString(R.string.txtCheckIn));
                                btnProgressBar.setVisibility(View.GONE);
                                customToast.createToast(jsonObject.getString("detail"));
                            }
                        }
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A failed checkout restores the button and shows the server's "detail" text
                    // in an error dialog.
                    if (response.errorBody() != null) {
                        try {
                            btnAdd.setText(getResources().getString(R.string.txtCheckIn));
                            btnProgressBar.setVisibility(View.GONE);
                            JSONObject jsonObject = new JSONObject(response.errorBody().string());
                            customDialog.errorAlertDialog("Error", jsonObject.getString("detail") + "");
                        } catch (JSONException | IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NotNull Throwable t) {
                btnAdd.setText(getResources().getString(R.string.txtCheckIn));
                btnProgressBar.setVisibility(View.GONE);
                if (t instanceof IOException) {
                    customToast.createToast("The internet connection appears to be offline.");
                }
            }
        });


    }

    /**
     * Shows the success overlay, confetti and a dialog whose background is red when the COVID
     * terms were not agreed; the home screen opens on Done or by itself after five seconds.
     */
    private void successDialog(String detail, boolean success, String mDialogColor) {
        successView.setVisibility(View.VISIBLE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);
        View view = LayoutInflater.from(this).inflate(R.layout.custom_dialog_view, null, false);
        builder.setView(view);
        builder.setCancelable(false);
        TextView tvDone = view.findViewById(R.id.btn_okay);
        RelativeLayout relativeLayout = view.findViewById(R.id.linearLayout);
        if (mDialogColor.equals("RED")) {
            relativeLayout.setBackground(getResources().getDrawable(R.drawable.dialog_red_drawable));
        } else {
            relativeLayout.setBackground(getResources().getDrawable(R.drawable.dialog_round_shape));
        }

        startKonfettiViews();

        TextView tvMessage = view.findViewById(R.id.tvMessage);
        tvMessage.setText(detail);

        alertDialog = builder.create();
        alertDialog.show();
        // Done removes the pending runnable first, so the automatic navigation does not also run.
        tvDone.setOnClickListener(v -> {
            handler.removeCallbacks(runnable);
            alertDialog.dismiss();
            Intent intent = new Intent(NewAlreadyVisitedActivity.this, NewHomeActivity.class);
            intent.putExtra("SOURCE", "NEW_GUEST");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        });

        // After 5000 ms the runnable dismisses the dialog, opens the home screen and finishes this
        // activity.
        handler.postDelayed(runnable, 5000);
    }


    /**
     * One camera dialog serves both images; the flag decides whether the capture fills the guest
     * photo or the ID proof.
     */
    private void takePhoto(boolean isProfilePhoto) {
        Dialog dialog = new Dialog(this, R.style.MaterialDialogTheme);
        dialog.setContentView(R.layout.dialog_photo_layout);
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams wlp = dialog.getWindow().getAttributes();
            wlp.gravity = Gravity.TOP;
            // Places the dialog 72 pixels below the top of the screen.
            wlp.y = 72;   // Here you can control the position
            window.setAttributes(wlp);
            View decorView = window.getDecorView();
            decorView.setBackgroundResource(android.R.color.transparent);

        }

        iv_captured = dialog.findViewById(R.id.iv_captured);
        cameraView = dialog.findViewById(R.id.camera_view);
        fabCapture = dialog.findViewById(R.id.btn_capture);
        rotateCam = dialog.findViewById(R.id.rotate_camera);
        fabCapture.setColorFilter(getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_IN);
        rotateCam.setColorFilter(getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_IN);
        capturedView = dialog.findViewById(R.id.captured_view);

        // Created after cameraView is looked up, because the builder binds the preview to that
        // view; each dialog gets a new instance starting on the front lens.
        fotoapparat = createFotoApparat();
        Button btn_close = dialog.findViewById(R.id.btn_close);
        Button btn_done = dialog.findViewById(R.id.tv_done);
        TextView txtTitle = dialog.findViewById(R.id.tvTitle);

        if (isProfilePhoto) {
            txtTitle.setText("Take Photo");
        } else {
            txtTitle.setText("Take Document Photo");
        }
        btn_close.setOnClickListener(v -> {
            dialog.dismiss();
        });

        btn_done.setOnClickListener(v -> {
            dialog.dismiss();
        });
        // However the dialog closes, a running preview is stopped so the next dialog's camera can
        // open.
        dialog.setOnDismissListener(d -> {
            if (hasFotoStarted) fotoapparat.stop();
            hasFotoStarted = false;
        });

        fabCapture.setImageDrawable(getResources().getDrawable(R.drawable.camera_capture));
        fabCapture.setOnClickListener(view -> {

            // After a capture the same button becomes retake: it hides the still image, restarts
            // the preview and shows the rotate icon again.
            if (isCaptured) {
                iv_captured.setVisibility(View.GONE);
                fotoapparat.start();
                hasFotoStarted = true;
                isCaptured = false;
                rotateCam.setVisibility(View.VISIBLE);
                fabCapture.setImageDrawable(getResources().getDrawable(R.drawable.camera_capture));
            } else {
                MediaActionSound sound = new MediaActionSound();
                sound.play(MediaActionSound.SHUTTER_CLICK);
                try {
                    takePicture(isProfilePhoto);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The captured overlay is shown right after the shutter and hidden again in
                // takePicture's callback once the bitmap is ready.
                capturedView.setVisibility(View.VISIBLE);

            }
        });

        rotateCam.setOnClickListener(v -> {
            switchCameraOnClick();
        });

        // The preview starts as soon as the dialog opens, and isCaptured is reset so the first tap
        // shoots.
        fotoapparat.start();
        hasFotoStarted = true;
        isCaptured = false;

        dialog.show();
    }

    /**
     * Builds the camera bound to the dialog's preview view with centre-crop scaling and the front
     * lens.
     */
    private Fotoapparat createFotoApparat() {
        return Fotoapparat.with(this)
                .into(cameraView)
                .previewScaleType(ScaleType.CenterCrop)
                .lensPosition(front())
                .build();
    }

    /**
     * Flips between back and front lenses using cameraConfiguration, then spins the rotate icon
     * half a turn about its centre over 500 ms.
     */
    private void switchCameraOnClick() {

        activeCameraBack = !activeCameraBack;
        fotoapparat.switchTo(activeCameraBack ?
                back() : front(), cameraConfiguration);

        RotateAnimation animate = new RotateAnimation(0, 180,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animate.setDuration(500);
        animate.setInterpolator(new LinearInterpolator());
        rotateCam.startAnimation(animate);
    }

    /**
     * Saves the full photo to a temporary file in the cache, then decodes a copy scaled to 10% in
     * each dimension, so 4000 by 3000 becomes 400 by 300. That small bitmap is what is shown and
     * what is written to the path that gets uploaded.
     */
    private void takePicture(boolean isProfile) throws IOException {
        PhotoResult photoResult = fotoapparat.takePicture();
        saveImageFile = File.createTempFile("User", ".jpg", getCacheDir());
        photoResult.saveToFile(saveImageFile);
        photoResult
                .toBitmap(scaled(0.1f))
                .whenDone(bitmapPhoto -> {
                    // A null bitmap leaves everything unchanged, so the dialog stays in shooting
                    // mode.
                    if (bitmapPhoto == null) {
                        return;
                    }
                    try {
                        fabCapture.setImageDrawable(getResources().getDrawable(R.drawable.retake));
                        isCaptured = true;
                        // Stopping the preview freezes the screen on the result until retake is
                        // tapped.
                        fotoapparat.stop();
                        hasFotoStarted = false;
                        rotateCam.setVisibility(View.GONE);
                        capturedView.setVisibility(View.GONE);
                        if (isProfile) {
                            iv_guest_photo.setImageBitmap(bitmapPhoto.bitmap);
                            guestPhotoImagePath = AppUtil.convertBitmapToFileStr("user.jpg", bitmapPhoto.bitmap, this);
                            isPhotoCaptured = true;
                        } else {
                            idProofImagePath = AppUtil.convertBitmapToFileStr("IdProof.jpg", bitmapPhoto.bitmap, this);
                            ivDoc.setImageBitmap(bitmapPhoto.bitmap);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releases the camera when the screen is no longer visible, if a preview is running.
        if (hasFotoStarted) fotoapparat.stop();
    }

    /**
     * Returns the text in dark gray with the icon, drawn at 24 by 24 pixels and centred by
     * CenterImageSpan, replacing the last character; for "Click here to agree   " the final space
     * becomes the tick.
     */
    public SpannableString setSpans(String text, int iconRes) {

        Drawable d = ResourcesCompat.getDrawable(getResources(), iconRes, null);
        d.setBounds(0, 0, 24, 24);
        CenterImageSpan img = new CenterImageSpan(d);
        SpannableString mTnC = new SpannableString(text);

        mTnC.setSpan(img, mTnC.length() - 1, mTnC.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTnC.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorDarkGray)), 0, mTnC.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return mTnC;
    }

    /**
     * Streams confetti from a line just above the view's top edge that spans 50 pixels past each
     * side, at 300 pieces per second for 5 seconds; each piece fades out within 2 seconds.
     */
    private void startKonfettiViews() {
        KonfettiView viewKonfetti = findViewById(R.id.viewKonfetti);

        viewKonfetti.build()
                .addColors(Color.YELLOW, Color.GREEN, Color.MAGENTA)
                .setDirection(0.0, 359.0)
                .setSpeed(1f, 5f)
                .setFadeOutEnabled(true)
                .setTimeToLive(2000L)
                .addShapes(Shape.Square.INSTANCE, Shape.Circle.INSTANCE)
                .addSizes(new Size(12, 5f))
                .setPosition(-50f, (float) viewKonfetti.getWidth() + 50f, -50f, -50f)
                .streamFor(300, 5000L);


    }

    /**
     * Expects "DATA" to hold JSON with an "invited_by" object and a "guest" object; getString
     * throws for any missing key, and the exception goes to onCreate, which only logs it.
     */
    private void setGuestCodeData(Bundle bundle) throws JSONException {

        JSONObject dataJson = new JSONObject(bundle.getString("DATA"));

        JSONObject invitedBy = dataJson.getJSONObject("invited_by");
        tv_meet_someone.setVisibility(View.GONE);
        iv_invited_user.setVisibility(View.VISIBLE);
        invited_by_relative_layout.setVisibility(View.VISIBLE);
        invited_content_linear_layout.setVisibility(View.VISIBLE);

        tv_invited_user_name.setText(invitedBy.getString("name"));
        tv_invited_user_email.setText(invitedBy.getString("email"));

        String invitedByPhoto = invitedBy.getString("photo");
        invitedById = invitedBy.getString("id");

        dataJson.getString("id");
        // org.json returns the text "null" for a JSON null, so both a missing photo and a null one
        // fall back to a round initial tile.
        if (!Objects.equals(invitedByPhoto, null) && !Objects.equals(invitedByPhoto, "null")) {
            Glide.with(this).load(invitedByPhoto).into(iv_invited_by_guest_photo);
        } else {
            @SuppressLint("ResourceType") TextDrawable drawableImage = TextDrawable.builder()
                    .beginConfig()
                    .withBorder(1)
                    .textColor(ContextCompat.getColor(this, R.color.colorBlack))
                    .fontSize(80)
                    .endConfig()
                    .buildRound(invitedBy.getString("name").substring(0, 1).toUpperCase(), ContextCompat.getColor(this, R.color.colorLightBlue));
            iv_invited_by_guest_photo.setImageDrawable(drawableImage);
        }

        JSONObject guest = dataJson.getJSONObject("guest");

        guestID = guest.getString("id");
        guestSlug = guest.getString("slug");
        metName.setText(guest.getString("name"));
        // A mobile present in the invitation is shown as already verified.
        if (!guest.getString("mobile").equals("null")) {
            metContactNumber.setText(guest.getString("mobile"));
            tv_verify_otp.setTextColor(getResources().getColor(R.color.colorBtnDarkGradient));
            tv_verify_otp.setText("Verified");
            btnVerify.setStrokeColor(getResources().getColor(R.color.colorBtnDarkGradient));
        }
        metCompany.setText(guest.getString("company_name"));
        metEmail.setText(guest.getString("email"));
        metIDProofDesc.setText(guest.getString("id_proof_desc"));

        // A guest with no stored photo must take one, because isPhotoCaptured stays false.
        if (CheckEmptyString.checkString(guest.getString("photo")).equals("null")) {

            @SuppressLint("ResourceType") TextDrawable drawableImage = TextDrawable.builder()
                    .beginConfig()
                    .textColor(Color.LTGRAY)
                    .fontSize(80)
                    .endConfig()
                    .buildRect(guest.getString("name").substring(0, 1).toUpperCase(), Color.LTGRAY);
            iv_guest_photo.setImageDrawable(drawableImage);
            isPhotoCaptured = false;
        } else {
            Glide.with(this).load(guest.getString("photo")).into(iv_guest_photo);
            isPhotoCaptured = true;
        }

        if (CheckEmptyString.checkString(guest.getString("id_proof")).equals("null")) {

            @SuppressLint("ResourceType") TextDrawable drawableImage = TextDrawable.builder()
                    .beginConfig()
                    .textColor(Color.DKGRAY)
                    .fontSize(70)
                    .endConfig()
                    .buildRect("I", Color.LTGRAY);
            ivDoc.setImageDrawable(drawableImage);
        } else {
            Glide.with(this).load(guest.getString("id_proof")).into(ivDoc);
        }

        // These copies mirror the filled form; validation reads the fields again before
        // submitting.
        name = guest.getString("name");
        email = guest.getString("email");
        contactNumber = guest.getString("mobile");
        companyName = guest.getString("company_name");
        idProofDescription = guest.getString("id_proof_desc");
        guestSlug = guest.getString("slug");

    }

    /**
     * Fills the form from the auth-code profile JSON, hides the invitation section, then locks the
     * personal fields so the profile cannot be edited.
     */
    private void setAuthPersonalData(Bundle bundle) {

        try {
            JSONObject data = new JSONObject(bundle.getString("DATA"));
            invited_by_relative_layout.setVisibility(View.GONE);
            guestID = data.getString("id");
            metName.setText(data.getString("name"));
            // Only a present mobile is copied into contactNumber and marked verified.
            if (!data.getString("mobile").equals("null")) {
                contactNumber = data.getString("mobile");
                metContactNumber.setText(data.getString("mobile"));
                tv_verify_otp.setTextColor(getResources().getColor(R.color.colorBtnDarkGradient));
                tv_verify_otp.setText("Verified");
                btnVerify.setStrokeColor(getResources().getColor(R.color.colorBtnDarkGradient));
            }
            metEmail.setText(data.getString("email"));
            metCompany.setText(data.getString("company_name"));
            metIDProofDesc.setText(data.getString("id_proof_desc"));

            if (CheckEmptyString.checkString(data.getString("photo")).equals("null")) {

                @SuppressLint("ResourceType") TextDrawable drawableImage = TextDrawable.builder()
                        .beginConfig()
                        .textColor(Color.LTGRAY)
                        .fontSize(80)
                        .endConfig()
                        .buildRect(data.getString("name").substring(0, 1).toUpperCase(), Color.LTGRAY);
                iv_guest_photo.setImageDrawable(drawableImage);
                isPhotoCaptured = false;

            } else {
                Glide.with(this).load(data.getString("photo")).into(iv_guest_photo);
                isPhotoCaptured = true;
            }

            if (CheckEmptyString.checkString(data.getString("id_proof")).equals("null")) {

                @SuppressLint("ResourceType") TextDrawable drawableImage = TextDrawable.builder()
                        .beginConfig()
                        .textColor(Color.DKGRAY)
                        .fontSize(70)
                        .endConfig()
                        .buildRect("I", Color.LTGRAY);
                ivDoc.setImageDrawable(drawableImage);
            } else {
                Glide.with(this).load(data.getString("id_proof")).into(ivDoc);
            }
            // Needed for the checkout URL when the person is already checked in.
            guestSlug = data.getString("slug");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The fields are locked even if parsing failed partway, so any value not filled by then
        // stays empty.
        metCompany.setEnabled(false);
        metName.setEnabled(false);
        metIDProofDesc.setEnabled(false);
        metContactNumber.setEnabled(false);
        metEmail.setEnabled(false);

    }

    /**
     * params is the request body map, holding "mobile".
     */
    private void sendOTP(HashMap<String, String> params) {

        // A searching animation shows while the OTP request runs; its cancel icon only closes the
        // dialog.
        verifyDialog = new Dialog(this, R.style.DialogTheme);
        verifyDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        verifyDialog.setContentView(R.layout.otp_verifying_layout);
        LottieAnimationView animationView = verifyDialog.findViewById(R.id.lottieView);
        TextView tvTitle = verifyDialog.findViewById(R.id.tvTitle);
        ImageView ivCancel = verifyDialog.findViewById(R.id.iv_cancel);
        animationView.setAnimation("searching.json");
        animationView.playAnimation();
        ivCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyDialog.dismiss();
            }
        });
        verifyDialog.show();

        String requestOtpUrl = baseURL + "guests/request-mobile-otp/";

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(requestOtpUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(new OkHttpClient.Builder().addInterceptor(new HttpLoggingInterceptor().setLevel(BuildConfig.DEBUG ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE)).build())
                .build();

        ApiRequests apiRequests = retrofit.create(ApiRequests.class);

        Call<ResponseBody> call = apiRequests.requestOTP(requestOtpUrl, token, params);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NotNull Call<ResponseBody> call, @NotNull Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    if (response.body() == null) return;
                    try {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        boolean error = jsonObject.getBoolean("error");
                        String detail = jsonObject.getString("detail");
                        Toast.makeText(NewAlreadyVisitedActivity.this, "" + jsonObject.getString("detail"), Toast.LENGTH_SHORT).show();

                        // The server's "already verified" message is matched by exact text and
                        // marks the number verified without an OTP; any other success without the
                        // error flag moves on to the OTP entry dialog.
                        if (Objects.equals(detail, "Your mobile has already been verified.")) {
                            isOTPVerified = true;
                            btnVerify.setStrokeColor(ColorStateList.valueOf(getResources().getColor(R.color.colorBtnDarkGradient)));
                            tv_verify_otp.setTextColor(getResources().getColor(R.color.colorBtnDarkGradient));
                            verifyDialog.dismiss();

                        } else {
                            if (!error) {
                                verifyDialog.dismiss();
                                verifyOTPDialog();

                            }
                        }
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();

                    }

                }

            }

            // Network failures are ignored here, so the searching dialog stays open until its
            // cancel icon is tapped.
            @Override
            public void onFailure(@NotNull Call<ResponseBody> call, @NotNull Throwable t) {
            }
        });
    }

    /**
     * Collects the OTP in a numeric pin field and sends it with the mobile to the confirm
     * endpoint; OtpConfirmCallback handles the reply.
     */
    private void verifyOTPDialog() {
        otpDialog = new Dialog(this, R.style.DialogTheme);
        otpDialog.setContentView(R.layout.otp_dialog_layout);
        PinCodeEditText pinCodeEditText = otpDialog.findViewById(R.id.pinCodeEditText);
        pinCodeEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        tvVerify = otpDialog.findViewById(R.id.tvProceed);
        progressBar = otpDialog.findViewById(R.id.progressBar);
        TextView tvResend = otpDialog.findViewById(R.id.tv_send_again_OTP);
        ivCancel = otpDialog.findViewById(R.id.iv_cancel);

        tvVerify.setOnClickListener(v -> {
            String otpPin = pinCodeEditText.getText().toString();
            HashMap<String, String> args = new HashMap<>();
            args.put("otp", otpPin);
            // Uses the contactNumber read when Verify was tapped, not the field's current text.
            args.put("mobile", contactNumber);
            progressBar.setVisibility(View.VISIBLE);
            tvVerify.setVisibility(View.GONE);


            String confirmOtpUrl = baseURL + "guests/confirm-mobile-otp/";
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(confirmOtpUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(new OkHttpClient.Builder().addInterceptor(new HttpLoggingInterceptor().setLevel(BuildConfig.DEBUG ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE)).build())
                    .build();

            ApiRequests apiRequests = retrofit.create(ApiRequests.class);

            Call<ResponseBody> call = apiRequests.requestOTP(confirmOtpUrl, token, args);
            call.enqueue(new OtpConfirmCallback(NewAlreadyVisitedActivity.this));
        });

        // Resend closes this dialog and runs the request flow again, which opens a new OTP dialog
        // on success.
        tvResend.setOnClickListener(v -> {
            HashMap<String, String> params = new HashMap<>();
            params.put("mobile", contactNumber);
            otpDialog.dismiss();
            sendOTP(params);
        });

        ivCancel.setOnClickListener(v -> {
            otpDialog.dismiss();
        });

        // Not cancelable, so only the cancel icon or the flows above close it.
        otpDialog.setCancelable(false);
        otpDialog.show();


    }

    /**
     * Opens the host search dialog: each keystroke fetches members matching the typed text, and
     * the lock toggle lets a passcode holder list every member.
     */
    private void searchHostDetails() {

        dialog = new Dialog(this, R.style.MaterialDialogTheme);
        dialog.setContentView(R.layout.activity_member_search_dialog);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = dialog.getWindow().getAttributes();
        wlp.gravity = Gravity.TOP;
        wlp.y = 72;   // Here you can control the position
        window.setAttributes(wlp);
        View decorView = window.getDecorView();
        decorView.setBackgroundResource(android.R.color.transparent);

        View ivCancel = dialog.findViewById(R.id.imageView);
        ivCancel.setOnClickListener(v -> {
            dialog.dismiss();
        });

        recyclerView = dialog.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        metSearch = dialog.findViewById(R.id.edt_search);
        metSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty box hides the list, but a request with an empty term is still made.
                if (s.length() == 0) {
                    recyclerView.setVisibility(View.GONE);
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                }
                String memberUrl = baseURL + "members/listing/?term=" + s;
                getMemberFromServer(memberUrl, false);
            }
        });
        TextView tvLock = dialog.findViewById(R.id.tvLock);

        tvLock.setOnClickListener(v -> {

            // Locking hides the list and clears the search box; clearing the text fires
            // afterTextChanged with an empty term, which hides the list again and starts a fetch.
            if (isUnlocked) {

                isUnlocked = false;
                tvLock.setText(getResources().getString(R.string.txtUnlockList));

                recyclerView.setVisibility(View.GONE);

                if (deliveryMemberList.size() > 0) {

                    deliveryMemberAdapter = new DeliveryMembersAdapter(deliveryMemberList, this);
                    recyclerView.setAdapter(deliveryMemberAdapter);
                }

                metSearch.clearFocus();
                metSearch.setText("");

            } else {

                customDialog.requestCallBackDialog((action, passCodeFromDialog) -> {

                    if (action.equals("UNLOCK")) {
                        // The typed passcode must equal the one from PassCodeSession before the
                        // full member list is loaded.
                        if (passCodeFromDialog.equals(userPassCode)) {
                            isUnlocked = true;
                            String memberUrl = baseURL + "members/listing/";
                            getMemberFromServer(memberUrl, false);
                            tvLock.setText(getResources().getString(R.string.txtLockList));
                            customDialog.dismissAlertDialog();
                        } else {
                            customToast.createToast("Invalid Passcode");
                        }
                    } else {
                        customDialog.dismissAlertDialog();
                    }

                }, "Enter passcode to view hosts");
            }
        });

        dialog.show();
    }

    /**
     * Fetches members from the given URL into deliveryMemberList and binds them to the current
     * dialog's list; isPagination is passed but not read.
     */
    private void getMemberFromServer(String memberUrl, boolean isPagination) {

        Retrofit retrofit = RestClient.getClient(this);
        ApiRequests apiRequests = retrofit.create(ApiRequests.class);
        Call<MemberModel> call = apiRequests.getMembersFromUrl(memberUrl);
        call.enqueue(new Callback<MemberModel>() {
            @Override
            public void onResponse(@NonNull Call<MemberModel> call, @NotNull Response<MemberModel> response) {
                if (response.isSuccessful()) {

                    if (response.body() == null) return;
                    deliveryMemberList = response.body().getResultArrayList();

                    // An empty result replaces the list data but keeps the old adapter, so earlier
                    // rows stay on screen.
                    if (deliveryMemberList.size() > 0) {
                        deliveryMemberAdapter = new DeliveryMembersAdapter(deliveryMemberList, NewAlreadyVisitedActivity.this);
                        recyclerView.setAdapter(deliveryMemberAdapter);
                    }

                }

            }

            @Override
            public void onFailure(@NonNull Call<MemberModel> call, @NotNull Throwable t) {

            }
        });
    }

    @Override
    public void onItemClickListenerInAdapter(MemberModel.Results member) {
        String invitedUserName = member.getName();
        String invitedUserEmail = member.getEmail();
        String invitedUserPhoto = member.getPhoto();
        int invitedUserId = member.getId();
        invited_by_layout.setVisibility(View.VISIBLE);
        tv_host_message.setVisibility(View.GONE);
        tv_invited_by_name2.setText(invitedUserName);
        tv_invited_by_email2.setText(invitedUserEmail);

        if (CheckEmptyString.checkString(invitedUserPhoto).equals("null")) {
            @SuppressLint("ResourceType") TextDrawable drawableImage = TextDrawable.builder()
                    .beginConfig()
                    .withBorder(1)
                    .textColor(ContextCompat.getColor(this, R.color.colorBlack))
                    .fontSize(40)
                    .endConfig()
                    .buildRound(invitedUserName.substring(0, 1).toUpperCase(), ContextCompat.getColor(this, R.color.colorLightBlue));
            iv_invited_by_guest_photo2.setImageDrawable(drawableImage);
        } else {
            Glide.with(this).load(invitedUserPhoto).into(iv_invited_by_guest_photo2);
        }
        dataParams.put("invited_by", createPartFromString(String.valueOf(invitedUserId)));
        // The host's name, email and photo are also stored under "INVITED_GUEST" in shared
        // preferences.
        SharedPreferences sharedPreferences = getSharedPreferences("INVITED_GUEST", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("INVITED_GUEST_PHOTO", invitedUserPhoto);
        editor.putString("INVITED_GUEST_NAME", invitedUserName);
        editor.putString("INVITED_GUEST_EMAIL", invitedUserEmail);
        editor.apply();

        // Marks the host requirement as met for office-mode validation and closes the search
        // dialog.
        hostSelected = true;
        dialog.dismiss();

    }

    /**
     * With no plan cap the count grows freely; with a cap of 3 it goes 1, 2, 3 and further taps
     * are ignored. units_required is only written when the count changes, so an untouched count of
     * 1 sends no part.
     */
    private void incrementCounter() {
        if (numberOfEnabledResource == 0) {
            counter = counter + 1;
            String seats = getString(R.string.txtNumberOfSeats) + " : " + counter;
            tv_units.setText(seats);

            dataParams.put("units_required", createPartFromString(String.valueOf(counter)));
        } else {
            if (counter < numberOfEnabledResource) {
                counter = counter + 1;
                String seats = getString(R.string.txtNumberOfSeats) + " : " + counter;
                tv_units.setText(seats);

                dataParams.put("units_required", createPartFromString(String.valueOf(counter)));
            }
        }
    }

    /**
     * Callers only reach this when counter is above 1, so the count stays at least 1.
     */
    private void decrementCounter() {
        counter = counter - 1;
        String seats = getString(R.string.txtNumberOfSeats) + " : " + counter;
        tv_units.setText(seats);
        dataParams.put("units_required", createPartFromString(String.valueOf(counter)));
    }

    /**
     * Offers twelve durations that are multiples of the plan's access period; a period of 2 gives
     * 2, 4, up to 24, each tagged with the period unit.
     */
    private void bookingDurationSpinner(PlanModelInBottomSheet.Results model) {

        planBookingDurationList.clear();
        for (int i = 1; i <= 12; i++) {
            int duration = model.getAccess_period() * i;
            PlanDurationModel planDurationModel = new PlanDurationModel();
            planDurationModel.setName(String.valueOf(duration));
            planDurationModel.setImage(model.getAccess_period_unit());
            planDurationModel.setDifferentiatingLayoutValue(0);
            planBookingDurationList.add(planDurationModel);
        }

        BookingDurationBottomFragNew fragment = new BookingDurationBottomFragNew();
        Bundle bundle = new Bundle();
        bundle.putString("SOURCE", "CHECK_IN");
        bundle.putSerializable("DATA_MODEL", planBookingDurationList);
        fragment.setArguments(bundle);
        fragment.show(getSupportFragmentManager(), " ");

    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers for bottom-sheet replies; subscription runs from onStart until onPause
        // unregisters it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Receives choices from the bottom sheets on the main thread, branching on the bundle's SOURCE
     * value.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getMessage(Events.passBundle event) {

        Bundle bundle = event.getBundle();
        String siteType = bundle.getString("SOURCE");

        // An event choice shows its name, schedule and initial tile, sends its id as event (0 when
        // the bundle has none) and stores the name and schedule under "EVENT" in shared
        // preferences.
        if (Objects.equals(siteType, "EVENT")) {
            tv_event_message.setVisibility(View.GONE);
            selected_event_layout.setVisibility(View.VISIBLE);
            int id = bundle.getInt("ID", 0);
            String name = bundle.getString("NAME");
            tv_event_name.setText(name);
            tv_event_email.setVisibility(View.VISIBLE);
            tv_event_email.setText(bundle.getString("SCHEDULE"));

            @SuppressLint("ResourceType") TextDrawable drawableImage = TextDrawable.builder()
                    .beginConfig()
                    .withBorder(1)
                    .textColor(ContextCompat.getColor(this, R.color.colorBlack))
                    .fontSize(40)
                    .endConfig()
                    .buildRound(name.substring(0, 1).toUpperCase(), ContextCompat.getColor(this, R.color.colorLightBlue));
            iv_event.setImageDrawable(drawableImage);

            dataParams.put("event", createPartFromString(String.valueOf(id)));
            SharedPreferences sharedPreferences = getSharedPreferences("EVENT", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("EVENT_NAME", bundle.getString("NAME"));
            editor.putString("EVENT_SCHEDULE", bundle.getString("SCHEDULE"));
            editor.apply();
        } else if (Objects.equals(siteType, "MEETING")) {
            String msg = bundle.getString("MEETING_ROOM_NAME");
            String name = bundle.getString("NAME");
            String email = bundle.getString("EMAIL");
            tv_host_message.setVisibility(View.GONE);
            invited_by_layout.setVisibility(View.VISIBLE);

            tv_invited_by_name2.setText(name);
            tv_invited_by_email2.setText(email);

            String meetingMessage = "Selected Meeting Room: " + msg;
            tv_meeting_message.setText(meetingMessage);

        } else if (Objects.equals(siteType, "PLANS")) {
            PlanModelInBottomSheet.Results model = (PlanModelInBottomSheet.Results) bundle.getSerializable("PLANS_RESULTS");

            String duration = model.getAccess_period() + " " + model.getAccess_period_unit();
            String planLabel = model.getName() + " (Duration: " + duration + ")";
            tv_selected_plan.setText(planLabel);
            tv_selected_plan.setTextColor(ContextCompat.getColor(this, R.color.colorGreen));

            tv_choose_plan.setText(Objects.equals(isBhavan, "true") ? getString(R.string.txtSelectedRoom) : getString(R.string.txtSelectedPlan));

            numberOfEnabledResource = model.getNumber_of_enabled_resources();
            counter = 1;
            SharedPreferences sharedPreferences = getSharedPreferences("SELECTED_PLANS", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("PLAN_NAME", planLabel);
            editor.putInt("PLAN_DURATION", model.getAccess_period());
            editor.putString("PLAN_UNIT", model.getAccess_period_unit());
            editor.apply();

            planBookingDurationList.clear();
            planModel = model;

            dataParams.put("plan", createPartFromString(String.valueOf(model.getId())));
            booking_duration_linear_layout.setVisibility(View.VISIBLE);
        } else if (Objects.equals(siteType, "BOOKING_NEW")) {

            String duration = bundle.getString("VALUE") + " " + bundle.getString("UNIT");
            tv_booking_duration.setText(duration);
            String period_multiples = bundle.getString("MODEL_PERIOD");
            dataParams.put("period_multiples", createPartFromString(period_multiples));

        }

    }

}
