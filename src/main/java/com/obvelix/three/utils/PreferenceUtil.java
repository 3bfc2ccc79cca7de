/*
 * Reads and writes strings and ints in one private SharedPreferences file, which is fetched anew
 * from the given context on each call. Writes use apply, which updates the in-memory values at
 * once and saves to disk later.
 */
package com.obvelix.three.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * <p>描述：本地存储工具类，所有值存在同一个 SharedPreferences 文件里</p>
 */
public class PreferenceUtil {

    private static final String NAME = "three_sdk";

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    // A key never stored gives "", since the value may go into a header map that rejects nulls.
    public static String getString(Context context, String key) {
        return get(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        get(context).edit().putString(key, value).apply();
    }

    public static int getInt(Context context, String key) {
        // An int that was never stored reads as 0.
        return getInt(context, key, 0);
    }

    public static int getInt(Context context, String key, int defValue) {
        return get(context).getInt(key, defValue);
    }

    /**
     * Like putString, returns before the value is on disk.
     */
    public static void putInt(Context context, String key, int value) {
        get(context).edit().putInt(key, value).apply();
    }
}
