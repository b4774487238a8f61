/*
 * Persists the app's URL setup state (a created flag, a domain, a name and a second flag) in a
 * private SharedPreferences file and reads it back as a map keyed by the public constants. A
 * caller constructs it with a Context, writes all four values together with createdAppUrlSession,
 * and later reads them with getAppUrlStatus; clearIsSelectedSessionStatus wipes the file.
 */
package com.solvitec.visitormanagement.session;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public class AppUrlSession {
    private SharedPreferences pref;

    // Editor for Shared preferences
    private SharedPreferences.Editor editor;

    // Context
    private Context _context;

    // Sharedpref file name
    private static final String PREF_NAME = "isAppUrlCreatedGuest";

    public static final String SPACE_DOMAIN = "spaceDomainGuest";

    public static final String SPACE_NAME = "spacenameGuest";


    public static final String IS_BHAWAN = "isbhawanGuest";

    public static final String HAS_CREATED_URL = "hasCreatedUrlGuest";

    // Constructor
    public AppUrlSession(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = pref.edit();
    }


    /**
     * Both Boolean arguments are unboxed by putBoolean, so passing null throws
     * NullPointerException. apply updates memory at once and writes to disk in the background.
     */
    public void createdAppUrlSession(Boolean hasCreatedUrl, String spaceDomain, String spacename, Boolean isBhawan){

        editor.putBoolean(HAS_CREATED_URL, hasCreatedUrl);
        editor.putString(SPACE_DOMAIN, spaceDomain);
        editor.putString(SPACE_NAME, spacename);
        editor.putBoolean(IS_BHAWAN, isBhawan);
        editor.apply();
    }
    public HashMap<String,Object> getAppUrlStatus(){
        HashMap<String, Object> user = new HashMap<>();
        user.put(HAS_CREATED_URL, pref.getBoolean(HAS_CREATED_URL, false));
        user.put(SPACE_DOMAIN, pref.getString(SPACE_DOMAIN, null));
        user.put(SPACE_NAME, pref.getString(SPACE_NAME, null));
        user.put(IS_BHAWAN, pref.getBoolean(IS_BHAWAN, false));
        return user;
    }



    public void clearIsSelectedSessionStatus(){
        editor.clear();
        editor.commit();
    }

}
