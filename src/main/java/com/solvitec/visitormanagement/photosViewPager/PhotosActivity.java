package com.solvitec.visitormanagement.photosViewPager;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.viewpager.widget.ViewPager;

import com.solvitec.visitormanagement.BaseActivity;
import com.solvitec.visitormanagement.R;
import com.solvitec.visitormanagement.newHome.NewHomeActivity;

import java.util.ArrayList;

/**
 * Idle slideshow opened by the home screens after a minute without touch. No source of location
 * photo URLs exists in the app, so the URL list is empty and the adapter pages over the bundled
 * drawables. The page advances every SLIDE_INTERVAL ms; a tap returns to the home screen.
 */
public class PhotosActivity extends BaseActivity {

    private static final long SLIDE_INTERVAL = 5000;
    private final int[] fallbackImages = {
            R.drawable.solvitec_transparent,
            R.drawable.deliveries_illustration_new,
            R.drawable.iv_guest_manager
    };
    private final Handler handler = new Handler();
    private ViewPager viewPager;
    private PhotosAdapter photosAdapter;

    private final Runnable nextSlide = new Runnable() {
        @Override
        public void run() {
            int count = photosAdapter.getCount();
            if (count > 1) {
                viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % count, true);
            }
            handler.postDelayed(this, SLIDE_INTERVAL);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme();
        setContentView(R.layout.activity_photos);
        viewPager = findViewById(R.id.view_pager);
        photosAdapter = new PhotosAdapter(this, new ArrayList<>(), fallbackImages, position -> openHome());
        viewPager.setAdapter(photosAdapter);
    }

    /**
     * This activity was started in a cleared task, so the home screen is started again as the new
     * root.
     */
    private void openHome() {
        Intent intent = new Intent(this, NewHomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.postDelayed(nextSlide, SLIDE_INTERVAL);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(nextSlide);
    }
}
