package com.zenlator.easypayas;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The EasyPaisa library's stored values (credentials, login token, product and order details),
 * all strings in one preferences file.
 */
public class PreferencesHandler {

    private SharedPreferences pref;

    public PreferencesHandler(Context context) {
        pref = context.getSharedPreferences("EasyPaisaPreferences", Context.MODE_PRIVATE);
    }

    // "" when nothing is stored under the key
    public String getPreferences(String key) {
        return pref.getString(key, "");
    }

    public void savePreferences(String key, String value) {
        pref.edit().putString(key, value).commit();
    }
}
