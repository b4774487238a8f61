/*
 * RecyclerView adapter that lists plans as cards. Each card shows the name, a price formatted for
 * the user's country code, a duration line, an optional description and the first resource-type
 * photo, or a placeholder when there is none. Each holder reads the country code from
 * FeatureSession once, when it is created, and reuses it for every bind. Tapping a card starts
 * PlanDetailsActivity with SOURCE set to "PLAN" and the plan's slug.
 */
package com.solvitec.visitormanagement.plan;

import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.solvitec.visitormanagement.R;
import com.solvitec.visitormanagement.helper.NumberFormatter;
import com.solvitec.visitormanagement.session.FeatureSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class ViewPlansAdapter extends RecyclerView.Adapter<ViewPlansAdapter.MyViewHolder> {

    /**
     * Held by reference, so changes to the caller's list need a notify call before they show.
     */
    private ArrayList<PlanModel.planResults> mList;

    public ViewPlansAdapter(ArrayList<PlanModel.planResults> mList) {
        this.mList = mList;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_plan_row_layout, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        PlanModel.planResults model = mList.get(position);
        holder.bindData(model);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tvPlanName, tvPlanPrice, tvPlanDuration, tvDescription;
        ImageView ivIconPlan;
        NumberFormatter numberFormatter;
        FeatureSession featureSession;
        String countryCode;

        /**
         * Each new holder builds its own formatter and session reader, so a country code that
         * changes later only reaches holders created afterwards.
         */
        public MyViewHolder(View view) {
            super(view);
            tvPlanName = view.findViewById(R.id.tv_plan_name);
            tvPlanPrice = view.findViewById(R.id.tv_plan_price);
            tvPlanDuration = view.findViewById(R.id.tv_plan_duration);
            tvDescription = view.findViewById(R.id.tv_description);
            ivIconPlan = view.findViewById(R.id.iv_icon_team1);
            numberFormatter = new NumberFormatter();
            featureSession = new FeatureSession(view.getContext());
            HashMap<String, String> userDetails = featureSession.getUserDetails();
            // This is null when the session map has no "country_code" entry; it is passed on to
            // formattedPrice as it is.
            countryCode = userDetails.get("country_code");

            // setClipToOutline exists only from API 21, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                ivIconPlan.setClipToOutline(true);
        }

        //here we are passing all the required data to the UI i.e our ViewPlans Screen UI
        private void bindData(PlanModel.planResults plansModels) {
            tvPlanName.setText(plansModels.getName()); //setting plan name to UI  here
            String strPrice = plansModels.getPrice(); //getting the plan price
            tvPlanPrice.setText(numberFormatter.formattedPrice(strPrice, countryCode)); //formatting the price according to user's currency/country code
            // String concatenation turns a null duration into the text "Duration: null".
            String strDuration = "Duration: " + plansModels.getDuration();
            tvPlanDuration.setText(strDuration); //setting duration to the UI
            // Hides the description for an empty string, the literal text "null", or a real null;
            // Objects.equals lets the null case be checked without throwing.
            if (Objects.equals(plansModels.getDescription(), "") || Objects.equals(plansModels.getDescription(), "null") || Objects.equals(plansModels.getDescription(), null)) {
                tvDescription.setVisibility(View.GONE);
            } else {
                tvDescription.setVisibility(View.VISIBLE);
                tvDescription.setText(plansModels.getDescription()); //setting description of given plan
            }

            //checking whether images are there or not
            if (plansModels.getResourceTypesInPlans().getCouponsPhotosList().size() != 0) {
                String url = plansModels.getResourceTypesInPlans().getCouponsPhotosList().get(0).getUrl(); //getting the required url of the image
                Glide.with(itemView.getContext()).load(url).into(ivIconPlan);
            } else
                ivIconPlan.setImageResource(R.drawable.placeholder);

            // Set again on every bind, so a recycled holder opens the slug of the plan it
            // currently shows.
            itemView.setOnClickListener(v -> {
                Intent intent = new Intent(itemView.getContext(), PlanDetailsActivity.class);
                intent.putExtra("SOURCE", "PLAN");
                intent.putExtra("SLUG", plansModels.getSlug());
                itemView.getContext().startActivity(intent);
            });
        }
    }
}
