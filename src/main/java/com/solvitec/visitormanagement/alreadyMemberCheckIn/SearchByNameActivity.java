/*
 * Shows a search screen that fetches the guest list from the server once in onCreate and then
 * filters it locally on every edit of the search field. Results appear only once the typed text
 * has at least two characters. Focusing the field slides the search card up by 140 sp and widens
 * it. Tapping the root layout while the field is focused reverses that, clears the text and hides
 * the keyboard. Tapping a result opens NewGuestFormActivity with that guest. The network callback
 * and search share alreadyCheckedInMemberList, so typing before the response arrives filters an
 * empty list.
 */
package com.solvitec.visitormanagement.alreadyMemberCheckIn;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
 * Implements the adapter's click listener so that each adapter built here, which receives this
 * activity, reports row taps to onItemClickListenerInAdapter.
 */
public class SearchByNameActivity extends AppCompatActivity implements AlreadyCheckedInMembersAdapter.OnItemViewClickListener {
    RelativeLayout rootLayout;
    MaterialEditText metSearch;
    String baseURL, token;
    CustomToast customToast;
    Toolbar toolbar;
    InputMethodManager inputMethodManager;
    RecyclerView recyclerView;
    AlreadyCheckedInMembersAdapter alreadyCheckedInMembersAdapter;
    /**
     * Starts empty so that search works before the response arrives, and is replaced as a whole by
     * the response list rather than filled in place.
     */
    ArrayList<AlreadyCheckedInMembersModel.Guest> alreadyCheckedInMemberList = new ArrayList<>();
    /**
     * Target horizontal scale for the search card while focused: 1.04 on xlarge screens in
     * landscape, 1.08 otherwise.
     */
    private float transitionValue;
    /**
     * Records that the card is in its raised state, so a root-layout tap reverses the animation
     * only after a focus gain and not on every tap.
     */
    private boolean hasFocusOnEditText = false;
    CardView searchViewCardView;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Lock portrait orientation on normal size screens
        if (Objects.equals(CheckScreenSize.getSizeName(this), "normal")) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_search_by_name);
        // Must follow setContentView because it looks views up in the inflated layout, and must
        // precede the listener setup below, which uses those fields.
        initViews();
        toolbar.setNavigationOnClickListener(view -> finish());
        int orientation = getResources().getConfiguration().orientation;
        if (CheckScreenSize.getSizeName(this).equals("xlarge") && orientation == Configuration.ORIENTATION_LANDSCAPE) {
            transitionValue = 1.04f;
        } else {
            transitionValue = 1.08f;
        }
        // Converts 140 sp to pixels for this display; with a scaled density of 2.0 this gives 280
        // px, the distance the card slides up.
        final float spacingSearchBar = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 140, getResources().getDisplayMetrics());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The request is asynchronous, so the list is hidden right away and stays hidden even
        // after the callback sets an adapter, until search shows it.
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
                // Runs on every edit, including the setText("") in the root click handler, which
                // therefore also hides the list.
                search(text);
            }
        });

        rootLayout.setOnClickListener(view -> {
            if (hasFocusOnEditText) {
                // Hides the keyboard and clears focus before the text is cleared; the focus
                // listener ignores focus loss, so the reverse animation runs only here.
                inputMethodManager.hideSoftInputFromWindow(rootLayout.getWindowToken(), 0);
                metSearch.clearFocus();
                metSearch.setText("");
                // Slides the card from -spacingSearchBar back to 0 and scales it from 1.06 to 1
                // over the same 400 ms as the focus animation.
                ObjectAnimator.ofFloat(searchViewCardView, "translationY", -spacingSearchBar, 0).setDuration(400).start();
                ObjectAnimator.ofFloat(searchViewCardView, "scaleX", 1.06f, 1f).setDuration(400).start();
                hasFocusOnEditText = false;
                searchViewCardView.setElevation(10);
            }
        });
        metSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Only gaining focus is animated; losing focus leaves the card raised until the
                // root layout is tapped.
                if (hasFocus) {
                    ObjectAnimator.ofFloat(searchViewCardView, "translationY", 0, -spacingSearchBar).setDuration(400).start();
                    // Given a single value, ObjectAnimator animates scaleX from its current value
                    // to transitionValue.
                    ObjectAnimator.ofFloat(searchViewCardView, "scaleX", transitionValue).setDuration(400).start();
                    hasFocusOnEditText = true;
                    searchViewCardView.setElevation(0);
                }
            }
        });
    }

    /**
     * Requests the guest list from baseURL + "guests/", using the token built in initViews. Full
     * request and response bodies are logged in debug builds only.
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
        // token stays null if no session key was stored, and is passed as is.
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
                        alreadyCheckedInMembersAdapter = new AlreadyCheckedInMembersAdapter(alreadyCheckedInMemberList, SearchByNameActivity.this);
                        recyclerView.setAdapter(alreadyCheckedInMembersAdapter);
                    }
                } else {
                    try {
                        // Reads the error body as JSON and shows its "detail" string; a body that
                        // is not JSON or has no "detail" only prints a stack trace.
                        JSONObject object = new JSONObject(response.errorBody().string());
                        customToast.createToast(object.getString("detail"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<AlreadyCheckedInMembersModel> call, Throwable t) {
                // Only IOExceptions, such as a lost connection, produce a toast; other failures
                // pass silently.
                if (t instanceof IOException) {
                    customToast.createToast("The internet connection appears to be offline.");
                }
            }
        });
    }

    private void initViews() {
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        baseURL = new URLClass(this).appUrl();
        String key = new UserSessions(this).getUserDetails().get("key");
        // With no stored key the token is left null instead of becoming "Token null".
        if (key != null) {
            token = "Token " + key;
        }
        customToast = new CustomToast(this);
        recyclerView = findViewById(R.id.recyclerView);
        metSearch = findViewById(R.id.met_search_guest);
        searchViewCardView = findViewById(R.id.card_view_search);
        rootLayout = findViewById(R.id.constraint_l1);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_black);
        toolbar.setTitle("Visiting again?");
    }

    @Override
    public void onItemClickListenerInAdapter(AlreadyCheckedInMembersModel.Guest model) {
        //open the new guest layout
        Intent newIntent = new Intent(SearchByNameActivity.this, NewGuestFormActivity.class);
        // The receiver gets the source tag plus the guest under "MODEL" inside the "BUNDLE" extra;
        // putSerializable requires Guest to be Serializable.
        newIntent.putExtra("SOURCE", "ALREADY_CHECKED_IN_MEMBERS");
        Bundle bundle = new Bundle();
        bundle.putSerializable("MODEL", model);
        newIntent.putExtra("BUNDLE", bundle);
        startActivity(newIntent);
        // Runs after startActivity, using this screen's root window token.
        hideKeyboard();
    }

    private void hideKeyboard() {
        // Any exception while hiding the keyboard is only printed.
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(rootLayout.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Case-sensitive prefix match. Name and email are compared with the trimmed text, but mobile
     * with the raw text, so leading spaces count there. A missing name or email never matches. If
     * an exception is thrown, the loop stops and the guests matched so far are kept.
     */
    private void search(String text) {
        ArrayList<AlreadyCheckedInMembersModel.Guest> tempArray = new ArrayList<>();
        try {
            for (AlreadyCheckedInMembersModel.Guest model : alreadyCheckedInMemberList) {
                String mName = model.getName();
                String mEmail = model.getEmail();
                String mMobile = model.getMobile();
                //mobile may be null, so it is only matched when present
                if (mMobile != null) {
                    // For example, the text "98" matches a guest whose mobile is "9876543210", and
                    // "Jo" matches the name "John" but not "john".
                    if ((mName != null && mName.startsWith(text.trim())) || (mEmail != null && mEmail.startsWith(text.trim())) || mMobile.startsWith(text)) {
                        tempArray.add(model);
                    }
                } else {
                    if ((mName != null && mName.startsWith(text.trim())) || (mEmail != null && mEmail.startsWith(text.trim()))) {
                        tempArray.add(model);
                    }
                }
            }
        } catch (Exception ne) {
            ne.printStackTrace();
        }
        // The threshold counts the raw text, so " J" (length 2) shows the list even though name
        // and email are matched against the trimmed "J".
        if (text.length() >= 2) {
            recyclerView.setVisibility(View.VISIBLE);
            // A new adapter is built on every qualifying keystroke, and setFilter then receives
            // the same list.
            alreadyCheckedInMembersAdapter = new AlreadyCheckedInMembersAdapter(tempArray, this);
            recyclerView.setAdapter(alreadyCheckedInMembersAdapter);
            alreadyCheckedInMembersAdapter.setFilter(tempArray);
            if (tempArray.isEmpty()) {
                // The toast repeats on every keystroke that leaves no matches.
                customToast.createToast("No result found");
            }
        } else {
            recyclerView.setVisibility(View.GONE);
        }
    }
}
