/*
 * Shows one downloadable item whose kind comes from the intent extra "type" ("1" for a PPT
 * template, "2" for a material item), loads its details from the server by the "articleid" extra,
 * and lets the user download it, paying first if needed. getDetails stores the server list in
 * articleDetail and posts message 1 to mHandler, which renders the first entry's HTML content or
 * big image into txtDetails and sets up the video player. A tap on the download button checks
 * storage permission, then asks the server whether this user may already download. If allowed,
 * download() is called directly; if not, a price prompt leads to the pay popup and a WeChat or
 * Alipay order. The session token is reread from the "ppt" preferences on every resume, and a true
 * Urls.hasPayed at resume starts the download once.
 */
package com.selredex.zhizuo.activitys;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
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
import com.lzy.okserver.download.DownloadTask;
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

public class DetailActivity extends AppCompatActivity implements View.OnClickListener {
    SharedPreferences shared;
    /**
     * Session token taken from the "ppt" preferences in onResume, empty when none is stored; sent
     * with every download check, download log and order request, but not with the details request.
     */
    private String token;

    /**
     * Request code passed when opening the app settings screen; onActivityResult matches it and
     * asks for the permission again once the user comes back.
     */
    private static final int NOT_NOTICE = 2;//如果勾选了不再询问
    /**
     * Both storage permissions are asked for together below Android 11, and hasPermission needs
     * every one of them granted.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    Topmenuhead topmenuhead;
    private AlertDialog mDialog;//没有被允许时的弹窗
    /**
     * Shown when the system says a rationale should be given; its positive button asks for the
     * permission again in place instead of going to settings.
     */
    private AlertDialog alertDialog;
    /**
     * Shown on Android 11 and later when download is tapped without all-files access; it has only
     * a positive button, which leads to the system access screen.
     */
    private AlertDialog alertDialog2;
    private Snackbar snackbar;//存储权限显示框
    ZDYDialog zdyDialog;
    /**
     * Filled by XtoJson from the server's pay parameters and read by getWxPay, so XtoJson must run
     * first for each WeChat order.
     */
    WxPayBean bean;
    private JCVideoPlayerStandard jcvVideoPlayer;
    private TextView txtDetails;
    protected KProgressHUD progressHUD;
    /**
     * Set to "wx" or "zfb" by the pay popup before getPayForm runs; it picks both the pay_method
     * parameter and which payment SDK is started.
     */
    private String payType = "";
    /**
     * Message code for the Alipay result; it must differ from 1, which mHandler uses for loaded
     * details.
     */
    private static final int SDK_PAY_FLAG = 2;
    /**
     * Null until getDetails succeeds; only element 0 is ever read, so every download and pay path
     * needs a non-empty list.
     */
    public List<Pptmsgbean> articleDetail;
    ProgressDialog waitingDialog;
    /**
     * Anchor view for the pay popup, whose width also sets the popup size.
     */
    private View vPopupMask;
    SmartPopupWindow popupWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pptmsg);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        );
        // Any color other than white takes the branch of setStatusBar that clears the light-icon
        // flags.
        setStatusBar(Color.parseColor("#6D66E8"));
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // Clears any leftover flag so that the first onResume after creation does not start a
        // download for an item paid for on an earlier screen.
        Urls.hasPayed = false;
        ActivityManager.getActivityStackManager().pushActivity(this);
        waitingDialog = new ProgressDialog(DetailActivity.this);
        // Views must exist before the details response reaches mHandler, which writes into
        // topmenuhead and txtDetails.
        initView();
        initData();
        initDiaLogs();
    }


    /**
     * Builds the three permission dialogs once so later callbacks only show or dismiss them; every
     * button checks isShowing before dismissing.
     */
    public void initDiaLogs() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("申请权限")
                .setMessage("由于您未授权会导致部分功能无法使用")
                .setPositiveButton("去授权", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        // Opens this app's system settings page; the result comes back to
                        // onActivityResult under NOT_NOTICE.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, NOT_NOTICE);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                    }
                });
        mDialog = builder.create();
        mDialog.setCanceledOnTouchOutside(false);

        AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
        builder2.setTitle("申请权限")
                .setMessage("由于您未授权会导致部分功能无法使用")
                .setPositiveButton("去授权", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (alertDialog != null && alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                        // Retries the same runtime request, which again ends in
                        // onRequestPermissionsResult.
                        requetPermission();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (alertDialog != null && alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                    }
                });
        alertDialog = builder2.create();
        alertDialog.setCanceledOnTouchOutside(false);

        AlertDialog.Builder builder4 = new AlertDialog.Builder(this);
        builder4.setTitle("提示")
                .setMessage("请打开存储使用权限后用保存素材")
                .setPositiveButton("去授权", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (alertDialog2 != null && alertDialog2.isShowing()) {
                            alertDialog2.dismiss();
                        }
                        requetPermission();
                    }
                });
        alertDialog2 = builder4.create();
        alertDialog2.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only NOT_NOTICE triggers a retry here; the all-files screen opened with request code 10
        // returns here without a retry.
        if (requestCode == NOT_NOTICE) {
            //跳转到设置界面回来，再次执行此方法.
            requetPermission();
        }
    }

    /**
     * On Android 11 and later only all-files access counts; below that the loop returns false at
     * the first permission not granted, so true means both are granted.
     */
    private boolean hasPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        } else {
            for (String permission : PERMISSIONS_STORAGE) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Android 11 and later opens the all-files access screen for this package; earlier versions
     * show the runtime dialog with request code 1, which onRequestPermissionsResult matches.
     */
    private void requetPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 10);
        } else {
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, 1);
        }
    }

    //用户选择结果回调
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The explanation snackbar shown before the request is closed first, whatever the user
        // chose.
        if (requestCode == 1) {
            if (snackbar != null && snackbar.isShown()) {
                snackbar.dismiss();
            }
            // Each denied entry picks a dialog: alertDialog when a rationale may be shown, mDialog
            // after "don't ask again". If both permissions are denied with "don't ask again", the
            // first pass shows mDialog and the second finds it showing and skips it, so only one
            // dialog appears.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    //用户选择了拒绝询问
                    boolean showRequestPermission = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
                    if (showRequestPermission) {
                        //再次提示权限
                        if (alertDialog != null && !alertDialog.isShowing()) {
                            alertDialog.show();
                        }
                    } else {//点击了拒绝并勾选不在询问
                        //提示手动打开权限
                        if (mDialog != null && !mDialog.isShowing()) {
                            mDialog.show();
                        }
                    }
                }
            }

        }

    }

    public void initView() {
        // The header helper is built over the whole decor view, and its back icon is routed to
        // onClick.
        topmenuhead = new Topmenuhead(getWindow().getDecorView());
        topmenuhead.iv_back.setOnClickListener(this);
        jcvVideoPlayer = (JCVideoPlayerStandard) findViewById(R.id.pptmsg_jcplay);
        txtDetails = (TextView) findViewById(R.id.pptmsg_tvhtml);
        TextView txt_download = (TextView) findViewById(R.id.pptmsg_tvbutton);
        vPopupMask = findViewById(R.id.pptmsg_view);

        // The RichText cache folder must be set before mHandler renders the big image with
        // RichText.
        RichText.initCacheDir(this);
        txt_download.setOnClickListener(this);
        // Material items ("2") hide the video player; every other type keeps it visible.
        if (getIntent().getStringExtra("type").equals("2")) {
            jcvVideoPlayer.setVisibility(View.GONE);
        } else {
            jcvVideoPlayer.setVisibility(View.VISIBLE);
        }
    }


    public void initData() {
        getDetails();

    }

    private void showExplanationSnackbar() {
        // The snackbar stays until dismissed and is moved to the top of the screen by changing its
        // gravity before show() runs.
        snackbar = Snackbar.make(getWindow().getDecorView().getRootView(), "存储权限使用说明\n用于来保存下载的PPT模板", Snackbar.LENGTH_INDEFINITE);

        View view = snackbar.getView();
        view.setBackgroundColor(Color.WHITE);
        TextView textView = view.findViewById(R.id.snackbar_text);
        textView.setTextColor(getResources().getColor(R.color.text1));
        textView.setMaxLines(5);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbar.getView().getLayoutParams();
        params.gravity = Gravity.TOP;
        snackbar.show();
    }

    @Override
    public void onClick(View view) {
        // The back icon closes the page; the download button runs the download flow below.
        switch (view.getId()) {
            case R.id.item_imageback:
                this.finish();
                break;
            case R.id.pptmsg_tvbutton:
                //下载
                if (!hasPermission()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        if (alertDialog2 != null && !alertDialog2.isShowing()) {
                            alertDialog2.show();
                        }
                    } else {
                        showExplanationSnackbar();
                        requetPermission();
                    }
                    return;
                }
                // Details load asynchronously, so a tap before the response arrives does nothing.
                if (articleDetail == null || articleDetail.isEmpty()) {
                    return;
                }
                // Type "1" checks the PPT endpoint and "2" the material endpoint; any other type
                // does nothing.
                if (getIntent().getStringExtra("type").equals("1")) {
                    canDownload();
                } else if (getIntent().getStringExtra("type").equals("2")) {
                    canSucaiDownload();
                }

                break;

        }
    }


    /**
     * A fee_ppt of "0" or below counts as free and downloads straight away; for example "5" sends
     * token and ppt_id to the server. There, code 0 with is_download "Y" downloads, any other
     * is_download value shows the price prompt, and a non-zero code opens MainActivity.
     */
    private void canDownload() {
//        判断是否免费下载
        if (Integer.parseInt(Urls.fee_ppt) <= 0) {
            showDownloadDialog();
            return;
        }

        PostRequest<String> request = OkGo.<String>post("https://api.slides-app.example/app.php?c=PptDown&a=isDownLoad")//
                .tag(this)//
                .cacheMode(CacheMode.DEFAULT);
        request.params("token", token);
        request.params("ppt_id", articleDetail.get(0).article_id);

        request.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                // Gson is used only to read the code; the body is parsed again with org.json to
                // reach data.is_download.
                JsonObject jsonelement = (JsonObject) new JsonParser().parse(response.body());
                int code = jsonelement.get("code").getAsInt();
                Log.e("home", response.body());
                if (code == 0) {
                    JSONObject obj1;
                    try {
                        obj1 = new JSONObject(response.body());
                        JSONObject obj2 = obj1.getJSONObject("data");
                        String isDownload = obj2.getString("is_download");
                        if (isDownload.equals("Y")) {
                            showDownloadDialog();
                        } else {
                            showDownloadTipDialog();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    // This page is not finished, so it stays on the back stack under MainActivity.
                    Intent it = new Intent(DetailActivity.this, MainActivity.class);
                    DetailActivity.this.startActivity(it);

                }

            }

            @Override
            public void onStart(Request<String, ? extends Request> request) {
                super.onStart(request);

            }

            @Override
            public void onFinish() {
                super.onFinish();

            }
        });


    }

    @Override
    protected void onRestart() {
        super.onRestart();

    }

    /**
     * Shows no dialog itself: it downloads the entry's file URL when set, otherwise its href,
     * otherwise shows a toast. Both kinds are saved as title + ".pptx", and a type other than "1"
     * or "2" downloads nothing.
     */
    public void showDownloadDialog() {

        if (articleDetail.get(0).file != null) {
            if (getIntent().getStringExtra("type").equals("1")) {
                download(articleDetail.get(0).file, articleDetail.get(0).title + ".pptx");
            } else if (getIntent().getStringExtra("type").equals("2")) {
                download(articleDetail.get(0).file, articleDetail.get(0).title + ".pptx");
            }
        } else if (articleDetail.get(0).href != null) {
            if (getIntent().getStringExtra("type").equals("1")) {
                download(articleDetail.get(0).href, articleDetail.get(0).title + ".pptx");
            } else if (getIntent().getStringExtra("type").equals("2")) {
                download(articleDetail.get(0).href, articleDetail.get(0).title + ".pptx");
            }
        } else {
            Toast.makeText(this, "无效地址", Toast.LENGTH_SHORT).show();
        }
    }


    public void showDownloadTipDialog() {
        // Returns early so repeated taps don't stack several price prompts.
        if (zdyDialog != null && zdyDialog.isShowing()) {
            return;
        }
        // Stays empty for a type other than "1" or "2", so the prompt would show no text.
        String s = "";
        if (getIntent().getStringExtra("type").equals("1")) {
            s = "是否" + Urls.fee_ppt + "元下载这个模板";
        } else if (getIntent().getStringExtra("type").equals("2")) {
            s = "是否" + Urls.fee_sucai + "元下载这个素材";

        }

        zdyDialog = new ZDYDialog(this, "",
                s,
                view -> {
                    zdyDialog.dismiss();

                },
                view -> {
                    showPayDialog();
                    zdyDialog.dismiss();
                });
        zdyDialog.show();
    }


    /**
     * Queues one file with OkDownload and opens the download list; the server log is sent when the
     * file is queued, not when it finishes.
     */
    public void download(String url, String filename) {
        // Any URL without an http or https scheme is treated as a path on the app's server; for
        // example "/up/a.pptx" gets the server base put in front.
        if (!url.contains("http://") && !url.contains("https://")) {
            url = "https://api.slides-app.example" + url;
        }
        // Tasks are keyed by the full URL, so a second tap on an item already queued only shows a
        // toast.
        if (OkDownload.getInstance().getTask(url) != null) {
            Toast.makeText(this, "已在下载列队", Toast.LENGTH_SHORT).show();
            return;
        }
        filename = toLocalFileName(filename);

        GetRequest<File> request = OkGo.<File>get(url);
        // The cover image and title travel with the task as extra1, so the list screen can show
        // them.
        User user = new User();
        user.img = articleDetail.get(0).img;
        user.name = articleDetail.get(0).title;


        // save() stores the task in OkDownload's records before it starts.
        DownloadTask task = OkDownload.request(url, request)
                .save()
                .extra1(user)
                .fileName(filename)
                .register(new LogDownloadListener());
        // Files go to the root of external storage; the folder is created only when it is missing.
        String download_folder = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
        File f = new File(download_folder);
        if (!f.exists()) {
            f.mkdir();
        }
        task.folder(download_folder);
        task.start();
        Toast.makeText(this, "已添加到下载列表", Toast.LENGTH_SHORT).show();
        if (getIntent().getStringExtra("type").equals("1")) {
            addPptDownloadLog();
        } else if (getIntent().getStringExtra("type").equals("2")) {
            addSucaiDownloadLog();
        }
        Intent i = new Intent(this, NewdownloadActivity.class);
        this.startActivity(i);
    }

    /**
     * Turns both slash kinds into underscores so a title can't create subfolders; "a/b\c.pptx"
     * becomes "a_b_c.pptx", and null is returned unchanged.
     */
    private static String toLocalFileName(String name) {
        if (name == null) {
            return null;
        }
        return name.replace('/', '_').replace('\\', '_');
    }

    /**
     * Records a PPT download on the server with token and ppt_id; the reply is only logged when
     * its code is "0", and the UI is not touched.
     */
    private void addPptDownloadLog() {
        PostRequest<String> request = OkGo.<String>post("https://api.slides-app.example/app.php?c=PptDown&a=downRecord")//
                .tag(this)//
                .cacheMode(CacheMode.DEFAULT);
        request.params("token", token);
        request.params("ppt_id", articleDetail.get(0).article_id);
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                BaseResponseBean bean = BaseResponseBean.parseObj(response.body(), BaseResponseBean.class);
                if (bean.getCode().equals("0")) {
                    Log.e("home", "记录" + response.body());
                }
            }

            @Override
            public void onStart(Request<String, ? extends Request> request) {
                super.onStart(request);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }


    /**
     * Posts the "articleid" extra and shows the progress HUD while the request runs. Code "0"
     * stores article_msg and hands rendering to mHandler through message 1; any other code shows
     * the server message. The method runs again after an Alipay payment succeeds, to refresh the
     * page.
     */
    private void getDetails() {


        PostRequest<String> request = OkGo.<String>post("https://api.slides-app.example/app.php?c=Article&a=getArticleMsg")//
                .tag(this)//
                .cacheMode(CacheMode.DEFAULT);
        request.params("article_id", getIntent().getStringExtra("articleid"));
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                BaseResponseBean bean = BaseResponseBean.parseObj(response.body(), BaseResponseBean.class);
                if (bean.getCode().equals("0")) {
                    Log.e("home", response.body());
                    Pptmsginfo pptmsginfo = bean.parseObject(Pptmsginfo.class);
                    articleDetail = pptmsginfo.article_msg;
                    Message msg = Message.obtain();
                    msg.what = 1;
                    mHandler.sendMessage(msg);

                } else {
                    Toast.makeText(DetailActivity.this, bean.getMessage(), Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onStart(Request<String, ? extends Request> request) {
                super.onStart(request);
                showProgress();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                hideProgress();
            }
        });


    }

    /**
     * 用来更新界面上图片的drawable.
     */
    private void startDrawNetImage(final Bitmap b, final LevelListDrawable drawable) {
        // Called from MImageGetter's worker thread, so the drawable and the TextView are only
        // touched on the UI thread.
        runOnUiThread(() -> {
            // A failed load leaves the placeholder at level 0 with zero bounds, so nothing is
            // drawn for that image.
            if (b != null) {

                // 调用drawable.addLevel添加新的Level
                drawable.addLevel(1, 1, new BitmapDrawable(b));
                // Bounds are the bitmap size less 120 px in width; an 800x600 bitmap gets 680x600.
                drawable.setBounds(0, 0, b.getWidth()-120, b.getHeight());
                drawable.setLevel(1);
                // 再次设置text从而让它刷新
                CharSequence t = txtDetails.getText();
                // Setting the same text again makes the TextView lay out again and pick up the new
                // drawable bounds.
                txtDetails.setText(t);
                txtDetails.invalidate();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops queued messages so mHandler does not write into views after the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        // Every request in this activity is tagged with this, so all of them are cancelled here.
        OkGo.getInstance().cancelTag(this);
        //释放Html.fromHtml资源
        RichText.clear(this);
        JCVideoPlayer.releaseAllVideos();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback stops whenever the page leaves the foreground, not only on destroy.
        JCVideoPlayer.releaseAllVideos();
    }

    protected void showProgress() {
        if (isFinishing()) {//如果当前页面被销毁，那么将不会继续执行
            return;
        }

        // The HUD is created once and reused for later requests.
        if (progressHUD == null) {
            progressHUD = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        }
        progressHUD.setCancellable(true);
        progressHUD.show();
    }

    protected void hideProgress() {
        // Skipped while finishing; onDestroy does not dismiss the HUD.
        if (progressHUD != null && !isFinishing()) {
            progressHUD.dismiss();
        }

    }

    /**
     * Html.fromHtml asks for each img synchronously and gets a LevelListDrawable at once. A
     * separate thread then fetches that image, and startDrawNetImage swaps it in at level 1.
     */
    private class MImageGetter implements Html.ImageGetter {

        @Override
        public Drawable getDrawable(String source) {
            // 如果是网络地址,因为网络地址属于阻塞式的，所以需要子线程
            LevelListDrawable drawable = new LevelListDrawable();
            Drawable empty = getResources().getDrawable(R.mipmap.ic_launcher);
            // 设置一个空的占位图
            drawable.addLevel(0, 0, empty);
            // 调整占位图显示的大小
            drawable.setBounds(0, 0, 0, 0);
            // 子线程下载网络图片

            new Thread(() -> {
                Bitmap input = null;
                try {
                    // Glide's blocking get() loads the image at its original size; this is only
                    // allowed off the main thread, hence the worker thread per image.
                    input = Glide.with(DetailActivity.this).load(source).asBitmap()
                            .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                startDrawNetImage(input, drawable);
            }).start();

            return drawable;
        }
    }

    /**
     * Same flow as canDownload but for material items: fee_sucai decides whether the item is free,
     * and the SucaiDown endpoint receives sucai_id.
     */
    private void canSucaiDownload() {
//        判断是否免费下载
        if (Integer.parseInt(Urls.fee_sucai) <= 0) {
            showDownloadDialog();
            return;
        }
        PostRequest<String> request = OkGo.<String>post("https://api.slides-app.example/app.php?c=SucaiDown&a=isDownLoad")//
                .tag(this)//
                .cacheMode(CacheMode.DEFAULT);
        request.params("token", token);
        request.params("sucai_id", articleDetail.get(0).article_id);
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                JsonObject jsonelement = (JsonObject) new JsonParser().parse(response.body());
                int code = jsonelement.get("code").getAsInt();
                Log.e("home", response.body());
                if (code == 0) {
                    JSONObject obj1;
                    try {
                        obj1 = new JSONObject(response.body());
                        JSONObject obj2 = obj1.getJSONObject("data");
                        String isDownload = obj2.getString("is_download");
                        if (isDownload.equals("Y")) {
                            showDownloadDialog();
                        } else {
                            showDownloadTipDialog();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {

                    Intent it = new Intent(DetailActivity.this, MainActivity.class);
                    DetailActivity.this.startActivity(it);


                }

            }

            @Override
            public void onStart(Request<String, ? extends Request> request) {
                super.onStart(request);

            }

            @Override
            public void onFinish() {
                super.onFinish();

            }
        });
    }

    /**
     * Records a material download on the server with token and sucai_id; only a code "0" reply is
     * logged.
     */
    private void addSucaiDownloadLog() {
        PostRequest<String> request = OkGo.<String>post("https://api.slides-app.example/app.php?c=SucaiDown&a=downRecord")//
                .tag(this)//
                .cacheMode(CacheMode.DEFAULT);
        request.params("token", token);
        request.params("sucai_id", articleDetail.get(0).article_id);
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                BaseResponseBean bean = BaseResponseBean.parseObj(response.body(), BaseResponseBean.class);
                if (bean.getCode().equals("0")) {
                    Log.e("home", "记录" + response.body());
                }

            }

            @Override
            public void onStart(Request<String, ? extends Request> request) {
                super.onStart(request);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume, so a token saved while this page was in the background is used by
        // the next request.
        shared = getSharedPreferences("ppt", MODE_PRIVATE);
        token = shared.getString("token", "");
        // Cleared before the download starts so it runs once per flag.
        if (Urls.hasPayed) {
            Urls.hasPayed = false;
            //下载
            showDownloadDialog();
        }

    }

    /**
     * Created during construction on the main thread, so its messages are handled there. This lets
     * the network callback and the Alipay worker thread hand results to the UI.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // An empty list leaves the page blank without a message.
                    if (articleDetail != null && articleDetail.size() != 0) {
                        topmenuhead.tv_head.setText(articleDetail.get(0).title);
                        // Non-empty HTML content is rendered with network images; otherwise the
                        // entry's big image is shown full width through RichText.
                        if (articleDetail.get(0).content != null&&!articleDetail.get(0).content.equals("")) {
                            Spanned text = Html.fromHtml(articleDetail.get(0).content, new MImageGetter(), null);
                            txtDetails.setText(text);
                        } else {
                            // A bigimg without an http or https scheme is treated as a path on the
                            // app's server, like the download URLs.
                            if (articleDetail.get(0).bigimg!=null&&!articleDetail.get(0).bigimg.contains("http://")&&!articleDetail.get(0).bigimg.contains("https://")){
                                RichText.from("<img src=\"" + "https://api.slides-app.example"+articleDetail.get(0).bigimg + "\" width=\"100%\">")
                                        .bind(DetailActivity.this)
                                        .showBorder(false)
                                        .into(txtDetails);
                            }else{
                                RichText.from("<img src=\"" + articleDetail.get(0).bigimg + "\" width=\"100%\">")
                                        .bind(DetailActivity.this)
                                        .showBorder(false)
                                        .into(txtDetails);
                            }

                        }
                        // The player is set up with href for every type, even when the player is
                        // hidden.
                        jcvVideoPlayer.setUp(articleDetail.get(0).href, 1, "");
                    }
                    break;
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 支付成功后下载
                        showDownloadDialog();
                        // Any status other than "9000" is ignored without a message.
                        getDetails();
                    }
                    break;
                }
            }
        }
    };

    /**
     * Creates an order for the current item. Type "2" sends sucai_id and any other type ppt_id;
     * pay_method is wxpay or alipay from payType. Code 0 closes the popup and starts the payment
     * from data.pay_parameters; any other code shows the server's msg.
     */
    private void getPayForm(String url) {
        // 创建请求对象
        PostRequest<String> request = OkGo.<String>post(url).tag(this);
        // 缓存模式
        request.cacheMode(CacheMode.DEFAULT);
        request.params("token", token);
        if (getIntent().getStringExtra("type").equals("2")) {
            request.params("sucai_id", articleDetail.get(0).article_id);

        } else {
            request.params("ppt_id", articleDetail.get(0).article_id);
        }
        if (payType.equals("wx")) {
            request.params("pay_method", "wxpay");
        } else if (payType.equals("zfb")) {
            request.params("pay_method", "alipay");
        }
        request.params("app_id", "YOUR_WX_APP_ID");
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                // msg is read before the code check, so the reply must carry msg even when it
                // succeeds.
                JsonObject jsonelement = (JsonObject) new JsonParser().parse(response.body());
                int code = jsonelement.get("code").getAsInt();
                String mess = jsonelement.get("msg").getAsString();
                if (code == 0) {
                    popupWindow.dismiss();

                    JSONObject obj1;
                    try {
                        obj1 = new JSONObject(response.body());
                        JSONObject obj2 = obj1.getJSONObject("data");
                        String payinfo = obj2.getString("pay_parameters");
                        // For WeChat, pay_parameters is a JSON string that must be copied into
                        // bean before getWxPay reads it.
                        if (payType.equals("wx")) {
                            //调起微信支付
                            XtoJson(payinfo);
                            getWxPay();
                        } else if (payType.equals("zfb")) {
                            // payV2 blocks until the Alipay screen returns, so it runs on a worker
                            // thread and posts its result map to mHandler as SDK_PAY_FLAG.
                            Runnable payRunnable = () -> {
                                PayTask alipay = new PayTask(DetailActivity.this);
                                Map<String, String> result = alipay.payV2(payinfo, true);
                                Message msg = Message.obtain();
                                msg.what = SDK_PAY_FLAG;
                                msg.obj = result;
                                mHandler.sendMessage(msg);
                            };
                            // 在子线程中调起支付宝支付
                            Thread payThread = new Thread(payRunnable);
                            payThread.start();
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    Toast.makeText(DetailActivity.this, mess, Toast.LENGTH_SHORT).show();

                }

            }

            @Override
            public void onStart(Request<String, ? extends Request> request) {
                super.onStart(request);

            }

            @Override
            public void onFinish() {
                super.onFinish();

            }
        });

    }

    /**
     * Copies the seven WeChat pay fields out of the pay_parameters JSON into a new bean. A missing
     * key stops the copying there and is only printed, leaving the later fields unset.
     */
    private void XtoJson(String response) {
        try {
            JSONObject json = new JSONObject(response);
            bean = new WxPayBean();
            bean.setAppId(json.getString("appid"));
            bean.setNonceStr(json.getString("noncestr"));
            bean.setPackage1(json.getString("package"));
            bean.setPartnerid(json.getString("partnerid"));
            bean.setPrepayid(json.getString("prepayid"));
            bean.setTimeStamp(json.getString("timestamp"));
            bean.setSign(json.getString("sign"));

        } catch (JSONException e) {

            e.printStackTrace();
        }
    }

    /**
     * Sends the pay request to WeChat. The app id comes from the constant, not from bean's appid,
     * and the other fields come from the bean filled by XtoJson.
     */
    private void getWxPay() {
        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        api.registerApp("YOUR_WX_APP_ID");
        //直接调用微信支付
        PayReq req = new PayReq();
        req.appId = "YOUR_WX_APP_ID";
        req.partnerId = bean.getPartnerid();// 商户号
        req.prepayId = bean.getPrepayid();// 预支付订单号
        req.packageValue = bean.getPackage1();
        req.nonceStr = bean.getNonceStr();// 随机字符串
        req.timeStamp = bean.getTimeStamp();// 时间戳
        req.sign = bean.getSign();// 签名
        api.sendReq(req);


    }

    public void showPayDialog() {
        // A new popup and layout are built on every call, and popupWindow always points to the
        // latest one, so getPayForm dismisses that one.
        View inflate = getLayoutInflater().inflate(R.layout.item_selectpay, null);

        popupWindow = SmartPopupWindow.Builder
                .build(this, inflate)
                .setAlpha(0.4F)
                .setOutsideTouchDismiss(true)
                .setSize(vPopupMask.getWidth(), vPopupMask.getWidth() + 250)
                .createPopupWindow();
        popupWindow.showAtAnchorView(vPopupMask, 4, 0);

        RelativeLayout wxpayrl = (RelativeLayout) inflate.findViewById(R.id.itemselectpay_wxpay);
        RelativeLayout zfbpayrl = (RelativeLayout) inflate.findViewById(R.id.itemselectpay_zfbpay);
        TextView tv_jiage = (TextView) inflate.findViewById(R.id.itemselectpay_jine);
        ImageView iv_close = (ImageView) inflate.findViewById(R.id.iv_close);
        iv_close.setOnClickListener(view1 -> popupWindow.dismiss());


        // Only type "1" shows the PPT fee; every other type shows the material fee.
        if (getIntent().getStringExtra("type").equals("1")) {
            tv_jiage.setText("支付金额:" + Urls.fee_ppt + "元");
        } else {
            tv_jiage.setText("支付金额:" + Urls.fee_sucai + "元");
        }
        // Both pay rows set payType before getPayForm reads it, and use the SucaiDown order
        // endpoint for type "2" and the PptDown one otherwise.
        wxpayrl.setOnClickListener(view -> {
            //微信支付
            payType = "wx";
            if (getIntent().getStringExtra("type").equals("2")) {
                getPayForm("https://api.slides-app.example/app.php?c=SucaiDown&a=order");
            } else {
                getPayForm("https://api.slides-app.example/app.php?c=PptDown&a=order");
            }
        });
        zfbpayrl.setOnClickListener(view -> {
            //支付宝支付
            payType = "zfb";
            if (getIntent().getStringExtra("type").equals("2")) {
                getPayForm("https://api.slides-app.example/app.php?c=SucaiDown&a=order");
            } else {
                getPayForm("https://api.slides-app.example/app.php?c=PptDown&a=order");
            }
        });
    }


    /**
     * Colors the status bar; a white color also switches to dark status bar icons, including
     * vendor-specific calls.
     */
    protected void setStatusBar(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            View decorView = window.getDecorView();
//            设置FLAG_TRANSLUCENT_STATUS表示透明状态栏，setStatusBarColor不能和WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS同时使用不然会失效
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            // Lets the content lay out behind the status bar while staying stable.
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            // setStatusBarColor only has effect while the window draws the system bar backgrounds.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);

        } else {
            WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
            // Before Lollipop the bar can only be made translucent, so the color is not applied.
            localLayoutParams.flags = (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | localLayoutParams.flags);
        }

        // Only a white color sets the light-status-bar flag and calls the vendor helpers.
        if (color == Color.WHITE) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);//状态栏背景白色时的深色图标
            if (isFlyme()) {
                CommonUtils.setMeizuStatusBarDarkIcon(this, true);
            } else if (isMIUI()) {
                CommonUtils.setMiuiStatusBarDarkMode(this, true);
            } else if (Build.MANUFACTURER.equalsIgnoreCase("OPPO")) {
                CommonUtils.setOPPOStatusTextColor(true, DetailActivity.this);
            }
        } else {
            // Any other color sets visibility to 0, which also clears the layout flags set earlier
            // in this method.
            getWindow().getDecorView().setSystemUiVisibility(0);
        }
    }

    /**
     * Returns true only when Build has a public hasSmartBar method; getMethod throws when it is
     * absent, and the catch turns that into false.
     */
    private static boolean isFlyme() {
        try {
            final Method method = Build.class.getMethod("hasSmartBar");
            return method != null;
        } catch (final Exception e) {
            return false;
        }
    }

    /**
     * Keys whose presence in the system build.prop marks a MIUI build in isMIUI.
     */
    private static final String KEY_MIUI_VERSION_CODE = "ro.miui.ui.version.code";
    private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";
    private static final String KEY_MIUI_INTERNAL_STORAGE = "ro.miui.internal.storage";

    /**
     * Reads the system build.prop and returns true when any of the three keys is present; a file
     * that can't be read gives false.
     */
    private static boolean isMIUI() {
        Properties prop = new Properties();
        try (FileInputStream in = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"))) {
            prop.load(in);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return prop.getProperty(KEY_MIUI_VERSION_CODE, null) != null
                || prop.getProperty(KEY_MIUI_VERSION_NAME, null) != null
                || prop.getProperty(KEY_MIUI_INTERNAL_STORAGE, null) != null;
    }
}
