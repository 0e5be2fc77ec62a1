/*
 * Checks each permission in the list and asks, in a single request, only for those not yet
 * granted. When all are granted, no dialog is shown. The answer arrives in the activity's
 * onRequestPermissionsResult.
 */
package com.selredex.zhizuo.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the permissions the app needs (storage, for the downloads) that are not granted yet.
 */
public class PermissUtil {
    /**
     * Identifies this request when the result reaches the activity's callback.
     */
    private static final int REQUEST_CODE = 100;
    /**
     * The list passed to checkPermissions: read and write access to external storage.
     */
    public static String[] appNeedPermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static void checkPermissions(Activity activity, String[] permissions) {
        List<String> needed = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                needed.add(permission);
            }
        }
        if (needed.size() > 0) {
            ActivityCompat.requestPermissions(activity, needed.toArray(new String[0]), REQUEST_CODE);
        }
    }
}
