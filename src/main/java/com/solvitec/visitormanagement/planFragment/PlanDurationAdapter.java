/*
 * Lists plan durations in a RecyclerView where only one row can be checked, and reports the tapped
 * row to a listener. Each bind formats the row text: minute-based durations become hours plus
 * minutes, and other units show the value followed by the unit. A tap stores the row's adapter
 * position as the checked one. It then passes the one-based position and the shared Bundle to
 * OnCardItemClickListener, and rebinds every row so the radio buttons and colours follow the new
 * choice.
 */
package com.solvitec.visitormanagement.planFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solvitec.visitormanagement.R;

import java.util.ArrayList;
import java.util.Objects;

public class PlanDurationAdapter extends RecyclerView.Adapter<PlanDurationAdapter.MyViewHolder> {

    private OnCardItemClickListener onCardItemClickListener;

    private ArrayList<PlanDurationModel> planModelArrayList;
    /**
     * A value of -1 means no row is checked, so every radio button starts unchecked until the
     * first tap.
     */
    private int lastCheckedPosition = -1;

    private String totalHourAndMinutes = null;
    /**
     * One Bundle instance is reused by every bind and every click and handed to the listener, so
     * its VALUE and UNIT keys hold whatever was written last.
     */
    private Bundle bundle = new Bundle();
    private int periodMultipleValue;


    public PlanDurationAdapter(ArrayList<PlanDurationModel> planModelArrayList,
                               OnCardItemClickListener clickListener) {

        this.planModelArrayList = planModelArrayList;
        this.onCardItemClickListener = clickListener;

    }

    @NonNull
    @Override
    public PlanDurationAdapter.MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_plan_duration_layout, viewGroup, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull PlanDurationAdapter.MyViewHolder myViewHolder, int position) {

        final PlanDurationModel model = planModelArrayList.get(position);

        // Radio state is set again on every bind because view holders are recycled and would
        // otherwise keep another row's check.
        myViewHolder.rb.setChecked(position == lastCheckedPosition);


        bundle.putString("VALUE", model.getName());
        bundle.putString("UNIT", model.getImage());

        // Minute-based plans are shown as hours plus zero-padded minutes
        if (model.getImage().equals("Minutes")) {
            // For a name of "90", hours is "1" and minutes is "30"; a name of "125" gives "2" and
            // "5", which the next step pads to "05".
            String hours = String.valueOf(Integer.parseInt(model.getName()) / 60);
            String minutes = Integer.toString(Integer.parseInt(model.getName()) % 60);

            if (minutes.length() == 1) {
                minutes = '0' + minutes;
            }
            bundle.putString("VALUE", hours);
            bundle.putString("UNIT", minutes);

            // With "120" the minutes are "00", so the text is "2 Hours"; with "90" it is "1 Hours
            // 30 Minutes"; with "45" the hours are "0", so it reads "45 Minutes".
            if (Objects.equals(minutes, "00")) {
                totalHourAndMinutes = (Integer.parseInt(model.getName()) / 60) + " Hours";
            } else if (!Objects.equals(hours, "0") && !Objects.equals(minutes, "00")) {
                totalHourAndMinutes = (Integer.parseInt(model.getName()) / 60) + " Hours " +
                        minutes + " Minutes";
            } else if (Objects.equals(hours, "0")) {
                // The unit text comes from getImage, which this branch already requires to equal
                // "Minutes".
                totalHourAndMinutes = minutes + " " + model.getImage();
            }

            myViewHolder.tv_Name.setText(totalHourAndMinutes);

        } else {

            // For any unit other than "Minutes", the name is shown unformatted, followed by the
            // unit.
            myViewHolder.tv_Name.setText(model.getName() + " " + model.getImage());
        }


        periodMultipleValue = position;
        // Only the checked row is drawn in the green colour; every other row is reset to black so
        // recycled views lose an old highlight.
        if (position == lastCheckedPosition) {
            periodMultipleValue = position + 1;

            myViewHolder.tv_Name.setTextColor(myViewHolder.itemView.getResources().
                    getColor(R.color.colorGreenEnd));

        } else {
            myViewHolder.tv_Name.setTextColor(myViewHolder.itemView.getResources().
                    getColor(R.color.colorBlack));
        }

        myViewHolder.itemView.setOnClickListener(v -> {

            // The click overwrites what later binds wrote, so the bundle sent to the listener
            // holds the tapped row's raw name and unit.
            bundle.putString("VALUE", model.getName());
            bundle.putString("UNIT", model.getImage());
            // The tapped row becomes the checked one and reports its one-based position, the
            // multiple of the plan's period.
            lastCheckedPosition = myViewHolder.getAdapterPosition();
            onCardItemClickListener.onItemClick(String.valueOf(lastCheckedPosition + 1), bundle);
            // A full rebind is needed so the previously checked row clears its radio button and
            // colour.
            notifyDataSetChanged();
        });

    }

    @Override
    public int getItemCount() {
        return planModelArrayList.size();
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        TextView tv_Name;
        RadioButton rb;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);

            tv_Name = itemView.findViewById(R.id.tv_resource_name);
            rb = itemView.findViewById(R.id.rb_btn_plan);

        }
    }

    public interface OnCardItemClickListener {
        /**
         * periodMultiple is the tapped row's position plus one, as a string, so the first row
         * reports "1".
         */
        void onItemClick(String periodMultiple, Bundle bundle);
    }

}
