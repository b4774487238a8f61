/*
 * RecyclerView adapter that shows at most four photo thumbnails, each sized to a quarter of the
 * screen's width and height and loaded with Glide. When there are more than four photos, the
 * fourth tile gets a translucent overlay reading "+N more". Taps on a row are reported by adapter
 * position to the OnPhotosClickListener supplied at construction.
 */
package com.solvitec.visitormanagement.plan;

import android.app.Activity;
import android.graphics.Color;
import android.util.DisplayMetrics;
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

public class ResourcePhotosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, so the caller must notify the adapter after changing this list.
     */
    private ArrayList<TimingsModel.LocationPhotos> photosArrayList;
    private OnPhotosClickListener onPhotosClickListener;

    public ResourcePhotosAdapter(ArrayList<TimingsModel.LocationPhotos> photosArrayList, OnPhotosClickListener onPhotosClickListener) {
        this.photosArrayList = photosArrayList;
        this.onPhotosClickListener = onPhotosClickListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_resource_photos_row_layout,parent,false);
        return new PhotoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TimingsModel.LocationPhotos photos = photosArrayList.get(position);

        PhotoViewHolder viewHolder = (PhotoViewHolder) holder;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        // The cast requires the list's context to be an Activity; any other context throws
        // ClassCastException. For example, a 1080×2340 display gives tiles 270 px wide and 585 px
        // tall.
        Activity activity = (Activity) holder.itemView.getContext();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels / 4;
        int width = displayMetrics.widthPixels / 4;

        viewHolder.iv.getLayoutParams().width = width;
        viewHolder.iv.getLayoutParams().height = height;

        Glide.with(holder.itemView.getContext()).load(photos.getUrl()).into(viewHolder.iv);

        // Position 3 is the last visible tile because getItemCount caps at four; with 7 photos, it
        // reads "+3 more".
        if (photosArrayList.size() > 4) {

            if (position == 3) {

                viewHolder.view.setVisibility(View.VISIBLE);

                viewHolder.tv_count_photos.setBackgroundColor(Color.parseColor("#70000000"));

                viewHolder.tv_count_photos.setVisibility(View.VISIBLE);
                String text = "+" + (photosArrayList.size() - 4) + " more";
                viewHolder.tv_count_photos.setText(text);

                // Giving the image its own empty listener makes the image consume taps, so taps
                // that land on this fourth image do not reach the row listener below.
                viewHolder.iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
            } else
                viewHolder.tv_count_photos.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, so it follows later moves; it can be
                // RecyclerView.NO_POSITION if the row has been removed.
                onPhotosClickListener.onPhotoItemClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        // Caps the row count at four; for example, 7 photos give 4 rows and 2 photos give 2.
        if (photosArrayList.size() >= 4){
            return 4;
        }
        else {
            return photosArrayList.size();
        }
    }

    class PhotoViewHolder extends RecyclerView.ViewHolder {

        ImageView iv;
        TextView tv_count_photos;
        View view;

        PhotoViewHolder(View view) {
            super(view);

            tv_count_photos = view.findViewById(R.id.tv_count_photos);
            iv = view.findViewById(R.id.iv);
            this.view = view.findViewById(R.id.view);

            // The overlay and the count start hidden; only the fourth tile of a list of more than
            // four makes them visible.
            this.view.setVisibility(View.GONE);
            tv_count_photos.setVisibility(View.GONE);

            iv.setClipToOutline(true);
        }
    }

    /**
     * Callback that receives the tapped row's adapter position.
     */
    public interface OnPhotosClickListener {
        void onPhotoItemClick(int position);
    }
}
