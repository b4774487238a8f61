/*
 * Bottom sheet with three action cards whose texts and destinations depend on the "SOURCE"
 * argument. "DELIVERIES" swaps in delivery texts and hides the code card, while other values keep
 * the layout's check-in texts. The evacuation card needs storage read and write plus camera
 * permission: when any is missing it asks for all three under request code 456, and
 * onRequestPermissionsResult opens the next screen once all are granted. The nested
 * CustomBottomSheet sets the dialog window width from a dimension resource and is also used by the
 * booking duration sheets.
 */
package com.solvitec.visitormanagement.newHome;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.solvitec.visitormanagement.R;
import com.solvitec.visitormanagement.code.CodeDialogActivity;
import com.solvitec.visitormanagement.memberSearch.MemberSearchDialogActivity;
import com.solvitec.visitormanagement.newGuest.NewGuestFormActivity;
import com.solvitec.visitormanagement.pickupfragment.PickUpActivity;
import com.solvitec.visitormanagement.session.FeatureSession;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.card.MaterialCardView;

import java.util.HashMap;
import java.util.Objects;

public class CustomBottomSheetFrag extends BottomSheetDialogFragment {

    private TextView tvSheetHeading, tv_already_btn, tv_code_btn, tvEvacuateBtn;
    private TextView tv_close;
    private MaterialCardView evacuationCard, haveCodeCard, alreadyCard;
    /**
     * Holds the elapsedRealtime value of the last accepted evacuation tap and is used to drop
     * repeat taps.
     */
    private long mLastClickTime;
    private String source;
    /**
     * Set in onCreate from the arguments; onViewCreated reads it without a null check, so the
     * sheet must be created with arguments.
     */
    private Bundle bundle;
    private ImageView ivWelcome;
    /**
     * Forwarded to CodeDialogActivity when the code card is tapped.
     */
    private boolean isMemberSelected;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            return new CustomBottomSheet(getContext(), getTheme());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            bundle = getArguments();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);

        tv_close.setOnClickListener(v -> dismiss());

        source = bundle.getString("SOURCE");
        // getBoolean falls back to false when the key is missing.
        isMemberSelected = bundle.getBoolean("SELECTED_MEMBER");
        // Only "DELIVERIES" changes the layout; null or any other value keeps the defaults from
        // fragment_tap_to_check_in.
        if (source != null) {
            if (source.equals("DELIVERIES")) {
                tvSheetHeading.setText(getResources().getString(R.string.txtDeliveriesPickup));
                ivWelcome.setImageDrawable(getResources().getDrawable(R.drawable.deliveries_illustration_new));
                haveCodeCard.setVisibility(View.GONE);
                tvEvacuateBtn.setText(getResources().getString(R.string.txtAddADelivery));
                tv_already_btn.setText(getResources().getString(R.string.txtPickUpDelivery));
            }
        }

        // With permissions missing, a tap only triggers the request, and navigation then happens
        // in onRequestPermissionsResult instead of here.
        evacuationCard.setOnClickListener(view1 -> {
            if (!checkPermission()) {
                requestPermission();
            } else {
                if (checkPermission()) {
                    // Preventing multiple clicks, using threshold of 1 second
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                        return;
                    }
                    // Only accepted taps update the timestamp: a tap at 5000 ms is recorded, one
                    // at 5600 ms is dropped, and one at 6100 ms goes through.
                    mLastClickTime = SystemClock.elapsedRealtime();
                    if (source != null) {
                        if (Objects.equals(source, "DELIVERIES")) {
                            startActivity(new Intent(getContext(), MemberSearchDialogActivity.class).putExtra("SOURCE", "FRAG"));
                        } else {
                            Intent intent = new Intent(getContext(), NewGuestFormActivity.class);
                            intent.putExtra("SOURCE", "CHECKIN");
                            startActivity(intent);
                        }
                    }
                }
            }
        });

        haveCodeCard.setOnClickListener(view1 -> {
            // The tap does something only when source is exactly "CHECK_IN". Calling equals on the
            // literal also keeps a null source from throwing.
            if ("CHECK_IN".equals(source)){
                startActivity(new Intent(getContext(), CodeDialogActivity.class).putExtra("SELECTED_MEMBER", isMemberSelected));
            }
        });

        FeatureSession featureSession = new FeatureSession(getContext());
        HashMap<String, String> user = featureSession.getUserDetails();
        final String faceEnabled = user.get("face_enabled");

        // "DELIVERIES" opens pick-ups and any other non-null source opens the member search in
        // "ALREADY_VISITED" mode. A null source makes the tap do nothing.
        alreadyCard.setOnClickListener(view1 -> {
            if (source != null) {
                if (source.equals("DELIVERIES")) {
                    startActivity(new Intent(getContext(), PickUpActivity.class).putExtra("SOURCE", "PICK_UPS"));
                } else {
                    Intent intent = new Intent(getContext(), MemberSearchDialogActivity.class);
                        intent.putExtra("SOURCE", "ALREADY_VISITED");
                        startActivity(intent);
                }
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tap_to_check_in, container, false);
    }

    public void initViews(View view) {
        tvSheetHeading = view.findViewById(R.id.tv_sheet_heading);
        tv_already_btn = view.findViewById(R.id.tv_already_btn);
        tv_code_btn = view.findViewById(R.id.tv_code_btn);
        tvEvacuateBtn = view.findViewById(R.id.tv_evacuate_btn);
        ivWelcome = view.findViewById(R.id.iv_welcome_check_in);
        tv_close = view.findViewById(R.id.tv_close);
        evacuationCard = view.findViewById(R.id.evacuation_btn);
        haveCodeCard = view.findViewById(R.id.have_code_btn);
        alreadyCard = view.findViewById(R.id.already_btn);
    }

    /**
     * Returns true only when all three permissions are granted, so a single denied permission
     * sends the evacuation tap down the request path.
     */
    private boolean checkPermission() {

        int readResult = ContextCompat.checkSelfPermission(getContext(), READ_EXTERNAL_STORAGE);
        int writeResult = ContextCompat.checkSelfPermission(getContext(), WRITE_EXTERNAL_STORAGE);
        int cameraResult = ContextCompat.checkSelfPermission(getContext(), CAMERA);
        return readResult == PackageManager.PERMISSION_GRANTED && writeResult == PackageManager.PERMISSION_GRANTED && cameraResult == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission() {
        // The request code 456 must match the case handled in onRequestPermissionsResult.
        requestPermissions(new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, CAMERA},
                456);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 456:
                // The result arrays can be empty if the request dialog is interrupted. Indexes 0
                // to 2 follow the order of the request: read, write, camera.
                if (grantResults.length > 0) {
                    boolean readAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean writeAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    boolean cameraAccepted = grantResults[2] == PackageManager.PERMISSION_GRANTED;
                    if (readAccepted && writeAccepted && cameraAccepted){
                        if (source != null) {
                            if (Objects.equals(source, "DELIVERIES")) {
                                // In this path MemberSearchDialogActivity is started with no
                                // "SOURCE" extra.
                                startActivity(new Intent(getContext(), MemberSearchDialogActivity.class));
                            } else {
                                Intent intent = new Intent(getContext(), NewGuestFormActivity.class);
                                intent.putExtra("SOURCE", "CHECKIN");
                                startActivity(intent);
                            }
                        }
                    }
                }
            break;
        }
    }

   /**
    * Dialog used by this sheet and by the booking duration sheets to control the window size.
    */
   public static class CustomBottomSheet extends BottomSheetDialog {

        public CustomBottomSheet(@NonNull Context context) {
            super(context);
        }

        public CustomBottomSheet(@NonNull Context context, int theme) {
            super(context, theme);
        }

        protected CustomBottomSheet(@NonNull Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
            super(context, cancelable, cancelListener);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // getDimensionPixelOffset converts the dimension to whole pixels; for example 400dp at
            // density 2.0 gives 800.
            final int width = getContext().getResources().getDimensionPixelOffset(R.dimen.bottom_sheet_width);

            // A resolved width of zero or less falls back to MATCH_PARENT. Height always fills the
            // window.
            getWindow().setLayout(width <= 0 ? WindowManager.LayoutParams.MATCH_PARENT : width, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

}
