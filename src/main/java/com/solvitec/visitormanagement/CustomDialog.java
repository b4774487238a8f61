/*
 * Builds and shows the app's modal dialogs on a stored Context and reports button taps to the
 * caller through AlertDialogCallback as a tag string plus an optional input. Dialogs made with
 * AlertDialog.Builder are kept in alertDialog, and those made directly as Dialog are kept in
 * dialog. Each show method overwrites its field, so dismissAlertDialog and dismissDialog close
 * only the most recent one. The listeners on the custom buttons only call the callback, so the
 * caller must dismiss the dialog itself. checkOutDialog and errorAlertDialog keep no reference and
 * close through their own builder buttons.
 */
package com.solvitec.visitormanagement;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvitec.visitormanagement.helper.PinCodeEditText;
import com.google.android.material.textfield.TextInputEditText;
import com.rengwuxian.materialedittext.MaterialEditText;

public class CustomDialog {
    /**
     * Used for every dialog except showDetailsDialog, which takes its own Context. It must be able
     * to host windows, such as an Activity, because dialogs cannot be shown on an application
     * context.
     */
    public Context context;
    /**
     * Holds the most recent dialog shown by requestCallBackDialog, kioskModeDialog,
     * confirmPickUpDialog, checkoutFeedbackDialog, authorisePersonnelCheckOutDialog,
     * deviceCheckDialog, signOutDialog or purposeDialog. It is null until one of them runs.
     */
    AlertDialog alertDialog;
    /**
     * Rating sent by checkoutFeedbackDialog. It starts at "5" and keeps the last value set on this
     * instance, so a later feedback dialog whose bar is never touched reports the earlier rating.
     */
    private String userRating = "5";
    /**
     * Holds the most recent plain Dialog from accessDeniedDialog, universalDialog,
     * universalDialogWithHorizontalBtn or showDetailsDialog.
     */
    Dialog dialog;

    public CustomDialog(Context context) {
        this.context = context;
    }

