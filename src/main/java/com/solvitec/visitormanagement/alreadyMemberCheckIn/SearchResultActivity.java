/*
 * Shows a guest passed in the intent, with name, email and photo, plus a hidden search panel that
 * filters a guest list fetched once from the server. Tapping the search row reveals an overlay and
 * slides the panel in, opens the keyboard and focuses the field. Tapping the overlay or the close
 * text hides the panel and the overlay again. Tapping the photo area or a search result opens
 * NewGuestFormActivity with that guest, and the retake and back controls close this screen. The
 * network callback and search share alreadyCheckedInMemberList, so searching before the response
 * filters an empty list.
 */
package com.solvitec.visitormanagement.alreadyMemberCheckIn;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.solvitec.visitormanagement.ApiRequests;
import com.solvitec.visitormanagement.BuildConfig;
import com.solvitec.visitormanagement.R;
import com.solvitec.visitormanagement.UserSessions;
import com.solvitec.visitormanagement.helper.CheckScreenSize;
import com.solvitec.visitormanagement.helper.CustomToast;
import com.solvitec.visitormanagement.helper.URLClass;
import com.solvitec.visitormanagement.newGuest.NewGuestFormActivity;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Implements the adapter's click listener so result rows call back into
 * onItemClickListenerInAdapter.
 */
