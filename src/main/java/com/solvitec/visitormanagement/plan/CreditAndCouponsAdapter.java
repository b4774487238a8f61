/*
 * Binds a list of CreditsModel rows into cards with a title, a validity line, an optional
 * description and an icon. The string flag on each model picks how the text is laid out. "0"
 * builds a credit-pack line from days and credits. Any other value treats the credits and validity
 * fields as a coupon's access period and its unit. Icons load from the model's URL through Glide,
 * and a placeholder drawable is shown when the URL is null.
 */
package com.solvitec.visitormanagement.plan;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.solvitec.visitormanagement.R;

import java.util.ArrayList;

public class CreditAndCouponsAdapter extends RecyclerView.Adapter<CreditAndCouponsAdapter.MyViewHolder>
{
    /**
     * Read by position on every bind, and its size is the item count.
     */
    private ArrayList<CreditsModel> mList;

    public CreditAndCouponsAdapter(ArrayList<CreditsModel> mList) {
        this.mList = mList;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.credits_coupons_adapter_layout,parent,false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

        CreditsModel model = mList.get(position);
        final String validDays = model.getValidityInDays();
        final String credits = model.getCredits();
        final String name = model.getName();
        // Only the string "0" selects the credit-pack layout, so rows flagged "1" or "2" take the
        // else branch.
        if (model.getDiffrentiatingValueForCouponsAndCredits().equals("0")) {
            holder.tv_title.setText(name);
            // For example, 30 valid days and 5 credits render as "valid for 30 days  • 5 credits".
            String temp = "valid for " + validDays + " days  \u2022 " + credits + " credits";
            holder.tv_description.setText(temp);

            holder.tv_description_name.setText(model.getDescription());
            if (model.getDescription() != null) {
                holder.tv_description_name.setVisibility(View.VISIBLE);
                holder.tv_description_name.setText(model.getDescription());
            } else {
                // A null description on a credit row shows this fixed text instead of a blank
                // line.
                holder.tv_description_name.setText("No Description Provided");
            }

            if (model.getCouponsUrl() != null) {

                Glide.with(holder.itemView.getContext()).load(model.getCouponsUrl()).into(holder.iv_icon);

            } else {
                // Setting the placeholder explicitly replaces any image a recycled holder still
                // shows.
                holder.iv_icon.setImageResource(R.drawable.placeholder);
            }

        } else {
            holder.tv_title.setText(name);
            // On coupon rows the credits field holds an access period and validDays its unit,
            // e.g. "valid for 3 month".
            String temp = "valid for " + credits + " " + validDays;
            holder.tv_description.setText(temp);
            if (model.getCouponsUrl() != null) {

                Glide.with(holder.itemView.getContext()).load(model.getCouponsUrl()).into(holder.iv_icon);

            } else {
                holder.iv_icon.setImageResource(R.drawable.placeholder);
            }
            // On this branch a null description leaves the description view's visibility and text
            // as they already were.
            if (model.getDescription() != null) {
                holder.tv_description_name.setVisibility(View.VISIBLE);
                holder.tv_description_name.setText(model.getDescription());
            }
        }
    }


    @Override
    public int getItemCount() {
        return mList.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder{

        TextView tv_title, tv_description, tv_description_name;
        ImageView iv_icon;

        MyViewHolder(@NonNull View itemView) {
            super(itemView);

            tv_title = itemView.findViewById(R.id.tv_title);
            tv_description = itemView.findViewById(R.id.tv_description);
            tv_description_name = itemView.findViewById(R.id.tv_description_name);
            iv_icon = itemView.findViewById(R.id.iv_icon);
            // Clips the icon to its view's outline, so the loaded image takes the outline's shape.
            iv_icon.setClipToOutline(true);

        }
    }
}
