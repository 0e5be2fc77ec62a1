package com.selredex.zhizuo.wxutil;

import android.app.Activity;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信登录: sends WeChat's auth request; WeChat answers the app in its own callback screen.
 */
public class WxShareAndLoginUtils {
    private static final String APP_ID = "YOUR_WX_APP_ID";

    public static void WxLogin(Activity activity) {
        IWXAPI api = WXAPIFactory.createWXAPI(activity, APP_ID, true);
        api.registerApp(APP_ID);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "zhizuo_wx_login";
        api.sendReq(req);
    }
}
