package com.pribenor.companion;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the page's saved session text in the app's private SharedPreferences. load() gives "" when
 * nothing is saved.
 */
final class SessionStorage {
    private final SharedPreferences preferences;
    SessionStorage(Context context){preferences=context.getSharedPreferences("session",Context.MODE_PRIVATE);}
    void save(String value){preferences.edit().putString("session",value).apply();}
    String load(){return preferences.getString("session","");}
    void clear(){preferences.edit().remove("session").apply();}
}
