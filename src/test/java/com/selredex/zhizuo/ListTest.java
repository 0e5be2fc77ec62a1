package com.selredex.zhizuo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.lzy.okgo.OkGo;
import com.selredex.zhizuo.activitys.CommonproblemsActivity;
import com.selredex.zhizuo.activitys.HelpmsgActivity;
import com.selredex.zhizuo.activitys.HomePagerActivity;
import com.selredex.zhizuo.activitys.PptlistActivity;
import com.selredex.zhizuo.activitys.PptmsgActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListTest extends AppTest {

    private static ActivityController<HomePagerActivity> home() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<HomePagerActivity> controller = Robolectric.buildActivity(HomePagerActivity.class, intent).setup();
        AppStart.settle();
        return controller;
    }

    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        T activity = Robolectric.buildActivity(cls, opened(from, cls)).setup().get();
        AppStart.settle();
        return activity;
    }

    private static int rows(RecyclerView list) {
        return list.getAdapter().getItemCount();
    }

    private static void tap(RecyclerView list, int position) {
        list.scrollToPosition(position);
        AppStart.settle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        AppStart.settle();
    }

    // scrolls to the end and pulls; the list stays where it was scrolled to
    private static void loadMore(RecyclerView list) {
        list.scrollBy(0, 100000);
        int offset = list.computeVerticalScrollOffset();
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, 150, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, 50, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 50, 50, 0));
        AppStart.settle();
        assertEquals(offset, list.computeVerticalScrollOffset());
    }

    // The pull gesture ends in an animation Robolectric never finishes: call the listener the app registered.
    private static void refresh(RecyclerView list) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.getParent())).onRefresh();
        AppStart.settle();
    }

    // a first page, the next appended by load-more, a failed refresh empties it, and a refresh brings back the first
    private static void assertPages(RecyclerView list, int first, int all) throws Exception {
        assertEquals(first, rows(list));
        loadMore(list);
        assertEquals(all, rows(list));
        AppStart.backend.stop();
        refresh(list);
        assertEquals(0, list.getChildCount());
        AppStart.start();
        refresh(list);
        assertEquals(first, rows(list));
    }

    private static Intent opened(Activity from, Class<?> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static CommonproblemsActivity faq() {
        HomePagerActivity home = home().get();
        home.findViewById(R.id.homepager_lyhelp).performClick();
        home.findViewById(R.id.help_wenti).performClick();
        return next(home, CommonproblemsActivity.class);
    }

    @Test
    public void templateListPagesRefreshesAndOpensDetail() throws Exception {
        HomePagerActivity home = home().get();
        tap(home.findViewById(R.id.home_recyclerview), 4);
        PptlistActivity activity = next(home, PptlistActivity.class);
        RecyclerView list = activity.findViewById(R.id.pptlist_recyclerview);
        assertEquals(6, rows(list));
        loadMore(list);
        assertEquals(8, rows(list));
        tap(list, 7);
        Intent detail = opened(activity, PptmsgActivity.class);
        assertEquals("1", detail.getStringExtra("type"));
        assertEquals("1008", detail.getStringExtra("articleid"));
        refresh(list);
        assertEquals(6, rows(list));
        tap(list, 1);
        assertEquals("1002", opened(activity, PptmsgActivity.class).getStringExtra("articleid"));

        List<String> sent = new ArrayList<>();
        OkGo.getInstance().setOkHttpClient(AppStart.backend.client().newBuilder().addInterceptor(chain -> {
            Buffer body = new Buffer();
            chain.request().body().writeTo(body);
            sent.add(body.readUtf8());
            return chain.proceed(chain.request());
        }).build());
        AppStart.backend.stop();
        loadMore(list);
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).contains("p=2"));
        assertEquals(6, rows(list));
        AppStart.start();
        loadMore(list);
        assertEquals(8, rows(list));
    }

    @Test
    public void materialTabPagesRefreshesAndOpensDetail() throws Exception {
        HomePagerActivity home = home().get();
        home.findViewById(R.id.homepager_lyall).performClick();
        AppStart.settle();
        RecyclerView list = home.findViewById(R.id.material_recyclerview);
        assertPages(list, 6, 8);
        tap(list, 1);
        Intent detail = opened(home, PptmsgActivity.class);
        assertEquals("2", detail.getStringExtra("type"));
        assertEquals("3002", detail.getStringExtra("articleid"));
    }

    @Test
    public void schoolTabChecksLoginPlaysFreeVideoAndAsksToPay() {
        ActivityController<HomePagerActivity> controller = home();
        HomePagerActivity home = controller.get();
        home.findViewById(R.id.homepager_lyschool).performClick();
        AppStart.settle();
        RecyclerView list = home.findViewById(R.id.school_recyclerview);
        assertEquals(12, rows(list));
        loadMore(list);
        assertEquals(13, rows(list));
        tap(list, 0);
        opened(home, MainActivity.class);

        String token = AppStart.backend.signIn("qq-school", "小明");
        prefs.edit().putString("uid", "1").putString("token", token).commit();
        controller.pause().resume();
        tap(list, 2);
        assertEquals("无效视频", ShadowToast.getTextOfLatestToast());
        assertFalse(AppStart.backend.hasDownloaded(token, "2003"));
        tap(list, 0);
        assertTrue(AppStart.backend.hasDownloaded(token, "2001"));
        Dialog player = ShadowDialog.getLatestDialog();
        VideoView video = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://api.example/uploads/video/v1.mp4", shadowOf(video).getVideoURIString());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, home.getRequestedOrientation());
        player.dismiss();

        tap(list, 1);
        Dialog pay = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) pay.findViewById(R.id.zdydialog_message)).getText().toString().contains("19元"));
        pay.findViewById(R.id.zdydialog_ok).performClick();
        AppStart.settle();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("支付金额:19元", ((TextView) popup.findViewById(R.id.itemselectpay_jine)).getText().toString());
        popup.findViewById(R.id.itemselectpay_zfbpay).performClick();
        AppStart.settle();
        assertEquals(1, AppStart.backend.orderCount());
        assertFalse(AppStart.backend.hasDownloaded(token, "2002"));
    }

    @Test
    public void faqPagesRefreshesAndOpensArticles() throws Exception {
        CommonproblemsActivity activity = faq();
        RecyclerView list = activity.findViewById(R.id.commonproblems_recy);
        assertPages(list, 12, 13);
        tap(list, 2);
        Intent article = opened(activity, HelpmsgActivity.class);
        assertEquals("免费下载有几次？", article.getStringExtra("title"));
        assertEquals("9703", article.getStringExtra("id"));
        activity.findViewById(R.id.itemdialog_tvfwtk).performClick();
        assertEquals("9730", opened(activity, HelpmsgActivity.class).getStringExtra("id"));
        activity.findViewById(R.id.itemdialog_tvyszc).performClick();
        assertEquals("9729", opened(activity, HelpmsgActivity.class).getStringExtra("id"));
    }

    @Test
    public void articleShowsTitleTimeAndContentOrTheRefusal() {
        CommonproblemsActivity activity = faq();
        tap(activity.findViewById(R.id.commonproblems_recy), 0);
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        HelpmsgActivity article = next(activity, HelpmsgActivity.class);
        assertEquals("如何下载模板？", ((TextView) article.findViewById(R.id.tv_head)).getText().toString());
        assertEquals("发布时间:2020-05-01", ((TextView) article.findViewById(R.id.helpmsg_time)).getText().toString());
        assertEquals("在模板详情页点“下载”，登录后即可下载。",
                ((TextView) article.findViewById(R.id.helpmsg_msg)).getText().toString().trim());

        Robolectric.buildActivity(HelpmsgActivity.class, intent.putExtra("id", "9999")).setup();
        AppStart.settle();
        assertEquals("文章不存在", ShadowToast.getTextOfLatestToast());
    }
}
