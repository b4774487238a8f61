/*
 * Maps the size bits of the context's current configuration to a short lower-case name.
 */
package com.solvitec.visitormanagement.helper;

import android.content.Context;
import android.content.res.Configuration;

/**
 * The screen-layout size bucket: "small", "normal", "large", "xlarge" or "undefined".
 */
public class CheckScreenSize {

    public static String getSizeName(Context context) {
        // The mask strips the other screenLayout flags, so only the size value is compared. Any
        // value outside the four known sizes gives "undefined".
        switch (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "small";
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return "normal";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "large";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "xlarge";
            default:
                return "undefined";
        }
    }
}
