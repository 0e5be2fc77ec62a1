/*
 * Reads and writes string values in one private SharedPreferences file, opened again on each call.
 */
package com.selredex.zhizuo.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Strings kept in the app's preferences file "ppt".
 */
public class SPUtils {
    private static final String FILE_NAME = "ppt";

    public static String getStringData(Context context, String key, String defValue) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return sp.getString(key, defValue);
    }

    public static void saveStringData(Context context, String key, String value) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously before it returns, so a read straight after sees the new
        // value.
        sp.edit().putString(key, value).commit();
    }
}
