/*
 * Runs a Fotoapparat camera preview on the front lens, takes a photo into the app cache and
 * records its path in a Bundle under IMAGE_PATH, next to SOURCE "FACE". The Bundle goes to the
 * host through OnDataPassInterface whenever next or back is pressed, and an EventBus
 * ActivityMessage then asks the host to change page. isPhotoCaptured and photoFile are fields, so
 * they outlive a rebuilt view. A returning guest's photo URL is shown and also downloaded on a
 * worker thread into the same IMAGE_PATH key. The camera starts in onStart, stops in onStop, and
 * also stops and restarts around each capture and retake.
 */
package com.solvitec.visitormanagement.newGuest;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaActionSound;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.solvitec.visitormanagement.R;
import com.solvitec.visitormanagement.helper.NetworkUtil;
import com.solvitec.visitormanagement.session.FeatureSession;
import com.solvitec.visitormanagement.util.AppUtil;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.configuration.CameraConfiguration;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.result.PhotoResult;
import io.fotoapparat.result.transformer.ResolutionTransformersKt;
import io.fotoapparat.selector.AspectRatioSelectorsKt;
import io.fotoapparat.selector.LensPositionSelectorsKt;
import io.fotoapparat.selector.ResolutionSelectorsKt;
import io.fotoapparat.view.CameraView;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

/**
 * Wizard step (page 3 in both page orders) that takes the guest's photo. The photo file goes to
 * the host as IMAGE_PATH under SOURCE "FACE"; a returning guest's stored photo is shown and sent
 * again unless a new one is taken.
 */
public class UserPhotoFragment extends Fragment {

    /**
     * Argument key under which newInstance stores the stored photo URL.
     */
    final public static String mGUESTPHOTO = "mGuestPhoto";

    private ImageView ivCaptured, ivBtnCapture, rotateCamera, roundNext, roundBack;
    private View capturedView;
    private CameraView cameraView;
    private Fotoapparat fotoapparat;
    private boolean isPhotoCaptured = false;
    private boolean activeCameraBack = false;
    private File photoFile;
    /**
     * One Bundle lives as long as the fragment. SOURCE and IMAGE_PATH collect in it, and this same
     * object is passed on every next or back press.
     */
    private final Bundle bundle = new Bundle();
    private OnDataPassInterface onDataPassInterface;
    private String ndaEnabled, ndaOptional;
    /**
     * Time of the last accepted next or back press, used for the one-second guard.
     */
    private long mLastClickTime = 0;

    /**
     * Applied only when switching lenses: among photo sizes with a standard aspect ratio, the
     * highest resolution is chosen.
     */
    private final CameraConfiguration cameraConfiguration = CameraConfiguration
            .builder()
            .photoResolution(AspectRatioSelectorsKt.standardRatio(
                    ResolutionSelectorsKt.highestResolution()))
            .build();

    /**
     * Copies GUEST_PHOTO, the stored photo URL of a returning guest, into the arguments.
     */
    public static UserPhotoFragment newInstance(Bundle bundle) {
        // The arguments carry only the photo URL. A missing GUEST_PHOTO stores null, which
        // onCreateView treats as no stored photo.
        UserPhotoFragment fragment = new UserPhotoFragment();
        Bundle args = new Bundle();
        args.putString(mGUESTPHOTO, bundle.getString("GUEST_PHOTO"));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_photo, container, false);
        init(view);
        // Put on every view creation, so the Bundle carries SOURCE even if no photo is ever taken.
        bundle.putString("SOURCE", "FACE");
        // A new Fotoapparat is built for each new view and bound to that view's CameraView,
        // starting on the front lens without cameraConfiguration.
        fotoapparat = Fotoapparat
                .with(getContext())
                .into(cameraView)
                .previewScaleType(ScaleType.CenterCrop)
                .lensPosition(LensPositionSelectorsKt.front())
                .build();

