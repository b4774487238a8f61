/*
 * Caches fifteen feature and locale settings as strings in a private SharedPreferences file.
 * createFeatureSession overwrites every key in one batched apply, getUserDetails copies them back
 * into a fresh map keyed by the public constants, and clearUserProfile erases the whole file
 * synchronously. Values are kept as raw strings, so deciding what a value such as an enabled flag
 * means is left to the caller.
 */
package com.solvitec.visitormanagement.session;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public class FeatureSession {

    /**
     * Opened once per instance in the constructor. Every instance created with the same file name
     * reads and writes the same stored data.
     */
    private SharedPreferences pref;

    // Editor for Shared preferences
    private SharedPreferences.Editor editor;

    // Context
    private Context _context;

    // Sharedpref file name
    private static final String PREF_NAME = "featureSessionGuest";

    // All Shared Preferences Keys


    public static final String EVAC_MGMT = "evac_mgmt";

    public static final String DELIVERY_ENABLED = "delivery_enabled";

    public static final String AUTH_PS_ENABLED = "authps_enabled";

    public static final String NDA_ENABLED = "nda_enabled";

    public static final String PASSCODE_ENABLED = "passcode_enabled";

    public static final String TOWER_MGMT_ENABLED = "tower_enabled";

    public static final String FACE_RECOG_ENABLED = "face_enabled";

    public static final String APP_VERSION = "app_version";

    public static final String SMS_ENABLED = "sms_enabled";

    public static final String IS_COWORKING = "is_coworking";

    public static final String IS_OFFICE = "is_office";

    public static final String COUNTRY_CODE = "country_code";

    public static final String LANGUAGE_CODE = "language_code";

    public static final String EMAIL_OPTIONAL_GUESTS = "email_optional_guests";

    public static final String NDA_REMOVAL_GUESTS = "nda_removal_guests";





    // Constructor
    public FeatureSession(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = pref.edit();
    }


    /**
     * All fifteen parameters are Strings passed by position, so swapping two arguments still
     * compiles and silently stores each value under the wrong key. The parameter order matches the
     * order of the constants above. A null value removes that key, and it then reads back as null,
     * exactly like a key that was never written.
     */
    public void createFeatureSession(String evac_mgmt,
                                   String delivery_enabled,
                                   String authps_enabled,
                                   String nda_enabled,
                                   String passcode_enabled,
                                   String tower_enabled,
                                   String face_enabled,
                                   String app_version,
                                   String sms_enabled,
                                   String is_coworking,
                                   String is_office,
                                   String country_code,
                                   String language_code,
                                   String email_optional_guests,
                                   String nda_removal_guests){

        editor.putString(EVAC_MGMT, evac_mgmt);
        editor.putString(DELIVERY_ENABLED, delivery_enabled);
        editor.putString(AUTH_PS_ENABLED, authps_enabled);
        editor.putString(NDA_ENABLED, nda_enabled);
        editor.putString(PASSCODE_ENABLED, passcode_enabled);
        editor.putString(TOWER_MGMT_ENABLED, tower_enabled);
        editor.putString(FACE_RECOG_ENABLED, face_enabled);
        editor.putString(APP_VERSION, app_version);
        editor.putString(SMS_ENABLED, sms_enabled);
        editor.putString(IS_COWORKING, is_coworking);
        editor.putString(IS_OFFICE, is_office);
        editor.putString(COUNTRY_CODE, country_code);
        editor.putString(LANGUAGE_CODE, language_code);
        editor.putString(EMAIL_OPTIONAL_GUESTS, email_optional_guests);
        editor.putString(NDA_REMOVAL_GUESTS, nda_removal_guests);

        // A single apply commits all fifteen puts to memory together, so readers never see only
        // part of this call's values. The disk write happens in the background, and a failure
        // there is not reported.
        editor.apply();
    }

    /**
     * Builds a new map on each call, so changes the caller makes to it are not written back. Every
     * key is always present, and a missing stored value maps to null; for example, before any
     * create call the map holds fifteen entries, all null.
     */
    public HashMap<String,String> getUserDetails(){
        HashMap<String, String> user = new HashMap<>();

        user.put(EVAC_MGMT, pref.getString(EVAC_MGMT, null));

        user.put(DELIVERY_ENABLED, pref.getString(DELIVERY_ENABLED, null));

        user.put(AUTH_PS_ENABLED, pref.getString(AUTH_PS_ENABLED, null));

        user.put(NDA_ENABLED, pref.getString(NDA_ENABLED, null));

        user.put(PASSCODE_ENABLED, pref.getString(PASSCODE_ENABLED, null));

        user.put(TOWER_MGMT_ENABLED, pref.getString(TOWER_MGMT_ENABLED, null));

        user.put(FACE_RECOG_ENABLED, pref.getString(FACE_RECOG_ENABLED, null));

        user.put(APP_VERSION, pref.getString(APP_VERSION, null));

        user.put(SMS_ENABLED, pref.getString(SMS_ENABLED, null));

        user.put(IS_COWORKING, pref.getString(IS_COWORKING, null));

        user.put(IS_OFFICE, pref.getString(IS_OFFICE, null));

        user.put(COUNTRY_CODE, pref.getString(COUNTRY_CODE, null));

        user.put(LANGUAGE_CODE, pref.getString(LANGUAGE_CODE, null));

        user.put(EMAIL_OPTIONAL_GUESTS, pref.getString(EMAIL_OPTIONAL_GUESTS, null));

        user.put(NDA_REMOVAL_GUESTS, pref.getString(NDA_REMOVAL_GUESTS, null));


        return user;
    }


    /**
     * clear takes effect before any other pending puts in the same commit. commit blocks until the
     * file is written, and its boolean result is ignored.
     */
    public void clearUserProfile(){
        editor.clear();
        editor.commit();
    }


}
