package com.selredex.zhizuo;

import android.content.Context;
import android.content.SharedPreferences;

import com.lzy.okserver.OkDownload;
import com.selredex.zhizuo.utils.Urls;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test: a fresh backend stand-in that the app reaches, no downloads, the app's shared state as
 * at a first start, the notice already accepted.
 */
public abstract class AppTest {
    protected SharedPreferences prefs;

    @Before
    public void startBackend() {
        AppStart.start();
        OkDownload.getInstance().removeAll();
        Urls.fee_ppt = Urls.fee_video = Urls.fee_sucai = null;
        Urls.iszf = Urls.hasPayed = false;
        Urls.downloadFragment = null;
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("ppt", Context.MODE_PRIVATE);
        prefs.edit().putString("isshow", "is").commit();
    }

    @After
    public void stopBackend() {
        AppStart.backend.stop();
    }
}
