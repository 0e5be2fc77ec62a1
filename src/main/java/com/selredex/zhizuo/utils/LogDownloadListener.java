/*
 * Download listener that only writes each event to logcat under one tag, at info level except for
 * errors.
 */
package com.selredex.zhizuo.utils;

import android.util.Log;

import com.lzy.okgo.model.Progress;
import com.lzy.okserver.download.DownloadListener;

import java.io.File;

/**
 * Logs every event of a download.
 */
public class LogDownloadListener extends DownloadListener {
    private static final String TAG = "LogDownloadListener";

    public LogDownloadListener() {
        // Every instance passes the same tag up to DownloadListener.
        super(TAG);
    }

    @Override
    public void onStart(Progress progress) {
        Log.i(TAG, "onStart: " + progress.fileName);
    }

    @Override
    public void onProgress(Progress progress) {
        // Example: a fraction of 0.25 is logged as 25%.
        Log.i(TAG, "onProgress: " + progress.fileName + " " + (int) (progress.fraction * 100) + "%");
    }

    @Override
    public void onError(Progress progress) {
        // The stored exception is passed along, so its stack trace is logged as well.
        Log.e(TAG, "onError: " + progress.fileName, progress.exception);
    }

    @Override
    public void onFinish(File file, Progress progress) {
        Log.i(TAG, "onFinish: " + file);
    }

    @Override
    public void onRemove(Progress progress) {
        Log.i(TAG, "onRemove: " + progress.fileName);
    }
}
