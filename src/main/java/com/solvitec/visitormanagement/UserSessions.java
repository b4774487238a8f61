/*
 * Keeps the guest manager's sign-in state in the private "userSessionGuest" preferences file.
 * createLoginSession writes the login flag and the five profile strings together and commits them
 * synchronously. getUserDetails reads those strings back into a map keyed by the public KEY_
 * constants. logoutUser clears only the flag and leaves the profile readable, while
 * clearUserProfile erases every entry.
 */
package com.solvitec.visitormanagement;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

/**
 * The signed-in guest manager: the API key and profile from the sign-in reply, in a private
 * preferences file. Until a sign-in, every value reads as the text "null".
 */
public class UserSessions {
    private SharedPreferences pref;

    // Editor for Shared preferences
    private SharedPreferences.Editor editor;

    // Sharedpref file name
    private static final String PREF_NAME = "userSessionGuest";

    private static final String IS_LOGIN = "IsLoggedIn";

    public static final String KEY_SLUG = "slug";

    public static final String KEY_NAME = "name";

    public static final String KEY_ID = "id";

    public static final String KEY_KEY = "key";

    public static final String KEY_EMAIL = "email";

    // Constructor
    public UserSessions(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // One editor serves every write for the life of the object, and each write ends with
        // commit, which blocks until the file is saved.
        editor = pref.edit();
    }

    public void createLoginSession(String slug, String name, String id, String key, String email) {
        editor.putBoolean(IS_LOGIN, true);
        editor.putString(KEY_SLUG, slug);
        editor.putString(KEY_NAME, name);
        editor.putString(KEY_ID, id);
        editor.putString(KEY_KEY, key);
        editor.putString(KEY_EMAIL, email);
        editor.commit();
    }

    public HashMap<String, String> getUserDetails() {
        HashMap<String, String> user = new HashMap<>();
        // The fallback is the text "null", not a Java null, so a missing value comes back as a
        // non-null string.
        user.put(KEY_SLUG, pref.getString(KEY_SLUG, "null"));
        user.put(KEY_NAME, pref.getString(KEY_NAME, "null"));
        user.put(KEY_ID, pref.getString(KEY_ID, "null"));
        user.put(KEY_KEY, pref.getString(KEY_KEY, "null"));
        user.put(KEY_EMAIL, pref.getString(KEY_EMAIL, "null"));
        return user;
    }

    public boolean checkLogin() {
        // False until createLoginSession has run, and false again after logoutUser or
        // clearUserProfile.
        return pref.getBoolean(IS_LOGIN, false);
    }

    public void logoutUser() {
        editor.putBoolean(IS_LOGIN, false);
        editor.commit();
    }

    public void clearUserProfile() {
        editor.clear();
        editor.commit();
    }
}
