/*
 * Shows a one-button "Printer" alert whose message is the method name plus " failed: " and a
 * detail. For an Epos2Exception the detail is its numeric error status, and for any other
 * exception it is toString().
 */
package com.solvitec.visitormanagement.printer;

import android.app.AlertDialog;
import android.content.Context;

import com.epson.epos2.Epos2Exception;

/**
 * Shows a printer error in a simple dialog.
 */
public class ShowMsg {

    public static void showException(Exception e, String method, Context context) {
        String detail;
        if (e instanceof Epos2Exception) {
            detail = "Error status " + ((Epos2Exception) e).getErrorStatus();
        } else {
            detail = e.toString();
        }
        new AlertDialog.Builder(context)
                .setTitle("Printer")
                .setMessage(method + " failed: " + detail)
                .setPositiveButton("OK", null)
                .show();
    }
}
