/*
 * Remembers one printer setting under the key "tcp" in the private file "printersession". The
 * value is written with apply, read back in a one-entry map and wiped synchronously by
 * clearSession.
 */
package com.solvitec.visitormanagement.session;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public class PrinterTCPSession {

    private SharedPreferences pref;

    // Editor for Shared preferences
    private SharedPreferences.Editor editor;

    // Context
    private Context _context;

    // Sharedpref file name
    private static final String PREF_NAME = "printersession";

    // All Shared Preferences Keys
    public static final String TCP = "tcp";


    // Constructor
    public PrinterTCPSession(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = pref.edit();
    }


    public void createPrinterSession(String tcp){

        editor.putString(TCP, tcp);
        editor.apply();
    }

    /**
     * The map always contains TCP, which maps to null when nothing is stored or after
     * clearSession, so callers must check it before use.
     */
    public HashMap<String,String> getPrinterDetails(){
        HashMap<String, String> printer = new HashMap<>();

        printer.put(TCP, pref.getString(TCP, null));





        return printer;
    }



    public void clearSession(){
        editor.clear();
        editor.commit();
    }

}
