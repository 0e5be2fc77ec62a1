/*
 * Shows the login screen and runs a QQ login whose result ends up as a server-issued uid and token
 * in private preferences; the WeChat option is handed off to WxShareAndLoginUtils instead. A QQ
 * login starts from the click handler, and the SDK reports back through onActivityResult to
 * QQLoginListener. The listener stores the openid and access token on mTencent, then getUserInfo
 * reads the nickname and avatar. postLoginOauth then posts all three to the server. The fields
 * openid, nickname and headimg carry the data between these steps, so each must be filled before
 * postLoginOauth runs.
 */
package com.selredex.zhizuo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.lzy.okgo.request.base.Request;
import com.selredex.zhizuo.wxutil.WxShareAndLoginUtils;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity{
    private static final String APPID = "YOUR_QQ_APP_ID";

    private UserInfo mInfo;
    private QQLoginListener mListener;
    private LinearLayout ly_qq,ly_wx;
    Tencent mTencent;
    String headimg,nickname,openid;
    @Override
    public int intiLayout() {
        return R.layout.activity_main;
    }
    @Override
    public void initView() {
        if (mTencent == null) {
            //获得Tencent对象，APPID则是用户申请应用时被分配的唯一标识
            mTencent = Tencent.createInstance(APPID, getApplicationContext());
        }
        // Any still-valid session is logged out first so that the click handler's isSessionValid
        // check passes and a tap starts a fresh login.
        if(mTencent.isSessionValid()){
            mTencent.logout(MainActivity.this);
        }
        mListener = new QQLoginListener();
        ly_qq = (LinearLayout) findViewById(R.id.main_qqlogin);
        ly_wx = (LinearLayout) findViewById(R.id.main_wxlogin);

        ly_qq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a session is valid a tap does nothing, which is why initView clears any
                // existing session.
                if (!mTencent.isSessionValid()) {
                    //第三个参数, 为IUiListener的实例,用来获取回调数据
                    mTencent.login(MainActivity.this,"all",mListener);

                }
            }});
        ly_wx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The WeChat path closes this screen right after starting, so no WeChat result
                // comes back to this activity.
                WxShareAndLoginUtils.WxLogin(MainActivity.this);
                finish();
            }
        });

    }

    @Override
    public void initData() {

    }

    /**
     * values is the JSON object the login listener receives; if any of the three keys is missing,
     * the JSONException is only printed, no token is set and getUserInfo still runs.
     */
    private void initOpenIdAndToken(Object values) {
        JSONObject jo = (JSONObject) values;
        try {
            String openID = jo.getString("openid");
            openid=openID;
            String accessToken = jo.getString("access_token");
            String expires = jo.getString("expires_in");

            // These must be set before getUserInfo, because it builds its UserInfo from
            // mTencent.getQQToken().
            mTencent.setOpenId(openID);
            mTencent.setAccessToken(accessToken, expires);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void getUserInfo() {
        QQToken qqToken = mTencent.getQQToken();
        mInfo = new UserInfo(this, qqToken);
        // Only onComplete acts; on error or cancel nothing is posted and the screen stays open.
        mInfo.getUserInfo(new IUiListener() {
            @Override
            public void onComplete(Object o) {
                JSONObject json = (JSONObject) o;
                try {
                    nickname = json.getString("nickname");
                    headimg = json.getString("figureurl_qq_2");//获取头像
                    // The server call is made only after both profile fields were read; if either
                    // key is missing the exception skips the post.
                    postLoginOauth("https://api.example/app.php?c=UserAccount&a=loginOauth");

                }catch(Exception e){
                    e.printStackTrace();}
            }

            @Override
            public void onError(UiError uiError) {

            }

            @Override
            public void onCancel() {

            }


        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //把QQ登录的结果交给登录回调处理
        if (mTencent != null) {
            // The QQ SDK returns its login result through the activity result, and routing it to
            // mListener is what triggers QQLoginListener.onComplete.
            Tencent.onActivityResultData(requestCode, resultCode, data, mListener);
        }
    }

    private class QQLoginListener implements IUiListener {
        @Override
        public void onComplete(Object values) {
            //登录成功后调用
            Log.e("uierror" ,"登录成功");
            // The order matters: getUserInfo depends on the token that initOpenIdAndToken places
            // on mTencent.
            initOpenIdAndToken(values);
            getUserInfo();

        }
        @Override
        public void onCancel() {
            Log.e("uierror" , "取消登录");
        }
        @Override
        public void onError(UiError uiError) {
            //登录失败后调用
            Log.e("uierror" , "登录失败" + uiError.errorDetail);
        }
    }
    /**
     * post请求第三方登录，需要的params： openid,nickname,avatar,type
     *
     */
    private void postLoginOauth(String url) {
        // Sends the fields collected earlier, with type fixed to "qq"; a field the earlier steps
        // did not set is sent as null.
        PostRequest<String> request = OkGo.<String>post(url)//
                .tag(this)//
                .cacheMode(CacheMode.DEFAULT)//
                .params("openid",openid)
                .params("nickname",nickname)
                .params("avatar",headimg)
                .params("type","qq");
                request.execute(new StringCallback() {
            @Override
            public void onStart(Request<String, ? extends Request> request) {
                super.onStart(request);
            }

            @Override
            public void onSuccess(Response<String> response) {
                JsonObject json =(JsonObject)(new JsonParser().parse(response.body()));
                // A code of 0 means success, and any other code shows msg to the user.
                int code = json.get("code").getAsInt();//获取返回状态
                String msg = json.get("msg").getAsString();//获取返回信息
                if(code==0){
                    try {
                        // The Gson object is turned back into text for org.json; getString returns
                        // the nested "data" value as text, which is then parsed again to read uid
                        // and token.
                        JSONObject jsonObject = new JSONObject(json.toString());
                        String resu = jsonObject.getString("data");
                        JSONObject jsondate = new JSONObject(resu);
                        String uid = jsondate.getString("uid");//获取用户id
                        String token = jsondate.getString("token");//获取用户token
                        SharedPreferences sp = getSharedPreferences("ppt", MODE_PRIVATE);
                        SharedPreferences.Editor edit = sp.edit();
                        edit.putString("uid",uid);//存储用户id
                        edit.putString("token",token);//存储用户token
                        // commit writes synchronously, so the uid and token are stored before
                        // finish closes the screen.
                        edit.commit();
                        finish();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    // On a failure code the message is shown and the screen still closes, so the
                    // user must reopen it to retry.
                    Toast.makeText(MainActivity.this,msg,
                            Toast.LENGTH_SHORT).show();
                    finish();
                }



            }
            @Override
            public void onFinish() {
                super.onFinish();
            }
        });

    }
}
