// Stand-in for the QQ SDK's entry point (com.tencent.tauth): the QQ service is not rebuilt. login()
// asks QQ for a sign-in with startActivityForResult and signs in nobody by itself;
// onActivityResultData() hands that result's openid, access_token and expires_in to the listener
// and keeps its nickname and figureurl_qq_2 on the QQToken for UserInfo.
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    public static final int REQUEST_LOGIN = 10100;
    public static final String ACTION_LOGIN = "com.tencent.qq.login";

    private static Tencent instance;
    private final QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    public static synchronized Tencent createInstance(String appId, Context context) {
        if (instance == null || !instance.token.appId.equals(appId)) {
            instance = new Tencent(appId);
        }
        return instance;
    }

    public boolean isSessionValid() {
        // expiresIn is never checked, so a stored token does not expire here, unlike the SDK,
        // which also compares its expiry time.
        return token.openId != null && token.accessToken != null;
    }

    public void logout(Context context) {
        token.openId = null;
        token.accessToken = null;
        token.expiresIn = null;
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        try {
            activity.startActivityForResult(new Intent(ACTION_LOGIN), REQUEST_LOGIN);
            return 0;
        } catch (ActivityNotFoundException e) {
            // The SDK falls back to a web sign-in when QQ is missing; here the listener gets an
            // error instead.
            listener.onError(new UiError(-1, "QQ is not installed", e.getMessage()));
            return -1;
        }
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK && data != null) {
            Bundle extras = data.getExtras() != null ? data.getExtras() : new Bundle();
            JSONObject json = new JSONObject();
            try {
                for (String key : new String[]{"openid", "access_token", "expires_in"}) {
                    json.put(key, extras.get(key));
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            if (instance != null) {
                instance.token.nickname = extras.getString("nickname");
                instance.token.figureurl = extras.getString("figureurl_qq_2");
            }
            listener.onComplete(json);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
        } else {
            listener.onError(new UiError(resultCode, "QQ sign-in failed", null));
        }
        return true;
    }

    public void setOpenId(String openId) {
        token.openId = openId;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.accessToken = accessToken;
        token.expiresIn = expiresIn;
    }

    public QQToken getQQToken() {
        return token;
    }
}
