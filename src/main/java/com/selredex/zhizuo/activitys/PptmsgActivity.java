/*
 * Shows the detail page for one article, either a slide deck (intent "type" "1") or a material
 * item ("type" "2"), and handles downloading it, including paying when the server says the free
 * downloads are used up. The article is fetched by id from the "articleid" extra and stored in
 * msglist, and mHandler renders it on the main thread. A tap on the button asks the server whether
 * a download is allowed; it then either queues the file in OkDownload or shows a prompt, a
 * payment-method popup, an order request, and a WeChat or Alipay payment. A successful Alipay
 * result comes back through mHandler, and a flagged return in onRestart also triggers the
 * download. The token is read from the "ppt" preferences in onResume, so every request that sends
 * it depends on onResume having run first.
 */
package com.selredex.zhizuo.activitys;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;
import com.lzy.okgo.request.base.Request;
import com.lzy.okserver.OkDownload;
import com.selredex.zhizuo.ActivityManager;
import com.selredex.zhizuo.MainActivity;
import com.selredex.zhizuo.R;
import com.selredex.zhizuo.model.PayResult;
import com.selredex.zhizuo.model.Pptmsgbean;
import com.selredex.zhizuo.model.Pptmsginfo;
import com.selredex.zhizuo.model.User;
import com.selredex.zhizuo.model.WxPayBean;
import com.selredex.zhizuo.utils.BaseResponseBean;
import com.selredex.zhizuo.utils.CommonUtils;
import com.selredex.zhizuo.utils.LogDownloadListener;
import com.selredex.zhizuo.utils.SPUtils;
import com.selredex.zhizuo.utils.SmartPopupWindow;
import com.selredex.zhizuo.utils.Topmenuhead;
import com.selredex.zhizuo.utils.Urls;
import com.selredex.zhizuo.utils.ZDYDialog;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zzhoujay.richtext.RichText;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerStandard;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class PptmsgActivity extends AppCompatActivity implements View.OnClickListener {
    private JCVideoPlayerStandard jcplay;

    private TextView tv_html, tv_button;

    private User user;
    private View v_view;
    private String token;
    private static final String KEY_MIUI_VERSION_CODE = "ro.miui.ui.version.code";
    private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";
    private static final String KEY_MIUI_INTERNAL_STORAGE = "ro.miui.internal.storage";
    /**
     * Path of external storage, captured once when the activity is constructed.
     */
    private String filena = Environment.getExternalStorageDirectory().getPath();
    SharedPreferences shared;
    /**
     * Message code for Alipay results in mHandler, kept different from the value 1 used for the
     * loaded-article message.
     */
    private static final int SDK_PAY_FLAG = 2;
    /**
     * Article data from the server; null until the first successful load, and the code reads only
     * its first element.
     */
    public List<Pptmsgbean> msglist;

    Topmenuhead topmenuhead;
    protected KProgressHUD progressHUD;
ProgressDialog waitingDialog;
    /**
     * Filled by XtoJson from the order response; getWxPay reads it, so XtoJson must run first.
     */
    WxPayBean bean;//微信生成订单返回实体
    ZDYDialog zdyDialog;
    /**
     * Prompt text built by showpaydialog from the fee for the current type; if the type is neither
     * "1" nor "2", it keeps its previous value.
     */
    String payTip = "";
    /**
     * Sets up the window, registers the activity with the app's stack manager, builds the views,
     * and starts the article request.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pptmsg);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setStatusBar(Color.parseColor("#6D66E8"));
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Clears the shared payment-return flag so that a value left from an earlier screen cannot
        // trigger a download in onRestart.
        Urls.iszf=false;
        ActivityManager.getActivityStackManager().pushActivity(this);
        // Preferences "ppt" hold the login token, which onResume reads into the token field.
        shared=getSharedPreferences("ppt", MODE_PRIVATE);
        waitingDialog=new ProgressDialog(this);
        initView();
        initData();
    }

    /**
     * Finds the header, player, rich-text view, button and anchor view and attaches the click
     * listeners. The video player is hidden for material items (type "2") and shown for any other
     * type.
     */
    public void initView() {
        topmenuhead=new Topmenuhead(getWindow().getDecorView());
        topmenuhead.iv_back.setOnClickListener(this);
        jcplay = findViewById(R.id.pptmsg_jcplay);
        tv_html = findViewById(R.id.pptmsg_tvhtml);
        tv_button=findViewById(R.id.pptmsg_tvbutton);
        v_view=findViewById(R.id.pptmsg_view);
        RichText.initCacheDir(this);
        tv_button.setOnClickListener(this);
        if (getIntent().getStringExtra("type").equals("2")) {
            jcplay.setVisibility(View.GONE);
        } else {
            jcplay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the article; the progress HUD stays up until the request finishes.
     */
    public void initData() {
        postgetartmsg("http://api.example/app.php?c=Article&a=getArticleMsg");
    }

    /**
     * The back arrow closes the screen. The download button does nothing until an article has
     * loaded, then asks the type's endpoint whether a download is allowed.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.item_imageback:
                finish();
                break;
            case R.id.pptmsg_tvbutton:
                // Guards every later msglist.get(0), which would throw on a null or empty list.
                if (msglist==null||msglist.size()==0){
                    break;
                }
                //判断是否可以下载
                if (getIntent().getStringExtra("type").equals("1")) {
                    postislook("http://api.example/app.php?c=PptDown&a=isDownLoad");
                }else if (getIntent().getStringExtra("type").equals("2")) {
                    postisdownsc("http://api.example/app.php?c=SucaiDown&a=isDownLoad");
                }
                break;
        }
    }
    /**
     * Asks the server whether this deck may be downloaded for the current token. If the code is 0
     * and data.is_download is "Y", the download starts; any other value opens the pay prompt. A
     * non-zero code opens MainActivity. A malformed data object is only printed, so nothing
     * visible happens.
     */
    private void postislook(String url) {
        PostRequest<String> request = OkGo.<String>post(url)
                .tag(this)
                .cacheMode(CacheMode.DEFAULT);
        // Sent as an empty string if onResume found no saved token.
        request.params("token", token);
        request.params("ppt_id", msglist.get(0).article_id);
        request.execute(new StringCallback() {
            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onStart(Request<String, ? extends Request> request) {
                super.onStart(request);
            }

            @Override
            public void onSuccess(Response<String> response) {
                JsonParser parser = new JsonParser();
                JsonObject json = (JsonObject) parser.parse(response.body());
                final int code = json.get("code").getAsInt();
                String msg = json.get("msg").getAsString();
                Log.e("home",response.body());
                if (code==0){
                    JSONObject jo = null;
                    try {
                        jo = new JSONObject(response.body());
                        JSONObject jo2 = jo.getJSONObject("data");
                        String is_download=jo2.getString("is_download");
                        if (is_download.equals("Y")){
                            showdialog();
                        }else {
                            showpaydialog();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else {
                    Intent intent=new Intent(PptmsgActivity.this, MainActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Coming back to a stopped activity with Urls.iszf true means a payment finished elsewhere, so
     * the download starts. The flag is cleared first, so each time it is set gives at most one
     * download.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (Urls.iszf==true){
            Urls.iszf=false;
            showdialog();
        }
    }

    /**
     * Starts a download of the article file, using file if it is present and otherwise href. The
     * saved name is title plus ".pptx", for example title "Plan" gives "Plan.pptx". If both fields
     * are null, only a toast appears.
     */
    public void showdialog(){
        if (msglist.get(0).file != null) {
            if (getIntent().getStringExtra("type").equals("1")) {
                download(msglist.get(0).file, msglist.get(0).title + ".pptx");
            } else if (getIntent().getStringExtra("type").equals("2")) {
                download(msglist.get(0).file, msglist.get(0).title + ".pptx");
            }
        } else if (msglist.get(0).href != null) {
            if (getIntent().getStringExtra("type").equals("1")) {
                download(msglist.get(0).href, msglist.get(0).title + ".pptx");
            } else if (getIntent().getStringExtra("type").equals("2")) {
                download(msglist.get(0).href, msglist.get(0).title + ".pptx");
            }
        } else {
            Toast.makeText(this, "无效地址", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Builds the fee prompt for the current type and shows a confirm dialog. Cancel only closes
     * it; confirm opens the payment-method popup and then closes the dialog.
     */
    public void showpaydialog(){
            if (getIntent().getStringExtra("type").equals("1")) {
                payTip="您的免费次数已耗尽,是否支付"+Urls.fee_ppt+"元下载!";
            } else if (getIntent().getStringExtra("type").equals("2")) {
                payTip="您的免费次数已耗尽,是否支付"+Urls.fee_sucai+"元下载!";
            }

        zdyDialog=new ZDYDialog(this, "温馨提示", payTip,
                new View.OnClickListener() {//取消
                    @Override
                    public void onClick(View v) {
                        zdyDialog.dismiss();
                    }
                },new View.OnClickListener() {//确认
                @Override
                public void onClick(View v) {
                    showyhqdialog();//选择支付方式
                    zdyDialog.dismiss();
                }
            });
        zdyDialog.show();
    }

    /**
     * Queues a file in OkDownload under its URL, records the download on the server, and opens the
     * downloads screen. A URL already in the queue is rejected with a toast before anything else
     * happens, so no record is sent for it.
     */
    public void download(String url, String title) {
        if (url.indexOf("http://") == -1 && url.indexOf("https://") == -1) {
            url = "http://api.example" + url;
        }
        //判断是否已存在
        if (OkDownload.getInstance().getTask(url) != null) {
            // OkDownload keys tasks by the URL passed to request(), so the same URL is a duplicate
            // even with another file name.
            Toast.makeText(this, "已在下载列队", Toast.LENGTH_SHORT).show();
            return;
        }
        GetRequest<File> request = OkGo.get(url);
        // The User object carries the cover image and title as the task's extra1, for display by
        // whatever lists the download tasks.
        user = new User();
        user.img = msglist.get(0).img;//封面
        user.name = msglist.get(0).title;//作品名称
        // save() stores the task in OkDownload's task records, register attaches a logging
        // listener, and start begins the transfer in the background.
        OkDownload.request(url, request)
                .save()
                .extra1(user)
                .fileName(title)//下载名称
                .register(new LogDownloadListener())
                .start();
        Toast.makeText(this, "已添加到下载列表", Toast.LENGTH_SHORT).show();
        //上传下载记录
        if (getIntent().getStringExtra("type").equals("1")) {
            // Deck downloads are recorded with ppt_id and material downloads with sucai_id, each
            // at its own endpoint.
            postaddjl("http://api.example/app.php?c=PptDown&a=downRecord");
        } else if (getIntent().getStringExtra("type").equals("2")) {
            postaddsc("http://api.example/app.php?c=SucaiDown&a=downRecord");
        }
        // Opens the downloads screen as soon as the task is queued, without waiting for the record
        // request.
        Intent intent=new Intent(PptmsgActivity.this,NewdownloadActivity.class);
        startActivity(intent);
    }

    /**
     * Records a deck download for the token. The response is only logged when its code is "0"; a
     * failure changes nothing on screen.
     */
    private void postaddjl(String url) {
        PostRequest<String> request = OkGo.<String>post(url)
                .tag(this)
                .cacheMode(CacheMode.DEFAULT);
        request.params("token", token);
        request.params("ppt_id", msglist.get(0).article_id);
        request.execute(new StringCallback() {
            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onStart(Request<String, ? extends Request> request) {
                super.onStart(request);
            }

            @Override
            public void onSuccess(Response<String> response) {
                BaseResponseBean baseResponseBean = BaseResponseBean.parseObj(response.body(), BaseResponseBean.class);
                if (baseResponseBean.getCode().equals("0")) {
                    Log.e("home","记录"+response.body());
                    }
            }
        });
    }

    /**
     * Fetches the article by the intent's "articleid" and shows the HUD while the request runs. On
     * code "0" it stores article_msg in msglist and posts message 1 so rendering happens in
     * mHandler; any other code shows the server message as a toast.
     */
    private void postgetartmsg(String url) {
        PostRequest<String> request = OkGo.<String>post(url)
                .tag(this)
                .cacheMode(CacheMode.DEFAULT);
        request.params("article_id", getIntent().getStringExtra("articleid"));
        request.execute(new StringCallback() {
            @Override
            public void onFinish() {
                super.onFinish();
                hideProgress();
            }

            @Override
            public void onStart(Request<String, ? extends Request> request) {
                super.onStart(request);
                showProgress();
            }

            @Override
            public void onSuccess(Response<String> response) {
                BaseResponseBean baseResponseBean = BaseResponseBean.parseObj(response.body(), BaseResponseBean.class);
                if (baseResponseBean.getCode().equals("0")) {
                    Log.e("home",response.body());
                    final Pptmsginfo pptmsginfo = baseResponseBean.parseObject(Pptmsginfo.class);
                    // This assignment must happen before the message is sent, because case 1 reads
                    // msglist.
                    msglist=pptmsginfo.article_msg;
                    Message message = Message.obtain();
                    message.what = 1;
                    mHandler.sendMessage(message);
                }else {
                    Toast.makeText(PptmsgActivity.this, baseResponseBean.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Created on the main thread, so messages from the Alipay worker thread are handled on the UI
     * thread and may touch views and start downloads.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // A successful response can still hold no articles; rendering then stops and
                    // the title and body stay empty.
                    if (msglist==null||msglist.size()==0){
                        return;
                    }
                    topmenuhead.tv_head.setText(msglist.get(0).title);
                    // With no HTML content, the body becomes a single full-width image from
                    // bigimg.
                    if (msglist.get(0).content == null || msglist.get(0).content.equals("")) {
                        if (msglist.get(0).bigimg == null || msglist.get(0).bigimg.indexOf("http://") != -1 || msglist.get(0).bigimg.indexOf("https://") != -1) {
                            RichText.from("<img src=\"" + msglist.get(0).bigimg + "\" width=\"100%\">").bind(PptmsgActivity.this).showBorder(false).into(tv_html);
                        } else {
                            RichText.from("<img src=\"" + "http://api.example" + msglist.get(0).bigimg + "\" width=\"100%\">").bind(PptmsgActivity.this).showBorder(false).into(tv_html);
                        }
                    } else {
                        RichText.from(msglist.get(0).content).bind(PptmsgActivity.this).showBorder(false).into(tv_html);
                    }
                    // The player is given href even for material items, where it stays hidden.
                    jcplay.setUp(msglist.get(0).href, 1, "");
                    break;
                // Result map from PayTask.payV2, posted by the thread started in postgetpptzfbd.
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    // 支付宝返回此次支付结果及加签，建议对此进行验签
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // After a successful payment the download starts at once, and the article
                        // is fetched again to refresh the page.
                        showdialog();
                        postgetartmsg("http://api.example/app.php?c=Article&a=getArticleMsg");
                    }
                    break;
                }
            }
        }
    };
    /**
     * Drops pending handler messages and cancels every request tagged with this activity, so no
     * late callback uses the destroyed views. Rich-text resources bound to this activity and all
     * video players are released too.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        OkGo.getInstance().cancelTag(this);
         RichText.clear(this);
        JCVideoPlayer.releaseAllVideos();
    }

    /**
     * When the video player handles the back press itself, the activity stays open.
     */
    @Override
    public void onBackPressed() {
        if (JCVideoPlayer.backPress()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Stops playback whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        JCVideoPlayer.releaseAllVideos();
    }
    /**
     * Creates the HUD lazily and reuses it. It does nothing once the activity is finishing, so a
     * late onStart cannot show a dialog on a closing window.
     */
    protected void showProgress() {
        if (isFinishing())
            return;
        if (progressHUD == null) {
            progressHUD = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        }
        // The user can dismiss the HUD; the request goes on and hideProgress still runs in
        // onFinish.
        progressHUD.setCancellable(true);
        progressHUD.show();
    }

    /**
     * Skips dismissing while the activity is finishing, and does nothing if the HUD was never
     * created.
     */
    protected void hideProgress() {
        if (progressHUD != null && !isFinishing())
            progressHUD.dismiss();
    }

    /**
     * Same check as postislook, for material items: the item id is sent as sucai_id to the
     * material endpoint, and the same "Y" rule chooses between downloading and paying.
     */
    private void postisdownsc(String url) {
        PostRequest<String> request = OkGo.<String>post(url)
                .tag(this)
                .cacheMode(CacheMode.DEFAULT);
        request.params("token", token);
        request.params("sucai_id", msglist.get(0).article_id);
        request.execute(new StringCallback() {
            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onStart(Request<String, ? extends Request> request) {
                super.onStart(request);
            }

            @Override
            public void onSuccess(Response<String> response) {
                JsonParser parser = new JsonParser();
                JsonObject json = (JsonObject) parser.parse(response.body());
                final int code = json.get("code").getAsInt();
                String msg = json.get("msg").getAsString();
                Log.e("home",response.body());
                if (code==0){
                    JSONObject jo = null;
                    try {
                        jo = new JSONObject(response.body());
                        JSONObject jo2 = jo.getJSONObject("data");
                        String is_download=jo2.getString("is_download");
                        if (is_download.equals("Y")){
                            showdialog();
                        }else {
                            showpaydialog();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else {
                    Intent intent=new Intent(PptmsgActivity.this, MainActivity.class);
                    startActivity(intent);
                }
            }
        });
    }
    /**
     * Records a material download under sucai_id; as with postaddjl, only a successful response is
     * logged.
     */
    private void postaddsc(String url) {
        PostRequest<String> request = OkGo.<String>post(url)
                .tag(this)
                .cacheMode(CacheMode.DEFAULT);
        request.params("token", token);
        request.params("sucai_id", msglist.get(0).article_id);
        request.execute(new StringCallback() {
            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onStart(Request<String, ? extends Request> request) {
                super.onStart(request);
            }

            @Override
            public void onSuccess(Response<String> response) {
                BaseResponseBean baseResponseBean = BaseResponseBean.parseObj(response.body(), BaseResponseBean.class);
                if (baseResponseBean.getCode().equals("0")) {
                    Log.e("home","记录"+response.body());
                }
            }
        });
    }
    /**
     * Reloads the token each time the screen comes forward, so a login done on another screen is
     * picked up before the next click.
     */
    @Override
    protected void onResume() {
        super.onResume();
        shared=getSharedPreferences("ppt", MODE_PRIVATE);
        token=shared.getString("token",  "");
        // A "pay" value of "1" in SPUtils shows one success toast; writing back "0" keeps it from
        // showing again on the next resume.
        if (SPUtils.getStringData(this,"pay","0").toString().equals("1")){
            SPUtils.saveStringData(this,"pay","0");
            Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Creates a payment order on the server for the current item. The id goes as sucai_id for type
     * "2" and as ppt_id for any other type, and pay_method comes from zffs. On code 0 it closes
     * the popup and hands data.pay_parameters to WeChat or Alipay; on other codes it shows the
     * server message.
     */
    private void postgetpptzfbd(String url) {
        PostRequest<String> request = OkGo.<String>post(url)
                .tag(this)
                .cacheMode(CacheMode.DEFAULT);
        request.params("token", token);
        if (getIntent().getStringExtra("type").equals("2")){
            request.params("sucai_id", msglist.get(0).article_id);
        }else {
            request.params("ppt_id", msglist.get(0).article_id);
        }
        // zffs is set by the popup's click listeners just before this call; if it is neither "wx"
        // nor "zfb", no pay_method is sent.
        if (zffs.equals("wx")){
            request.params("pay_method", "wxpay");
        }else if (zffs.equals("zfb")){
            request.params("pay_method", "alipay");
        }
        request.params("app_id", "YOUR_WX_APP_ID");
        request.execute(new StringCallback() {
            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onStart(Request<String, ? extends Request> request) {
                super.onStart(request);
            }

            @Override
            public void onSuccess(Response<String> response) {
                JsonParser parser = new JsonParser();
                JsonObject json = (JsonObject) parser.parse(response.body());
                final int code = json.get("code").getAsInt();
                String msg = json.get("msg").getAsString();
                Log.e("home",response.body());
                if (code==0){
                    // Closes the popup only on success, so after a failure the user can pick a
                    // payment method again.
                    popupWindow.dismiss();
                    JSONObject jo = null;
                    try {
                        jo = new JSONObject(response.body());
                        JSONObject jo2 = jo.getJSONObject("data");
                        final String pay_parameters=jo2.getString("pay_parameters");//微信支付宝下单json
                        if (zffs.equals("wx")){
                            //微信支付
                            XtoJson(pay_parameters);
                            // XtoJson fills bean, which getWxPay reads, so the order of these two
                            // calls matters. If parsing fails, bean keeps its previous value or
                            // stays null.
                            getWxPay();
                        }else if (zffs.equals("zfb")){//支付宝支付
                            // payV2 blocks while the Alipay flow runs, so it runs on its own
                            // thread and the result map goes back through mHandler as
                            // SDK_PAY_FLAG.
                            Runnable payRunnable = new Runnable() {

                                @Override
                                public void run() {
                                    PayTask alipay = new PayTask(PptmsgActivity.this);
                                    Map<String, String> result = alipay.payV2(pay_parameters, true);
                                    Message msg = new Message();
                                    msg.what = SDK_PAY_FLAG;
                                    msg.obj = result;
                                    mHandler.sendMessage(msg);
                                }
                            };

                            // 必须异步调用
                            Thread payThread = new Thread(payRunnable);
                            payThread.start();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else {
                    Toast.makeText(PptmsgActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Copies the seven WeChat order fields from the JSON string into a new WxPayBean. A missing
     * key throws JSONException at that field; the trace is printed and bean keeps the fields
     * already set.
     */
    private void XtoJson(String result1) {
        try {
            JSONObject json = new JSONObject(result1);
            bean=new WxPayBean();
            bean.setAppId(json.getString("appid"));
            bean.setNonceStr(json.getString("noncestr"));
            bean.setPackage1(json.getString("package"));
            bean.setPartnerid(json.getString("partnerid"));
            bean.setPrepayid(json.getString("prepayid"));
            bean.setTimeStamp(json.getString("timestamp"));
            bean.setSign(json.getString("sign"));
            Log.i("weixin调接口","appid:"+json.getString("appid")+"\nnoncestr:"+json.getString("noncestr")+"\n" +
                    "package:"+json.getString("package")+"\npartnerid:"+json.getString("partnerid")+"\nprepayid"
                    +":"+json.getString("prepayid")+"\ntimestamp:"+json.getString("timestamp")+"\nsign:"+json.getString("sign"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Registers the app with the WeChat API and sends a payment request built from bean. Only the
     * request is sent here; this method does not receive the payment result.
     */
    private void getWxPay() {
        IWXAPI mWxApi = WXAPIFactory.createWXAPI(PptmsgActivity.this,"YOUR_WX_APP_ID",false);
        mWxApi.registerApp("YOUR_WX_APP_ID");
        PayReq req = new PayReq();//支付参数
        req.appId = "YOUR_WX_APP_ID";
        req.partnerId = bean.getPartnerid();
        req.prepayId = bean.getPrepayid();
        req.packageValue = bean.getPackage1();
        req.nonceStr = bean.getNonceStr();
        req.timeStamp = bean.getTimeStamp();
        req.sign = bean.getSign();
        mWxApi.sendReq(req);
        Log.i("weixin请求","appid:"+req.appId+"\nnoncestr:"+req.nonceStr+"\n" +
                "package:"+req.packageValue+"\npartnerid:"+req.partnerId+"\nprepayid"
                +":"+req.prepayId+"\ntimestamp:"+req.timeStamp+"\nsign:"+req.sign);
    }
    /**
     * Payment-method popup; created in showyhqdialog and closed by postgetpptzfbd when an order
     * succeeds.
     */
    SmartPopupWindow popupWindow;
    /**
     * Chosen payment method, "wx" or "zfb"; empty until the user taps an option.
     */
    private String zffs="";
    //选择支付方式
    public void showyhqdialog(){
        // Shows the popup anchored to v_view, sized to v_view's width and that width plus 250
        // pixels tall, with a dimmed background and dismissal on outside touches. It shows the fee
        // for the type, and each option sets zffs and then orders from the endpoint for the type.
        View contentView = getLayoutInflater().inflate(R.layout.item_selectpay, null);
        popupWindow = SmartPopupWindow.Builder
                .build(PptmsgActivity.this, contentView)
                // 背景透明度
                .setAlpha(0.4f)
                // 外部触摸dismiss
                .setOutsideTouchDismiss(true)
                .setSize(v_view.getWidth(),v_view.getWidth()+250)
                .createPopupWindow();
        // v_view must already be laid out, otherwise its width is 0 and the popup has no width.
        popupWindow.showAtAnchorView(v_view, 4, 0);

        RelativeLayout itemselectpay_wxpay=(RelativeLayout)contentView.findViewById(R.id.itemselectpay_wxpay);//微信支付
        RelativeLayout itemselectpay_zfbpay=(RelativeLayout)contentView.findViewById(R.id.itemselectpay_zfbpay);
        TextView itemselectpay_jine=(TextView)contentView.findViewById(R.id.itemselectpay_jine);
        if (getIntent().getStringExtra("type").equals("1")) {
            itemselectpay_jine.setText("支付金额:"+Urls.fee_ppt+"元");
        }else {
            itemselectpay_jine.setText("支付金额:"+Urls.fee_sucai+"元");
        }
        // Both options send the same order request and differ only in the zffs value they set
        // first.
        itemselectpay_wxpay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zffs="wx";
                if (getIntent().getStringExtra("type").equals("2")){
                    postgetpptzfbd("http://api.example/app.php?c=SucaiDown&a=order");
                }else {
                    postgetpptzfbd("http://api.example/app.php?c=PptDown&a=order");
                }
            }
        });
        itemselectpay_zfbpay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zffs="zfb";
                if (getIntent().getStringExtra("type").equals("2")){
                    postgetpptzfbd("http://api.example/app.php?c=SucaiDown&a=order");
                }else {
                    postgetpptzfbd("http://api.example/app.php?c=PptDown&a=order");
                }
            }
        });
    }

    /**
     * Colours the status bar and picks dark or light icons. On Lollipop and later it draws the bar
     * background itself in the given colour; on KitKat it only sets the translucent flag in the
     * window attributes. A white colour asks for dark icons through the standard light-bar flag
     * and the vendor helpers in CommonUtils; any other colour resets the system UI flags to
     * visible.
     */
    @SuppressLint("NewApi")
    protected void setStatusBar(int colour) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

            // Lay the content out under the status bar.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // Set the status bar to our colour.
            getWindow().setStatusBarColor(colour);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.flags|=WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS; //透明状态栏
        }

        // Make sure icons of status bar is visible in light status bar mode.
        // Handle Flyme.
        // Handle MIUI.
        // For OPPO and other Android M(6.0) devices.
        //colour:如果是白色就是灰色字体文字
        if (colour == Color.WHITE) {
            // The standard light-bar flag only takes effect from Android 6.0; the vendor calls
            // cover systems that use their own switch.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            if (isFlyme()) {
                CommonUtils.setMeizuStatusBarDarkIcon(this, true);
            } else if (isMIUI()) {
                CommonUtils.setMiuiStatusBarDarkMode(this, true);
            } else if (Build.MANUFACTURER.equalsIgnoreCase("OPPO")) {
                CommonUtils.setOPPOStatusTextColor(true, this);
            }
        } else {
            //有颜色
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * Detects the vendor system by whether Build has a public hasSmartBar method. getMethod throws
     * when it does not exist, so the catch gives false and the null check does not decide
     * anything.
     */
    private static boolean isFlyme() {
        try {
            // Look up Build.hasSmartBar()
            final Method method = Build.class.getMethod("hasSmartBar");
            return method != null;
        } catch (final Exception e) {
            return false;
        }
    }

    /**
     * Reads the system build.prop and reports true if any of the three version or storage keys is
     * set. A read failure gives false, and try-with-resources closes the stream either way.
     */
    private static boolean isMIUI() {
        Properties prop = new Properties();
        try (FileInputStream in = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"))) {
            prop.load(in);
            return prop.getProperty(KEY_MIUI_VERSION_CODE, null) != null
                    || prop.getProperty(KEY_MIUI_VERSION_NAME, null) != null
                    || prop.getProperty(KEY_MIUI_INTERNAL_STORAGE, null) != null;
        } catch (final IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
