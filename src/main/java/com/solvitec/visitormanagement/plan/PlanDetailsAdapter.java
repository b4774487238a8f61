/*
 * Renders one text row per CreditsModel in a RecyclerView, using the row layout's single TextView.
 * bindData picks the wording from the item's marker string: "0" for credit packs, "1" for coupons,
 * and just the name otherwise. The list passed to the constructor is used as given.
 */
package com.solvitec.visitormanagement.plan;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solvitec.visitormanagement.R;

import java.util.ArrayList;

public class PlanDetailsAdapter extends RecyclerView.Adapter<PlanDetailsAdapter.MyViewHolder> {

    private ArrayList<CreditsModel> mList;

    public PlanDetailsAdapter(ArrayList<CreditsModel> mList) {
        this.mList = mList;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_plan_details_row_layout, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        holder.bindData(mList.get(position));
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public MyViewHolder(View v) {
            super(v);
            tv1 = v.findViewById(R.id.tv1);

        }

        TextView tv1;

        @SuppressLint("SetTextI18n")
        public void bindData(CreditsModel item) {

            String differentiate = item.getDiffrentiatingValueForCouponsAndCredits();
            // Switching on a String throws NullPointerException when the marker is null, so every
            // item needs a non-null marker; any value besides "0" and "1" shows only the name.
            switch (differentiate) {
                case "0"://For plan credits
                    // Credits times quantity, e.g. credits "5", quantity 2 and validity "30" give
                    // "Printing - Valid for 30 days  • 10 credits"; parseInt throws on null or
                    // non-numeric credits.
                    int availableCredits = Integer.parseInt(item.getCredits()) * item.getQuantity();
                    String validDaysCredits = item.getValidityInDays();
                    String credit = item.getName() + " - Valid for " + validDaysCredits + " days" + "  \u2022 " + availableCredits + " credits";
                    tv1.setText(credit);
                    break;
                case "1":
                    String validDays = item.getValidityInDays();
                    // Here the count multiplies the period, e.g. credits "1", quantity 3 and
                    // validity "month" give "Name - Valid for 3 month".
                    int validCoupons = Integer.parseInt(item.getCredits()) * item.getQuantity();
                    String coupon = item.getName() + " - Valid for " + validCoupons + " " + validDays;
                    tv1.setText(coupon);
                    break;
                default:
                    tv1.setText(item.getName());
                    break;
            }
        }
    }
}
