/*
 * Gives each screen a fixed start-up order plus shared helpers for a progress spinner and a
 * coloured status bar. onCreate registers the activity on the shared ActivityManager stack, then
 * sets the subclass's layout, so the views exist when initView runs and initData comes last. The
 * status-bar helper chooses a path by API level and, for pure white, also asks for dark icons.
 */
package com.selredex.zhizuo;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.selredex.zhizuo.utils.CommonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Properties;

/**
 * Base of the plain screens: pushes itself on the activity stack, sets intiLayout() as content,
 * then calls initView() and initData().
 */
public abstract class BaseActivity extends AppCompatActivity {
    private static final String KEY_MIUI_VERSION_CODE = "ro.miui.ui.version.code";
    private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";
    private static final String KEY_MIUI_INTERNAL_STORAGE = "ro.miui.internal.storage";
    /**
     * Created on the first showProgress call and reused after that; it stays null until then,
     * which is why hideProgress checks it.
     */
    protected KProgressHUD progressHUD;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pushed first, so the stack holds every screen built on this base in the order they were
        // created.
        ActivityManager.getActivityStackManager().pushActivity(this);
        // intiLayout returns a layout resource id; setting it before initView is what lets
        // findViewById in initView find the views.
        setContentView(intiLayout());
        initView();
        initData();
    }

    public abstract int intiLayout();

    public abstract void initView();

    public abstract void initData();

    protected void showProgress() {
        if (isFinishing())
            return;
        if (progressHUD == null) {
            progressHUD = KProgressHUD.create(this)
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        }
        // Set on every call, so the back key can always dismiss the spinner.
        progressHUD.setCancellable(true);
        progressHUD.show();
    }

    protected void hideProgress() {
        if (progressHUD != null && !isFinishing())
            progressHUD.dismiss();
    }

    @SuppressLint("NewApi")
    protected void setStatusBar(int colour) {
        // From API 21, setStatusBarColor only shows once the translucent flags are cleared and
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set.
        if (Build.VERSION.SDK_INT >= 21) {
            View decorView = getWindow().getDecorView();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            // Lay the content out under the status bar.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(colour);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS; //透明状态栏
        }
        //colour:如果是白色就是灰色字体文字
        if (colour == 0xffffffff) {
            // Only opaque white, 0xffffffff, gets dark icons. The vendor checks run in order
            // Flyme, MIUI, OPPO, and only the first match applies its own switch.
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

    private static boolean isFlyme() {
        // Flyme is recognised by Build having a public hasSmartBar method; getMethod throws when
        // it is absent, and the catch returns false.
        try {
            // Look up Build.hasSmartBar()
            final Method method = Build.class.getMethod("hasSmartBar");
            return method != null;
        } catch (final Exception e) {
            return false;
        }
    }

    private static boolean isMIUI() {
        Properties prop = new Properties();
        // MIUI is recognised when any of the three ro.miui keys appears in the system build.prop.
        // An unreadable file counts as not MIUI, and the stream is closed on both paths.
        try (FileInputStream in = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"))) {
            prop.load(in);
            return prop.getProperty(KEY_MIUI_VERSION_CODE, null) != null
                    || prop.getProperty(KEY_MIUI_VERSION_NAME, null) != null
                    || prop.getProperty(KEY_MIUI_INTERNAL_STORAGE, null) != null;
        } catch (final IOException e) {
            return false;
        }
    }
}
