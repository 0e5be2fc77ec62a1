/*
 * Hosts five fragments declared in the layout and switches between them by showing one and hiding
 * the rest when a bottom tab is tapped. It opens on the download tab or on home, depending on an
 * intent extra. Until a preference flag is stored, it posts a request for an article, passes the
 * result through mHandler and shows a dialog that cannot be dismissed, with the article rendered
 * as rich text. Accepting the dialog stores the flag; closing it finishes the activity. It also
 * colours the status bar, with vendor helpers for dark icons, needs a double back press to exit,
 * and releases videos on pause, on destroy and on most tab switches.
 */
package com.selredex.zhizuo.activitys;

import android.content.Context;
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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;
import com.selredex.zhizuo.ActivityManager;
import com.selredex.zhizuo.R;
import com.selredex.zhizuo.model.Pptmsgbean;
import com.selredex.zhizuo.model.Pptmsginfo;
import com.selredex.zhizuo.utils.BaseResponseBean;
import com.selredex.zhizuo.utils.CommonUtils;
import com.selredex.zhizuo.utils.PermissUtil;
import com.zzhoujay.richtext.RichText;

import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Properties;

public class HomePagerActivity extends AppCompatActivity implements View.OnClickListener {

    private LinearLayout ly_home;
    private LinearLayout ly_school;
    private LinearLayout ly_material;
    private LinearLayout ly_help;
    private LinearLayout ly_download;
    /**
     * Static, so each new instance replaces these in initView, and any class can reach the current
     * manager and fragments through HomePagerActivity.
     */
    public static FragmentManager fragmentManager;
    public static Fragment home, school, all, help, download;
    /**
     * Time of the last back press that showed the exit toast; starting at 0 makes the first press
     * always show it.
     */
    long firstTime = 0;
    private AlertDialog.Builder builder;
    private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";
    private static final String KEY_MIUI_VERSION_CODE = "ro.miui.ui.version.code";
    private static final String KEY_MIUI_INTERNAL_STORAGE = "ro.miui.internal.storage";
    AlertDialog dialog;
    /**
     * Value of the "isshow" preference; empty means the first-run dialog has not been accepted
     * yet.
     */
    String isshow;
    SharedPreferences shared;
    /**
     * Filled by the article request; showdialog renders only its first entry.
     */
    public List<Pptmsgbean> msglist;
    /**
     * Created on the thread that constructs the activity, the main thread, so showdialog runs
     * there whichever thread the network callback used.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
              showdialog();
            }
        }
    };
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Window features must be requested before setContentView, or the window throws an
        // AndroidRuntimeException.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_pager);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setStatusBar(Color.parseColor("#6D66E8"));
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Read before initView, which skips the article request when this value is non-empty.
        shared = getSharedPreferences("ppt", MODE_PRIVATE);
        isshow = shared.getString("isshow", "");
        // Registered so that popAllActivity on a double back press closes this together with every
        // other stacked activity.
        ActivityManager.getActivityStackManager().pushActivity(this);
        initView();
        initData();
    }

    public void initView(){
        // The five fragments come from the layout and already exist, so tabs only toggle their
        // visibility and never add or replace them.
        fragmentManager = getSupportFragmentManager();
        home = fragmentManager.findFragmentById(R.id.homepager_home);
        school = fragmentManager.findFragmentById(R.id.homepager_school);
        all = fragmentManager.findFragmentById(R.id.homepager_all);
        help = fragmentManager.findFragmentById(R.id.homepager_help);
        download = fragmentManager.findFragmentById(R.id.homepager_dnowload);

        ly_home = findViewById(R.id.homepager_lyhome);
        ly_school = findViewById(R.id.homepager_lyschool);
        ly_material = findViewById(R.id.homepager_lyall);
        ly_help = findViewById(R.id.homepager_lyhelp);
        ly_download = findViewById(R.id.homepager_lymy);

        ly_home.setOnClickListener(this);
        ly_school.setOnClickListener(this);
        ly_material.setOnClickListener(this);
        ly_help.setOnClickListener(this);
        ly_download.setOnClickListener(this);
        //下载
        if (getIntent().getStringExtra("type")!=null&&"1".equals(getIntent().getStringExtra("type"))){
            fragmentManager.beginTransaction().hide(home).hide(school).hide(all).hide(help).show(download).commit();
        }else{
            fragmentManager.beginTransaction().show(home).hide(school).hide(all).hide(help).hide(download).commit();
        }
        // Requested only until the dialog's accept button stores "isshow"; the null test is a
        // guard, since getString was given an empty default.
        if (isshow==null||isshow.equals("")) {
            postgetartmsg("http://api.example/app.php?c=Article&a=getArticleMsg");
        }
    }

    public void initData(){
       PermissUtil.checkPermissions(this,PermissUtil.appNeedPermissions);
    }

    @Override
    public void onClick(View view) {
        // Each tab shows one fragment and hides the other four in a single transaction; every tab
        // except school first releases all videos, so a player in a hidden fragment stops.
        switch (view.getId()){
            case R.id.homepager_lyhome:
                JCVideoPlayer.releaseAllVideos();
                fragmentManager.beginTransaction().show(home).hide(school).hide(all).hide(help).hide(download).commit();
                break;
           case R.id.homepager_lyschool:
               fragmentManager.beginTransaction().hide(home).show(school).hide(all).hide(help).hide(download).commit();
               break;
           case R.id.homepager_lyall:
               JCVideoPlayer.releaseAllVideos();
               fragmentManager.beginTransaction().hide(home).hide(school).show(all).hide(help).hide(download).commit();
               break;
           case R.id.homepager_lyhelp:
               JCVideoPlayer.releaseAllVideos();
               fragmentManager.beginTransaction().hide(home).hide(school).hide(all).show(help).hide(download).commit();
               break;
           case R.id.homepager_lymy:
               JCVideoPlayer.releaseAllVideos();
               fragmentManager.beginTransaction().hide(home).hide(school).hide(all).hide(help).show(download).commit();
               break;

       }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long secondTime = System.currentTimeMillis();
            // Example: a press at 10500 ms after one at 10000 gives 500, which is not over 800, so
            // the app exits; a press 900 ms later would show the toast again and restart the
            // window.
            if (secondTime - firstTime > 800) {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                firstTime = secondTime;
                // Consuming the key keeps the first press from reaching the default back handling.
                return true;
            } else {
                // Closes every activity on the stack and then this one; the call still falls
                // through to super below.
                ActivityManager.getActivityStackManager().popAllActivity();
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    //销毁所有视频界面
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the request started by postgetartmsg, which is tagged with this activity, and
        // then releases the rich text bound to it in showdialog.
        OkGo.getInstance().cancelTag(this);
        RichText.clear(this);
        JCVideoPlayer.releaseAllVideos();
    }

    @Override
    public void onBackPressed() {
        // The player gets the back press first, for instance to leave full screen; the activity
        // handles back only when the player does not consume it.
        if (JCVideoPlayer.backPress()) {
            return;
        }
        super.onBackPressed();
    }
    //退出界面时停止视频
    @Override
    protected void onPause() {
        super.onPause();
        JCVideoPlayer.releaseAllVideos();
    }
    protected void setStatusBar(int statusColor) {
        // From Lollipop the window draws the bar in the given colour, with content laid out
        // beneath it; on KitKat the bar is only made translucent and the colour is not applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();

            getWindow()
                    .clearFlags(
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            /*设置状态栏的颜色*/
            getWindow().setStatusBarColor(statusColor);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams localLayoutParams = getWindow()
                    .getAttributes();
            localLayoutParams.flags = (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | localLayoutParams.flags);
        }

        // setSystemUiVisibility replaces the whole flag set, so either branch clears the layout
        // flags set above. Dark icons are requested only for a pure white color, plus vendor
        // helpers for systems that ignore the standard flag.
        if (statusColor == Color.WHITE) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

            if (isFlyme()) {
                CommonUtils.setMeizuStatusBarDarkIcon(this, true);
            } else if (isMIUI()) {
                CommonUtils.setMiuiStatusBarDarkMode(this, true);
            } else if (Build.MANUFACTURER.equalsIgnoreCase("OPPO")) {
                CommonUtils.setOPPOStatusTextColor(true, this);
            }

        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }
    private static boolean isFlyme() {
        try {
            // Look up Build.hasSmartBar()
            final Method method = Build.class.getMethod("hasSmartBar");
            return method != null;
        } catch (final Exception e) {
            return false;
        }
    }

    private static boolean isMIUI() {
        final Properties prop = new Properties();
        // Reads the system build.prop; any read failure, such as a missing or unreadable file,
        // counts as not MIUI.
        try (FileInputStream in = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"))) {
            prop.load(in);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // The presence of any one of the three MIUI keys is enough.
        return prop.getProperty(KEY_MIUI_VERSION_CODE, null) != null
                || prop.getProperty(KEY_MIUI_VERSION_NAME, null) != null
                || prop.getProperty(KEY_MIUI_INTERNAL_STORAGE, null) != null;
    }

    private void postgetartmsg(String url) {
        OkGo.<String>post(url)
                .tag(this)
                .cacheMode(CacheMode.DEFAULT)
                .params("article_id","9725")
                .execute(new StringCallback() {
                    @Override
                    public void onStart(Request<String, ? extends Request> request) {
                        super.onStart(request);
                    }

                    @Override
                    public void onSuccess(Response<String> response) {
                        BaseResponseBean returnData = BaseResponseBean.parseObj(response.body(), BaseResponseBean.class);
                        // Only code "0" counts as success, and the parsed list then reaches
                        // showdialog through mHandler as message 1; otherwise the server's message
                        // is shown in a toast and no dialog appears.
                        if (returnData.getCode().equals("0")) {
                            Log.e("home", response.body());
                            Pptmsginfo info = returnData.parseObject(Pptmsginfo.class);
                            msglist = info.article_msg;
                            Message message=Message.obtain();
                            message.what=1;
                            mHandler.sendMessage(message);
                        } else {
                            Toast.makeText(HomePagerActivity.this, returnData.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }
                });
    }
    public void showdialog(){
        View view = LayoutInflater.from(this).inflate(R.layout.item_newdialog, null);
        TextView bt_sure = (TextView) view.findViewById(R.id.itemdialog_tvbutton);
        TextView bt_cancel = (TextView)view.findViewById(R.id.itemdialog_tvclose);
        TextView tvmsg = (TextView) view.findViewById(R.id.webview);
        TextView tvfwtk = (TextView) view.findViewById(R.id.itemdialog_tvfwtk);
        TextView tvyszc = (TextView) view.findViewById(R.id.itemdialog_tvyszc);
        String htmldata;
        // An empty or missing list still shows the dialog, with blank text.
        if (msglist==null||msglist.size()==0) {
            htmldata = "";
        }else {
            htmldata = msglist.get(0).content;
        }

        // Bound to this activity so that RichText.clear in onDestroy releases it.
        RichText.from(htmldata).bind(this).showBorder(false).into(tvmsg);
        builder = new AlertDialog.Builder(this)
                .setView(view);
        dialog = builder.create();
        // Neither outside touches nor back can dismiss it, so the user has to accept or close.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        bt_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPreferences = getSharedPreferences("ppt", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("isshow", "is");
                // commit writes synchronously, so the flag is saved before the dialog closes; on
                // the next launch onCreate reads "is" and skips the request.
                editor.commit();
                dialog.dismiss();
            }
        });
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without storing the flag, so the dialog comes back on the next launch.
                finish();
                dialog.dismiss();
            }
        });

        tvfwtk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the terms page on top, while the dialog stays open for the user's return.
                Intent intent=new Intent(HomePagerActivity.this,HelpmsgActivity.class);
                intent.putExtra("title","服务条款");
                intent.putExtra("id","9730");
                startActivity(intent);
            }
        });
        tvyszc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(HomePagerActivity.this,HelpmsgActivity.class);
                intent.putExtra("title","隐私政策");
                intent.putExtra("id","9729");
                startActivity(intent);
            }
        });
        dialog.show();
    }
}
