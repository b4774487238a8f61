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
 * Handles the OTP verification reply. Both the 2xx and the error-body paths read the text under
 * "detail".
 */
class NewAlreadyVisitedActivity$9 implements Callback<ResponseBody> {
    final /* synthetic */ NewAlreadyVisitedActivity this$0;

    NewAlreadyVisitedActivity$9(NewAlreadyVisitedActivity this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        // A 2xx reply must carry "detail" and "error". A missing key throws JSONException, which
        // is only printed, so the dialog and progress bar stay as they were.
        if (response.isSuccessful() && response.body() != null) {
            try {
                JSONObject jsonObject = new JSONObject(response.body().string());
                String msg = jsonObject.getString("detail");
                boolean isError = jsonObject.getBoolean("error");
                // This error text counts as success and marks the number as verified. The match is
                // exact, so any change in the server wording sends the reply to the toast branch
                // instead.
                if (isError && Objects.equals(msg, "Your mobile has already been verified.")) {
                    this.this$0.otpDialog.dismiss();
                    this.this$0.tv_verify_otp.setTextColor(this.this$0.getResources().getColor(R.color.colorBtnDarkGradient));
                    this.this$0.btnVerify.setStrokeColor(this.this$0.getResources().getColor(R.color.colorBtnDarkGradient));
                    this.this$0.isOTPVerified = true;
                } else if (!isError) {
                    this.this$0.tvVerify.setVisibility(View.VISIBLE);
                    this.this$0.progressBar.setVisibility(View.GONE);
                    this.this$0.otpDialog.dismiss();
                    this.this$0.tv_verify_otp.setTextColor(this.this$0.getResources().getColor(R.color.colorBtnDarkGradient));
                    this.this$0.btnVerify.setStrokeColor(this.this$0.getResources().getColor(R.color.colorBtnDarkGradient));
                    this.this$0.btnVerify.invalidate();
                    this.this$0.isOTPVerified = true;
                } else {
                    this.this$0.tvVerify.setVisibility(View.VISIBLE);
                    this.this$0.progressBar.setVisibility(View.GONE);
                    Toast.makeText(this.this$0, "" + jsonObject.getString("detail"), Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }
        } else {
            // The verify label comes back before parsing, so it stays usable even if the error
            // body is not JSON.
            this.this$0.progressBar.setVisibility(View.GONE);
            this.this$0.tvVerify.setVisibility(View.VISIBLE);
            try {
                if (response.errorBody() != null) {
                    JSONObject jsonObject = new JSONObject(response.errorBody().string());
                    Toast.makeText(this.this$0, "" + jsonObject.getString("detail"), Toast.LENGTH_SHORT).show();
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
            this.this$0.checkInternetObj.showDialogMsg("No Internet Connection");
            this.this$0.tvVerify.setVisibility(View.VISIBLE);
            this.this$0.progressBar.setVisibility(View.GONE);
        }
    }
}
