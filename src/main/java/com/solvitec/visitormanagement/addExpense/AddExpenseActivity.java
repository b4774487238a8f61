/*
 * Collects one expense (a camera photo of the receipt, an amount, a description, a date, an
 * expense type and a staff member) and posts it as a multipart request to the current location's
 * expenses endpoint. onCreate builds the camera and routes every clickable view to onClick, which
 * handles capture or retake, lens switching, the date picker, the two bottom-sheet pickers and
 * submission. Choices flow back into shared fields: picker results through TappedItem, the date
 * through the date listener and updateLabel, and the photo through takePicture into
 * receiptImageFile. validation reads those fields and, when the required ones are set, hands the
 * form parts to addExpenseRequest. The camera runs from onStart to onStop and is also stopped
 * while a captured photo is held.
 */
package com.solvitec.visitormanagement.addExpense;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.media.MediaActionSound;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.solvitec.visitormanagement.ApiRequests;
import com.solvitec.visitormanagement.BuildConfig;
import com.solvitec.visitormanagement.R;
import com.solvitec.visitormanagement.UserSessions;
import com.solvitec.visitormanagement.helper.CheckScreenSize;
import com.solvitec.visitormanagement.helper.CustomToast;
import com.solvitec.visitormanagement.helper.URLClass;
import com.solvitec.visitormanagement.session.LocationSessions;
import com.google.android.material.textfield.TextInputEditText;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.configuration.CameraConfiguration;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.result.BitmapPhoto;
import io.fotoapparat.result.PhotoResult;
import io.fotoapparat.result.WhenDoneListener;
import io.fotoapparat.result.transformer.ResolutionTransformersKt;
import io.fotoapparat.selector.AspectRatioSelectorsKt;
import io.fotoapparat.selector.LensPositionSelectorsKt;
import io.fotoapparat.selector.ResolutionSelectorsKt;
import io.fotoapparat.view.CameraView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AddExpenseActivity extends AppCompatActivity implements View.OnClickListener, ExpenseBottomFragment.PassSelectedItem {

    CameraView cameraView;
    ImageView rotateCamera, ivBtnCapture, capturedImage;
    View capturedView;
    /**
     * False means the front lens, matching the lens createFotoApparat starts with; the rotate
     * button flips it before each switch.
     */
    boolean activeCameraBack = false;
    private Fotoapparat fotoapparat;
    TextInputEditText metExpenseAmount, metDescription;
    Button btnAddExpense;
    TextView tvTitle, tvSelectDate, tvSelectStaffMember, tvSelectedExpenseType, tvSelectedStaffMembers;
    LinearLayout dateVisitLinearLayout, staffMemberLinearlayout, expenseTypeLinearLayout;
    DatePickerDialog.OnDateSetListener date;
    Calendar calendar;
    ImageView ivBack;
    /**
     * Overwritten with the trimmed field text at the start of every validation call, so this
     * initial value is never sent.
     */
    String expenseAmount = "0";
    /**
     * Temp JPEG in the cache directory written by takePicture; set back to null on retake, and
     * null blocks submission.
     */
    File receiptImageFile;
    /**
     * Used only when switching lenses; the first camera built in createFotoApparat does not
     * receive it.
     */
    private CameraConfiguration cameraConfiguration;
    /**
     * Decides whether the capture button takes a new photo or starts a retake; it becomes true
     * only once the scaled bitmap has been decoded.
     */
    boolean isPhotoCaptured;

    CustomToast customToast;
    /**
     * Holds "Token " plus the stored session key, and stays null when no key is stored.
     */
    String token;
    /**
     * postDate is always yyyy-MM-dd for the server, separate from the long label shown in
     * tvSelectDate.
     */
    String baseURL, postDate, description, expenseType, staffMemberId, locationSlug;

    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The portrait lock applies only to screens that CheckScreenSize classes as "normal";
        // other sizes may rotate.
        if (Objects.equals(CheckScreenSize.getSizeName(this), "normal")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // API 24 and up get the light status bar flag (dark icons); API 21 to 23 instead get a
        // fixed status bar colour from resources.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {

            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            getWindow().setStatusBarColor(getResources().getColor(R.color.colorStatusBarColorBelowMarshmallow));

        }

        setContentView(R.layout.activity_add_expense);

        // Picks the highest resolution among standard-ratio sizes for photos taken after a lens
        // switch.
        cameraConfiguration = CameraConfiguration
                .builder()
                .photoResolution(AspectRatioSelectorsKt.standardRatio(
                        ResolutionSelectorsKt.highestResolution()))
                .build();
        isPhotoCaptured = false;

        // init must run before createFotoApparat and the listener setup, because both use views it
        // looks up.
        init();

        fotoapparat = createFotoApparat();

        ivBack.setOnClickListener(v -> finish());

        // The label and postDate start at today, so submitting without opening the picker sends
        // today's date.
        SimpleDateFormat parentDateFormat = new SimpleDateFormat("EEEE, MMMM dd, yyyy", Locale.US);

        String parentDate = parentDateFormat.format(Calendar.getInstance().getTime());

        tvSelectDate.setText(parentDate);

        postDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());

        // Holds the selected date and is seeded with today, so the picker first opens on today.
        calendar = Calendar.getInstance();

        // Copies the picked day into calendar; monthOfYear is zero-based like Calendar.MONTH, so
        // it needs no adjustment.
        date = (view, year, monthOfYear, dayOfMonth) -> {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            updateLabel();
        };

        ivBtnCapture.setOnClickListener(this);

        rotateCamera.setOnClickListener(this);

        dateVisitLinearLayout.setOnClickListener(this);

        expenseTypeLinearLayout.setOnClickListener(this);

        staffMemberLinearlayout.setOnClickListener(this);

        btnAddExpense.setOnClickListener(this);

    }

    /**
     * Builds the camera into cameraView with a centre-cropped preview and the front lens, and
     * shows camera errors as a long toast. It does not start the camera; onStart does.
     */
    private Fotoapparat createFotoApparat() {
        return Fotoapparat.with(this)
                .into(cameraView)
                .previewScaleType(ScaleType.CenterCrop)
                .lensPosition(LensPositionSelectorsKt.front())
                .cameraErrorCallback(e -> {
                    Toast.makeText(AddExpenseActivity.this, e.toString(), Toast.LENGTH_LONG).show();
                })
                .build();
    }

    /**
     * Saves the full-resolution photo to a new cache file named from the current millis plus
     * "photo", with createTempFile adding a unique part, e.g. 1700000000000photo123.jpg. It then
     * decodes a copy scaled to 0.1 only to learn that capture finished before switching the UI to
     * retake mode. An IOException from createTempFile propagates to onClick.
     */
    private void takePicture() throws IOException {
        PhotoResult photoResult = fotoapparat.takePicture();

        File cacheDir = getCacheDir();
        long epoch = System.currentTimeMillis();

        receiptImageFile = File.createTempFile(epoch + "photo", ".jpg", cacheDir);
        photoResult.saveToFile(receiptImageFile);

        photoResult
                .toBitmap(
                        ResolutionTransformersKt.scaled(0.1f))
                .whenDone(new WhenDoneListener<BitmapPhoto>() {
                    @Override
                    public void whenDone(BitmapPhoto bitmapPhoto) {
                        // A null bitmap means the capture failed; the method logs and leaves the
                        // buttons and flag unchanged.
                        if (bitmapPhoto == null) {
                            Log.e("IIIIII", "Couldn't capture photo.");
                            return;
                        }

                        ivBtnCapture.setImageDrawable(getResources().getDrawable(R.drawable.retake));

                        // Stops the camera while the photo is held; the retake branch in onClick
                        // restarts it.
                        fotoapparat.stop();

                        isPhotoCaptured = true;

                        // Hides the overlay that onClick showed when the capture began, marking
                        // the end of processing.
                        capturedView.setVisibility(View.GONE);

                        rotateCamera.setVisibility(View.GONE);

                    }
                });
    }

    /**
     * Looks up the views, tints the capture and rotate icons white, and loads the auth token,
     * location slug and base URL used by the request.
     */
    private void init() {
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        cameraView = findViewById(R.id.camera_view);
        rotateCamera = findViewById(R.id.rotate_camera);

        ivBtnCapture = findViewById(R.id.btn_capture);
        metExpenseAmount = findViewById(R.id.met_expense_amount);
        metDescription = findViewById(R.id.met_description);
        btnAddExpense = findViewById(R.id.btn_add);
        btnAddExpense.setText(getResources().getString(R.string.txtAddExpense));
        tvSelectedExpenseType = findViewById(R.id.tv_selected_expense);
        tvSelectDate = findViewById(R.id.tv_selected_date);
        tvSelectedStaffMembers = findViewById(R.id.tv_selected_staff_member);
        tvSelectStaffMember = findViewById(R.id.tv_select_staff_member);

        tvTitle.setText(getResources().getString(R.string.txtAddExpense));

        dateVisitLinearLayout = findViewById(R.id.date_visit_linear_layout);
        staffMemberLinearlayout = findViewById(R.id.staff_member_linear_layout);
        expenseTypeLinearLayout = findViewById(R.id.expense_type_linear_layout);


        ivBtnCapture.setColorFilter(getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_IN);

        rotateCamera.setColorFilter(getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_IN);

        capturedImage = findViewById(R.id.capturedImage);

        capturedView = findViewById(R.id.captured_view);

        UserSessions userSessions = new UserSessions(AddExpenseActivity.this);
        HashMap<String, String> user = userSessions.getUserDetails();
        String userToken = user.get("key");
        if (userToken != null) {
            this.token = "Token " + userToken;
        }

        LocationSessions locationSessions = new LocationSessions(AddExpenseActivity.this);
        HashMap<String, String> userLocation = locationSessions.getLocationDetails();
        locationSlug = userLocation.get("slug");

        customToast = new CustomToast(AddExpenseActivity.this);

        baseURL = new URLClass(this).appUrl();

        // The dialog cannot be cancelled, so it stays up until a response callback dismisses it.
        progressDialog = new ProgressDialog(this, R.style.DialogThemeForCoupons);
        progressDialog.setMessage("Please Wait...");
        progressDialog.setCancelable(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starting and stopping the camera alongside the activity's visibility keeps it from
        // running in the background.
        fotoapparat.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        fotoapparat.stop();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_add:
                validation();
                break;
            case R.id.staff_member_linear_layout:
                showPickerSheet("STAFF");
                break;
            case R.id.expense_type_linear_layout:
                showPickerSheet("EXPENSE");
                break;
            case R.id.btn_capture:
                // A second tap after a capture restarts the preview, clears the flag and file,
                // restores the capture icon and shows the rotate button again.
                if (isPhotoCaptured) {
                    fotoapparat.start();
                    isPhotoCaptured = false;
                    ivBtnCapture.setImageDrawable(getResources().getDrawable(R.drawable.camera_capture));
                    receiptImageFile = null;
                    rotateCamera.setVisibility(View.VISIBLE);

                } else {
                    // The shutter sound plays before the capture, and the overlay is shown at
                    // once; takePicture's callback hides it when the bitmap is ready.
                    MediaActionSound sound = new MediaActionSound();
                    sound.play(MediaActionSound.SHUTTER_CLICK);
                    try {
                        takePicture();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    capturedView.setVisibility(View.VISIBLE);

                }
                break;

            case R.id.rotate_camera:
                // Each tap toggles the lens; from the initial false the first tap moves to the
                // back lens.
                activeCameraBack = !activeCameraBack;
                fotoapparat.switchTo(activeCameraBack ?
                                LensPositionSelectorsKt.back() :
                                LensPositionSelectorsKt.front(),
                        cameraConfiguration);

                // A one-off 500 ms linear half-turn of the icon around its own centre, played as
                // feedback for the switch.
                RotateAnimation rotate = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotate.setDuration(500);
                rotate.setInterpolator(new LinearInterpolator());

                rotateCamera.startAnimation(rotate);

                break;

            case R.id.date_visit_linear_layout:
                // The picker opens on the date currently held in calendar.
                DatePickerDialog datePickerDialog = new DatePickerDialog(AddExpenseActivity.this, R.style.DialogThemeForCoupons, date, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

                // The earliest selectable day is the current moment, so the picker does not offer
                // past days.
                datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis());

                datePickerDialog.show();
                break;

            default:
                break;
        }
    }

    /**
     * Formats the same calendar instant twice, as the long display label and as yyyy-MM-dd for
     * postDate, so the two always match.
     */
    private void updateLabel() {
        String postDateFormat = "yyyy-MM-dd";
        SimpleDateFormat dateFormats = new SimpleDateFormat(postDateFormat, Locale.US);

        String myFormat = "EEEE, MMMM dd, yyyy";
        SimpleDateFormat dateFormat = new SimpleDateFormat(myFormat, Locale.US);

        tvSelectDate.setText(dateFormat.format(calendar.getTime()));

        postDate = dateFormats.format(calendar.getTime());

    }

    /**
     * Opens the picker sheet with "STAFF" or "EXPENSE" as its SOURCE; the choice returns through
     * TappedItem.
     */
    private void showPickerSheet(String source) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        ExpenseBottomFragment myBottomSheet = new ExpenseBottomFragment();
        Bundle arguments = new Bundle();
        arguments.putString("SOURCE", source);
        myBottomSheet.setArguments(arguments);

        myBottomSheet.show(fragmentManager, "f");
    }

    @Override
    public void TappedItem(Bundle bundle) {
        if (Objects.equals(bundle.getString("SOURCE"), "EXPENSE")) {
            tvSelectedExpenseType.setText(bundle.getString("NAME"));
            tvSelectedExpenseType.setTextColor(getResources().getColor(R.color.colorGreenEnd));
            expenseType = bundle.getString("NAME");
        } else {
            tvSelectStaffMember.setText(bundle.getString("NAME"));
            tvSelectedStaffMembers.setText(bundle.getString("EMAIL"));
            staffMemberId = bundle.getString("ID");
        }
    }

    /**
     * Each missing field raises its own toast. The request goes out only when receipt, type and
     * staff are set, amount is not empty and amount is not exactly "0".
     */
    public void validation() {
        // Trimming means whitespace-only input counts as empty.
        expenseAmount = metExpenseAmount.getText().toString().trim();

        description = metDescription.getText().toString().trim();

        if (Objects.equals(receiptImageFile, null)) {
            customToast.createToast("Please click a picture of the receipt.");
        }

        if (Objects.equals(expenseAmount, null) || Objects.equals(expenseAmount, "")) {
            customToast.createToast("Please enter amount");
        }

        if (Objects.equals(expenseAmount, "0")) {
        }

        if (Objects.equals(expenseType, null)) {
            customToast.createToast("Please select expense type");
        }

        if (Objects.equals(staffMemberId, "") || Objects.equals(staffMemberId, null)) {
            customToast.createToast("Please select staff member");
        }

        // The checks here are repeated without the toasts, so the request goes out only if no
        // required value is missing.
        if (Objects.equals(receiptImageFile, null) || Objects.equals(expenseAmount, null) || Objects.equals(expenseAmount, "") || Objects.equals(expenseType, null) || Objects.equals(staffMemberId, null) || Objects.equals(expenseAmount, "0")) {

        } else {
            // The keys here are the server's form field names; description is always sent and may
            // be an empty string.
            HashMap<String, RequestBody> map = new HashMap<>();
            map.put("expense_type", createPartFromString(expenseType));
            map.put("date_of_expense", createPartFromString(postDate));
            map.put("amount", createPartFromString(expenseAmount));
            map.put("description", createPartFromString(description));
            map.put("staff", createPartFromString(staffMemberId));

            // For a slug of abc, this gives baseURL + "locations/abc/expenses/".
            String addRequestUrl = baseURL + "locations/" + locationSlug + "/expenses/";

            // The dialog is shown before the async call and closed in its callbacks.
            progressDialog.show();

            addExpenseRequest(map, addRequestUrl);
        }

    }

    /**
     * Wraps a plain string as a multipart/form-data part for the map sent with the request.
     */
    private RequestBody createPartFromString(String value) {
        return RequestBody.create(
                MultipartBody.FORM, value);
    }

    /**
     * Builds a new Retrofit client for every submission, using the full endpoint as the base URL
     * (Retrofit requires that it end in "/", as the one from validation does). Request and
     * response bodies are logged only in debug builds.
     */
    public void addExpenseRequest(HashMap<String, RequestBody> map, String addRequestUrl) {
        Retrofit retrofit = new Retrofit.Builder().baseUrl(addRequestUrl).addConverterFactory(GsonConverterFactory.create()).client(new okhttp3.OkHttpClient.Builder().addInterceptor(new HttpLoggingInterceptor().setLevel(BuildConfig.DEBUG ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE)).build()).build();

        ApiRequests apiRequests = retrofit.create(ApiRequests.class);

        MultipartBody.Part imageBody = null;

        // validation only calls this with receiptImageFile set, so the path here is the temp
        // JPEG's path.
        String receiptImagePath = receiptImageFile.toString();

        if (!Objects.equals(receiptImagePath, null)) {
            File file = new File(receiptImageFile.toString());
            // The photo is attached under the "receipt" form field, using the temp file's own
            // name.
            RequestBody filePart = RequestBody.create(MediaType.parse("multipart/form-data"), file);
            imageBody =
                    MultipartBody.Part.createFormData("receipt", file.getName(), filePart);
        }

        Call<ResponseBody> responseBodyCall = apiRequests.addExpense(token, imageBody, map);

        responseBodyCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // On a success response, the JSON body's "error" flag decides the outcome: true
                // shows "detail"; false deletes the temp receipt, closes the screen and shows
                // "detail".
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        progressDialog.dismiss();
                        String myResponse = response.body().string();
                        JSONObject jsonObject = new JSONObject(myResponse);
                        if (jsonObject.getBoolean("error")) {
                            customToast.createToast(jsonObject.getString("detail"));
                        } else {
                            deleteSavedImages();
                            finish();
                            customToast.createToast(jsonObject.getString("detail"));
                        }
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A non-success status only closes the dialog; no message is shown.
                    progressDialog.dismiss();
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Only an IOException failure, such as a network error, closes the dialog here.
                if (t instanceof IOException) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Removes the uploaded receipt from the cache directory once the server accepts the expense,
     * printing the path when the delete succeeds.
     */
    public void deleteSavedImages() {
        File file = new File(receiptImageFile.toString());

        if (file.exists()) {
            if (file.delete()) {
                System.out.println("file Deleted :" + receiptImageFile);
            }
        }
    }
}
