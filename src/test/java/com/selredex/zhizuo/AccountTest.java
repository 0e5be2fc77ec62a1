/*
 * Robolectric tests of signing in and out. They drive HomePagerActivity's help and "my" tabs,
 * MainActivity's QQ and WeChat buttons, and SettingsActivity's logout and account cancellation by
 * tapping views, then check which activity was started, what the "ppt" preferences hold and what
 * the my tab shows. Sign-in state is written straight into preferences, and a pause/resume cycle
 * makes a screen that is already open read it again. AppStart.settle is called after each action
 * whose network answer the asserts depend on.
 */
package com.selredex.zhizuo;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lzy.okgo.OkGo;
import com.lzy.okserver.OkDownload;
import com.selredex.zhizuo.activitys.CommonproblemsActivity;
import com.selredex.zhizuo.activitys.HelpmsgActivity;
import com.selredex.zhizuo.activitys.HomePagerActivity;
import com.selredex.zhizuo.activitys.NewdownloadActivity;
import com.selredex.zhizuo.activitys.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTest {

    @Before
    public void setUp() {
        // Storage permissions are granted up front so that no screen stops at a permission request
        // before the flow under test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Writes the two keys the app reads for a session, using commit so the values are stored
     * before the next activity reads them. The token is one issued by AppStart.backend.signIn, or
     * "unknown", which the tests show the backend refuses, or empty for signed out.
     */
    private void signIn(String token) {
        prefs.edit().putString("uid", "1").putString("token", token).commit();
    }

    /**
     * With type "1" the app opens on the my tab, which the my_name checks rely on; null leaves the
     * default home tab.
     */
    private static ActivityController<HomePagerActivity> launch(String type) {
        ActivityController<HomePagerActivity> controller = Robolectric.buildActivity(HomePagerActivity.class,
                new Intent().putExtra("type", type)).setup();
        AppStart.settle();
        return controller;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Returns the class name of the next started activity, or null if none. Each call consumes one
     * intent, so two calls in a row check the next start and also that no further one followed.
     */
    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Returns the newest dialog, which is the one this tap opened as long as the click shows a
     * dialog at all.
     */
    private static Dialog tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Reaches settings the way a user does, through the help tab and its help_outlogo entry.
     * SettingsActivity is then built from the intent that home started, so it gets the same
     * extras.
     */
    private static ActivityController<SettingsActivity> settings(HomePagerActivity home) {
        home.findViewById(R.id.homepager_lyhelp).performClick();
        home.findViewById(R.id.help_outlogo).performClick();
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(home).getNextStartedActivity()).setup();
    }

    @Test
    public void helpTabOpensFaqAndSettings() {
        HomePagerActivity home = launch(null).get();
        home.findViewById(R.id.homepager_lyhelp).performClick();
        home.findViewById(R.id.help_wenti).performClick();
        assertEquals(CommonproblemsActivity.class.getName(), next(home));
        home.findViewById(R.id.help_outlogo).performClick();
        assertEquals(SettingsActivity.class.getName(), next(home));
    }

    @Test
    public void myTabShowsUserAndSendsToLoginWhenRefusedOrSignedOut() {
        // A token the backend issued for 小明, so launching on the my tab shows that name and starts
        // nothing.
        signIn(AppStart.backend.signIn("qq-1", "小明"));
        ActivityController<HomePagerActivity> controller = launch("1");
        HomePagerActivity home = controller.get();
        assertTrue(home.findViewById(R.id.my_name).isShown());
        assertEquals("小明", text(home.findViewById(R.id.my_name)));
        assertNull(next(home));
        home.findViewById(R.id.my_lydownload).performClick();
        assertEquals(NewdownloadActivity.class.getName(), next(home));
        home.findViewById(R.id.my_lyhelp).performClick();
        assertEquals(CommonproblemsActivity.class.getName(), next(home));
        // my_tvqhzh goes to MainActivity even while a valid session exists.
        home.findViewById(R.id.my_tvqhzh).performClick();
        assertEquals(MainActivity.class.getName(), next(home));

        // With a token the backend refuses, the resume reloads the tab, and the refusal sends the
        // user to login.
        signIn("unknown");
        controller.pause().resume();
        AppStart.settle();
        assertEquals(MainActivity.class.getName(), next(home));

        // An empty token counts as signed out: the name reads 未登录 (not signed in), and the
        // download entry goes to login instead of the list.
        signIn("");
        controller.pause().resume();
        AppStart.settle();
        assertEquals("未登录", text(home.findViewById(R.id.my_name)));
        home.findViewById(R.id.my_lydownload).performClick();
        assertEquals(MainActivity.class.getName(), next(home));
    }

    @Test
    public void loginWithQqStoresTheBackendsTokenAndWeChatCloses() {
        // Records every request URL. The interceptor is inserted at index 0 so it sees each
        // request before any interceptor already on the backend's client. The list is thread-safe
        // because OkHttp runs interceptors on its own threads.
        List<String> sent = new CopyOnWriteArrayList<>();
        OkHttpClient.Builder client = AppStart.backend.client().newBuilder();
        client.interceptors().add(0, chain -> {
            sent.add(chain.request().url().toString());
            return chain.proceed(chain.request());
        });
        OkGo.getInstance().setOkHttpClient(client.build());
        ActivityController<HomePagerActivity> controller = launch("1");
        HomePagerActivity home = controller.get();
        home.findViewById(R.id.my_tvqhzh).performClick();
        Intent login = shadowOf(home).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, login).setup().get();

        // A cancelled QQ result must leave the login screen open and store no token.
        main.findViewById(R.id.main_qqlogin).performClick();
        Intent qq = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(qq, Activity.RESULT_CANCELED, null);
        AppStart.settle();
        assertFalse(main.isFinishing());
        assertEquals("", prefs.getString("token", ""));

        main.findViewById(R.id.main_qqlogin).performClick();
        qq = shadowOf(main).getNextStartedActivityForResult().intent;
        // A QQ result that carries an openid makes the app call loginOauth and store uid "1";
        // MainActivity finishing marks the success.
        shadowOf(main).receiveResult(qq, Activity.RESULT_OK, new Intent().putExtra("openid", "QQ-OPENID-7")
                .putExtra("access_token", "qq-access").putExtra("expires_in", "7776000")
                .putExtra("nickname", "小红").putExtra("figureurl_qq_2", ""));
        AppStart.settle();
        assertTrue(main.isFinishing());
        assertEquals("1", prefs.getString("uid", ""));
        assertTrue(sent.contains("https://api.example/app.php?c=UserAccount&a=loginOauth"));
        // Resuming home re-reads the session, so the name becomes 小红, the QQ nickname.
        controller.pause().resume();
        AppStart.settle();
        assertEquals("小红", text(home.findViewById(R.id.my_name)));

        main = Robolectric.buildActivity(MainActivity.class, login).setup().get();
        main.findViewById(R.id.main_qqlogin).performClick();
        qq = shadowOf(main).getNextStartedActivityForResult().intent;
        // An empty openid is rejected with the toast 缺少openid (openid missing), and the earlier
        // uid "1" stays.
        shadowOf(main).receiveResult(qq, Activity.RESULT_OK, new Intent().putExtra("openid", "")
                .putExtra("access_token", "qq-access").putExtra("expires_in", "7776000")
                .putExtra("nickname", "小兰").putExtra("figureurl_qq_2", ""));
        AppStart.settle();
        assertEquals("缺少openid", ShadowToast.getTextOfLatestToast());
        assertEquals("1", prefs.getString("uid", ""));

        main = Robolectric.buildActivity(MainActivity.class, login).setup().get();
        // The WeChat button finishes MainActivity at once instead of waiting for an activity
        // result.
        main.findViewById(R.id.main_wxlogin).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void settingsLogoutAsksThenClearsAndLinksOpenArticles() {
        String token = AppStart.backend.signIn("qq-1", "小明");
        signIn(token);
        HomePagerActivity home = launch(null).get();
        SettingsActivity settings = settings(home).get();

        // The service terms entry opens article 9730, and the privacy entry opens HelpmsgActivity
        // with article 9729; these are the same ids the notice dialog in HomeTest uses.
        settings.findViewById(R.id.txt_service).performClick();
        assertEquals("9730", shadowOf(settings).getNextStartedActivity().getStringExtra("id"));
        settings.findViewById(R.id.txt_private).performClick();
        Intent privacy = shadowOf(settings).getNextStartedActivity();
        assertEquals(HelpmsgActivity.class.getName(), privacy.getComponent().getClassName());
        assertEquals("9729", privacy.getStringExtra("id"));

        // Logout asks first. Cancel closes the dialog and leaves the token and the screen as they
        // were.
        Dialog dialog = tap(settings, R.id.txt_exit);
        assertEquals("确定要退出登录?", text(dialog.findViewById(R.id.zdydialog_message)));
        dialog.findViewById(R.id.zdydialog_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(token, prefs.getString("token", ""));
        assertNull(next(settings));

        tap(settings, R.id.txt_exit).findViewById(R.id.zdydialog_ok).performClick();
        AppStart.settle();
        // The default "x" tells a removed key apart from one stored as empty. Logout writes empty
        // strings rather than removing uid and token.
        assertEquals("", prefs.getString("uid", "x"));
        assertEquals("", prefs.getString("token", "x"));
        assertEquals(MainActivity.class.getName(), next(settings));
        // The already open home's my tab shows 未登录 without any resume of home.
        assertEquals("未登录", text(home.findViewById(R.id.my_name)));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void settingsCancelAccountRemovesUserAndDownloadsUnlessRefused() {
        // A saved download task exists before the account is cancelled, so the test can see
        // whether cancellation removes it.
        String url = "http://api.example/uploads/ppt/1001.pptx";
        OkDownload.request(url, OkGo.get(url)).save();
        // With the refused token, launching home already sends to login. This assertion consumes
        // that start, so later next calls see only starts from settings.
        signIn("unknown");
        HomePagerActivity home = launch(null).get();
        assertEquals(MainActivity.class.getName(), next(home));
        ActivityController<SettingsActivity> controller = settings(home);
        SettingsActivity settings = controller.get();

        Dialog dialog = tap(settings, R.id.ll_logout);
        assertEquals("确定要注销该账户?", text(dialog.findViewById(R.id.zdydialog_message)));
        dialog.findViewById(R.id.zdydialog_ok).performClick();
        AppStart.settle();
        // The backend refuses the cancellation: the toast reads 请先登录 (please sign in first), the
        // token and the download task are kept, and nothing starts.
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertEquals("unknown", prefs.getString("token", ""));
        assertEquals(1, OkDownload.getInstance().getTaskMap().size());
        assertNull(next(settings));

        // With a valid token, a resume and a second confirm, uid and token become empty strings,
        // every download task is removed, login starts and the home tab shows 未登录.
        String token = AppStart.backend.signIn("qq-1", "小明");
        signIn(token);
        controller.pause().resume();
        tap(settings, R.id.ll_logout).findViewById(R.id.zdydialog_ok).performClick();
        AppStart.settle();
        assertEquals("", prefs.getString("uid", "x"));
        assertEquals("", prefs.getString("token", "x"));
        assertTrue(OkDownload.getInstance().getTaskMap().isEmpty());
        assertEquals(MainActivity.class.getName(), next(settings));
        assertEquals("未登录", text(home.findViewById(R.id.my_name)));

        // txt_back only finishes settings.
        settings.findViewById(R.id.txt_back).performClick();
        assertTrue(settings.isFinishing());
    }
}
