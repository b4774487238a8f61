/*
 * Collects a walk-in guest's details as the first step of a registration flow and gathers them,
 * with a host, event, plan, seat count and booking duration, into the shared bundleToPass. init
 * reads feature flags and saved choices that decide which fields are required and shown. The next
 * button validates against those flags, hands the bundle to the host activity through
 * OnDataPassInterface, then posts an EventBus step message. Phone numbers can be checked through
 * sendOTP and then verifyOTPDialog, which set isOTPVerified. Picks from the member search, event
 * messages and plan sheet are also written to SharedPreferences, so setAllData can restore host
 * and event when the fragment is rebuilt with arguments.
 */
package com.solvitec.visitormanagement.newGuest;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.amulyakhare.textdrawable.TextDrawable;
import com.bumptech.glide.Glide;
import com.solvitec.visitormanagement.ApiRequests;
import com.solvitec.visitormanagement.CustomDialog;
import com.solvitec.visitormanagement.R;
import com.solvitec.visitormanagement.RestClient;
import com.solvitec.visitormanagement.UserSessions;
import com.solvitec.visitormanagement.changeLocation.LocationBottomSheetFragment;
import com.solvitec.visitormanagement.deliveries.DeliveryMembersAdapter;
import com.solvitec.visitormanagement.deliveries.MemberModel;
import com.solvitec.visitormanagement.helper.CheckEmptyString;
import com.solvitec.visitormanagement.helper.CustomToast;
import com.solvitec.visitormanagement.helper.EmailValidator;
import com.solvitec.visitormanagement.helper.NetworkUtil;
import com.solvitec.visitormanagement.helper.PinCodeEditText;
import com.solvitec.visitormanagement.helper.URLClass;
import com.solvitec.visitormanagement.newHome.BookingDurationBottomFrag;
import com.solvitec.visitormanagement.planFragment.PlanBottomSheetFragment;
import com.solvitec.visitormanagement.planFragment.PlanDurationModel;
import com.solvitec.visitormanagement.planFragment.PlanModelInBottomSheet;
import com.solvitec.visitormanagement.session.AppUrlSession;
import com.solvitec.visitormanagement.session.FeatureSession;
import com.solvitec.visitormanagement.session.PassCodeSession;
import com.solvitec.visitormanagement.util.AppUtil;
import com.solvitec.visitormanagement.util.OnFragItemSelection;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import okhttp3.OkHttpClient;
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

/**
 * Acts as the listener for three pickers: member rows in the host search dialog
 * (onItemClickListenerInAdapter), the plan bottom sheet (selectedItem) and the booking duration
 * sheet (onDataPassListener).
 */
public class FirstFragment extends Fragment implements DeliveryMembersAdapter.OnItemViewClickListener, PlanBottomSheetFragment.PassSelectedItem, OnFragItemSelection<String> {

    /**
     * Argument keys. newInstance copies the caller's NAME, EMAIL, PHONE, COMPANY_NAME and
     * EXTRA_INFO values under these keys, and setAllData reads them back.
     */
    public static final String mNAME = "mName";
    public static final String mEMAIL = "mEmail";
    public static final String mPHONE = "mphone";
    public static final String mCOMPANYNAME = "mCompanyName";
    public static final String mEXTRA_INFO = "mExtraInfo";
    /**
     * Single outgoing bundle shared by every handler. Entries pile up across interactions and are
     * overwritten by key, so it always holds the latest choice for each key until passData hands
     * it over.
     */
    private final Bundle bundleToPass = new Bundle();
    private CustomDialog customDialog;
    private CustomToast customToast;
    /**
     * Holds "Token <key>" only when the user session has a key. Otherwise it stays null and is
     * sent that way with the OTP requests.
     */
    private String token;
    private String baseURL;
    /**
     * Last "detail" text returned by the request-OTP call.
     */
    private String otpMessage;
    /**
     * Feature flags kept as strings and treated as on only when equal to "true". isOffice,
     * isEmailOptionalGuests and isNDAOptionalGuests are read with .equals, so the feature session
     * must contain them. isSmsEnabled goes through Objects.equals, so a missing value counts as
     * off.
     */
    private String userPassCode, passCodeEnabled, isOffice, isSmsEnabled, isEmailOptionalGuests, isNDAOptionalGuests;
    /**
     * Shared by the next and back buttons, so a press on either within 1000 ms of the last
     * accepted press is ignored.
     */
    private long mLastClickTime = 0;
    /**
     * isForeigner follows the nationality toggle. isOTPVerified is set by OTP responses and
     * cleared whenever the number in the field no longer matches the last read number.
     */
    boolean isForeigner = false, isOTPVerified = false;
    private ImageView ivCancel, iv_clear_host, iv_invited_by_guest_photo, iv_event_clear, iv_event, round_next, round_back;
    private TextInputLayout email_field, company_field;
    private TextView tvOthers;
    MaterialCardView btnVerify;
    TextView tv_verify_otp, tv_selected_plan;
    TextView tvVerify;
    ProgressBar progressBar;
    Dialog otpDialog;
    private Dialog verifyDialog;
    private NetworkUtil networkUtil;
    private String name, email, mobile, company, extrainfo, purpose;
    private TextInputEditText metName, metEmail, metContact, metCompany, metAdditionalInfo;
    private TextView tv_purpose, tv_host, tv_meeting_message, tv_event_name, tv_event_email, tv_invited_by_name, tv_invited_by_email, tv_host_message, tv_event_message;
    TextView tv_choose_plan, tv_units, btn_minus, btn_plus, tv_booking_duration;
    LinearLayout plan_layout, plan_seats_layout, nationality_layout, meeting_dsc_layout, purpose_dsc_layout;
    private MaterialEditText metSearch;
    OnDataPassInterface onDataPassInterFace;
    private TextView tv_date_time_of_visit;
    private MaterialCardView event_card;
    private LinearLayout hostLayout, eventLayout, date_visit_linear_layout;
    private FrameLayout invited_by_layout, selected_event_layout;
    private RecyclerView recyclerView;
    private DeliveryMembersAdapter deliveryMemberAdapter;
    private String postDateOfVisit, postTimeOfVisit;
    private Dialog dialog;
    /**
     * Replaced by each successful member fetch. Relocking the host list redisplays it.
     */
    private ArrayList<MemberModel.Results> deliveryMemberList = new ArrayList<>();
    private TextView tvIndian;
    private String isNotIndian;
    /**
     * counter is the seat count and starts at 1. numberOfEnabledResource is the chosen plan's cap,
     * and 0 means no cap.
     */
    private int counter = 1, numberOfEnabledResource = 0;
    /**
     * True once the passcode has been accepted in the host search dialog, which loads the full
     * member listing.
     */
    private boolean isUnlocked;
    /**
     * Copied from the app URL session. When it is "true" the nationality toggle appears and the
     * plan wording switches to rooms.
     */
    private String isBhavan = "";
    private ArrayList<PlanDurationModel> planBookingDurationList = new ArrayList<>();
    /**
     * Plan picked in selectedItem and used by bookingDurationSpinner to build the duration
     * choices. It stays null until a plan is chosen.
     */
    PlanModelInBottomSheet.Results planModel;
    /**
     * Set by a member pick or a restored saved host id, and cleared by the host clear button. In
     * office mode the next button needs it.
     */
    boolean hostSelected;
    LinearLayout booking_duration_linear_layout;
    AutoCompleteTextView tv_purpose_spinner;
    /**
     * Dropdown source for the purpose field. "Others" opens a free-text dialog instead of being
     * kept as typed.
     */
    ArrayAdapter<String> purposes;
    String[] purposeOptions;