    /**
     * Shows custom_dialog_view under a single Okay button. The empty listener is enough because a
     * builder button dismisses its dialog by itself. parent only supplies layout parameters during
     * inflation, since attachToRoot is false. No reference is kept, so dismissAlertDialog cannot
     * close this dialog.
     */
    public void checkOutDialog(RelativeLayout parent) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.DialogTheme);

        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate and set the layout for the dialog
        View dialogView = inflater.inflate(R.layout.custom_dialog_view, parent, false);
        builder.setCancelable(false);
        builder.setView(dialogView);

        // Add action buttons
        builder.setPositiveButton("Okay", (dialog, id) -> {
        });

        builder.create().show();
    }

    /**
     * Shows a title and message with an Ok button that dismisses it. Unlike most dialogs here it
     * is cancelable by default. Its dialog is a local variable that shadows the alertDialog field,
     * so dismissAlertDialog does not reach it.
     */
    public void errorAlertDialog(String title, String message) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.DialogThemeForCoupons);
        builder.setTitle(title);
        builder.setMessage(message);

        // Set up the OK button
        builder.setPositiveButton("Ok", (dialog, which) -> {
                    // Dismiss the dialog when OK is clicked
                    dialog.dismiss();
                }
        );

        // Create and show the AlertDialog
        androidx.appcompat.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Shows the passcode layout with status as its text. Cancel reports ("CANCEL", null). Unlock
     * reports ("UNLOCK", the PIN with surrounding spaces trimmed), so " 1234 " arrives as "1234".
     * Neither button closes the dialog; the caller has to call dismissAlertDialog.
     */
    public void requestCallBackDialog(AlertDialogCallback alertDialogCallback, String status) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);

        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View dialogView = inflater.inflate(R.layout.passcode_dialog_view, null, false);
        builder.setView(dialogView);
        builder.setCancelable(false);
        PinCodeEditText pinCodeEditText = dialogView.findViewById(R.id.met_passcode);
        TextView tvDialogContent = dialogView.findViewById(R.id.tvDialogContent);
        Button btnUnlock = dialogView.findViewById(R.id.btnUnlock);
        Button btnCancel = dialogView.findViewById(R.id.btnCancel);
        tvDialogContent.setText(status);
        btnCancel.setOnClickListener(v -> alertDialogCallback.buttonPressed("CANCEL", null));

        btnUnlock.setOnClickListener(v -> {
            String passcodeInput = pinCodeEditText.getText().toString().trim();

            alertDialogCallback.buttonPressed("UNLOCK", passcodeInput);
        });

        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Same passcode flow as requestCallBackDialog, but on kisok_dialog_layout and without a custom
     * message.
     */
    public void kioskModeDialog(AlertDialogCallback alertDialogCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);

        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View dialogView = inflater.inflate(R.layout.kisok_dialog_layout, null, false);
        builder.setView(dialogView);
        builder.setCancelable(false);
        PinCodeEditText pinCodeEditText = dialogView.findViewById(R.id.met_passcode);
        // Overrides the layout's input type for this field with the URI text variation.
        pinCodeEditText.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        Button btnUnlock = dialogView.findViewById(R.id.btnUnlock);
        Button btnCancel = dialogView.findViewById(R.id.btnCancel);

        btnCancel.setOnClickListener(v -> alertDialogCallback.buttonPressed("CANCEL", null));
        btnUnlock.setOnClickListener(v -> {
            String passcodeInput = pinCodeEditText.getText().toString().trim();

            alertDialogCallback.buttonPressed("UNLOCK", passcodeInput);
        });

        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Shows confirm_pick_up_dialog with two buttons and no input. Confirm reports ("UNLOCK", null)
     * and cancel reports ("CANCEL", null).
     */
    public void confirmPickUpDialog(AlertDialogCallback alertDialogCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);

        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View dialogView = inflater.inflate(R.layout.confirm_pick_up_dialog, null, false);
        builder.setView(dialogView);
        builder.setCancelable(false);
        Button btnUnlock = dialogView.findViewById(R.id.btnUnlock);
        Button btnCancel = dialogView.findViewById(R.id.btnCancel);

        btnCancel.setOnClickListener(v -> alertDialogCallback.buttonPressed("CANCEL", null));
        btnUnlock.setOnClickListener(v -> {
            alertDialogCallback.buttonPressed("UNLOCK", null);
        });
        alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * Collects a star rating and free-text feedback. Confirm reports "CHECKOUT" with the rating
     * and the trimmed feedback joined without a separator, so the receiver must split them.
     */
    public void checkoutFeedbackDialog(AlertDialogCallback alertDialogCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);

        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View dialogView = inflater.inflate(R.layout.checkout_feedback_dialog_layout, null, false);
        builder.setView(dialogView);
        builder.setCancelable(false);
        Button btnUnlock = dialogView.findViewById(R.id.btnUnlock);
        Button btnCancel = dialogView.findViewById(R.id.btnCancel);
        MaterialEditText metFeedback = dialogView.findViewById(R.id.met_feedback);
        RatingBar ratingBar = dialogView.findViewById(R.id.rat);

        // The float rating is cast to int, which drops any fraction: 3.5 stars becomes "3". If the
        // bar is never moved, userRating keeps its current value.
        ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) ->
                userRating = String.valueOf((int) rating));
        btnCancel.setOnClickListener(v -> alertDialogCallback.buttonPressed("CANCEL", null));
        btnUnlock.setOnClickListener(v -> {
            // Example: rating 4 and feedback " Great visit " give "4Great visit". Empty feedback
            // gives just "4".
            alertDialogCallback.buttonPressed("CHECKOUT", userRating + metFeedback.getText().toString().trim());
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Reuses the feedback layout with the text field hidden. The rating bar gets no listener here,
     * so "CHECKOUT" carries null and no rating.
     */
    public void authorisePersonnelCheckOutDialog(AlertDialogCallback alertDialogCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);

        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View dialogView = inflater.inflate(R.layout.checkout_feedback_dialog_layout, null, false);
        builder.setView(dialogView);
        builder.setCancelable(false);
        Button btnUnlock = dialogView.findViewById(R.id.btnUnlock);
        Button btnCancel = dialogView.findViewById(R.id.btnCancel);
        MaterialEditText metFeedback = dialogView.findViewById(R.id.met_feedback);
        metFeedback.setVisibility(View.GONE);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialogCallback.buttonPressed("CANCEL", null);
            }
        });
        btnUnlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialogCallback.buttonPressed("CHECKOUT", null);
            }
        });
        alertDialog = builder.create();
        alertDialog.show();

    }

    /**
     * Overwrites the dialog field. When showTitle is false the title is hidden, though its text is
     * still set. The single button reports "POSITIVE" with an empty string.
     */
    public void accessDeniedDialog(boolean showTitle, String title, String desc, String btnText, AlertDialogCallback alertDialogCallback) {
        dialog = new Dialog(context, R.style.DialogTheme);
        dialog.setContentView(R.layout.app_subscription_dialog);
        // Clears the window background so the theme's dialog frame is not drawn behind the layout.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        TextView tvTitle = dialog.findViewById(R.id.tv_header);
        TextView tvDesc = dialog.findViewById(R.id.tvDialogContent);
        TextView tvYes = dialog.findViewById(R.id.tv_yes);
        tvTitle.setText(title);
        tvDesc.setText(desc);
        tvYes.setText(btnText);
        if (!showTitle) {
            tvTitle.setVisibility(View.GONE);
        }
        tvYes.setOnClickListener(v -> {
            alertDialogCallback.buttonPressed("POSITIVE", "");
        });
        dialog.show();
    }

    /**
     * Closes the latest builder-based dialog. Call it only after one of the methods that assign
     * alertDialog, because the field is null before that.
     */
    public void dismissAlertDialog() {
        alertDialog.dismiss();
    }

    /**
     * Closes the latest plain Dialog. dialog is null until accessDeniedDialog, universalDialog,
     * universalDialogWithHorizontalBtn or showDetailsDialog has run.
     */
    public void dismissDialog() {
        dialog.dismiss();
    }

    /**
     * Turns the pick-up layout into a one-button notice. title and desc replace its texts, cancel
     * is hidden, and the remaining button reads OKAY and reports ("OKAY", null).
     */
    public void deviceCheckDialog(String title, String desc, AlertDialogCallback alertDialogCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);

        LayoutInflater inflater = LayoutInflater.from(context);

        View dialogView = inflater.inflate(R.layout.confirm_pick_up_dialog, null, false);

        TextView tvTitle = dialogView.findViewById(R.id.tv_header);
        TextView tvDesc = dialogView.findViewById(R.id.tvDialogContent);
        tvTitle.setText(title);
        tvDesc.setText(desc);

        builder.setView(dialogView);
        builder.setCancelable(false);
        Button btnUnlock = dialogView.findViewById(R.id.btnUnlock);
        Button btnCancel = dialogView.findViewById(R.id.btnCancel);
        btnUnlock.setText("OKAY");
        btnCancel.setVisibility(View.GONE);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialogCallback.buttonPressed("CANCEL", null);
            }
        });
        btnUnlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialogCallback.buttonPressed("OKAY", null);
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    // pass title, desc, mid btn bool, bottom btn bool, top btn text, bottom btn text, callback
    public void universalDialog(String title, String desc, boolean midBtn, boolean bottomBtn, String topBtnText, String bottomBtnText, AlertDialogCallback alertDialogCallback) {
        // Stored in the shared field so that dismissDialog closes this dialog.
        dialog = new Dialog(context, R.style.DialogTheme);
        dialog.setContentView(R.layout.custom_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setCancelable(false);

        TextView tvTitle = dialog.findViewById(R.id.tv_header),
                tvDesc = dialog.findViewById(R.id.tvDialogContent),
                tvYes = dialog.findViewById(R.id.tv_yes),
                tvMid = dialog.findViewById(R.id.tv_book_for_someone_else),
                tvNo = dialog.findViewById(R.id.tv_no);
        View view = dialog.findViewById(R.id.view1);
        View view2 = dialog.findViewById(R.id.view2);
        tvTitle.setText(title);
        tvDesc.setText(desc);
        tvYes.setText(topBtnText);
        tvNo.setText(bottomBtnText);

        // The top button is always shown. midBtn false hides the middle button and its divider
        // view1, and bottomBtn false hides the bottom button and view2. The middle button's label
        // is never set here, so it keeps the layout's text.
        if (!midBtn) {
            view.setVisibility(View.GONE);
            tvMid.setVisibility(View.GONE);
        }

        if (!bottomBtn) {
            view2.setVisibility(View.GONE);
            tvNo.setVisibility(View.GONE);
        }

        // Each tap reports a position tag with an empty string. The dialog stays open until
        // dismissDialog is called.
        tvYes.setOnClickListener(v -> alertDialogCallback.buttonPressed("TOP", ""));
        tvMid.setOnClickListener(v -> alertDialogCallback.buttonPressed("MID", ""));
        tvNo.setOnClickListener(v -> alertDialogCallback.buttonPressed("BOTTOM", ""));
        dialog.show();
    }

    /**
     * Here leftBtn toggles the left button, and false leaves only the right one. It reports "RIGHT"
     * or "LEFT" with empty input.
     */
    public void universalDialogWithHorizontalBtn(String title, String desc, boolean leftBtn, String rightBtnText, String leftBtnText, AlertDialogCallback alertDialogCallback) {
        // Built like universalDialog but on the horizontal layout: tv_yes is the right button and
        // tv_no the left. It replaces the shared dialog field, so dismissDialog closes this one.
        dialog = new Dialog(context, R.style.DialogTheme);
        dialog.setContentView(R.layout.custom_dialog_horizontal_btn_layout);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setCancelable(false);

        TextView tvTitle = dialog.findViewById(R.id.tv_header),
                tvDesc = dialog.findViewById(R.id.tvDialogContent),
                tvYes = dialog.findViewById(R.id.tv_yes),
                tvNo = dialog.findViewById(R.id.tv_no);
        tvTitle.setText(title);
        tvDesc.setText(desc);
        tvYes.setText(rightBtnText);
        tvNo.setText(leftBtnText);

        if (!leftBtn) {
            tvNo.setVisibility(View.GONE);
        }

        tvYes.setOnClickListener(v -> alertDialogCallback.buttonPressed("RIGHT", ""));
        tvNo.setOnClickListener(v -> alertDialogCallback.buttonPressed("LEFT", ""));
        dialog.show();
    }


    /**
     * Shows a drawable resource in admin_photo_layout using the given context and the default
     * theme. setCancelable is not called, so the back key can close it.
     */
    public void showDetailsDialog(Context context, int image) {
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.admin_photo_layout);
        ImageView imageView = dialog.findViewById(R.id.iv_content);
        imageView.setImageResource(image);
        dialog.show();
    }

    /**
     * Uses the passcode layout with a caller-chosen description and button labels. The tags stay
     * "CANCEL" and "UNLOCK" whatever the labels read, and Unlock passes the trimmed entry.
     */
    public void signOutDialog(AlertDialogCallback alertDialogCallback, String desc, String cancelBtnText, String unlockBtnText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);

        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View dialogView = inflater.inflate(R.layout.passcode_dialog_view, null, false);
        builder.setView(dialogView);
        builder.setCancelable(false);
        PinCodeEditText pinCodeEditText = dialogView.findViewById(R.id.met_passcode);
        TextView tvDesc = dialogView.findViewById(R.id.tvDialogContent);
        Button btnUnlock = dialogView.findViewById(R.id.btnUnlock);
        Button btnCancel = dialogView.findViewById(R.id.btnCancel);
        btnUnlock.setText(unlockBtnText);
        btnCancel.setText(cancelBtnText);
        tvDesc.setText(desc);
        btnCancel.setOnClickListener(v -> alertDialogCallback.buttonPressed("CANCEL", null));

        btnUnlock.setOnClickListener(v -> {
            String passcodeInput = pinCodeEditText.getText().toString().trim();

            alertDialogCallback.buttonPressed("UNLOCK", passcodeInput);
        });
        alertDialog = builder.create();
        alertDialog.show();

    }

    /**
     * Collects free text. Submit reports ("SUBMIT", trimmed text), which may be empty, and Cancel
     * reports ("CANCEL", null).
     */
    public void purposeDialog(AlertDialogCallback purposeDialogListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DialogTheme);

        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View dialogView = inflater.inflate(R.layout.purpose_dialog_view, null, false);
        builder.setView(dialogView);
        builder.setCancelable(false);
        EditText metPurpose = dialogView.findViewById(R.id.met_purpose);
        TextView tvDescription = dialogView.findViewById(R.id.tvDialogContent);
        Button btnSubmit = dialogView.findViewById(R.id.btnSubmit);
        Button btnCancel = dialogView.findViewById(R.id.btnCancel);

        btnCancel.setOnClickListener(v -> purposeDialogListener.buttonPressed("CANCEL", null));
        btnSubmit.setOnClickListener(v -> {
            String purposeInput = metPurpose.getText().toString().trim();

            purposeDialogListener.buttonPressed("SUBMIT", purposeInput);
        });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Single callback for every dialog here. text is the button's tag, such as "UNLOCK", "TOP" or
     * "RIGHT". input holds the typed value, an empty string for the plain Dialog variants, or null
     * when there is nothing to report.
     */
    public interface AlertDialogCallback {
        void buttonPressed(String text, String input);
    }
}
