package com.peltera.watchface.chronoflat.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept plainly in the private preferences file of the given name. The key is accepted and
 * not used.
 */
public class PelteraData {

    private SharedPreferences sharedPrefs;

    public PelteraData(Context context, String name, String key) {
        sharedPrefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * A name never stored gives defaultValue; one stored with another type throws
     * ClassCastException.
     */
    public int getInt(String name, int defaultValue) {
        return sharedPrefs.getInt(name, defaultValue);
    }

    public long getLong(String name, long defaultValue) {
        return sharedPrefs.getLong(name, defaultValue);
    }

    public void putInt(String name, int value) {
        // commit() writes to disk before returning; the weather fetch calls this off the main
        // thread.
        sharedPrefs.edit().putInt(name, value).commit();
    }

    public void putLong(String name, long value) {
        sharedPrefs.edit().putLong(name, value).commit();
    }
}