        // One button toggles capture and retake.
        ivBtnCapture.setOnClickListener(v -> {
            // Retake restarts the preview and returns to capture mode. photoFile and IMAGE_PATH
            // keep the previous photo until a new capture replaces them.
            if (isPhotoCaptured) {
                fotoapparat.start();
                isPhotoCaptured = false;
                ivBtnCapture.setImageDrawable(getResources().getDrawable(R.drawable.camera_capture));
                rotateCamera.setVisibility(View.VISIBLE);
                ivCaptured.setVisibility(View.GONE);
            } else {
                // The shutter sound plays before capture starts, so it plays even if takePicture
                // then throws.
                new MediaActionSound().play(MediaActionSound.SHUTTER_CLICK);
                try {
                    takePicture();
                    // capturedView is shown while the still is being produced, and the callback in
                    // takePicture hides it again.
                    capturedView.setVisibility(View.VISIBLE);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        rotateCamera.setOnClickListener(v -> switchCamera());

        roundNext.setOnClickListener(v -> {
            // Next and back share mLastClickTime, so any press within 1000 ms of the last accepted
            // one is ignored and a double tap cannot move two pages.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            // The data is passed before the page message so the host already holds the photo path
            // when it moves on.
            onDataPassInterface.passData(bundle);
            EventBus.getDefault().post(new Events.ActivityMessage("PHOTO_FRAGMENT", 3));
        });
        roundBack.setOnClickListener(v -> {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();
            onDataPassInterface.passData(bundle);
            // With NDA on but optional for guests, the NDA page was skipped on the way here.
            if (Objects.equals(ndaEnabled, "true") && Objects.equals(ndaOptional, "true")) {
                EventBus.getDefault().post(new Events.ActivityMessage("PHOTO_FRAGMENT_PREV_OPTIONAL_NDA", 3));
            } else {
                EventBus.getDefault().post(new Events.ActivityMessage("PHOTO_FRAGMENT_PREV", 3));
            }
        });

        // photoFile is also set when a stored-photo download finished earlier, so a rebuilt view
        // then shows the local file instead of reloading the URL.
        if (isPhotoCaptured && photoFile != null) {
            // The view is rebuilt after paging away; the fragment still holds the photo.
            showCaptured();
            Glide.with(this).load(photoFile).into(ivCaptured);
        } else if (getArguments() != null && getArguments().getString(mGUESTPHOTO) != null) {
            // Used only when nothing was captured in this fragment's life.
            setStoredPhoto(getArguments().getString(mGUESTPHOTO));
        }
        return view;
    }

    private void init(View view) {
        cameraView = view.findViewById(R.id.camera_view);
        ivCaptured = view.findViewById(R.id.iv_captured);
        ivBtnCapture = view.findViewById(R.id.btn_capture);
        rotateCamera = view.findViewById(R.id.rotate_camera);
        capturedView = view.findViewById(R.id.captured_view);
        roundNext = view.findViewById(R.id.round_next);
        roundBack = view.findViewById(R.id.round_back);
        ImageView ivTenant = view.findViewById(R.id.iv_tenant);
        ivTenant.setImageBitmap(AppUtil.getTenantLogo(getContext()));

        HashMap<String, String> features = new FeatureSession(getContext()).getUserDetails();
        // The back handler compares both flags to the text "true". A missing key gives null, which
        // counts as false.
        ndaEnabled = features.get("nda_enabled");
        ndaOptional = features.get("nda_removal_guests");
    }

    private void switchCamera() {
        // The flag flips first, so it names the lens being switched to.
        activeCameraBack = !activeCameraBack;
        // Only this switch applies cameraConfiguration's resolution choice.
        fotoapparat.switchTo(activeCameraBack ? LensPositionSelectorsKt.back() : LensPositionSelectorsKt.front(), cameraConfiguration);
        // A half turn about the icon's centre over 500 ms. fillAfter is not set, so the icon
        // returns to its start angle when the animation ends.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 180,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(500);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateCamera.startAnimation(rotateAnimation);
    }

    /**
     * Writes the full photo to the cache directory and shows a 10 % copy as the still.
     */
    private void takePicture() throws IOException {
        PhotoResult photoResult = fotoapparat.takePicture();
        // createTempFile adds a random part after the prefix, so names stay distinct even within
        // one millisecond.
        File file = File.createTempFile(System.currentTimeMillis() + "guest", ".jpg", requireContext().getCacheDir());
        // The full-size photo goes to the file, while only the scaled bitmap below is shown on
        // screen.
        photoResult.saveToFile(file);
        // scaled(0.1f) shrinks each side to a tenth, so a 4000x3000 photo becomes a 400x300 still.
        photoResult
                .toBitmap(ResolutionTransformersKt.scaled(0.1f))
                .whenDone(bitmapPhoto -> {
                    capturedView.setVisibility(View.GONE);
                    // If there is no bitmap, the preview keeps running and no capture state
                    // changes, although the file was already requested.
                    if (bitmapPhoto == null) {
                        return;
                    }
                    // The preview stops only once the still is ready. Setting IMAGE_PATH here
                    // replaces any stored-photo path already in the Bundle.
                    fotoapparat.stop();
                    photoFile = file;
                    isPhotoCaptured = true;
                    showCaptured();
                    ivCaptured.setImageBitmap(bitmapPhoto.bitmap);
                    bundle.putString("IMAGE_PATH", file.toString());
                });
    }

    private void showCaptured() {
        ivCaptured.setVisibility(View.VISIBLE);
        rotateCamera.setVisibility(View.GONE);
        // The button now shows the retake icon, and the next press takes the isPhotoCaptured
        // branch.
        ivBtnCapture.setImageDrawable(getResources().getDrawable(R.drawable.retake));
    }

    /**
     * Shows a returning guest's photo and, when online, downloads it so that it is sent again.
     */
    private void setStoredPhoto(String photoUrl) {
        // Marked as captured before the download starts, so the button offers retake at once.
        isPhotoCaptured = true;
        showCaptured();
        Glide.with(this).load(photoUrl).into(ivCaptured);
        // The worker thread uses the application context rather than the fragment's own context.
        Context context = requireContext().getApplicationContext();
        if (new NetworkUtil().isOnline(context)) {
            // Results are posted back to the main thread, which is where photoFile and the Bundle
            // are otherwise read and written.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                try {
                    // Download and file writing run off the main thread. If they throw a
                    // RuntimeException, it is only printed and no IMAGE_PATH is set from the
                    // stored photo.
                    Bitmap bitmap = AppUtil.getBitmapFromUrl(photoUrl, context);
                    String path = AppUtil.convertBitmapToFileStr("GuestPhoto.jpg", bitmap, context);
                    mainHandler.post(() -> {
                        // A photo taken meanwhile wins over the stored one.
                        if (photoFile == null) {
                            photoFile = new File(path);
                            bundle.putString("IMAGE_PATH", path);
                        }
                    });
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }).start();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement OnDataPassInterface, or this cast throws
        // ClassCastException on attach.
        onDataPassInterface = (OnDataPassInterface) context;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onCreateView runs before onStart, so fotoapparat already exists here. The preview runs
        // only while the fragment is started.
        fotoapparat.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the camera whenever the fragment leaves the started state, for example when its
        // activity goes to the background.
        fotoapparat.stop();
    }
}
