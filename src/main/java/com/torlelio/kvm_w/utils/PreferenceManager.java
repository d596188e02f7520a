package com.torlelio.kvm_w.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preference Manager to save auth user data in preference
 *
 * @see SharedPreferences
 */

public class PreferenceManager {

    //Constant
    private static final String PREF_NAME = "PREF_KVM_W";

    private static final String PREF_PASS = "PREF_PASS";
    private static final String PREF_IS_AUTHENTICATED = "PREF_AUTHENTICATED";
    private static final String PREF_MEASUREMENT_ARRAY = "PREF_MEASUREMENT_ARRAY";

    //Variables
    private Context mContext;
    private SharedPreferences pref;
    // Shared pref mode
    private int mPrivateMode = Context.MODE_PRIVATE;
    // Editor for Shared preferences
    private SharedPreferences.Editor editor;

    //Constructor
    public PreferenceManager(Context context) {
        this.mContext = context;
        // Private mode: the file is readable only by this app.
        pref = mContext.getSharedPreferences(PREF_NAME, mPrivateMode);
        // One editor is shared by all writes. The setters commit synchronously, while clearPref
        // applies in the background.
        editor = pref.edit();
    }

    /**
     * Clear Preference data
     */
    public void clearPref() {
        // clear the data
        editor.clear();
        // apply clears the in-memory values at once and writes to disk asynchronously.
        editor.apply();
    }

    /**
     * Save Password in preference
     * set string valued getter-setter
     *
     * @param pass Pin of logged in user
     */
    public void setPassword(String pass) {
        editor.putString(PREF_PASS, pass);
        // commit blocks until the value is written. Its success result is ignored.
        editor.commit();
    }

    /**
     * Get Password from preference
     *
     * @return Pin as a String value
     */
    public String getPassword() {
        // Falls back to a built-in pin when none is saved, including after clearPref.
        return pref.getString(PREF_PASS, "782013");
    }

    /**
     * Save Authentication status in preference
     * set boolean valued getter-setter
     *
     * @param isAuthenticated is boolean value of user data
     */
    public void setAuthentication(boolean isAuthenticated) {
        editor.putBoolean(PREF_IS_AUTHENTICATED, isAuthenticated);
        editor.commit();
    }

    /**
     * check user is authenticated or not
     *
     * @return is user login or not
     */
    public boolean isAuthentication() {
        // Defaults to false, so a fresh install or cleared preferences read as not authenticated.
        return pref.getBoolean(PREF_IS_AUTHENTICATED, false);
    }
}
