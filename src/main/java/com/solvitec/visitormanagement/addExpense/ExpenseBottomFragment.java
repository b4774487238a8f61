/*
 * A bottom sheet that lists either staff members or expense categories, chosen by the "SOURCE"
 * argument, loaded from the server into a RecyclerView. onCreate reads the source; onCreateView
 * runs init for views and session values, picks the URL and starts an async GET. The response rows
 * become StaffMemberModel items, and the adapter, built inside the callback, tags each tapped
 * row's Bundle with SOURCE. sendBackResult then passes that Bundle to the host activity through
 * PassSelectedItem and closes the sheet.
 */
package com.solvitec.visitormanagement.addExpense;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solvitec.visitormanagement.ApiRequests;
import com.solvitec.visitormanagement.BuildConfig;
import com.solvitec.visitormanagement.R;
import com.solvitec.visitormanagement.UserSessions;
import com.solvitec.visitormanagement.helper.CustomToast;
import com.solvitec.visitormanagement.helper.URLClass;
import com.solvitec.visitormanagement.newHome.CustomBottomSheetFrag;
import com.solvitec.visitormanagement.session.LocationSessions;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ExpenseBottomFragment extends BottomSheetDialogFragment {

    /**
     * "STAFF" selects the staff list; any other value, including null, selects expense categories.
     */
    String source;

    /**
     * Rows are appended as they are parsed; each sheet is a new fragment, so the list starts empty
     * on every open.
     */
    List<StaffMemberModel> staffMemberModelList = new ArrayList<>();

    TextView tvSelectLocation;

    RecyclerView recyclerView;

    String token, baseURL, locationSlug;
    StaffMemberAdapter adapter;
    CustomToast customToast;
    ProgressBar progressBar;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            source = getArguments().getString("SOURCE");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Uses the dialog class from CustomBottomSheetFrag instead of the default bottom sheet
        // dialog, keeping the fragment's theme.
        return new CustomBottomSheetFrag.CustomBottomSheet(getContext(), getTheme());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_expense_bottom, container, false);
        init(view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        String listUrl = "";

        // Staff requests ask only for enabled members through the status query.
        if (Objects.equals(source, "STAFF")) {
           listUrl = baseURL + "staff/?status=enabled";
           tvSelectLocation.setText("Select Staff Member");
            getAllExpenses(listUrl, source);
        } else {
            tvSelectLocation.setText("Select Expense Type");
            listUrl = baseURL + "core/expense-categories/";
            getAllExpenses(listUrl, source);
        }
        return view;
    }

    /**
     * Despite its name, this loads whichever list url points to; source decides whether an email
     * is read per row and which SOURCE the tapped Bundle carries.
     */
    private void getAllExpenses(String url, String source) {

        Retrofit retrofit = new Retrofit.Builder().baseUrl(url).addConverterFactory(GsonConverterFactory.create()).client(new okhttp3.OkHttpClient.Builder().addInterceptor(new HttpLoggingInterceptor().setLevel(BuildConfig.DEBUG ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE)).build()).build();

        ApiRequests apiRequests = retrofit.create(ApiRequests.class);

        Call<ResponseBody> responseBodyCall = apiRequests.universalGet(token);

        responseBodyCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The body must be a JSON object with a "results" array; each row supplies "name"
                // and "id", plus "email" for staff. A JSONException stops parsing at that row, and
                // the rows parsed before it are still shown.
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        // The spinner is hidden only on a success response with a body.
                        progressBar.setVisibility(View.GONE);
                        String myresponse = response.body().string();
                        JSONObject jsonObject = new JSONObject(myresponse);
                        JSONArray jsonArray = jsonObject.getJSONArray("results");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject result = jsonArray.getJSONObject(i);
                            StaffMemberModel staffMemberModel = new StaffMemberModel();
                            staffMemberModel.setName(result.getString("name"));
                            staffMemberModel.setId(result.getString("id"));
                            if (Objects.equals(source, "STAFF")) {
                                staffMemberModel.setEmail(result.getString("email"));
                            }
                            staffMemberModelList.add(staffMemberModel);
                        }
                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                    }
                    // The adapter is created only after parsing, so rows appear once the whole
                    // response is handled.
                    adapter = new StaffMemberAdapter(staffMemberModelList, source, bundle -> {
                        // SOURCE lets TappedItem in the host tell which picker answered.
                        if (Objects.equals(source, "STAFF")) {
                            bundle.putString("SOURCE", "STAFF");
                        } else {
                            bundle.putString("SOURCE", "EXPENSE");
                        }
                        sendBackResult(bundle);
                    });
                    recyclerView.setAdapter(adapter);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });

    }

    /**
     * Must run before the request starts, because onCreateView builds the URL from baseURL and the
     * request sends token.
     */
    private void init(View view) {

        UserSessions userSessions = new UserSessions(getContext());
        HashMap<String, String> user = userSessions.getUserDetails();
        String userToken = user.get("key");
        if (userToken != null) {
            this.token = "Token " + userToken;
        }

        tvSelectLocation = view.findViewById(R.id.tv_select_location);

        recyclerView = view.findViewById(R.id.recyclerView);

        progressBar = view.findViewById(R.id.progress_bar);

        customToast = new CustomToast(getContext());

        baseURL = new URLClass(getContext()).appUrl();

        LocationSessions locationSessions = new LocationSessions(getContext());
        HashMap<String, String> userLocation = locationSessions.getLocationDetails();
        locationSlug = userLocation.get("slug");
    }


    /**
     * Casts the host activity to PassSelectedItem, delivers the Bundle and closes the sheet. If
     * the host is null or does not implement the interface, the exception is caught and printed,
     * and the sheet stays open.
     */
    void sendBackResult(Bundle result) {
        PassSelectedItem passSelectedItem;
        try {
            passSelectedItem = (PassSelectedItem) getActivity();
            passSelectedItem.TappedItem(result);
            dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * AddExpenseActivity implements this interface to receive the tapped row's Bundle.
     */
    interface PassSelectedItem {
        void TappedItem(Bundle result);
    }
}
