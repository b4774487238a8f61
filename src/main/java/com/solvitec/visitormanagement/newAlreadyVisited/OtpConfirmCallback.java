/*
 * Handles the server's reply to an OTP confirmation request by writing straight into the owning
 * activity's dialog, views and verification flag. A 2xx reply with a body is parsed as JSON with
 * "detail" and "error" keys. A non-error reply, or an error whose text says the mobile is already
 * verified, dismisses the OTP dialog, recolours the verify text and button, and sets
 * isOTPVerified. Any other error shows the detail in a toast. Non-2xx replies and I/O failures
 * bring the verify label back and hide the progress bar.
 */
package com.solvitec.visitormanagement.newAlreadyVisited;

import android.view.View;
import android.widget.Toast;

import com.solvitec.visitormanagement.R;

import java.io.IOException;
import java.util.Objects;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds the activity whose fields it updates, so the activity's views must still exist when
 * Retrofit calls back.
 */
class OtpConfirmCallback implements Callback<ResponseBody> {
    private final NewAlreadyVisitedActivity activity;

    OtpConfirmCallback(NewAlreadyVisitedActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        // Both checks are needed: a 2xx reply with no body goes to the else branch, which only
        // restores the label and spinner because errorBody is then null.
        if (response.isSuccessful() && response.body() != null) {
            try {
                // The body is read into a string once; a non-JSON body or a missing key lands in
                // the catch below, which only prints the trace and leaves the views as they were.
                JSONObject jsonObject = new JSONObject(response.body().string());
                String msg = jsonObject.getString("detail");
                boolean isError = jsonObject.getBoolean("error");
                // The already-verified case is matched on the exact message text; unlike the
                // success branch, it leaves the progress bar and verify label untouched.
                if (isError && Objects.equals(msg, "Your mobile has already been verified.")) {
                    activity.otpDialog.dismiss();
                    activity.tv_verify_otp.setTextColor(activity.getResources().getColor(R.color.colorBtnDarkGradient));
                    activity.btnVerify.setStrokeColor(activity.getResources().getColor(R.color.colorBtnDarkGradient));
                    activity.isOTPVerified = true;
                } else if (!isError) {
                    activity.tvVerify.setVisibility(View.VISIBLE);
                    activity.progressBar.setVisibility(View.GONE);
                    activity.otpDialog.dismiss();
                    activity.tv_verify_otp.setTextColor(activity.getResources().getColor(R.color.colorBtnDarkGradient));
                    activity.btnVerify.setStrokeColor(activity.getResources().getColor(R.color.colorBtnDarkGradient));
                    activity.btnVerify.invalidate();
                    activity.isOTPVerified = true;
                } else {
                    activity.tvVerify.setVisibility(View.VISIBLE);
                    activity.progressBar.setVisibility(View.GONE);
                    Toast.makeText(activity, "" + jsonObject.getString("detail"), Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }
        } else {
            // Non-2xx reply: the spinner is swapped back for the label before the error text is
            // parsed, so a parse failure still restores the screen.
            activity.progressBar.setVisibility(View.GONE);
            activity.tvVerify.setVisibility(View.VISIBLE);
            try {
                if (response.errorBody() != null) {
                    // The error body is expected to carry the same "detail" key as a normal reply;
                    // no toast is shown when it is absent or not JSON.
                    JSONObject jsonObject = new JSONObject(response.errorBody().string());
                    Toast.makeText(activity, "" + jsonObject.getString("detail"), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        // Only I/O failures such as no network or a timeout show the message, restore the label
        // and hide the progress bar.
        if (t instanceof IOException) {
            activity.checkInternetObj.showDialogMsg("No Internet Connection");
            activity.tvVerify.setVisibility(View.VISIBLE);
            activity.progressBar.setVisibility(View.GONE);
        }
    }
}
