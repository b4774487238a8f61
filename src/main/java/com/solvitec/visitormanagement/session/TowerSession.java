/*
 * Keeps the selected tower's id, slug, name, photo and a created-session marker in the private
 * preferences file "TowerSession". It follows the same write, read and clear pattern as the office
 * session, but in a separate file, so the identical key names do not clash.
 */
package com.solvitec.visitormanagement.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;

public class TowerSession {
    private SharedPreferences pref;

    // Editor for Shared preferences
    private SharedPreferences.Editor editor;

    // Context
    private Context _context;

    // Sharedpref file name
    private static final String PREF_NAME = "TowerSession";

    // All Shared Preferences Keys


    public static final String TOWER_ID = "id";

    public final static String TOWER_NAME = "name";

    public static final String TOWER_PHOTO = "photo";

    public static final String TOWER_SLUG = "slug";

    public static final String HAS_CREATED_SESSION = "has_created_session";



    // Constructor
    public TowerSession(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = pref.edit();
    }


    /**
     * Each call overwrites all five keys, and hasCreatedSession is kept as text. The debug log
     * fires before apply schedules the disk write.
     */
    public void createTowerSession(String id, String slug, String name, String photo, String hasCreatedSession){

        editor.putString(TOWER_ID, id);
        editor.putString(TOWER_NAME, name);
        editor.putString(TOWER_SLUG, slug);
        editor.putString(TOWER_PHOTO, photo);
        editor.putString(HAS_CREATED_SESSION, hasCreatedSession);
        Log.d("SSSSSSS","Session created");
        editor.apply();
    }

    /**
     * Returns a new map on each call with all five keys, holding null wherever nothing is stored.
     */
    public HashMap<String,String> getTowerDetails(){
        HashMap<String, String> tower = new HashMap<>();

        tower.put(TOWER_ID, pref.getString(TOWER_ID, null));

        tower.put(TOWER_NAME, pref.getString(TOWER_NAME, null));

        tower.put(TOWER_SLUG, pref.getString(TOWER_SLUG, null));

        tower.put(TOWER_PHOTO, pref.getString(TOWER_PHOTO, null));

        tower.put(HAS_CREATED_SESSION, pref.getString(HAS_CREATED_SESSION, null));





        return tower;
    }

    /**
     * commit blocks until the cleared file is written, and its result is ignored.
     */
    public void clearSession(){
        editor.clear();
        editor.commit();
    }


}
