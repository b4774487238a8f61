/*
 * Shows each message as a long toast using the context given at construction, which the object
 * keeps for its lifetime.
 */
package com.solvitec.visitormanagement.helper;

import android.content.Context;
import android.widget.Toast;

public class CustomToast {
    private final Context context;

    public CustomToast(Context context) {
        this.context = context;
    }

    public void createToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
