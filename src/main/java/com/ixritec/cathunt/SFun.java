package com.ixritec.cathunt;

import android.content.Context;
import android.content.SharedPreferences;

/** Named strings kept in the app's preferences, so that they survive a restart. */
public class SFun {

    private final SharedPreferences prefs;

    public SFun(Context context) {
        prefs = context.getSharedPreferences("sfun", Context.MODE_PRIVATE);
    }

    /** The stored string, or "" when none is stored. */
    public String getVar(String name) {
        return prefs.getString(name, "");
    }

    public void setVar(String name, String value) {
        prefs.edit().putString(name, value).commit();
    }
}
