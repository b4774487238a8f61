/*
 * Identifies a returning guest from a front-camera photo. onCreate reads the API key and the
 * selected location id from the session stores and builds the camera, and onStart and onStop tie
 * the preview to visibility. The capture button takes a scaled bitmap, Base64-encodes it and posts
 * it with the location id. A matched guest is handed to SearchResultActivity, and an error reply's
 * "detail" text is shown as a toast. showProgress disables the button while a request runs, so a
 * second capture cannot start.
 */
package com.solvitec.visitormanagement.alreadyMemberCheckIn;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaActionSound;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.solvitec.visitormanagement.ApiRequests;
import com.solvitec.visitormanagement.R;
import com.solvitec.visitormanagement.UserSessions;
import com.solvitec.visitormanagement.helper.CheckScreenSize;
import com.solvitec.visitormanagement.helper.CustomToast;
import com.solvitec.visitormanagement.helper.URLClass;
import com.solvitec.visitormanagement.session.LocationSessions;
import com.solvitec.visitormanagement.util.AppUtil;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.view.CameraView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Objects;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import static io.fotoapparat.result.transformer.ResolutionTransformersKt.scaled;
import static io.fotoapparat.selector.LensPositionSelectorsKt.front;

/**
 * Returning guest by face: takes the guest's photo, sends it to baseURL + "guests/face/" and opens
 * SearchResultActivity with the guest the server matched, where the guest confirms or retakes.
 */
public class AlreadyVisitedActivity extends AppCompatActivity {
    private Fotoapparat fotoapparat;
    private ImageView btnCapture;
    private ProgressBar progressBar;
    /**
     * token stays null when the session has no key; otherwise it is "Token " followed by the key.
     */
    private String baseURL, token, locationId;
    private CustomToast customToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Lock portrait orientation on normal size screens
        if (Objects.equals(CheckScreenSize.getSizeName(this), "normal")) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_already_visited);
        baseURL = new URLClass(this).appUrl();
        String key = new UserSessions(this).getUserDetails().get("key");
        if (key != null) {
            token = "Token " + key;
        }
        locationId = new LocationSessions(this).getLocationDetails().get("id");
        customToast = new CustomToast(this);
        progressBar = findViewById(R.id.progressBar);
        btnCapture = findViewById(R.id.btn_capture);
        CameraView cameraView = findViewById(R.id.camera_view);
        // The camera is configured here for the front lens with a center-crop preview, but it only
        // starts in onStart.
        fotoapparat = Fotoapparat.with(this)
                .into(cameraView)
                .previewScaleType(ScaleType.CenterCrop)
                .lensPosition(front())
                .build();
        findViewById(R.id.ic_arrow_back).setOnClickListener(view -> finish());
        btnCapture.setOnClickListener(view -> takePicture());
    }

    // The preview runs while the screen is visible, so Retake on SearchResultActivity comes back
    // to a live camera.
    @Override
    protected void onStart() {
        super.onStart();
        fotoapparat.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        fotoapparat.stop();
    }

    private void takePicture() {
        new MediaActionSound().play(MediaActionSound.SHUTTER_CLICK);
        // The button is disabled before the asynchronous capture, so repeated taps cannot queue
        // more pictures.
        showProgress(true);
        // Scaled to a tenth per side, as the other photo screens do, before it is sent as Base64.
        fotoapparat.takePicture()
                .toBitmap(scaled(0.1f))
                .whenDone(bitmapPhoto -> {
                    // A failed capture gives null; the spinner is hidden and the button re-enabled
                    // without sending a request.
                    if (bitmapPhoto == null) {
                        showProgress(false);
                        return;
                    }
                    HashMap<String, String> params = new HashMap<>();
                    params.put("photo", AppUtil.bitMapToString(bitmapPhoto.bitmap));
                    params.put("location", locationId);
                    postFaceId(params);
                });
    }

    private void postFaceId(HashMap<String, String> params) {
        // A new Retrofit instance and OkHttp client are built for each request. The base URL ends
        // in "guests/face/", so the path given in ApiRequests is resolved relative to it.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseURL + "guests/face/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(new OkHttpClient.Builder().addInterceptor
                        (new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC)).build())
                .build();
        ApiRequests request = retrofit.create(ApiRequests.class);
        request.postFaceId(token, params).enqueue(new Callback<AlreadyCheckedInMembersModel.Guest>() {
            @Override
            public void onResponse(Call<AlreadyCheckedInMembersModel.Guest> call, Response<AlreadyCheckedInMembersModel.Guest> response) {
                // Retrofit delivers this callback on the Android main thread, so the views can be
                // updated directly.
                showProgress(false);
                if (response.isSuccessful() && response.body() != null) {
                    // SearchResultActivity reads the guest from "BUNDLE"/"MODEL".
                    Intent intent = new Intent(AlreadyVisitedActivity.this, SearchResultActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("MODEL", response.body());
                    intent.putExtra("BUNDLE", bundle);
                    startActivity(intent);
                } else {
                    try {
                        // No match comes back as an error body {"detail": ...}.
                        JSONObject object = new JSONObject(response.errorBody().string());
                        // If the error body is not JSON or has no "detail" key, the exception is
                        // printed and no message is shown.
                        customToast.createToast(object.getString("detail"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<AlreadyCheckedInMembersModel.Guest> call, Throwable t) {
                showProgress(false);
                // Only network I/O failures show a message; other failures, such as a reply Gson
                // cannot parse, just hide the spinner.
                if (t instanceof IOException) {
                    customToast.createToast("The internet connection appears to be offline.");
                }
            }
        });
    }

    private void showProgress(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        btnCapture.setEnabled(!show);
    }
}
