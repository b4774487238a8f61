/*
 * Sets a TextView's typeface to one of four sans-serif styles. Each call creates the typeface from
 * a family name and a style.
 */
package com.solvitec.visitormanagement.helper;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * The four text weights the screens use, from the system sans-serif family.
 */
public class CustomTypeface {

    public CustomTypeface(Context context) {
    }

    public void setTypefaceRegular(TextView textView) {
        textView.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    }

    public void setTypefaceMedium(TextView textView) {
        // Medium and black come from their own family names with NORMAL style, while bold uses the
        // base family with the BOLD style.
        textView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    }

    public void setTypefaceBold(TextView textView) {
        textView.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
    }

    public void setTypefaceBlack(TextView textView) {
        textView.setTypeface(Typeface.create("sans-serif-black", Typeface.NORMAL));
    }
}
