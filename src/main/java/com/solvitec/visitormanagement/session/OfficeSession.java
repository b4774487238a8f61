/*
 * Keeps the selected office's id, slug, name, photo and a created-session marker in the private
 * preferences file "officesession". createOfficeSession writes them together, getOfficeDetails
 * reads them into a fresh map, and clearSession wipes them.
 */
package com.solvitec.visitormanagement.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;

public class OfficeSession {
    private SharedPreferences pref;

    // Editor for Shared preferences
    private SharedPreferences.Editor editor;

    // Context
    private Context _context;

    // Sharedpref file name
    private static final String PREF_NAME = "officesession";

    // All Shared Preferences Keys


    public static final String OFFICE_ID = "id";

    public final static String OFFICE_NAME = "name";

    public static final String OFFICE_PHOTO = "photo";

    public static final String OFFICE_SLUG = "slug";

    public static final String HAS_CREATED_SESSION = "has_created_session";



    // Constructor
    public OfficeSession(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = pref.edit();
    }


    /**
     * hasCreatedSession is stored as a String, not a boolean, so callers must compare against the
     * same text they wrote. The debug log line is emitted before apply, so it appears before the
     * disk write has finished.
     */
    public void createOfficeSession(String id, String slug, String name, String photo, String hasCreatedSession){

        editor.putString(OFFICE_ID, id);
        editor.putString(OFFICE_NAME, name);
        editor.putString(OFFICE_SLUG, slug);
        editor.putString(OFFICE_PHOTO, photo);
        editor.putString(HAS_CREATED_SESSION, hasCreatedSession);
        Log.d("SSSSSSS","Session created");
        editor.apply();
    }

    /**
     * Every key is present in the result, and values never written map to null.
     */
    public HashMap<String,String> getOfficeDetails(){
        HashMap<String, String> office = new HashMap<>();

        office.put(OFFICE_ID, pref.getString(OFFICE_ID, null));

        office.put(OFFICE_NAME, pref.getString(OFFICE_NAME, null));

        office.put(OFFICE_SLUG, pref.getString(OFFICE_SLUG, null));

        office.put(OFFICE_PHOTO, pref.getString(OFFICE_PHOTO, null));

        office.put(HAS_CREATED_SESSION, pref.getString(HAS_CREATED_SESSION, null));





        return office;
    }

    /**
     * commit writes synchronously, unlike the apply used when creating.
     */
    public void clearSession(){
        editor.clear();
        editor.commit();
    }


}
