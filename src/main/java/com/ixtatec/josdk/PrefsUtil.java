/*
 * Thin wrappers over the application's default SharedPreferences, written asynchronously with
 * apply(); GameSdk.application must be set before any call.
 */
package com.ixtatec.josdk;

import android.preference.PreferenceManager;
import android.text.TextUtils;

public class PrefsUtil {

    public static void putValue(String key, String value) {
        // An empty or null value is stored as a fixed text, so getValue returns that text rather
        // than an empty string.
        if(TextUtils.isEmpty(value))
            value = "extra is empty";
        PreferenceManager.getDefaultSharedPreferences(GameSdk.application).edit().putString(key, value).apply();
    }

    public static void removeValue(String key){
        // Android treats a null value in putString as removal of the key.
        PreferenceManager.getDefaultSharedPreferences(GameSdk.application).edit().putString(key, null).apply();
    }

    public static String getValue(String key) {
        return PreferenceManager.getDefaultSharedPreferences(GameSdk.application).getString(key,null);
    }
}
