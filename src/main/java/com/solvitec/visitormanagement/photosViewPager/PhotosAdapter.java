/*
 * Supplies pages for a ViewPager, each an inflated layout holding one image. Pages load from the
 * URL list through Glide when that list has entries; otherwise they come from the drawable
 * resource IDs in the int array. The pager calls getCount for the page total, instantiateItem to
 * build and attach a page, isViewFromObject to match the returned key to its view, and destroyItem
 * to detach it. The key is the page view itself. Taps on an image report that page's position to
 * the supplied listener.
 */
package com.solvitec.visitormanagement.photosViewPager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.solvitec.visitormanagement.R;

import java.util.ArrayList;

public class PhotosAdapter extends PagerAdapter {

    private Context context;
    private ArrayList<String> photos;
    /**
     * The constructor argument replaces this, and it is read only when the URL list is empty.
     */
    int[] myImageList = new int[0];
    private  OnItemClickListener onItemClickListener;


    public PhotosAdapter(Context context, ArrayList<String> photos, int[] list, OnItemClickListener onItemClickListener) {
        this.context = context;
        this.photos = photos;
        this.myImageList = list;
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public int getCount() {
        // With no URLs the page count comes from the resource array: an empty URL list and three
        // resource IDs give three pages.
        if (photos.size() == 0) {
            return myImageList.length;
        } else return photos.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, final int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.photos_adapter_layout, container,false);
        ImageView imageView = view.findViewById(R.id.image);
        // The pager expects instantiateItem to add the page itself, and destroyItem later removes
        // this same view.
        container.addView(view);

        if (photos.size() != 0) {
            Glide.with(context).load(photos.get(position)).into(imageView);
        } else {
            // Each fallback page shows the resource at its own position in the array.
            imageView.setImageResource(myImageList[position]);
        }

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each listener captures its own position, so it reports the index the page was
                // built for.
                onItemClickListener.onItemClick(position);
            }
        });
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, final int position, @NonNull Object object) {
        container.removeView((View) object);
    }


    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
