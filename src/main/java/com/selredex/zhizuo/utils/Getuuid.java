package com.selredex.zhizuo.utils;

import android.content.Context;

import java.util.UUID;

/**
 * A stable id for this install: a UUID made once and kept in the preferences.
 */
public class Getuuid {

    public static String getUniqueId(Context context) {
        String id = SPUtils.getStringData(context, "uuid", "");
        if (id.equals("")) {
            id = UUID.randomUUID().toString();
            SPUtils.saveStringData(context, "uuid", id);
        }
        return id;
    }
}
