/*
 * Robolectric tests of the home screen. They cover launching HomePagerActivity from the package's
 * launcher intent, the first-start notice dialog, pressing back twice to exit, switching tabs
 * among its five static fragments, the category grid, the banner, the fee fetch and search. The
 * query string of each request is recorded in calls, so a test can tell which API calls a launch
 * made. AppTest marks the notice as accepted, so the tests that need the notice clear the
 * preferences first.
 */
package com.selredex.zhizuo;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lzy.okgo.OkGo;
import com.selredex.zhizuo.activitys.HelpmsgActivity;
import com.selredex.zhizuo.activitys.HomePagerActivity;
import com.selredex.zhizuo.activitys.PptlistActivity;
import com.selredex.zhizuo.utils.Urls;
import com.zhouwei.mzbanner.MZBannerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTest {
    /**
     * Query strings of all requests in order. OkHttp's threads write to it and the test thread
     * reads it, hence the copy-on-write list.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        // Wraps the backend's client so requests still reach it. JUnit runs AppTest's @Before
        // first, so the backend is already started here.
        OkGo.getInstance().setOkHttpClient(AppStart.backend.client().newBuilder().addInterceptor(chain -> {
            calls.add(chain.request().url().query());
            return chain.proceed(chain.request());
        }).build());
    }

    private ActivityController<HomePagerActivity> launch(String type) {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher intent carries the main action and the launcher category, as a real start
        // from the phone's home screen would. When type is given, it picks the tab.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (type != null) {
            intent.putExtra("type", type);
        }
        ActivityController<HomePagerActivity> controller = Robolectric.buildActivity(HomePagerActivity.class, intent).setup();
        AppStart.settle();
        return controller;
    }

    /**
     * Collects the static fragments of HomePagerActivity that are not hidden; exactly one is
     * expected after each launch or tab switch.
     */
    private static List<Fragment> shown() {
        List<Fragment> out = new ArrayList<>();
        for (Fragment f : Arrays.asList(HomePagerActivity.home, HomePagerActivity.school, HomePagerActivity.all,
                HomePagerActivity.help, HomePagerActivity.download)) {
            if (!f.isHidden()) {
                out.add(f);
            }
        }
        return out;
    }

    @Test
    public void launchOpensHomeAndShowsTheNoticeUntilConfirmed() {
        // Clearing preferences removes isshow, so the notice appears.
        prefs.edit().clear().commit();
        HomePagerActivity activity = launch(null).get();
        assertEquals(Arrays.asList(HomePagerActivity.home), shown());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("欢迎使用！使用前请阅读《服务条款》与《隐私政策》，同意后开始使用。",
                ((TextView) dialog.findViewById(R.id.webview)).getText().toString().trim());
        // The two links open HelpmsgActivity with 9730 for the service terms and 9729 for the
        // privacy policy.
        dialog.findViewById(R.id.itemdialog_tvfwtk).performClick();
        Intent terms = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpmsgActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals("9730", terms.getStringExtra("id"));
        dialog.findViewById(R.id.itemdialog_tvyszc).performClick();
        assertEquals("9729", shadowOf(activity).getNextStartedActivity().getStringExtra("id"));
        // Agreeing dismisses the notice and stores isshow "is", which keeps the notice from
        // showing on later launches.
        dialog.findViewById(R.id.itemdialog_tvbutton).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("is", prefs.getString("isshow", ""));

        // The first launch asked for getArticleMsg. A launch with type "1" shows only the download
        // fragment, opens no new dialog and makes no getArticleMsg request.
        assertTrue(calls.toString().contains("getArticleMsg"));
        calls.clear();
        launch("1");
        assertEquals(Arrays.asList(HomePagerActivity.download), shown());
        assertTrue(ShadowDialog.getLatestDialog() == dialog);
        assertFalse(calls.toString().contains("getArticleMsg"));
    }

    @Test
    public void cancellingTheNoticeClosesTheApp() {
        prefs.edit().clear().commit();
        HomePagerActivity activity = launch(null).get();
        // Closing the notice finishes the activity and leaves isshow unset.
        ShadowDialog.getLatestDialog().findViewById(R.id.itemdialog_tvclose).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("", prefs.getString("isshow", ""));
    }

    @Test
    public void backTwiceWithin800msExits() throws InterruptedException {
        HomePagerActivity activity = launch(null).get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press only toasts 再按一次退出程序 (press again to exit).
        activity.dispatchKeyEvent(back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        // 900 ms is past the 800 ms window, so the next press counts as a first press again and
        // shows a second toast.
        Thread.sleep(900);
        activity.dispatchKeyEvent(back);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
        // This press comes within the window and finishes the activity.
        activity.dispatchKeyEvent(back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitingBeforeTheFirstAnswersCancelsThem() {
        prefs.edit().clear().commit();
        // The gate blocks every request of the launch, so none is answered before the activity is
        // destroyed.
        Semaphore gate = new Semaphore(0);
        OkGo.getInstance().setOkHttpClient(OkGo.getInstance().getOkHttpClient().newBuilder().addInterceptor(chain -> {
            gate.acquireUninterruptibly();
            return chain.proceed(chain.request());
        }).build());
        Context context = RuntimeEnvironment.getApplication();
        ActivityController<HomePagerActivity> controller = Robolectric.buildActivity(HomePagerActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
        HomePagerActivity activity = controller.get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.dispatchKeyEvent(back);
        activity.dispatchKeyEvent(back);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // 100 permits free every blocked request. Their answers then arrive after destroy and must
        // change nothing: no notice dialog, no fee in Urls and no adapter on the material list.
        gate.release(100);
        AppStart.settle();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(Urls.fee_ppt);
        assertNull(((RecyclerView) activity.findViewById(R.id.material_recyclerview)).getAdapter());
    }

    @Test
    public void eachTabShowsItsFragmentAlone() {
        HomePagerActivity activity = launch(null).get();
        // tabs and fragments are paired by index. Home comes last, so the loop ends on the home
        // tab, where the two buttons below live.
        int[] tabs = {R.id.homepager_lyschool, R.id.homepager_lyall, R.id.homepager_lyhelp, R.id.homepager_lymy, R.id.homepager_lyhome};
        List<Fragment> fragments = Arrays.asList(HomePagerActivity.school, HomePagerActivity.all,
                HomePagerActivity.help, HomePagerActivity.download, HomePagerActivity.home);
        for (int i = 0; i < tabs.length; i++) {
            activity.findViewById(tabs[i]).performClick();
            AppStart.settle();
            assertEquals(Arrays.asList(fragments.get(i)), shown());
        }
        // The home page's home_ppt button switches to the school tab, and home_sc switches to the
        // all tab.
        activity.findViewById(R.id.home_ppt).performClick();
        AppStart.settle();
        assertEquals(Arrays.asList(HomePagerActivity.school), shown());
        activity.findViewById(R.id.homepager_lyhome).performClick();
        activity.findViewById(R.id.home_sc).performClick();
        AppStart.settle();
        assertEquals(Arrays.asList(HomePagerActivity.all), shown());
    }

    @Test
    public void categoryGridListsSubCategoriesAndOpensTheirList() {
        HomePagerActivity activity = launch(null).get();
        RecyclerView grid = activity.findViewById(R.id.home_recyclerview);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.itemarticlelist_name)).getText().toString());
        }
        // Four sub-categories, then a 查看全部 (view all) cell.
        assertEquals(Arrays.asList("工作汇报", "教育课件", "年终总结", "营销策划", "查看全部"), names);
        ImageView all = grid.getChildAt(4).findViewById(R.id.itemarticlelist_img);
        assertEquals(2131492881, shadowOf(all.getDrawable()).getCreatedFromResId());
        // The third cell opens PptlistActivity with its name and catid "103".
        grid.getChildAt(2).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PptlistActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("年终总结", intent.getStringExtra("name"));
        assertEquals("103", intent.getStringExtra("catid"));
    }

    @Test
    public void bannerHoldsAPagePerBanner() {
        HomePagerActivity activity = launch(null).get();
        MZBannerView banner = activity.findViewById(R.id.home_mzbanner);
        // One adapter page per banner the backend returned, three in this case.
        assertEquals(3, banner.getAdapter().getCount());
    }

    @Test
    public void launchFetchesTheFees() {
        // The fees stay null until a launch fetches them.
        assertNull(Urls.fee_video);
        launch(null);
        // The order is ppt, video, sucai.
        assertEquals(Arrays.asList("9", "19", "5"), Arrays.asList(Urls.fee_ppt, Urls.fee_video, Urls.fee_sucai));
    }

    @Test
    public void searchOpensTheListOfMatchingTitles() {
        HomePagerActivity activity = launch(null).get();
        EditText seek = activity.findViewById(R.id.home_etseek);
        // Typing 商务 and sending the IME search action opens PptlistActivity, and its rows are the
        // three titles that contain 商务.
        seek.setText("商务");
        seek.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        PptlistActivity list = Robolectric.buildActivity(PptlistActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        AppStart.settle();
        RecyclerView rows = list.findViewById(R.id.pptlist_recyclerview);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.itemmaterial_title)).getText().toString());
        }
        assertEquals(Arrays.asList("商务蓝色工作汇报", "商务英语培训课件", "商务风年终总结"), titles);
    }
}
