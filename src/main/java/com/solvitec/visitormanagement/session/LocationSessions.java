/*
 * Saves the chosen location's id, slug, name and photo as strings in a private SharedPreferences
 * file and returns them as a map keyed by the public constants. The same short key names appear in
 * other session classes, but each class has its own file, so the keys do not collide.
 */
package com.solvitec.visitormanagement.session;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public class LocationSessions {
    private SharedPreferences pref;

    // Editor for Shared preferences
    private SharedPreferences.Editor editor;

    // Context
    private Context _context;

    // Sharedpref file name
    private static final String PREF_NAME = "locationSessionGuest";

    // All Shared Preferences Keys


    public static final String LOCATION_ID = "id";

    public static final String LOCATION_NAME = "name";

    public static final String LOCATION_PHOTO = "photo";

    public static final String LOCATION_SLUG = "slug";



    // Constructor
    public LocationSessions(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = pref.edit();
    }


    /**
     * The argument order (id, slug, name, photo) differs from the order of the puts below. All
     * four are Strings, so a misordered call still compiles.
     */
    public void createLocationSession(String id, String slug, String name, String photo){

        editor.putString(LOCATION_ID, id);
        editor.putString(LOCATION_NAME, name);
        editor.putString(LOCATION_SLUG, slug);
        editor.putString(LOCATION_PHOTO, photo);

        editor.apply();
    }

    public HashMap<String,String> getLocationDetails(){
        HashMap<String, String> location = new HashMap<>();

        location.put(LOCATION_ID, pref.getString(LOCATION_ID, null));

        location.put(LOCATION_NAME, pref.getString(LOCATION_NAME, null));

        location.put(LOCATION_SLUG, pref.getString(LOCATION_SLUG, null));

        location.put(LOCATION_PHOTO, pref.getString(LOCATION_PHOTO, null));




        return location;
    }


}
