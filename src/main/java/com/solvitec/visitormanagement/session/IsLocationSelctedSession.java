/*
 * Stores two setup flags, whether a location was selected and whether a code was created, in a
 * private SharedPreferences file and reads them back as a map of Booleans.
 */
package com.solvitec.visitormanagement.session;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public class IsLocationSelctedSession {
    private SharedPreferences pref;

    // Editor for Shared preferences
    private SharedPreferences.Editor editor;

    // Context
    private Context _context;

    // Sharedpref file name
    private static final String PREF_NAME = "isLocationSelectedGuest";

    public static final String HAS_SELECTED_LOCATION = "hasSelectedLocation";

    public static final String HAS_CREATED_CODE = "hasCreatedCode";

    // All Shared Preferences Keys
    private static final String IS_LOGIN = "IsLoggedIn";


    // Constructor
    public IsLocationSelctedSession(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = pref.edit();
    }


    /**
     * Every call also sets IS_LOGIN to true, a key the getter does not return. Passing null for
     * either Boolean throws NullPointerException when it is unboxed.
     */
    public void createIsSelectedSession(Boolean hasSelected, Boolean hasCreated){

        editor.putBoolean(IS_LOGIN, true);
        editor.putBoolean(HAS_SELECTED_LOCATION, hasSelected);
        editor.putBoolean(HAS_CREATED_CODE, hasCreated);
        editor.apply();
    }
    /**
     * Absent keys default to false, so before the first create call both entries read false.
     */
    public HashMap<String,Boolean> getSelectedLocationStatus(){
        HashMap<String, Boolean> user = new HashMap<>();
        user.put(HAS_SELECTED_LOCATION, pref.getBoolean(HAS_SELECTED_LOCATION, false));
        user.put(HAS_CREATED_CODE, pref.getBoolean(HAS_CREATED_CODE, false));
        return user;
    }



    public void clearIsSelectedSessionStatus(){
        editor.clear();
        editor.commit();
    }

}
