/*
 * Gates both touch paths of a ViewPager behind one flag. When swipeable is false, the pager
 * neither intercepts nor handles touches, so child views still get their taps and pages can change
 * only through calls such as setCurrentItem.
 */
package com.solvitec.visitormanagement.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be turned off, so that pages change only from code.
 */
public class CustomViewPager extends ViewPager {
    private boolean swipeable = true;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeable(boolean swipeable) {
        this.swipeable = swipeable;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The && short-circuits, so when swiping is off the pager's own handler is never reached.
        return swipeable && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false leaves the gesture to the child views instead of the pager claiming it
        // as a swipe.
        return swipeable && super.onInterceptTouchEvent(ev);
    }
}
