/*
 * Collects passport, visa and visit details (designation, POV, arrival origin, next destination,
 * stay length, arrival date) for a guest and hands them to the hosting activity. The layout is
 * inflated in onCreateView and wired in onViewCreated, where init binds views before listeners are
 * attached. Six date rows open a picker through onClick and calendarView, which shows a readable
 * date and keeps a yyyy-MM-dd string. Next gathers every field into one Bundle, passes it to the
 * host twice under two SOURCE values and posts an EventBus message; Prev passes the Bundle as it
 * stands and posts another.
 */
package com.solvitec.visitormanagement.newGuest;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.solvitec.visitormanagement.R;
import com.solvitec.visitormanagement.helper.CustomTypeface;
import com.solvitec.visitormanagement.util.AppUtil;
import com.google.android.material.textfield.TextInputEditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

public class PassportVisaFragment extends Fragment implements View.OnClickListener {

    private ImageView btnNext, btnPrev;
    /**
     * Five passport and visa inputs plus five visit inputs, read only when Next is tapped.
     */
    private TextInputEditText met_visa_issue_place, met_passport_issue_place, met_visa_number, met_passport_number, met_nationality, met_designation, met_pov, met_arrived_from, met_next_destination, met_duration_of_stay;
    private TextView tv_issue_date, tv_passport_issue_date, tv_dob, tv_visa_expiry_date, tv_passport_expiry_date, tv_date_of_arrival;
    private RelativeLayout issue_date_layout, passport_layout, dob_layout, expiry_date_layout, passport_expiry_date_layout, date_of_arrival_layout;
    private CheckBox cb_is_employed;
    /**
     * Each date is null until picked and is then sent as yyyy-MM-dd; arrivalPostDate is filled
     * only through the DATE_OF_ARRIVAL row.
     */
    private String visaIssueDate, visaExpiryDate, passportExpiryDate, passportIssueDate, dobDate, arrivalPostDate;
    /**
     * One Bundle for the fragment's lifetime, refilled on each Next; the same instance goes to the
     * host on every passData call.
     */
    private Bundle bundle = new Bundle();
    private boolean isEmployedInIndia = false;
    /**
     * Shared by Next and Prev, so a tap on either within a second of the last accepted tap is
     * dropped.
     */
    private long mLastClickTime;
    /**
     * Assigned in onAttach; the button handlers call it with no null check.
     */
    OnDataPassInterface onDataPassInterFace;

