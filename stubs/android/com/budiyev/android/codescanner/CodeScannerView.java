// A small stand-in for the Code Scanner library (com.budiyev.android.codescanner, 2.x API), written for running this app here.
// Only the members the app calls. The camera frame it "sees" is an image file named by the system property
// "codescanner.frame"; no such file means nothing is seen.
package com.budiyev.android.codescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The preview area of the scanner: a plain FrameLayout.
 */
public final class CodeScannerView extends FrameLayout {

    public CodeScannerView(@NonNull Context context) {
        super(context);
    }

    public CodeScannerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CodeScannerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