public class SearchResultActivity extends AppCompatActivity implements AlreadyCheckedInMembersAdapter.OnItemViewClickListener {
    MaterialEditText metSearch;
    String baseURL, token;
    CustomToast customToast;
    /**
     * Guest received from the launching intent; the photo-area click forwards this guest and not a
     * search result.
     */
    AlreadyCheckedInMembersModel.Guest model;
    InputMethodManager inputMethodManager;
    RecyclerView recyclerView;
    AlreadyCheckedInMembersAdapter alreadyCheckedInMembersAdapter;
    ArrayList<AlreadyCheckedInMembersModel.Guest> alreadyCheckedInMemberList = new ArrayList<>();
    RelativeLayout searchContentLayout, rootLayout;
    TextView tvClose, tv_user_email, tv_user_name, tvRetake;
    LinearLayout search_by_name_linear_layout;
    ImageView iv_static_search, iv_user, icArrowBack;
    /**
     * The initial empty bundle is replaced in onCreate by the intent's "BUNDLE" extra.
     */
    Bundle bundleFromPreviousActivity = new Bundle();
    View overlay_view;
    ConstraintLayout userPhotolayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Lock portrait orientation on normal size screens
        if (Objects.equals(CheckScreenSize.getSizeName(this), "normal")) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // SDK_INT greater than M means API 24 and up get the light status bar flag for dark icons;
        // API 21 to 23, including M itself, get a fixed status bar color instead.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorStatusBarColorBelowMarshmallow));
        }
        setContentView(R.layout.activity_search_result);
        // init must run after setContentView, since the code below uses the views it looks up.
        init();
        if (getIntent() != null) {
            // Requires the launching intent to carry a "BUNDLE" extra holding a Guest under
            // "MODEL"; the next lines read it without a null check.
            bundleFromPreviousActivity = getIntent().getBundleExtra("BUNDLE");
            model = (AlreadyCheckedInMembersModel.Guest) bundleFromPreviousActivity.getSerializable("MODEL");
            tv_user_name.setText(model.getName());
            tv_user_email.setText(model.getEmail());
            String imageUrl = model.getPhoto();
            // Without a photo URL, iv_user keeps whatever the layout gives it.
            if (imageUrl != null)
                Glide.with(this).load(imageUrl).into(iv_user);
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Asynchronous fetch; the list is hidden right away and shown only by search.
        getAlreadyCheckedInMembers();
        recyclerView.setVisibility(View.GONE);
        metSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString();
                // Runs on every edit, so the list follows each keystroke.
                search(text);
            }
        });
        overlay_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("rooot", "clicked");
                // The overlay acts as a tap-outside dismiss: it hides the panel and keyboard but
                // keeps the typed text and results.
                searchContentLayout.setVisibility(View.GONE);
                overlay_view.setVisibility(View.GONE);
                inputMethodManager.hideSoftInputFromWindow(rootLayout.getWindowToken(), 0);
            }
        });
        search_by_name_linear_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                overlay_view.setVisibility(View.VISIBLE);
                Animation anim;
                AnimationSet mAnimationSet = new AnimationSet(true);
                // Moves the panel's children on Y from -100% of their own height to 0, so they
                // slide down into place.
                anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
                anim.setDuration(500);
                mAnimationSet.addAnimation(anim);
                // A delay of 0.15 staggers the children, each starting 0.15 × 500 = 75 ms after
                // the previous one.
                LayoutAnimationController controller = new LayoutAnimationController(mAnimationSet, 0.15f);
                searchContentLayout.setLayoutAnimation(controller);
                searchContentLayout.setVisibility(View.VISIBLE);
                // toggleSoftInputFromWindow flips the keyboard state, so it shows the keyboard
                // only if it is currently hidden.
                inputMethodManager.toggleSoftInputFromWindow(searchContentLayout.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                metSearch.requestFocus();
            }
        });
        // Closes the panel the same way the overlay tap does.
        tvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchContentLayout.setVisibility(View.GONE);
                overlay_view.setVisibility(View.GONE);
                inputMethodManager.hideSoftInputFromWindow(rootLayout.getWindowToken(), 0);
            }
        });
        // Opens the form with the guest from the intent, using the same extras as a tapped search
        // result.
        userPhotolayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //open the new guest layout
                Intent newIntent = new Intent(SearchResultActivity.this, NewGuestFormActivity.class);
                newIntent.putExtra("SOURCE", "ALREADY_CHECKED_IN_MEMBERS");
                Bundle bundle = new Bundle();
                bundle.putSerializable("MODEL", model);
                newIntent.putExtra("BUNDLE", bundle);
                startActivity(newIntent);
                hideKeyboard();
            }
        });
        // Both retake and the back icon only finish, returning to the previous screen.
        tvRetake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        icArrowBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void init() {
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        icArrowBack = findViewById(R.id.ic_back);
        // Tints the back icon black; the search icon below gets the same tint.
        icArrowBack.setColorFilter(getResources().getColor(R.color.colorBlack), PorterDuff.Mode.SRC_IN);
        baseURL = new URLClass(this).appUrl();
        String key = new UserSessions(this).getUserDetails().get("key");
        // With no stored key the token stays null and is still passed to the request.
        if (key != null) {
            token = "Token " + key;
        }
        customToast = new CustomToast(this);
        tvClose = findViewById(R.id.textview_close_icon);
        searchContentLayout = findViewById(R.id.search_content_layout);
        recyclerView = findViewById(R.id.recyclerView);
        metSearch = findViewById(R.id.met_search_guest);
        overlay_view = findViewById(R.id.overlay_view);
        search_by_name_linear_layout = findViewById(R.id.search_by_name_linear_layout);
        rootLayout = findViewById(R.id.constraint_l1);
        tv_user_email = findViewById(R.id.textview_email);
        tv_user_name = findViewById(R.id.textview_name);
        iv_user = findViewById(R.id.iv_user);
        tvRetake = findViewById(R.id.tv_retake);
        iv_static_search = findViewById(R.id.iv_static_search);
        iv_static_search.setColorFilter(getResources().getColor(R.color.colorBlack), PorterDuff.Mode.SRC_IN);
        userPhotolayout = findViewById(R.id.photo_layout);
    }

    /**
     * Case-insensitive substring match on name and email only; mobile is not searched, and a
     * missing name or email is searched as empty text. For example, "ann" matches "Joanne".
     * Lowercasing uses the default locale.
     */
    private void search(String text) {
        // Lowercasing happens before the length check, which sees the same length as the typed
        // text.
        text = text.toLowerCase();
        ArrayList<AlreadyCheckedInMembersModel.Guest> tempArray = new ArrayList<>();
        for (AlreadyCheckedInMembersModel.Guest model : alreadyCheckedInMemberList) {
            String mName = model.getName() == null ? "" : model.getName().toLowerCase();
            String mEmail = model.getEmail() == null ? "" : model.getEmail().toLowerCase();
            // Empty text matches every guest because contains("") is true, but the list stays
            // hidden below two characters.
            if (mName.contains(text) || mEmail.contains(text)) {
                tempArray.add(model);
            }
        }
        // For example, "a" hides the list, while "an" shows every guest whose name or email
        // contains "an".
        if (text.length() >= 2) {
            recyclerView.setVisibility(View.VISIBLE);
            // A new adapter is built on every qualifying keystroke and receives the same list
            // through setFilter.
            alreadyCheckedInMembersAdapter = new AlreadyCheckedInMembersAdapter(tempArray, this);
            recyclerView.setAdapter(alreadyCheckedInMembersAdapter);
            alreadyCheckedInMembersAdapter.setFilter(tempArray);
            if (tempArray.isEmpty()) {
                // The toast repeats for each keystroke that leaves no matches.
                customToast.createToast("No result found");
            }
        } else {
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClickListenerInAdapter(AlreadyCheckedInMembersModel.Guest model) {
        //open the new guest layout
        Intent newIntent = new Intent(SearchResultActivity.this, NewGuestFormActivity.class);
        newIntent.putExtra("SOURCE", "ALREADY_CHECKED_IN_MEMBERS");
        Bundle bundle = new Bundle();
        bundle.putSerializable("MODEL", model);
        newIntent.putExtra("BUNDLE", bundle);
        startActivity(newIntent);
        hideKeyboard();
    }

    /**
     * Requests the guest list from baseURL + "guests/" with the token from init(), logging full
     * bodies in debug builds only.
     */
    private void getAlreadyCheckedInMembers() {
        String url = baseURL + "guests/";
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create())
                .client(new OkHttpClient.Builder().addInterceptor
                        (new HttpLoggingInterceptor().setLevel(BuildConfig.DEBUG ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE)).build())
                .build();
        ApiRequests request = retrofit.create(ApiRequests.class);
        // token may be null if no session key was stored.
        Call<AlreadyCheckedInMembersModel> alreadyCheckedInMembersCall = request.getAlreadtCheckedInMembers(token);
        alreadyCheckedInMembersCall.enqueue(new Callback<AlreadyCheckedInMembersModel>() {
            @Override
            public void onResponse(Call<AlreadyCheckedInMembersModel> call, Response<AlreadyCheckedInMembersModel> response) {
                if (response.isSuccessful()) {
                    AlreadyCheckedInMembersModel model = response.body();
                    // Replaces the shared list, so later searches filter the server result.
                    alreadyCheckedInMemberList = model.getResultsList();
                    if (alreadyCheckedInMemberList.size() > 0) {
                        // Sets an adapter even though the RecyclerView is hidden; the next search
                        // with two or more characters replaces it.
                        alreadyCheckedInMembersAdapter = new AlreadyCheckedInMembersAdapter(alreadyCheckedInMemberList, SearchResultActivity.this);
                        recyclerView.setAdapter(alreadyCheckedInMembersAdapter);
                    }
                } else {
                    try {
                        // Shows the error body's "detail" string; a body that is not JSON or has
                        // no "detail" only prints a stack trace.
                        JSONObject object = new JSONObject(response.errorBody().string());
                        customToast.createToast(object.getString("detail"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<AlreadyCheckedInMembersModel> call, Throwable t) {
                // Only IOExceptions produce a toast; other failures pass silently.
                if (t instanceof IOException) {
                    customToast.createToast("The internet connection appears to be offline.");
                }
            }
        });
    }

    private void hideKeyboard() {
        // Uses the root layout's window token; any exception is only printed.
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(rootLayout.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