    /**
     * New instance of FirstFragment with some data pass on some edit text view
     *
     * @param bundle -> data may be pass or not
     * @return type -> FirstFragment
     */
    public static FirstFragment newInstance(Bundle bundle) {
        // The caller's bundle must be non-null. A key it lacks is stored as null, and setAllData
        // then leaves that field empty.
        FirstFragment fragment = new FirstFragment();
        Bundle args = new Bundle();
        args.putString(mNAME, bundle.getString("NAME"));
        args.putString(mEMAIL, bundle.getString("EMAIL"));
        args.putString(mPHONE, bundle.getString("PHONE"));
        args.putString(mCOMPANYNAME, bundle.getString("COMPANY_NAME"));
        args.putString(mEXTRA_INFO, bundle.getString("EXTRA_INFO"));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Created in onCreateView and used only for the non-optional email check in the next handler.
     */
    private EmailValidator emailValidator;

    /**
     * Inflates the form and calls init before anything else, because setAllData and every listener
     * below use the views and flags that init loads.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_first, container, false);
        init(view);
        emailValidator = new EmailValidator();
        // Default source tag. The next handler writes it again before handing the bundle over.
        bundleToPass.putString("SOURCE", "SECOND");
        // Always taken for fragments made by newInstance, since it sets arguments. It fills text
        // fields and restores any saved host and event.
        if (getArguments() != null)
            setAllData();
        purposeOptions = new String[]{"Official","Personal", "Interview","Sales Meeting", "Day Pass", "Day Pass - My HQ", "Day Pass - Qdesq", "Day Pass - Others","Others"};

        purposes = new ArrayAdapter<String>(getActivity(), R.layout.education_list,purposeOptions);
        tv_purpose_spinner.setAdapter(purposes);
        // Opens the list on a tap, so the user can pick without typing a filter first.
        tv_purpose_spinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_purpose_spinner.showDropDown();
            }
        });
        tv_purpose_spinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.e("position in spinner",tv_purpose_spinner.getAdapter().getItem(position).toString());
                // Picking "Others" leaves "Others" in the field and opens a text dialog. SUBMIT
                // replaces the field text with what was typed. Cancel only closes the dialog, so
                // the purpose stays "Others".
                if (tv_purpose_spinner.getAdapter().getItem(position).toString().equals("Others"))
                    customDialog.purposeDialog(new CustomDialog.AlertDialogCallback() {
                        @Override
                        public void buttonPressed(String action, String text) {
                            if(action.equals("SUBMIT")){
                                tv_purpose_spinner.setText(text);
                                customDialog.dismissAlertDialog();
                                // A fresh adapter with the same options is installed after the
                                // typed text is set, so the dropdown offers every option again.
                                purposeOptions = new String[]{"Official","Personal", "Interview","Sales Meeting", "Day Pass", "Day Pass - My HQ", "Day Pass - Qdesq", "Day Pass - Others","Others"};
                                purposes = new ArrayAdapter<String>(getActivity(), R.layout.education_list,purposeOptions);
                                tv_purpose_spinner.setAdapter(purposes);
                                tv_purpose_spinner.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        tv_purpose_spinner.showDropDown();
                                    }
                                });
                            }
                            else{
                                customDialog.dismissAlertDialog();
                            }
                        }
                    });
            }
        });
        // Reads every field on each press. Missing required values are marked first, then the
        // debounce, then one gate per mode decides whether the bundle moves on.
        round_next.setOnClickListener(v -> {
            name = Objects.requireNonNull(metName.getText()).toString().trim();
            email = Objects.requireNonNull(metEmail.getText()).toString().trim();
            company = Objects.requireNonNull(metCompany.getText()).toString().trim();
            // A verification holds only for the number that was verified.
            isOTPVerified = isOTPVerified && Objects.equals(mobile, Objects.requireNonNull(metContact.getText()).toString().trim());
            mobile = Objects.requireNonNull(metContact.getText()).toString().trim();
            extrainfo = Objects.requireNonNull(metAdditionalInfo.getText()).toString().trim();
            purpose = tv_purpose_spinner.getText().toString().trim();

            bundleToPass.putString("EXTRA_INFO", extrainfo);
            bundleToPass.putString("COMPANY", company);
            bundleToPass.putString("CONTACT", mobile);
            bundleToPass.putString("EMAIL", email);
            bundleToPass.putString("NAME", name);
            bundleToPass.putString("PURPOSE", purpose);
            bundleToPass.putString("IS_NOT_INDIAN", String.valueOf(isForeigner));
            bundleToPass.putString("SOURCE", "SECOND");
            // Stamped at press time, not taken from the time shown by currentDateTime. "kk" counts
            // hours 1–24, so five past midnight becomes "24:05".
            postDateOfVisit = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Calendar.getInstance().getTime());
            postTimeOfVisit = new SimpleDateFormat("kk:mm", Locale.getDefault()).format(Calendar.getInstance().getTime());

            bundleToPass.putString("DATE_OF_VISIT", postDateOfVisit);
            bundleToPass.putString("TIME_OF_VISIT", postTimeOfVisit);

            // Name is required in every mode, and an empty one stops the press here.
            if (Objects.equals(name, "") || Objects.equals(name, null)) {
                metName.setError("Name cannot be empty!", null);
                metName.requestFocus();
                return;
            }
            // Office mode requires a company. Other modes require an email unless
            // email_optional_guests is "true". Either miss returns at once.
            if (isOffice.equals("true")) {
                if (Objects.equals(company, "")) {
                    metCompany.setError("Please enter a valid company name!", null);
                    metCompany.requestFocus();
                    return;
                }
            } else {
                if (!(isEmailOptionalGuests.equals("true"))) {
                    if (Objects.equals(email, "")) {
                        metEmail.setError("Email cannot be empty!", null);
                        metEmail.requestFocus();
                        return;
                    }
                }
            }
            // These two phone checks only mark the field and do not return. The gate below turns
            // away any length other than 10, so "98765" is flagged here and blocked there.
            if (mobile.isEmpty()) {
                metContact.setError("Please enter a valid number", null);
                metContact.requestFocus();
            }
            if (!mobile.isEmpty() && mobile.length() != 10) {
                metContact.setError("Please enter a valid number", null);
                metContact.requestFocus();
            }


            // Missing purpose or host is only marked here. The office gate below also needs a
            // non-empty purpose and hostSelected.
            if (isOffice.equals("true")) {
                if (Objects.equals(purpose, "")) {
                    Log.e("purpose data", "empty");
                    tv_purpose_spinner.setError("Purpose cannot be empty!");
                    tv_purpose_spinner.requestFocus();
                }
                if (!hostSelected) {
                    tv_host_message.setError("Please select the host");
                    tv_host_message.requestFocus();
                }
            }

            // Placed after the error markers, so quick repeat presses still show errors but never
            // pass the bundle twice.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            // 1 for Indian guests, 0 for foreigners
            int position = 0;

            if (!isForeigner) {
                position = 1;
            }

            // Chooses the step message. "true" posts SECOND_FRAGMENT_OPTIONAL_EMAIL, and anything
            // else posts SECOND_FRAGMENT.
            boolean ndaOptional = isNDAOptionalGuests.equals("true");
            // Office gate: purpose, name, company, a 10-digit number and a chosen host are all
            // needed. Email is not checked in this mode.
            if (isOffice.equals("true")) {
                if (!purpose.isEmpty() && !name.isEmpty() && !company.isEmpty() && mobile.length() == 10 && hostSelected) {
                    // With no context nothing is handed over, although the nationality save below
                    // still runs and needs a context.
                    if (getContext() != null) {
                        // OTP is required only when online with SMS enabled. Offline, the bundle
                        // goes through without verification. Online with SMS on and the number
                        // unverified, only a toast appears.
                        if (networkUtil.isOnline(getContext())) {
                            if (Objects.equals(isSmsEnabled, "true")) {
                                if (isOTPVerified) {
                                    onDataPassInterFace.passData(bundleToPass);
                                    if (ndaOptional) {
                                        EventBus.getDefault().post(new Events.ActivityMessage("SECOND_FRAGMENT_OPTIONAL_EMAIL", position));
                                    } else
                                        EventBus.getDefault().post(new Events.ActivityMessage("SECOND_FRAGMENT", position));

                                } else {
                                    Toast.makeText(getContext(), "Please verify number before proceeding", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                onDataPassInterFace.passData(bundleToPass);
                                if (ndaOptional) {
                                    EventBus.getDefault().post(new Events.ActivityMessage("SECOND_FRAGMENT_OPTIONAL_EMAIL", position));
                                } else
                                    EventBus.getDefault().post(new Events.ActivityMessage("SECOND_FRAGMENT", position));
                            }
                        } else {
                            onDataPassInterFace.passData(bundleToPass);
                            if (ndaOptional) {
                                EventBus.getDefault().post(new Events.ActivityMessage("SECOND_FRAGMENT_OPTIONAL_EMAIL", position));
                            } else
                                EventBus.getDefault().post(new Events.ActivityMessage("SECOND_FRAGMENT", position));
                        }
                    }
                } else {
                    // Fallback message order is number first, then company. A missing purpose or
                    // host was already marked above.
                    if (mobile.length() != 10) {
                        metContact.setError("Please enter a valid number", null);
                        metContact.requestFocus();
                    } else if (company.isEmpty()) {
                        metCompany.setError("Please enter a valid company name!", null);
                        metCompany.requestFocus();
                    }
                }
            } else {
                // With optional email only a name and a 10-digit number are needed. The email is
                // passed along as typed, even when empty.
                if (isEmailOptionalGuests.equals("true")) {
                    if (!name.isEmpty() && mobile.length() == 10) {
                        if (getContext() != null) {
                            if (networkUtil.isOnline(getContext())) {
                                if (Objects.equals(isSmsEnabled, "true")) {
                                    if (isOTPVerified) {
                                        onDataPassInterFace.passData(bundleToPass);
                                        if (ndaOptional) {
                                            EventBus.getDefault().post(new Events.ActivityMessage("SECOND_FRAGMENT_OPTIONAL_EMAIL", position));
                                        } else
                                            EventBus.getDefault().post(new Events.ActivityMessage("SECOND_FRAGMENT", position));

                                    } else {
                                        Toast.makeText(getContext(), "Please verify number before proceeding", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    onDataPassInterFace.passData(bundleToPass);
                                    if (ndaOptional) {
                                        EventBus.getDefault().post(new Events.ActivityMessage("SECOND_FRAGMENT_OPTIONAL_EMAIL", position));
                                    } else
                                        EventBus.getDefault().post(new Events.ActivityMessage("SECOND_FRAGMENT", position));
                                }
                            } else {
                                onDataPassInterFace.passData(bundleToPass);
                                if (ndaOptional) {
                                    EventBus.getDefault().post(new Events.ActivityMessage("SECOND_FRAGMENT_OPTIONAL_EMAIL", position));
                                } else
                                    EventBus.getDefault().post(new Events.ActivityMessage("SECOND_FRAGMENT", position));
                            }
                        }
                    } else {
                        // Only the number is re-marked here. A missing name already returned
                        // early.
                        if (mobile.length() != 10) {
                            metContact.setError("Please enter a valid number", null);
                            metContact.requestFocus();
                        }
                    }
                } else {
                    // Email is required here and must also pass EmailValidator, for example
                    // "guest@site" is rejected if the validator needs a dotted domain.
                    if (!name.isEmpty() && !email.isEmpty() && emailValidator.isValidEmail(email) && mobile.length() == 10) {
                        if (getContext() != null) {
                            if (networkUtil.isOnline(getContext())) {
                                if (Objects.equals(isSmsEnabled, "true")) {
                                    if (isOTPVerified) {
                                        onDataPassInterFace.passData(bundleToPass);
                                        if (ndaOptional) {
                                            EventBus.getDefault().post(new Events.ActivityMessage("SECOND_FRAGMENT_OPTIONAL_EMAIL", position));
                                        } else
                                            EventBus.getDefault().post(new Events.ActivityMessage("SECOND_FRAGMENT", position));

                                    } else {
                                        Toast.makeText(getContext(), "Please verify number before proceeding", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    onDataPassInterFace.passData(bundleToPass);
                                    if (ndaOptional) {
                                        EventBus.getDefault().post(new Events.ActivityMessage("SECOND_FRAGMENT_OPTIONAL_EMAIL", position));
                                    } else
                                        EventBus.getDefault().post(new Events.ActivityMessage("SECOND_FRAGMENT", position));
                                }
                            } else {
                                onDataPassInterFace.passData(bundleToPass);
                                if (ndaOptional) {
                                    EventBus.getDefault().post(new Events.ActivityMessage("SECOND_FRAGMENT_OPTIONAL_EMAIL", position));
                                } else
                                    EventBus.getDefault().post(new Events.ActivityMessage("SECOND_FRAGMENT", position));
                            }
                        }
                    } else {
                        // Number errors win over email errors, so an invalid email is marked only
                        // once the number has 10 digits.
                        if (mobile.length() != 10) {
                            metContact.setError("Please enter a valid number", null);
                            metContact.requestFocus();
                        } else if (!emailValidator.isValidEmail(email)) {
                            metEmail.setError("Please enter a valid email!", null);
                            metEmail.requestFocus();
                        }
                    }
                }
            }

            // Saves the nationality choice on every press that passes the debounce, even one that
            // failed validation. init reads it back to preselect the toggle.
            SharedPreferences sharedPref = Objects.requireNonNull(getContext()).getSharedPreferences(
                    "NATIONALITY", Context.MODE_PRIVATE);
            SharedPreferences.Editor sPrefEditor = sharedPref.edit();
            sPrefEditor.putString("IS_NOT_INDIAN", String.valueOf(isForeigner));
            sPrefEditor.apply();

        });

        // Shares mLastClickTime with the next button, so back right after next is ignored for one
        // second.
        round_back.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            EventBus.getDefault().post(new Events.ActivityMessage("SECOND_FRAGMENT_PREV", 0));
        });
        // Only acts when switching away from foreigner. The chosen tab gets white text on a black
        // tint and the other black on white. Tints apply only from API 21.
        tvIndian.setOnClickListener(v -> {
            if (isForeigner) {
                tvIndian.setBackground(getResources().getDrawable(R.drawable.left_round_corners));
                tvIndian.setTextColor(getResources().getColor(R.color.colorWhite));
                tvOthers.setBackground(getResources().getDrawable(R.drawable.right_round_corners));
                tvOthers.setTextColor(getResources().getColor(R.color.colorBlack));
                // setBackgroundTintList exists from Lollipop, so older devices keep only the
                // drawable and text colour changes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    tvOthers.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorWhite)));
                    tvIndian.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorBlack)));

                }
                isForeigner = false;
            }
        });
        // Mirror of the Indian tab handler. It only acts when switching to foreigner and sets
        // isForeigner true.
        tvOthers.setOnClickListener(v -> {
            if (!isForeigner) {
                tvOthers.setBackground(getResources().getDrawable(R.drawable.right_round_corners));
                tvOthers.setTextColor(getResources().getColor(R.color.colorWhite));
                tvIndian.setBackground(getResources().getDrawable(R.drawable.left_round_corners));
                tvIndian.setTextColor(getResources().getColor(R.color.colorBlack));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    tvIndian.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorWhite)));
                    tvOthers.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorBlack)));
                }
                isForeigner = true;
            }

        });

        // Sets the shown visit time and seeds DATE_OF_VISIT and TIME_OF_VISIT in the bundle before
        // any press.
        currentDateTime();

        hostLayout.setOnClickListener(v -> searchHostDetails());

        // Opens the shared location sheet in event mode with target request code 300. A chosen
        // event is applied in getMessage when a passBundle with SOURCE "EVENT" arrives.
        eventLayout.setOnClickListener(v -> {
            FragmentManager fm = getFragmentManager();
            LocationBottomSheetFragment locationBottomSheetFragment = new LocationBottomSheetFragment();

            final Bundle bundle = new Bundle();
            bundle.putString("SOURCE", "CHOOSE_EVENT");
            locationBottomSheetFragment.setArguments(bundle);
            locationBottomSheetFragment.setTargetFragment(FirstFragment.this, 300);
            if (fm != null)
                locationBottomSheetFragment.show(fm, "");
        });

        // Writes the string "null" as the host id instead of removing the key. The INVITED_GUEST
        // preferences stay as they are, so setAllData would show that host again.
        iv_clear_host.setOnClickListener(v -> {
            invited_by_layout.setVisibility(View.GONE);
            tv_host_message.setVisibility(View.VISIBLE);
            bundleToPass.putString("INVITED_GUEST_ID", "null");
            hostSelected = false;
        });

        // Clears only the event card and EVENT_ID. The EVENT preferences remain for setAllData.
        iv_event_clear.setOnClickListener(v -> {
            selected_event_layout.setVisibility(View.GONE);
            tv_event_message.setVisibility(View.VISIBLE);
            bundleToPass.putString("EVENT_ID", "null");

        });

        // Does nothing offline or without a context. Online with SMS enabled, it first drops the
        // verified state if the number changed, then requests an OTP for the current field value
        // with no length check.
        btnVerify.setOnClickListener(v -> {
            if (getContext() != null) {
                if (networkUtil.isOnline(getContext())) {
                    if (Objects.equals(isSmsEnabled, "true")) {
                        HashMap<String, String> hashMap = new HashMap<>();
                        // Compares with the previously read number. For example, a verified
                        // 9876543210 edited to 9876543211 loses its verification here.
                        isOTPVerified = isOTPVerified && Objects.equals(mobile, Objects.requireNonNull(metContact.getText()).toString().trim());
                        mobile = Objects.requireNonNull(metContact.getText()).toString().trim();
                        hashMap.put("mobile", mobile);
                        sendOTP(hashMap);
                    } else {
                        // SMS-off branch: no request is sent and isOTPVerified is not changed. A
                        // 10-digit number only recolours the button.
                        mobile = Objects.requireNonNull(metContact.getText()).toString().trim();
                        if (mobile.length() == 10) {
                            btnVerify.setStrokeColor(ColorStateList.valueOf(getResources().getColor(R.color.colorBtnDarkGradient)));
                            tv_verify_otp.setTextColor(getResources().getColor(R.color.colorBtnDarkGradient));
                        } else {
                            metContact.requestFocus();
                            metContact.setError("Please enter a valid number");
                        }
                    }
                }
            }
        });

        // Opens the plan sheet with target request code 300. The chosen plan comes back through
        // selectedItem.
        tv_choose_plan.setOnClickListener(v -> {

            FragmentManager fm = getFragmentManager();
            PlanBottomSheetFragment planBottomSheetFragment = new PlanBottomSheetFragment();

            final Bundle bundle = new Bundle();
            bundle.putString("SOURCE", "CHOOSE_PLANS");
            planBottomSheetFragment.setArguments(bundle);
            planBottomSheetFragment.setTargetFragment(FirstFragment.this, 300);

            if (fm != null)
                planBottomSheetFragment.show(fm, FirstFragment.class.getCanonicalName());
        });

        // Keeps the seat count at a floor of 1. At 1 the label is only redrawn.
        btn_minus.setOnClickListener(v -> {
            if (counter == 1) {
                tv_units.setText(getString(R.string.txtNumberOfSeats).concat(" : ").concat(String.valueOf(counter)));
            } else {
                decrementCounter();
            }

        });
        // The cap from the chosen plan is applied inside incrementCounter.
        btn_plus.setOnClickListener(v -> incrementCounter());

        // bookingDurationSpinner reads planModel, so this row depends on a plan having been
        // chosen. selectedItem is what makes the row visible.
        booking_duration_linear_layout.setOnClickListener(v -> bookingDurationSpinner(planModel));

        // Location sheet in meeting mode. The result is handled in getMessage under SOURCE
        // "MEETING".
        meeting_dsc_layout.setOnClickListener(v -> {
            FragmentManager fm = getFragmentManager();
            LocationBottomSheetFragment locationBottomSheetFragment = new LocationBottomSheetFragment();

            final Bundle bundle = new Bundle();
            bundle.putString("SOURCE", "CHOOSE_MEETING");
            locationBottomSheetFragment.setArguments(bundle);
            locationBottomSheetFragment.setTargetFragment(FirstFragment.this, 300);
            if (fm != null)
                locationBottomSheetFragment.show(fm, "");
        });
        return view;
    }


    /**
     * Binds views, builds the auth token and applies feature flags, nationality and tenant
     * settings. It must run before setAllData and the listeners in onCreateView.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void init(View view) {
        metName = view.findViewById(R.id.met_name);
        metEmail = view.findViewById(R.id.met_email);
        metCompany = view.findViewById(R.id.met_company_name);
        metContact = view.findViewById(R.id.met_number);
        metAdditionalInfo = view.findViewById(R.id.met_extra_info);
        tv_purpose_spinner = view.findViewById(R.id.tv_purpose_spinner);

        round_next = view.findViewById(R.id.round_next);
        round_back = view.findViewById(R.id.round_back);

        tv_date_time_of_visit = view.findViewById(R.id.tv_date_time_of_visit);

        hostLayout = view.findViewById(R.id.host_layout);

        eventLayout = view.findViewById(R.id.event_layout);

        //SETTING UP TEXT VIEWS
        tv_meeting_message = view.findViewById(R.id.tv_meeting_message);
        tv_event_message = view.findViewById(R.id.tv_event_message);
        tv_host_message = view.findViewById(R.id.tv_host_message);
        //FrameLayout for meeting room
        invited_by_layout = view.findViewById(R.id.invited_by_layout);
        selected_event_layout = view.findViewById(R.id.selected_event_layout);
        iv_clear_host = view.findViewById(R.id.iv_clear_host);

        iv_invited_by_guest_photo = view.findViewById(R.id.iv_invited_by_guest_photo);
        tv_invited_by_name = view.findViewById(R.id.tv_invited_by_name);
        tv_invited_by_email = view.findViewById(R.id.tv_invited_by_email);
        iv_event_clear = view.findViewById(R.id.iv_event_clear);

        iv_event = view.findViewById(R.id.iv_event);
        tv_event_name = view.findViewById(R.id.tv_event_name);
        tv_event_email = view.findViewById(R.id.tv_event_email);

        btnVerify = view.findViewById(R.id.btn_verify);
        tv_verify_otp = view.findViewById(R.id.tv_verify_otp);

        booking_duration_linear_layout = view.findViewById(R.id.booking_duration_linear_layout);

        tv_units = view.findViewById(R.id.tv_units);
        // Shows "<seats text> : 1" before any plan is picked, since counter starts at 1.
        tv_units.setText(getString(R.string.txtNumberOfSeats).concat(" : ").concat(String.valueOf(counter)));
        tv_choose_plan = view.findViewById(R.id.tv_choose_plan);
        tv_selected_plan = view.findViewById(R.id.tv_selected_plan);
        btn_minus = view.findViewById(R.id.btn_minus);
        btn_plus = view.findViewById(R.id.btn_plus);

        tv_booking_duration = view.findViewById(R.id.tv_booking_duration);

        plan_seats_layout = view.findViewById(R.id.plan_seats_layout);
        nationality_layout = view.findViewById(R.id.nationality_layout);
        plan_layout = view.findViewById(R.id.plan_layout);
        event_card = view.findViewById(R.id.event_card);
        email_field = view.findViewById(R.id.email_field);
        company_field = view.findViewById(R.id.company_field);
        tv_purpose = view.findViewById(R.id.tv_purpose);
        tv_host = view.findViewById(R.id.tv_host);

        // The token is built only when the session holds a key, and the auth value is "Token" plus
        // a space plus the key.
        String key = null;
        URLClass appUrl = new URLClass(getContext());
        baseURL = appUrl.appUrl();
        UserSessions userSessions = new UserSessions(getContext());
        HashMap<String, String> user = userSessions.getUserDetails();
        key = user.get("key");
        if (key != null) {
            token = "Token" + " " + key;
        }

        // All flags are strings from the feature session. The branches below decide required
        // markers and visible sections from them.
        FeatureSession featureSession = new FeatureSession(getContext());
        HashMap<String, String> features = featureSession.getUserDetails();
        isSmsEnabled = features.get("sms_enabled");
        isOffice = features.get("is_office");
        passCodeEnabled = features.get("passcode_enabled");
        isEmailOptionalGuests = features.get("email_optional_guests");
        isNDAOptionalGuests = features.get("nda_removal_guests");
        // Office mode hides plan and event cards and puts "*" on company, purpose and host. Email
        // is left without one, matching the next handler, which does not check email in this mode.
        if (isOffice.equals("true")) {
            plan_layout.setVisibility(View.GONE);
            event_card.setVisibility(View.GONE);
            email_field.setHint("Email address");
            company_field.setHint("Company name *");
            tv_purpose.setText("Purpose *");
            tv_host.setText("Host *");
        } else {
            // Outside office mode the email hint changes only when email is optional. Otherwise
            // the layout's own hint stays.
            if (isEmailOptionalGuests.equals("true")) {
                email_field.setHint("Email address");
            }
        }
        // INVISIBLE keeps the button's space in the layout when SMS is off.
        if (Objects.equals(isSmsEnabled, "true")) {
            btnVerify.setVisibility(View.VISIBLE);
        } else {
            btnVerify.setVisibility(View.INVISIBLE);
        }

        PassCodeSession passCodeSession = new PassCodeSession(getContext());
        passCodeSession.getUserDetails();
        networkUtil = new NetworkUtil();

        tvIndian = view.findViewById(R.id.tv_indian);
        tvOthers = view.findViewById(R.id.tv_others);
        // Restores the last saved nationality from the NATIONALITY preferences, which the next
        // handler writes.
        if (getContext() != null) {
            SharedPreferences sharedPref = getContext().getSharedPreferences(
                    "NATIONALITY", Context.MODE_PRIVATE);
            isNotIndian = sharedPref.getString("IS_NOT_INDIAN", null);
        }
        // Only a saved "true" means foreigner. Null, meaning nothing saved yet, or "false" both
        // preselect the Indian tab.
        isForeigner = Objects.equals(isNotIndian, "true");
        // Only the preselected tab is styled here. The other keeps its layout look until a toggle
        // tap restyles both.
        if (Objects.equals(isNotIndian, null) || Objects.equals(isNotIndian, "false")) {
            tvIndian.setTextColor(getResources().getColor(R.color.colorWhite));
            tvIndian.setBackground(getResources().getDrawable(R.drawable.left_round_corners));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                tvIndian.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorBlack)));
            }
        } else {
            tvOthers.setTextColor(getResources().getColor(R.color.colorWhite));
            tvOthers.setBackground(getResources().getDrawable(R.drawable.right_round_corners));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                tvOthers.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorBlack)));
            }
        }

        date_visit_linear_layout = view.findViewById(R.id.date_visit_linear_layout);

        customDialog = new CustomDialog(getContext());
        customToast = new CustomToast(getContext());
        // The stored passcode that the host search unlock dialog compares against.
        PassCodeSession passCodeSession1 = new PassCodeSession(getContext());
        HashMap<String, String> passCodeDetails = passCodeSession1.getUserDetails();
        userPassCode = passCodeDetails.get("pass");

        AppUrlSession appUrlSession = new AppUrlSession(getContext());
        HashMap<String, Object> appUrlMap = appUrlSession.getAppUrlStatus();
        // toString is called on the map value, so the app URL status must contain "isbhawanGuest".
        isBhavan = appUrlMap.get("isbhawanGuest").toString();
        // In this mode tv_choose_plan shows the people count and tv_selected_plan asks for a room,
        // while selectedItem later switches tv_choose_plan to the selected-room text.
        if (Objects.equals(isBhavan, "true")) {
            nationality_layout.setVisibility(View.VISIBLE);
            tv_choose_plan.setText(getString(R.string.txtHowManyPeople).concat(" : ").concat(String.valueOf(counter)));
            tv_selected_plan.setText(getString(R.string.txtSelectARoom));
            plan_seats_layout.setVisibility(View.VISIBLE);

        } else {
            // INVISIBLE hides the nationality toggle but keeps its space. The seat row stays
            // visible in both modes.
            nationality_layout.setVisibility(View.INVISIBLE);
            tv_units.setText(getString(R.string.txtNumberOfSeats).concat(" : ").concat(String.valueOf(counter)));
            plan_seats_layout.setVisibility(View.VISIBLE);
        }

        ImageView iv_tenant = view.findViewById(R.id.iv_tenant);
        iv_tenant.setImageBitmap(AppUtil.getTenantLogo(getContext()));

        meeting_dsc_layout = view.findViewById(R.id.meeting_dsc_layout);
    }

    /**
     * The hosting context must implement OnDataPassInterface, or the cast throws when the fragment
     * attaches.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        onDataPassInterFace = (OnDataPassInterface) context;
    }

    /**
     * Called only when arguments exist. It copies non-null argument values into the fields, then
     * restores host and event from SharedPreferences.
     */
    @SuppressLint("SetTextI18n")
    private void setAllData() {
        String name = getArguments().getString(mNAME);
        String email = getArguments().getString(mEMAIL);
        String contact = getArguments().getString(mPHONE);
        String company = getArguments().getString(mCOMPANYNAME);
        String extra_info = getArguments().getString(mEXTRA_INFO);

        // Null values are skipped so the layout's empty fields stay as they are.
        if (!Objects.equals(name, null)) {
            metName.setText(name);
        }
        if (!Objects.equals(email, null)) {
            metEmail.setText(email);
        }
        if (!Objects.equals(contact, null)) {
            metContact.setText(contact);
        }
        if (!Objects.equals(company, null)) {
            metCompany.setText(company);
        }
        if (!Objects.equals(extra_info, null)) {
            metAdditionalInfo.setText(extra_info);
        }
        try {
            // Restores the previously chosen host, with its id, from "INVITED_GUEST". Any failure
            // while building the card, such as an empty name, is caught and only logged.
            SharedPreferences guestShare = Objects.requireNonNull(getContext()).getSharedPreferences("INVITED_GUEST", Context.MODE_PRIVATE);
            if (guestShare != null) {
                String photo = guestShare.getString("INVITED_GUEST_PHOTO", null);
                String guestName = guestShare.getString("INVITED_GUEST_NAME", null);
                String guestEmail = guestShare.getString("INVITED_GUEST_EMAIL", null);


                // A saved name alone brings back the host card. Whether the host counts as chosen
                // depends on the saved id below.
                if (guestName != null) {
                    tv_host_message.setVisibility(View.GONE);
                    invited_by_layout.setVisibility(View.VISIBLE);
                    tv_invited_by_name.setText(guestName);
                }
                // A host saved with its id is also the host chosen.
                if (guestShare.getString("INVITED_GUEST_ID", null) != null) {
                    bundleToPass.putString("INVITED_GUEST_ID", guestShare.getString("INVITED_GUEST_ID", null));
                    hostSelected = true;
                }
                // The email line is filled only when saved. Otherwise it keeps its layout text.
                if (guestEmail != null) {
                    tv_invited_by_email.setText(guestEmail);
                }

                // When CheckEmptyString reports the photo as "null", a round drawable of the first
                // letter of the name is shown, falling back to "G". For example "host" gives "H".
                if (CheckEmptyString.checkString(photo).equals("null")) {
                    if (CheckEmptyString.checkString(guestName).equals("null")) {
                        guestName = "G";
                    }
                    TextDrawable drawable = TextDrawable.builder()
                            .beginConfig()
                            .withBorder(1)
                            .textColor(ContextCompat.getColor(getContext(), R.color.colorBlack))
                            .fontSize(40)
                            .endConfig()
                            .buildRound(guestName.substring(0, 1).toUpperCase(),
                                    ContextCompat.getColor(getContext(), R.color.colorLightBlue));

                    iv_invited_by_guest_photo.setImageDrawable(drawable);
                } else {
                    // A saved photo value is loaded with Glide instead of the initial drawable.
                    Glide.with(this).load(photo).into(iv_invited_by_guest_photo);
                }


            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Restores the event card from the EVENT preferences written in getMessage. Failures are
        // only logged, as with the host.
        try {
            SharedPreferences eventShare = Objects.requireNonNull(getContext()).getSharedPreferences("EVENT", Context.MODE_PRIVATE);
            if (eventShare != null) {
                String eName = eventShare.getString("EVENT_NAME", null);
                String eSchedule = eventShare.getString("EVENT_SCHEDULE", null);

                // The name shows the event card. The schedule line and its clear icon appear only
                // when a schedule was saved.
                if (eName != null) {
                    tv_event_message.setVisibility(View.GONE);
                    tv_event_name.setText(eName);
                    selected_event_layout.setVisibility(View.VISIBLE);
                }
                if (eSchedule != null) {
                    tv_event_email.setVisibility(View.VISIBLE);
                    iv_event_clear.setVisibility(View.VISIBLE);
                    tv_event_email.setText(eSchedule);
                }


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Shown after sendOTP reports success. It is not cancelable by back or outside taps, so it
     * closes only through the cancel icon, resend or a successful check.
     */
    private void verifyOTPDialog() {

        if (getContext() != null) {

            // A new dialog and listeners are built on each call, and tvVerify and progressBar are
            // re-pointed to this dialog's views.
            otpDialog = new Dialog(getContext(), R.style.DialogTheme);
            otpDialog.setContentView(R.layout.otp_dialog_layout);

            PinCodeEditText pinCodeEditText = otpDialog.findViewById(R.id.edit_text);
            pinCodeEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
            tvVerify = otpDialog.findViewById(R.id.tvProceed);
            progressBar = otpDialog.findViewById(R.id.progress);
            TextView tvResend = otpDialog.findViewById(R.id.tv_send_again_OTP);
            ivCancel = otpDialog.findViewById(R.id.iv_cancel);


            // Sends the typed PIN with the number held in mobile, which was read when verify was
            // pressed. The spinner replaces the proceed button until a response or an IO failure.
            tvVerify.setOnClickListener(view -> {
                String otpPin = pinCodeEditText.getText().toString();
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("otp", otpPin);
                hashMap.put("mobile", mobile);
                progressBar.setVisibility(View.VISIBLE);
                tvVerify.setVisibility(View.GONE);
                // The path ends in "/", which Retrofit requires of a base URL. The same full URL
                // is also passed to requestOTP as the call target.
                String url = baseURL + "guests/confirm-mobile-otp/";
                OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
                HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
                logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
                httpClient.addInterceptor(logging);
                // A new client with BASIC logging is built on each press, separate from
                // RestClient, and the token is sent with the request.
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(url)
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(httpClient.build())
                        .build();
                ApiRequests client = retrofit.create(ApiRequests.class);

                // requestOTP serves both the request and the confirm endpoints, and the URL
                // argument picks which one.
                Call<ResponseBody> call = client.requestOTP(url, token, hashMap);

                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(@NotNull Call<ResponseBody> call, @NotNull Response<ResponseBody> response) {
                        // A 2xx body is read as JSON with "detail" and "error". Missing fields
                        // throw JSONException, which is only logged and leaves the spinner
                        // showing.
                        if (response.isSuccessful() && (response.body() != null)) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.body().string());
                                String detail = jsonObject.getString("detail");
                                boolean error = jsonObject.getBoolean("error");


                                // Error with the already-verified text still counts as verified.
                                // The dialog closes and the button is recoloured, but the label is
                                // not changed to "Verified".
                                if (error && Objects.equals(detail, "Your mobile has already been verified.")) {
                                    otpDialog.dismiss();
                                    btnVerify.setStrokeColor(getResources().getColor(R.color.colorBtnDarkGradient));
                                    tv_verify_otp.setTextColor(getResources().getColor(R.color.colorBtnDarkGradient));
                                    isOTPVerified = true;
                                } else {
                                    // No error means the PIN matched: the dialog closes, the label
                                    // becomes "Verified" and the next button's SMS check passes.
                                    if (!error) {
                                        tvVerify.setVisibility(View.VISIBLE);
                                        progressBar.setVisibility(View.GONE);
                                        otpDialog.dismiss();
                                        btnVerify.setStrokeColor(getResources().getColor(R.color.colorBtnDarkGradient));
                                        tv_verify_otp.setTextColor(getResources().getColor(R.color.colorBtnDarkGradient));
                                        tv_verify_otp.setText("Verified");
                                        btnVerify.invalidate();
                                        isOTPVerified = true;
                                        Log.e("color changed", "yes");
                                    } else {
                                        // Any other error, such as a wrong PIN, keeps the dialog
                                        // open and shows the server's detail.
                                        tvVerify.setVisibility(View.VISIBLE);
                                        progressBar.setVisibility(View.GONE);

                                        Toast.makeText(getContext(), "" + jsonObject.getString("detail"), Toast.LENGTH_SHORT).show();
                                    }
                                }


                            } catch (JSONException | IOException e) {
                                e.printStackTrace();
                            }

                        } else {
                            // Non-2xx replies restore the button and show "detail" from the error
                            // body when it parses.
                            progressBar.setVisibility(View.GONE);
                            tvVerify.setVisibility(View.VISIBLE);

                            try {
                                if (response.errorBody() != null) {
                                    JSONObject jsonObject = new JSONObject(response.errorBody().string());

                                    Toast.makeText(getContext(), "" + jsonObject.getString("detail"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException | IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(@NotNull Call<ResponseBody> call, @NotNull Throwable t) {
                        // Only IO failures restore the proceed button. Other throwables leave the
                        // spinner showing.
                        if (t instanceof IOException) {
                            tvVerify.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                });
            });

            // Closes this dialog and requests a new code. A successful request opens a fresh OTP
            // dialog.
            tvResend.setOnClickListener(v -> {
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("mobile", mobile);
                otpDialog.dismiss();
                sendOTP(hashMap);

            });
            ivCancel.setOnClickListener(v -> otpDialog.dismiss());

            // Makes back and outside taps ignored, as noted for the dialog as a whole.
            otpDialog.setCancelable(false);
            otpDialog.show();
        }
    }

    /**
     * Shows a transparent progress dialog with a Lottie animation, then posts the number to the
     * request endpoint. The response decides whether verification is already done, the PIN dialog
     * opens, or the progress dialog stays until cancelled.
     */
    private void sendOTP(HashMap<String, String> hashMap) {
        // Created on each call. The cancel icon only closes the dialog and does not cancel the
        // request.
        verifyDialog = new Dialog(getActivity(), R.style.DialogTheme);
        verifyDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        verifyDialog.setContentView(R.layout.otp_verifying_layout);

        LottieAnimationView animationView = verifyDialog.findViewById(R.id.lottieView);
        TextView title = verifyDialog.findViewById(R.id.tvTitle);
        ImageView cancelDialog = verifyDialog.findViewById(R.id.iv_cancel);

        //Animation
        animationView.setAnimation("searching.json");
        animationView.playAnimation();

        cancelDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyDialog.dismiss();
            }
        });
        verifyDialog.show();

        // The path ends in "/", which Retrofit requires of a base URL. It is built per call like
        // the confirm request.
        String url = baseURL + "guests/request-mobile-otp/";
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        httpClient.addInterceptor(logging);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient.build())
                .build();

        ApiRequests client = retrofit.create(ApiRequests.class);
        Call<ResponseBody> call = client.requestOTP(url, token, hashMap);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NotNull Call<ResponseBody> call, @NotNull Response<ResponseBody> response) {

                // Every successful reply shows its detail as a toast before the branches below
                // run.
                if (response.isSuccessful() && (response.body() != null)) {

                    try {
                        JSONObject jsonObject = new JSONObject(response.body().string());
                        boolean error = jsonObject.getBoolean("error");
                        otpMessage = jsonObject.getString("detail");
                        Toast.makeText(getContext(), "" + jsonObject.getString("detail"), Toast.LENGTH_SHORT).show();

                        // Matched on the exact detail text. The number is marked verified at once
                        // and no PIN dialog is shown.
                        if (Objects.equals(otpMessage, "Your mobile has already been verified.")) {
                            isOTPVerified = true;
                            btnVerify.setStrokeColor(ColorStateList.valueOf(getResources().getColor(R.color.colorBtnDarkGradient)));
                            tv_verify_otp.setTextColor(getResources().getColor(R.color.colorBtnDarkGradient));
                            verifyDialog.dismiss();
                        } else {
                            // Success opens the PIN dialog. An error detail leaves the progress
                            // dialog open until the user cancels it.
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

            @Override
            public void onFailure(@NotNull Call<ResponseBody> call, @NotNull Throwable t) {

                // Only IO failures close the progress dialog. Non-2xx replies are not handled, so
                // it stays open.
                if (t instanceof IOException) {
                    verifyDialog.dismiss();
                }
            }
        });
    }

    /**
     * Builds a date–time choice dialog. Done formats the picked values for display and closes the
     * dialog.
     */
    @SuppressLint("SetTextI18n")
    private void selectDateTime() {
        final View dialogLayout = View.inflate(getActivity(), R.layout.datee_time_dialog_layout, null);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.DialogTheme).create();

        dialogLayout.findViewById(R.id.tv_done).setOnClickListener(view -> {
            DatePicker datePicker = dialogLayout.findViewById(R.id.date_picker);
            TimePicker timePicker = dialogLayout.findViewById(R.id.time_picker);
            // DatePicker months are 0-based like GregorianCalendar's, and getCurrentHour is 0–23,
            // so the values pass straight through.
            Calendar calendar = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMM d", Locale.getDefault());
            SimpleDateFormat time_format = new SimpleDateFormat("h:mm a", Locale.getDefault());

            String date = dateFormat.format(calendar.getTime());
            String time = time_format.format(calendar.getTime());

            postDateOfVisit = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Calendar.getInstance().getTime());
            postTimeOfVisit = new SimpleDateFormat("kk:mm", Locale.getDefault()).format(Calendar.getInstance().getTime());

            // Gives display text such as "Monday, Mar 4 at 3:05 PM", shaped by the default locale.
            String finalDate = date + " at " + time;
            tv_date_time_of_visit.setText(finalDate);
            dialog.dismiss();

        });
        dialog.setView(dialogLayout);
        dialog.show();
    }

    /**
     * Fills the visit-time label with the current moment and seeds DATE_OF_VISIT and TIME_OF_VISIT
     * in the bundle.
     */
    @SuppressLint("SetTextI18n")
    private void currentDateTime() {
        // Server form "yyyy-MM-dd", while the label uses "EEEE, MMM d". At 15:05 the bundle gets
        // "15:05" and the label "3:05 PM".
        postDateOfVisit = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Calendar.getInstance().getTime());

        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMM d", Locale.getDefault());
        SimpleDateFormat time_format = new SimpleDateFormat("h:mm a", Locale.getDefault());
        String date_only = dateFormat.format(Calendar.getInstance().getTime());
        String time_only = time_format.format(Calendar.getInstance().getTime());
        // "kk" runs 1–24, so a time just after midnight is stored as "24:xx".
        postTimeOfVisit = new SimpleDateFormat("kk:mm", Locale.getDefault()).format(Calendar.getInstance().getTime());

        bundleToPass.putString("DATE_OF_VISIT", postDateOfVisit);
        bundleToPass.putString("TIME_OF_VISIT", postTimeOfVisit);
        String finalDate = date_only + " at " + time_only;
        tv_date_time_of_visit.setText(finalDate);
    }

    /**
     * Opens the host search dialog. Typing fetches matching members, and the unlock button, after
     * a passcode, loads the full list. Picking a row reaches onItemClickListenerInAdapter, which
     * closes the dialog.
     */
    private void searchHostDetails() {

        dialog = new Dialog(getContext(), R.style.MaterialDialogTheme);
        dialog.setContentView(R.layout.activity_member_search_dialog);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = Objects.requireNonNull(dialog.getWindow()).getAttributes();
        // Pins the dialog near the top, 72 px down, likely to leave room below it for the keyboard
        // and results.
        wlp.gravity = Gravity.TOP;
        wlp.y = 72;
        window.setAttributes(wlp);
        window.getDecorView().setBackgroundResource(android.R.color.transparent);

        View ivCancel = dialog.findViewById(R.id.iv_cancel);
        ivCancel.setOnClickListener(v -> dialog.dismiss());

        recyclerView = dialog.findViewById(R.id.rv_member_search);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));


        metSearch = dialog.findViewById(R.id.met_search);
        // Only afterTextChanged does work. The other two callbacks are empty because TextWatcher
        // requires them.
        metSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text hides the list, but the request below still runs with an empty term.
                if (s.length() == 0) {
                    recyclerView.setVisibility(View.GONE);
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                }
                String param = s.toString();
                // One request per change, so typing "abc" sends three: term=a, term=ab and
                // term=abc. Each successful reply replaces the shown list.
                String newUrl = baseURL + "members/listing/?term=" + param;
                getMemberFromServer(newUrl, false);
            }
        });

        TextView btnUnlock = dialog.findViewById(R.id.btn_unlock);
        // Toggles between locked and unlocked. Unlocking needs the stored passcode.
        btnUnlock.setOnClickListener(v -> {
            // Relocking hides the list, reattaches the last fetched list and clears the search.
            // Clearing fires afterTextChanged, which hides the list again and refetches with an
            // empty term.
            if (isUnlocked) {
                isUnlocked = false;
                btnUnlock.setText(getResources().getString(R.string.txtUnlockList));
                recyclerView.setVisibility(View.GONE);
                if (deliveryMemberList.size() > 0) {
                    deliveryMemberAdapter = new DeliveryMembersAdapter(deliveryMemberList, FirstFragment.this);
                    recyclerView.setAdapter(deliveryMemberAdapter);
                }
                metSearch.clearFocus();
                metSearch.setText("");
            } else {
                // Opens the passcode dialog. Cancel only closes it, and a wrong code shows a toast
                // while keeping the dialog open.
                customDialog.requestCallBackDialog((action, passcode) -> {
                    if (action.equals("UNLOCK")) {
                        // Plain string comparison with the saved passcode. On a match the full
                        // member listing is requested, with no search term.
                        if (passcode.equals(userPassCode)) {
                            isUnlocked = true;
                            getMemberFromServer(baseURL + "members/listing/", false);
                            btnUnlock.setText(getResources().getString(R.string.txtLockList));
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
     * Fetches members through the shared RestClient. forOnce is not read.
     */
    private void getMemberFromServer(String newUrl, boolean forOnce) {
        ApiRequests client = RestClient.getClient(getContext()).create(ApiRequests.class);
        Call<MemberModel> call = client.getMembersFromUrl(newUrl);

        call.enqueue(new Callback<MemberModel>() {
            @Override
            public void onResponse(@NotNull Call<MemberModel> call, @NotNull Response<MemberModel> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // Replaces the list from each successful reply. This is the list that
                    // relocking redisplays.
                    deliveryMemberList = response.body().getResultArrayList();
                    // An empty reply keeps the previous adapter, so earlier rows stay visible.
                    // Failures are ignored.
                    if (deliveryMemberList.size() > 0) {
                        deliveryMemberAdapter = new DeliveryMembersAdapter(deliveryMemberList, FirstFragment.this);
                        recyclerView.setAdapter(deliveryMemberAdapter);
                    }
                }
            }

            // Empty failure handler, so errors leave the dialog unchanged.
            @Override
            public void onFailure(@NotNull Call<MemberModel> call, @NotNull Throwable t) {

            }
        });
    }

    /**
     * Called when a member row is tapped. It shows the host card, records the id in the bundle and
     * in preferences, sets hostSelected and closes the search dialog.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onItemClickListenerInAdapter(MemberModel.Results results) {
        String name = results.getName();
        String email = results.getEmail();
        String photo = results.getPhoto();
        int id = results.getId();

        invited_by_layout.setVisibility(View.VISIBLE);
        tv_host_message.setVisibility(View.GONE);
        tv_invited_by_name.setText(name);
        tv_invited_by_email.setText(email);

        // Without a photo, the initial comes from the member name, so that name must be non-empty.
        if (CheckEmptyString.checkString(photo).equals("null")) {

            TextDrawable drawable = TextDrawable.builder()
                    .beginConfig()
                    .withBorder(1)
                    .textColor(ContextCompat.getColor(getContext(), R.color.colorBlack))
                    .fontSize(40)
                    .endConfig()
                    .buildRound(name.substring(0, 1).toUpperCase(),
                            ContextCompat.getColor(getContext(), R.color.colorLightBlue));

            iv_invited_by_guest_photo.setImageDrawable(drawable);
        } else {
            Glide.with(getContext()).load(photo).into(iv_invited_by_guest_photo);
        }

        // The host id goes into the outgoing bundle. The host and its id are saved to
        // "INVITED_GUEST" so setAllData can show and choose them again later.
        bundleToPass.putString("INVITED_GUEST_ID", String.valueOf(id));

        SharedPreferences sharedPref = getContext().getSharedPreferences(
                "INVITED_GUEST", Context.MODE_PRIVATE);
        SharedPreferences.Editor sPrefEditor = sharedPref.edit();
        sPrefEditor.putString("INVITED_GUEST_ID", String.valueOf(id));
        sPrefEditor.putString("INVITED_GUEST_PHOTO", photo);
        sPrefEditor.putString("INVITED_GUEST_NAME", name);
        sPrefEditor.putString("INVITED_GUEST_EMAIL", email);
        sPrefEditor.apply();
        // Satisfies the office-mode host check in the next handler.
        hostSelected = true;
        dialog.dismiss();

    }

    /**
     * Applies a plan from the plan sheet. It resets seats to 1 under the plan's resource cap,
     * saves the plan, sets PLAN_ID and shows the booking duration row.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void selectedItem(PlanModelInBottomSheet.Results results) {
        // Plan "Hot Desk" with period 1 and unit "month" gives the label "Hot Desk (Duration: 1
        // month)".
        String duration = results.getAccess_period() + " " + results.getAccess_period_unit();
        String planLabel = results.getName() + " (Duration: " + duration + ")";

        tv_selected_plan.setText(planLabel);
        tv_selected_plan.setTextColor(ContextCompat.getColor(Objects.requireNonNull(getContext()), R.color.colorGreen));
        if (Objects.equals(isBhavan, "true")) {
            tv_choose_plan.setText(getString(R.string.txtSelectedRoom));
        } else {
            tv_choose_plan.setText(getString(R.string.txtSelectedPlan));
        }
        // Zero enabled resources leaves seat increments uncapped.
        numberOfEnabledResource = results.getNumber_of_enabled_resources();
        counter = 1;
        tv_units.setText(getString(R.string.txtNumberOfSeats).concat(" : ").concat(String.valueOf(counter)));
        bundleToPass.putString("UNITS_REQUIRED", String.valueOf(counter));
        // Saves the plan's label, period and unit to SELECTED_PLANS. This fragment does not read
        // them back.
        SharedPreferences sharedPref = getContext().getSharedPreferences(
                "SELECTED_PLANS", Context.MODE_PRIVATE);
        SharedPreferences.Editor sPrefEditor = sharedPref.edit();
        sPrefEditor.putString("PLAN_NAME", planLabel);
        sPrefEditor.putInt("PLAN_DURATION", results.getAccess_period());
        sPrefEditor.putString("PLAN_UNIT", results.getAccess_period_unit());
        sPrefEditor.apply();
        // Old duration choices are dropped, but PERIOD_MULTIPLE and the shown duration from an
        // earlier plan stay until a new duration is picked.
        planBookingDurationList.clear();
        planModel = results;
        // The plan id is stored as a string.
        bundleToPass.putString("PLAN_ID", String.valueOf(results.getId()));
        booking_duration_linear_layout.setVisibility(View.VISIBLE);
    }

    private void incrementCounter() {
        // Seats are capped at the plan's enabled resource count. With a cap of 3, presses go 1 → 2
        // → 3 and then do nothing. UNITS_REQUIRED is written when a plan is chosen and whenever
        // the count changes.
        if (numberOfEnabledResource != 0) {
            if (counter < numberOfEnabledResource) {
                counter = counter + 1;
                tv_units.setText(getString(R.string.txtNumberOfSeats).concat(" : ").concat(String.valueOf(counter)));
                bundleToPass.putString("UNITS_REQUIRED", String.valueOf(counter));

            }
        } else {
            // With no cap, each press adds one without limit.
            counter = counter + 1;
            tv_units.setText(getString(R.string.txtNumberOfSeats).concat(" : ").concat(String.valueOf(counter)));
            bundleToPass.putString("UNITS_REQUIRED", String.valueOf(counter));
        }

    }

    /**
     * Callers keep the floor. The minus handler calls this only when counter is above 1.
     */
    private void decrementCounter() {
        counter = counter - 1;
        tv_units.setText(getString(R.string.txtNumberOfSeats).concat(" : ").concat(String.valueOf(counter)));
        bundleToPass.putString("UNITS_REQUIRED", String.valueOf(counter));
    }

    /**
     * Offers twelve multiples of the plan's period: a period of 3 gives 3, 6, … 36, each with the
     * plan's unit in the image field. The chosen index comes back through onDataPassListener.
     */
    private void bookingDurationSpinner(PlanModelInBottomSheet.Results results) {
        planBookingDurationList.clear();
        // i runs from 1 to 12, so the first choice is the base period itself.
        for (int i = 1; i <= 12; i++) {
            int duration = results.getAccess_period();
            duration = duration * i;
            PlanDurationModel planDurationModel = new PlanDurationModel();
            planDurationModel.setName(String.valueOf(duration));
            planDurationModel.setImage(results.getAccess_period_unit());
            planDurationModel.setDifferentiatingLayoutValue(0);
            planBookingDurationList.add(planDurationModel);
        }
        BookingDurationBottomFrag bottomFrag = new BookingDurationBottomFrag();
        Bundle bundle = new Bundle();
        bundle.putString("SOURCE", "CHECK_IN");

        // Sent as a Serializable list under DATA_MODEL, with SOURCE "CHECK_IN".
        bundle.putSerializable("DATA_MODEL", planBookingDurationList);
        bottomFrag.setArguments(bundle);
        // Request code 300 and this fragment as target, like the other sheets.
        bottomFrag.setTargetFragment(FirstFragment.this, 300);
        if (getFragmentManager() != null)
            bottomFrag.show(getFragmentManager(), BookingDurationBottomFrag.class.getCanonicalName());
    }

    /**
     * Receives the duration choice. The shown text joins VALUE and UNIT from the bundle, and res
     * is not used.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onDataPassListener(String arrayIndex, String res, Bundle bundle) {
        tv_booking_duration.setText(bundle.getString("VALUE") + " " + bundle.getString("UNIT"));
        // Stores the index from the sheet, not the duration value. The server side has to map it
        // back onto the plan period.
        bundleToPass.putString("PERIOD_MULTIPLE", arrayIndex);

    }

    @Override
    public void onResume() {
        super.onResume();
        // EventBus messages reach getMessage only between onResume and onPause.
        EventBus.getDefault().register(this);
    }

    /**
     * Matches the registration in onResume, so the fragment is registered at most once and gets no
     * messages while paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Applies picks from the location sheet posted as EventBus messages. It runs on the main
     * thread, so views can be updated directly.
     */
    @SuppressLint("SetTextI18n")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getMessage(Events.passBundle passBundle) {
        Bundle bundle = passBundle.getBundle();
        String source = bundle.getString("SOURCE");
        // Event pick: shows the event card with an initial drawable, sets EVENT_ID and saves name
        // and schedule for setAllData.
        if (Objects.equals(source, "EVENT")) {
            tv_event_message.setVisibility(View.GONE);
            selected_event_layout.setVisibility(View.VISIBLE);
            // A missing ID becomes 0, and that 0 is sent as EVENT_ID.
            int id = bundle.getInt("ID", 0);
            String name = bundle.getString("NAME");
            tv_event_name.setText(name);
            tv_event_email.setVisibility(View.VISIBLE);
            tv_event_email.setText(bundle.getString("SCHEDULE"));
            // Uses the first letter of NAME, so the event name must be non-empty.
            TextDrawable drawable = TextDrawable.builder()
                    .beginConfig()
                    .withBorder(1)
                    .textColor(ContextCompat.getColor(getContext(), R.color.colorBlack))
                    .fontSize(40)
                    .endConfig()
                    .buildRound(name.substring(0, 1).toUpperCase(),
                            ContextCompat.getColor(getContext(), R.color.colorLightBlue));

            iv_event.setImageDrawable(drawable);
            bundleToPass.putString("EVENT_ID", String.valueOf(id));

            // The event id is not saved, so a later restore shows the event without setting
            // EVENT_ID.
            SharedPreferences sharedPref = getContext().getSharedPreferences(
                    "EVENT", Context.MODE_PRIVATE);
            SharedPreferences.Editor sPrefEditor = sharedPref.edit();
            sPrefEditor.putString("EVENT_NAME", bundle.getString("NAME"));
            sPrefEditor.putString("EVENT_SCHEDULE", bundle.getString("SCHEDULE"));
            sPrefEditor.apply();
        } else if (Objects.equals(source, "MEETING")) {
            String meetingRoom = bundle.getString("MEETING_ROOM_NAME");
            String name = bundle.getString("NAME");
            String email = bundle.getString("EMAIL");

            // Reuses the host card layout to show the meeting's name and email.
            tv_host_message.setVisibility(View.GONE);
            invited_by_layout.setVisibility(View.VISIBLE);

            tv_invited_by_name.setText(name);
            tv_invited_by_email.setText(email);

            tv_meeting_message.setText("Selected Meeting Room: " + meetingRoom);


        }
    }
}