    public static PassportVisaFragment newInstance() {
        return new PassportVisaFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    /**
     * Only inflates; binding and listeners wait for onViewCreated, which receives this view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_passport_visa, container, false);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // init must come first, because every listener call below dereferences a field it assigns.
        init(view);

        // Fields are read and stored before the tap guard, so an ignored repeat tap still
        // overwrites the bundle with the current input.
        btnNext.setOnClickListener(v -> {
            // requireNonNull throws NullPointerException on null text; trimmed values mean
            // whitespace-only input is sent as an empty string.
            String designation = Objects.requireNonNull(met_designation.getText()).toString().trim();
            String pov = Objects.requireNonNull(met_pov.getText()).toString().trim();
            String arrivedFrom = Objects.requireNonNull(met_arrived_from.getText()).toString().trim();
            String nextDestination = Objects.requireNonNull(met_next_destination.getText()).toString().trim();
            String durationOfStay = Objects.requireNonNull(met_duration_of_stay.getText()).toString().trim();

            String visaNumber = Objects.requireNonNull(met_visa_number.getText()).toString().trim();
            String passportNumber = Objects.requireNonNull(met_passport_number.getText()).toString().trim();
            String nationality = Objects.requireNonNull(met_nationality.getText()).toString().trim();
            String passportIssuePlace = Objects.requireNonNull(met_passport_issue_place.getText()).toString().trim();
            String visaIssuePlace = Objects.requireNonNull(met_visa_issue_place.getText()).toString().trim();

            bundle.putString("PASSPORT_ISSUE_PLACE", passportIssuePlace);
            bundle.putString("VISA_ISSUE_PLACE", visaIssuePlace);
            bundle.putString("VISA_NUMBER", visaNumber);
            bundle.putString("PASSPORT_NUMBER", passportNumber);
            bundle.putString("NATIONALITY", nationality);
            bundle.putString("IS_EMPLOYED_IN_INDIA", String.valueOf(isEmployedInIndia));
            // This SOURCE value is replaced by the VISA_DETAILS put below before any passData
            // call, so the first delivery carries VISA_DETAILS.
            bundle.putString("SOURCE", "PASSPORT_DETAILS");
            bundle.putString("ISSUE_DATE", visaIssueDate);
            bundle.putString("VISA_EXPIRY_DATE", visaExpiryDate);
            bundle.putString("PASSPORT_EXPIRY_DATE", passportExpiryDate);
            bundle.putString("PASSPORT_ISSUE_DATE", passportIssueDate);
            bundle.putString("DOB", dobDate);

            bundle.putString("DESIGNATION", designation);
            bundle.putString("POV", pov);
            bundle.putString("ARRIVED_FROM", arrivedFrom);
            bundle.putString("NXT_DESTINATION", nextDestination);
            bundle.putString("STAY_DURATION", durationOfStay);
            bundle.putString("SOURCE", "VISA_DETAILS");
            bundle.putString("ARRIVAL_DATE", arrivalPostDate);

            // Ignore repeated taps within a second
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            onDataPassInterFace.passData(bundle);
            // The host reads the passport fields under PASSPORT_DETAILS and the visit fields under
            // VISA_DETAILS, so the bundle goes once under each SOURCE.
            bundle.putString("SOURCE", "PASSPORT_DETAILS");
            // Both calls pass the same Bundle instance, so if the host keeps the first one without
            // copying, it also sees SOURCE change here.
            onDataPassInterFace.passData(bundle);
            // The EventBus message is posted only after both deliveries, and carries just a tag
            // and a number.
            EventBus.getDefault().post(new Events.ActivityMessage("PASSPORT_VISA_FRAGMENT", 1));
        });


        btnPrev.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            // Prev reads no fields: it sends the bundle as the last Next left it, with SOURCE
            // still PASSPORT_DETAILS, or an empty bundle if no Next was accepted, so edits since
            // then are lost.
            onDataPassInterFace.passData(bundle);
            EventBus.getDefault().post(new Events.ActivityMessage("PASSPORT_VISA_FRAGMENT_PREV", 1));
        });

        // Six rows share onClick, which dispatches on view id.
        issue_date_layout.setOnClickListener(this);
        passport_layout.setOnClickListener(this);
        dob_layout.setOnClickListener(this);
        expiry_date_layout.setOnClickListener(this);
        passport_expiry_date_layout.setOnClickListener(this);
        date_of_arrival_layout.setOnClickListener(this);
        // Only the flag changes on toggle; it reaches the bundle at the next Next tap.
        cb_is_employed.setOnCheckedChangeListener((buttonView, isChecked) -> isEmployedInIndia = isChecked);
    }

    private void init(View view) {

        // Navigation here uses round image controls, bound as ImageView, and the listeners are
        // attached to them directly.
        btnNext = view.findViewById(R.id.round_next);
        btnPrev = view.findViewById(R.id.round_back);

        issue_date_layout = view.findViewById(R.id.issue_date_layout);
        passport_layout = view.findViewById(R.id.passport_layout);
        dob_layout = view.findViewById(R.id.dob_layout);
        expiry_date_layout = view.findViewById(R.id.expiry_date_layout);
        passport_expiry_date_layout = view.findViewById(R.id.passport_expiry_date_layout);

        met_visa_issue_place = view.findViewById(R.id.met_visa_issue_place);
        met_passport_issue_place = view.findViewById(R.id.met_passport_issue_place);
        met_visa_number = view.findViewById(R.id.met_visa_number);
        met_passport_number = view.findViewById(R.id.met_passport_number);
        met_nationality = view.findViewById(R.id.met_nationality);

        tv_issue_date = view.findViewById(R.id.tv_issue_date);
        tv_passport_issue_date = view.findViewById(R.id.tv_passport_issue_date);
        tv_dob = view.findViewById(R.id.tv_dob);
        tv_visa_expiry_date = view.findViewById(R.id.tv_visa_expiry_date);
        tv_passport_expiry_date = view.findViewById(R.id.tv_passport_expiry_date);

        cb_is_employed = view.findViewById(R.id.cb_is_employed);

        met_designation = view.findViewById(R.id.met_designation);
        met_pov = view.findViewById(R.id.met_pov);
        met_arrived_from = view.findViewById(R.id.met_arrived_from);
        met_next_destination = view.findViewById(R.id.met_next_destination);
        met_duration_of_stay = view.findViewById(R.id.met_duration_of_stay);

        // The arrival date row and its label are bound here; the sixth listener and the
        // DATE_OF_ARRIVAL case depend on them.
        tv_date_of_arrival = view.findViewById(R.id.tv_date_of_arrival);
        date_of_arrival_layout = view.findViewById(R.id.date_of_arrival_layout);

        TextView tvOthersHeadline = view.findViewById(R.id.tvOthersHeading);
        TextView tvVisaHeadline = view.findViewById(R.id.tvVisaHeading);
        TextView tvPassportHeadline = view.findViewById(R.id.tvPassportHeading);

        // Bold typeface is applied to the three section headings only.
        CustomTypeface customTypeface = new CustomTypeface(getContext());
        customTypeface.setTypefaceBold(tvOthersHeadline);
        customTypeface.setTypefaceBold(tvPassportHeadline);
        customTypeface.setTypefaceBold(tvVisaHeadline);

        ImageView ivTenantIcon = view.findViewById(R.id.iv_tenant);
        // Shows the bitmap from AppUtil.getTenantLogo in the iv_tenant image.
        ivTenantIcon.setImageBitmap(AppUtil.getTenantLogo(getContext()));

    }

    @Override
    public void onClick(View v) {
        // Each row id maps to the key string calendarView expects; an id not listed opens no
        // picker.
        switch (v.getId()) {
            case R.id.issue_date_layout:
                calendarView("ISSUE_DATE");
                break;

            case R.id.passport_layout:
                calendarView("PASSPORT_ISSUE_DATE");
                break;

            case R.id.dob_layout:
                calendarView("DOB");
                break;

            case R.id.expiry_date_layout:
                calendarView("VISA_EXPIRY_DATE");
                break;

            case R.id.passport_expiry_date_layout:
                calendarView("PASSPORT_EXPIRY_DATE");
                break;

            case R.id.date_of_arrival_layout:
                calendarView("DATE_OF_ARRIVAL");
                break;
        }
    }

    private void calendarView(String source) {
        // A fresh Calendar per dialog seeds the picker with today's date; the picked year, month
        // and day then overwrite it, and the current time of day is kept.
        final Calendar mStartCalendar = Calendar.getInstance();
        // Without a context no dialog is shown and the tap does nothing.
        if (getContext() != null) {
            DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), R.style.DialogThemeForCoupons, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    // The month arrives zero-based, the same as Calendar.MONTH, so it is set
                    // unchanged.
                    mStartCalendar.set(Calendar.YEAR, year);
                    mStartCalendar.set(Calendar.MONTH, month);
                    mStartCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                    // Example: month 2 and day 5 give yyyy-03-05 for storage and March 05, yyyy on
                    // screen; Locale.US keeps English month names whatever the device locale.
                    SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    SimpleDateFormat mUIFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.US);

                    String formattedDate = mUIFormat.format(mStartCalendar.getTime());
                    // source matches a key from onClick; any other value shows and stores nothing.
                    switch (source) {
                        case "ISSUE_DATE":
                            tv_issue_date.setText(formattedDate);
                            visaIssueDate = mFormat.format(mStartCalendar.getTime());
                            break;

                        case "PASSPORT_ISSUE_DATE":
                            tv_passport_issue_date.setText(formattedDate);
                            passportIssueDate = mFormat.format(mStartCalendar.getTime());
                            break;

                        case "DOB":
                            tv_dob.setText(formattedDate);
                            dobDate = mFormat.format(mStartCalendar.getTime());
                            Log.d("drrrrddd", "" + dobDate);
                            break;

                        case "VISA_EXPIRY_DATE":
                            tv_visa_expiry_date.setText(formattedDate);
                            visaExpiryDate = mFormat.format(mStartCalendar.getTime());
                            break;

                        case "PASSPORT_EXPIRY_DATE":
                            tv_passport_expiry_date.setText(formattedDate);
                            passportExpiryDate = mFormat.format(mStartCalendar.getTime());
                            break;

                        // This row feeds ARRIVAL_DATE in the bundle.
                        case "DATE_OF_ARRIVAL":
                            tv_date_of_arrival.setText(formattedDate);
                            arrivalPostDate = mFormat.format(mStartCalendar.getTime());
                            break;

                    }

                }
            }, mStartCalendar.get(Calendar.YEAR), mStartCalendar.get(Calendar.MONTH),
                    mStartCalendar.get(Calendar.DAY_OF_MONTH));

            datePickerDialog.show();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the host does not implement OnDataPassInterface,
        // so every hosting activity has to implement it.
        onDataPassInterFace = (OnDataPassInterface) context;
    }


}
