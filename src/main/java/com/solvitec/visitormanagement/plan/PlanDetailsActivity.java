/*
 * Shows one plan's details. onCreate binds the views and reads the session values and the SOURCE
 * and SLUG intent extras, then requests the plan by slug. The asynchronous response callback
 * passes the body to setData. setData fills the text views, picks a header image, builds the
 * credit and coupon rows and may set up the timings list. The callback then applies the timings
 * section again itself. The country code read in initViews is needed later by setData, so
 * initViews runs before the request. A scroll listener on the app bar fades a scrim view as the
 * header moves up.
 */
package com.solvitec.visitormanagement.plan;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.solvitec.visitormanagement.ApiRequests;
import com.solvitec.visitormanagement.BaseActivity;
import com.solvitec.visitormanagement.R;
import com.solvitec.visitormanagement.RestClient;
import com.solvitec.visitormanagement.UserSessions;
import com.solvitec.visitormanagement.helper.NumberFormatter;
import com.solvitec.visitormanagement.session.FeatureSession;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PlanDetailsActivity extends BaseActivity {

    TextView tv_name, tv_description, tv_price, tv_duration, tv_capacity, tv_address, tv_resource_types;
    ImageView header_imageView;
    RecyclerView recyclerView, recyclerViewTimings;
    String locationName;
    private Context context;
    private Toolbar toolbar;
    View loadingOverlay;
    ProgressBar progressBar;
    View contentScrim_view;
    /**
     * source decides whether setData fills the timings list; planSlug starts as the SLUG extra
     * that names the plan to request.
     */
    String token, countryCode, planSlug, source;
    /**
     * Receives one entry per credit pack and then one per coupon in setData; entries are appended
     * after whatever the list already holds.
     */
    ArrayList<CreditsModel> modelArrayList = new ArrayList<>();
    private LinearLayout timings_linear_layout;
    /**
     * Reassigned in onResponse from each successful body, so it holds the timings of the last
     * response received.
     */
    private ArrayList<PlansModel.Timings> plansTimingsArrayList = new ArrayList<>();
    private String locationSlug;
    FeatureSession featureSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_detail);
        context = this;
        // initViews has to come first: it binds the views and sets countryCode, and the response
        // callback uses both.
        initViews();

        source = getIntent().getStringExtra("SOURCE");
        planSlug = getIntent().getStringExtra("SLUG");
        // The request runs asynchronously and Retrofit on Android delivers its callback later on
        // the main thread, so the layout managers set just below are in place before setData
        // attaches any adapter.
        getSinglePlans(planSlug);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerViewTimings.setLayoutManager(new LinearLayoutManager(this));

    }

    /**
     * Binds the views and wires the back arrow to finish(). It gives the collapsing toolbar no
     * title and reads the auth token and country code from the two session stores.
     */
    private void initViews() {
        header_imageView = findViewById(R.id.header_imageView);
        tv_name = findViewById(R.id.tv_name);
        tv_address = findViewById(R.id.tv_address);
        tv_description = findViewById(R.id.tv_description);
        tv_price = findViewById(R.id.tv_price);
        tv_duration = findViewById(R.id.tv_duration);
        tv_resource_types = findViewById(R.id.tv_resource_types);
        tv_capacity = findViewById(R.id.tv_capacity);
        recyclerView = findViewById(R.id.recyclerView);
        timings_linear_layout = findViewById(R.id.timings_linear_layout);
        recyclerViewTimings = findViewById(R.id.recyclerViewTimings);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_black);
        toolbar.setNavigationOnClickListener(view -> finish());

        loadingOverlay = findViewById(R.id.vieww);
        progressBar = findViewById(R.id.pb);
        final CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar);
        collapsingToolbarLayout.setTitleEnabled(false);
        collapsingToolbarLayout.setTitle("");
        UserSessions session = new UserSessions(this);
        HashMap<String, String> user = session.getUserDetails();
        String authToken = user.get("key");
        // String concatenation turns a missing "key" entry into the text "Token null" rather than
        // failing.
        token = "Token " + authToken;

        AppBarLayout appBarLayout = findViewById(R.id.appbar);

        contentScrim_view = findViewById(R.id.contentScrim_view);
        appBarLayout.addOnOffsetChangedListener((appBarLayout1, verticalOffset) -> {
            // getY() is a float, so this is float division. For example, a Y of -150 with a scroll
            // range of 300 gives -0.5 * 255 = -127.5, which the cast truncates to -127.
            int alpha = (int) (((appBarLayout1.getY() / (appBarLayout1.getTotalScrollRange()))) * 255);
            // Negating gives a positive alpha (127 in the example), so the scrim grows more opaque
            // the further the bar has moved up; a bar at Y 0 leaves it fully transparent. The view
            // needs a background drawable, since getBackground() is used without a null check.
            contentScrim_view.getBackground().setAlpha(alpha * -1);
        });

        featureSession = new FeatureSession(this);
        HashMap<String, String> countryCodeSession = featureSession.getUserDetails();
        // Kept for setData, which passes it to NumberFormatter along with the price.
        countryCode = countryCodeSession.get("country_code");

    }

    /**
     * Fills the screen from one plan response. It expects location, resource type and their photo
     * and set lists to be present, since each is dereferenced without a null check.
     */
    private void setData(PlansModel.planResults model) {

        // The response has arrived, so the loading overlay and spinner are hidden. A failed
        // request hides them in onFailure.
        loadingOverlay.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        // The slugs from the response overwrite the fields, so planSlug afterwards holds the
        // server's slug rather than the intent extra.
        locationSlug = model.getLocation().getSlug();
        planSlug = model.getSlug();

        tv_name.setText(model.getName());
        locationName = model.getLocation().getName();

        // Only an exactly empty description hides the view; null does not equal "" here, so a null
        // description takes the setText branch.
        if (!Objects.equals(model.getDescription(), "")) {
            tv_description.setText(model.getDescription());
        } else {
            tv_description.setVisibility(View.GONE);
        }
        NumberFormatter formatter = new NumberFormatter();
        String price = formatter.formattedPrice(model.getPrice(), countryCode);
        tv_price.setText(price);

        // Period and unit are joined with a space, e.g. 3 and "months" give "3 months".
        String access_unit = model.getAccessPeriod() + " " + model.getPlanDurationUnit();

        // With partial access the text becomes, e.g., "2 days<b> out of </b>3 months", parsed by
        // Html.fromHtml so only "out of" shows in bold.
        if (model.isPartialAccess()) {
            String partialAccessPeriod = model.getPartialAccessPeriod() + " " + model.getPartialAccessPeriodUnit();
            String completePeriod = partialAccessPeriod + "<b> out of </b>" + access_unit;
            tv_duration.setText(Html.fromHtml(completePeriod));
        } else {
            tv_duration.setText(access_unit);
        }

        tv_resource_types.setText(model.getResourceTypesInPlans().getResourceName());
        String cap = "Each unit seats total " + model.getResourceTypesInPlans().getCapacity() + " number of people";
        tv_capacity.setText(cap);
        tv_address.setText(model.getLocation().getName());

        // The first resource-type photo takes priority and the first location photo is the
        // fallback; with both lists empty the header image is left unset.
        if (model.getResourceTypesInPlans().getCouponsPhotosList().size() != 0) {
            String url = model.getResourceTypesInPlans().getCouponsPhotosList().get(0).getUrl();
            if (context != null)
                Glide.with(this).load(url).into(header_imageView);
        } else if (model.getLocation().getPhotos().size() != 0) {
            Glide.with(this).load(model.getLocation().getPhotos().get(0).getUrl()).into(header_imageView);
        }

        // Credit packs are added before coupons, so they come first in modelArrayList; the markers
        // "0" and "1" match the cases PlanDetailsAdapter.bindData switches on.
        if (model.getPlanCreditPackSetArrayList().size() != 0) {
            for (int i = 0; i < model.getPlanCreditPackSetArrayList().size(); i++) {
                CreditsModel creditsModel = new CreditsModel();
                creditsModel.setName(model.getPlanCreditPackSetArrayList().get(i).getCreditsPack().getServices().getServiceName());
                creditsModel.setCredits(model.getPlanCreditPackSetArrayList().get(i).getCreditsPack().getNumCredits());
                creditsModel.setValidityInDays(model.getPlanCreditPackSetArrayList().get(i).getCreditsPack().getValidityInDays());
                creditsModel.setDiffrentiatingValueForCouponsAndCredits("0");
                // quantity arrives as a String; Integer.valueOf throws NumberFormatException for
                // null or non-numeric text, which would stop setData here.
                creditsModel.setQuantity(Integer.valueOf(model.getPlanCreditPackSetArrayList().get(i).quantity));
                modelArrayList.add(creditsModel);
            }
        }
        if (model.getPlanCouponSetArrayList().size() != 0) {
            for (int i = 0; i < model.getPlanCouponSetArrayList().size(); i++) {
                CreditsModel creditsModel = new CreditsModel();
                creditsModel.setName(model.getPlanCouponSetArrayList().get(i).getCoupons().getName());
                // For coupons, the credits slot carries the access period and the validity slot
                // carries the period unit, so the row reads as a number of periods rather than
                // days.
                creditsModel.setCredits(model.getPlanCouponSetArrayList().get(i).getCoupons().getAccessPeriod());
                creditsModel.setValidityInDays(model.getPlanCouponSetArrayList().get(i).getCoupons().getAccessPeriodUnit());
                creditsModel.setDiffrentiatingValueForCouponsAndCredits("1");
                creditsModel.setQuantity(Integer.valueOf(model.getPlanCouponSetArrayList().get(i).quantity));
                modelArrayList.add(creditsModel);
            }
        }
        PlanDetailAdapter planDetailAdapter = new PlanDetailAdapter(model);
        recyclerView.setAdapter(planDetailAdapter);

        // With SOURCE equal to "GLANCE" this block is skipped, and the timings section keeps its
        // layout state until onResponse sets it after setData returns.
        if (!Objects.equals(source, "GLANCE")) {
            if (model.getTimingsArrayList().size() == 0) {
                timings_linear_layout.setVisibility(View.GONE);
            } else {
                timings_linear_layout.setVisibility(View.VISIBLE);
                PlansTimingsAdapter plansTimingsAdapter = new PlansTimingsAdapter(model.getTimingsArrayList());
                recyclerViewTimings.setAdapter(plansTimingsAdapter);
            }
        }
    }

    /**
     * Builds the URL from the inherited baseURL. For example, slug "day-pass" gives baseURL +
     * "plans/day-pass/?source=app", and a null slug becomes the path segment "null".
     */
    private void getSinglePlans(String slug) {
        String url = baseURL + "plans/" + slug + "/?source=app";

        ApiRequests apiRequests = RestClient.getClient(this).create(ApiRequests.class);
        Call<PlansModel.planResults> call = apiRequests.getSinglePlanDetails(url);

        call.enqueue(new Callback<PlansModel.planResults>() {
            @Override
            public void onResponse(Call<PlansModel.planResults> call, Response<PlansModel.planResults> response) {
                // A non-successful status or a null body ends here without touching any view, so
                // the loading overlay stays visible.
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        plansTimingsArrayList = response.body().getTimingsArrayList();
                        setData(response.body());
                        // This runs after setData whatever SOURCE was, so the visibility and
                        // adapter set here are what the timings section ends with.
                        if (plansTimingsArrayList.size() == 0) {
                            timings_linear_layout.setVisibility(View.GONE);
                        } else {
                            timings_linear_layout.setVisibility(View.VISIBLE);
                            PlansTimingsAdapter plansTimingsAdapter = new PlansTimingsAdapter(plansTimingsArrayList);
                            recyclerViewTimings.setAdapter(plansTimingsAdapter);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<PlansModel.planResults> call, Throwable t) {
                // A failure cancels the call and hides the loading views. Nothing is retried, and a
                // network failure shows the offline message.
                call.cancel();
                loadingOverlay.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                // Other throwables, such as a body that fails to convert, only hide the loading
                // views and show no message.
                if (t instanceof IOException) {
                    customToast.createToast("The internet connection appears to be offline.");
                }
            }
        });

    }
}
