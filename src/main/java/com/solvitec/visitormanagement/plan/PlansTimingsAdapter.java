/*
 * RecyclerView adapter that shows a weekly opening-hours list, one row per Timings entry. Each row
 * shows the first three letters of the day in capitals and then either "Closed", "24 Hours" or a
 * 12-hour "open to close" range. The row whose day matches today's English weekday name is drawn
 * in bold.
 */
package com.solvitec.visitormanagement.plan;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solvitec.visitormanagement.R;
import com.solvitec.visitormanagement.helper.TimeStampConverter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PlansTimingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private ArrayList<PlansModel.Timings> timingsArrayList;
    /**
     * Written by the parse step of each bind and read later in the same bind to build the
     * displayed range.
     */
    private String _12HourOpenTime,_12HourCloseTime;

    public PlansTimingsAdapter(ArrayList<PlansModel.Timings> timingsArrayList) {
        this.timingsArrayList = timingsArrayList;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.timings_card_layout,parent,false);
        return new PlansTimingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        PlansModel.Timings model = timingsArrayList.get(position);

        String openTime = model.getOpen_time();
        String closeTime = model.getClose_time();

        String day = model.getDay();

        // Needs at least three characters; for example, "Monday" becomes "Mon" and is shown as
        // "MON". A shorter value throws StringIndexOutOfBoundsException.
        String shortDays = day.substring(0,3);

        PlansTimingViewHolder viewHolder = (PlansTimingViewHolder) holder;

        viewHolder.tvDays.setText(shortDays.toUpperCase());

        // Keeps only hours and minutes, so "09:00:00" becomes "09:00" to match the HH:mm parser;
        // shorter strings throw here.
        openTime = openTime.substring(0,5);
        closeTime = closeTime.substring(0,5);

        long hours = 0;
        long mins = 0;

        Calendar calendar = Calendar.getInstance();
        // Today's full weekday name in English, for example "Monday". It must equal the server's
        // day string exactly, including case, for the row to be bolded.
        SimpleDateFormat format = new SimpleDateFormat("EEEE", Locale.ENGLISH);
        String mDayOfBusiness = format.format(calendar.getTime());

        try {
            SimpleDateFormat parseFormat = new SimpleDateFormat("HH:mm",Locale.getDefault());
            SimpleDateFormat displayFormat = new SimpleDateFormat("hh:mm a",Locale.getDefault());
            Date openDate = parseFormat.parse(openTime);
            Date closeDate = parseFormat.parse(closeTime);
            _12HourOpenTime = displayFormat.format(openDate);
            _12HourCloseTime = displayFormat.format(closeDate);

            // Both times are parsed on the same epoch day, so the difference is the open span. For
            // 09:00 to 17:30, diff is 30,600,000 ms, which gives 8 hours and 30 mins; 00:00 to
            // 23:59 gives 23 and 59, which is shown as "24 Hours".
            long diff = closeDate.getTime() - openDate.getTime();

            mins = (diff / (1000 * 60)) % 60;
            hours = diff / (1000 * 60 * 60);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(day.equals(mDayOfBusiness)){
            viewHolder.tvDays.setTypeface(null, Typeface.BOLD);
            viewHolder.tvTimings.setTypeface(null, Typeface.BOLD);
        }

        // A string comparison with the literal "true"; a null value here throws
        // NullPointerException.
        if(model.getIs_open_on_day().equals("true")){
            if(hours == 23 && mins == 59) viewHolder.tvTimings.setText("24 Hours");
            else {
                String full = _12HourOpenTime+" to "+_12HourCloseTime;
                viewHolder.tvTimings.setText(full);
            }
        }
        else {
            viewHolder.tvTimings.setText("Closed");

        }
    }

    @Override
    public int getItemCount() {
        return timingsArrayList.size();
    }

    static class PlansTimingViewHolder extends RecyclerView.ViewHolder{

        TextView tvDays,tvTimings;
        TimeStampConverter timeStampConverter = new TimeStampConverter();

        PlansTimingViewHolder(View view){
            super(view);
            tvDays = view.findViewById(R.id.tvDays);
            tvTimings = view.findViewById(R.id.tvTimings);
        }
    }
}
