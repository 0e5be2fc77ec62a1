package com.selredex.zhizuo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.lzy.okgo.OkGo;
import com.selredex.zhizuo.backend.BackendStandIn;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric is the phone. It starts the backend stand-in, points OkGo's client and Glide at it,
 * starts the launcher activity the manifest names, idles until the first requests are answered
 * and their pictures shown,
 * prints the texts on screen and saves a PNG of it (target/start/screen.png).
 * The tests use start() and settle() too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    public static BackendStandIn backend;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** A fresh backend stand-in that every request, download and picture of the app reaches. */
    public static BackendStandIn start() {
        if (backend != null) {
            backend.stop();
        }
        backend = BackendStandIn.start();
        OkHttpClient client = backend.client();
        OkGo.getInstance().setOkHttpClient(client);
        Glide.get(RuntimeEnvironment.getApplication()).register(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(client));
        return backend;
    }

    /** Idles the main looper until no request is on its way and nothing is left to run. */
    public static void settle() {
        settle(() -> true);
    }

    /** As settle(), and until the condition holds; fails after ten seconds. */
    public static void settle(BooleanSupplier until) {
        long end = System.currentTimeMillis() + 10000;
        int quiet = 0;
        while (quiet < 3) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not settle");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Dispatcher dispatcher = OkGo.getInstance().getOkHttpClient().dispatcher();
            boolean idle = dispatcher.runningCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
            quiet = idle && until.getAsBoolean() ? quiet + 1 : 0;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Every window on screen (activities and dialogs), bottom first. */
    @SuppressWarnings("unchecked")
    public static List<View> windows() throws Exception {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object instance = global.getMethod("getInstance").invoke(null);
        java.lang.reflect.Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        return new ArrayList<>((List<View>) views.get(instance));
    }

    /** The texts of the shown TextViews under a view, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (!view.isShown()) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** Whether every shown ImageView under a view has its picture (Glide has answered). */
    private static boolean pictured(View view) {
        if (view instanceof ImageView && view.isShown()) {
            return ((ImageView) view).getDrawable() != null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (!pictured(((ViewGroup) view).getChildAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    @Test
    public void start_the_app() throws Exception {
        start();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        settle(() -> pictured(activity.getWindow().getDecorView()));

        List<View> windows = windows();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View window : windows) {
            System.out.println("== " + window.getClass().getSimpleName() + " of " + window.getContext().getClass().getSimpleName());
            for (String text : texts(window)) {
                System.out.println(text);
            }
            int save = canvas.save();
            if (window != screen) {
                canvas.drawColor(Color.argb(100, 0, 0, 0));
                canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            }
            window.draw(canvas);
            canvas.restoreToCount(save);
        }
        File png = new File("target/start/screen.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen saved to " + png.getAbsolutePath());
        backend.stop();
    }
}
