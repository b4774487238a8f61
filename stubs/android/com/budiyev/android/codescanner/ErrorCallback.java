// A small stand-in for the Code Scanner library (com.budiyev.android.codescanner, 2.x API), written for running this app here.
// Only the members the app calls. The camera frame it "sees" is an image file named by the system property
// "codescanner.frame"; no such file means nothing is seen.
package com.budiyev.android.codescanner;

import androidx.annotation.NonNull;

public interface ErrorCallback {
    void onError(@NonNull Exception error);
}
