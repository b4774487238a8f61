/*
 * Stores a single pass string in a private SharedPreferences file and returns it inside a
 * one-entry map keyed by USER_PASS.
 */
package com.solvitec.visitormanagement.session;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public class PassCodeSession {
    private SharedPreferences pref;

    // Editor for Shared preferences
    private SharedPreferences.Editor editor;

    // Context
    private Context _context;

    // Sharedpref file name
    private static final String PREF_NAME = "passCode";


    // All Shared Preferences Keys

    public static final String USER_PASS = "pass";

    // Constructor
    public PassCodeSession(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = pref.edit();
    }


    /**
     * Each call overwrites the previously stored value.
     */
    public void createPassCodeSession(String pass){

        editor.putString(USER_PASS, pass);
        editor.apply();
    }

    /**
     * The map's only value is null until createPassCodeSession has stored something.
     */
    public HashMap<String,String> getUserDetails(){
        HashMap<String, String> pass = new HashMap<>();


        pass.put(USER_PASS, pref.getString(USER_PASS, null));
        return pass;
    }



}
