/*
 * Robolectric tests of the template detail screens PptmsgActivity and DetailActivity. They open an
 * article by type and articleid, check the title, the HTML text and the player, and follow the
 * download button through login, the pay dialog and popup, the storage permission and OkDownload.
 * Most checks end by comparing the downloaded bytes with the seed file in the test resources.
 * PptmsgActivity fetches from PPT's host and DetailActivity from SLIDES, except for article 1009,
 * whose file comes from OUTSIDE on both screens. AppTest clears the fees in Urls, so tests either
 * set Urls.fee_ppt themselves or build HomePagerActivity first to fetch them.
 */
package com.selredex.zhizuo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.alipay.sdk.app.PayTask;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Progress;
import com.lzy.okserver.OkDownload;
import com.selredex.zhizuo.activitys.DetailActivity;
import com.selredex.zhizuo.activitys.HomePagerActivity;
import com.selredex.zhizuo.activitys.NewdownloadActivity;
import com.selredex.zhizuo.activitys.PptmsgActivity;
import com.selredex.zhizuo.utils.Urls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetailTest extends AppTest {
    /**
     * The download URL PptmsgActivity uses for article 1001; DetailActivity fetches the same file
     * from SLIDES.
     */
    private static final String PPT = "http://api.example/uploads/ppt/1001.pptx";
    /**
     * Prefix of the URLs DetailActivity downloads from; the article id and .pptx are appended to
     * it.
     */
    private static final String SLIDES = "https://api.slides-app.example/uploads/ppt/";
    private static final String OUTSIDE = "https://api.example/uploads/ppt/1009.pptx"; // 1009: no file, its href

    @Before
    public void setUp() {
        ShadowEnvironment.addExternalDir("sdcard"); // the phone's shared storage
    }

    /**
     * Stores uid "1" and the token, then returns the token, so a test can sign in and later ask
     * the backend about that same token.
     */
    private String signIn(String token) {
        prefs.edit().putString("uid", "1").putString("token", token).commit();
        return token;
    }

    /**
     * Builds the screen for a type and articleid and settles before returning. Type "1" is a
     * template with a video, and "2" is a material, as the first test shows.
     */
    private static <T extends Activity> ActivityController<T> open(Class<T> cls, String type, String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls)
                .putExtra("type", type).putExtra("articleid", id);
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        AppStart.settle();
        return controller;
    }

    // the storage permission of SDK 30 and later (all files access), as the phone's settings set it
    private static void allFilesAccess(int mode) {
        // The shadow AppOpsManager keeps a mode per op, uid and package, so the app's own
        // MANAGE_EXTERNAL_STORAGE check sees exactly this mode.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    // waits until the task of this url has finished, then compares its file with the seed's
    private static void assertSeedFile(String url, String path) throws Exception {
        // getTask is null until the app queues the download, so the null check must come before
        // the progress is read.
        AppStart.settle(() -> OkDownload.getInstance().getTask(url) != null
                && OkDownload.getInstance().getTask(url).progress.status == Progress.FINISH);
        // The expected bytes come from the test resources under /backend/files, at the same path
        // the URL has below the site root.
        File seed = new File(DetailTest.class.getResource("/backend/files" + path).toURI());
        File file = new File(OkDownload.getInstance().getTask(url).progress.filePath);
        assertArrayEquals(Files.readAllBytes(seed.toPath()), Files.readAllBytes(file.toPath()));
    }

    // taps download, confirms the pay dialog and picks a pay method in the popup
    private static void pay(Activity activity, int method) {
        // Expects a signed-in user with no free downloads left and the fees loaded, so the tap
        // leads to the pay question instead of a download. The amount 9 must appear in both the
        // dialog and the popup.
        activity.findViewById(R.id.pptmsg_tvbutton).performClick();
        AppStart.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("您的免费次数已耗尽,是否支付9元下载!", text(dialog.findViewById(R.id.zdydialog_message)));
        dialog.findViewById(R.id.zdydialog_ok).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("支付金额:9元", text(popup.findViewById(R.id.itemselectpay_jine)));
        // method is R.id.itemselectpay_wxpay or R.id.itemselectpay_zfbpay. The popup is taken as
        // the application's latest popup window.
        popup.findViewById(method).performClick();
        AppStart.settle();
    }

    @Test
    public void pptmsgShowsTemplateWithPlayerAndMaterialWithBigImage() {
        // With type "1" and article 1001, the video player is visible and loaded with the
        // article's video URL.
        PptmsgActivity ppt = open(PptmsgActivity.class, "1", "1001").get();
        assertEquals("商务蓝色工作汇报", text(ppt.findViewById(R.id.tv_head)));
        assertEquals("16:9 宽屏，20页，可编辑。", text(ppt.findViewById(R.id.pptmsg_tvhtml)).trim());
        VideoView player = ppt.findViewById(R.id.pptmsg_jcplay);
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals("http://api.example/uploads/video/v1.mp4", shadowOf(player).getVideoURIString());

        // Type "2" hides the player and shows the article HTML with its big image as an ImageSpan
        // whose source is the image URL.
        PptmsgActivity material = open(PptmsgActivity.class, "2", "3001").get();
        assertEquals("扁平图标素材", text(material.findViewById(R.id.tv_head)));
        assertEquals(View.GONE, material.findViewById(R.id.pptmsg_jcplay).getVisibility());
        Spanned html = (Spanned) ((TextView) material.findViewById(R.id.pptmsg_tvhtml)).getText();
        ImageSpan[] images = html.getSpans(0, html.length(), ImageSpan.class);
        assertEquals("http://api.example/uploads/big/sucai.png", images[0].getSource());
    }

    @Test
    public void pptmsgDownloadSendsToLoginThenQueuesRecordsAndRefusesTwice() throws Exception {
        ActivityController<PptmsgActivity> controller = open(PptmsgActivity.class, "1", "1001");
        PptmsgActivity ppt = controller.get();
        // While signed out, the download tap sends to login and queues nothing.
        ppt.findViewById(R.id.pptmsg_tvbutton).performClick();
        AppStart.settle();
        assertEquals(MainActivity.class.getName(), next(ppt));
        assertTrue(OkDownload.getInstance().getTaskMap().isEmpty());

        String token = signIn(AppStart.backend.signIn("qq-1", "小明"));
        // The resume makes the screen read the new session from preferences before the second tap.
        controller.pause().resume();
        ppt.findViewById(R.id.pptmsg_tvbutton).performClick();
        assertSeedFile(PPT, "/uploads/ppt/1001.pptx");
        // The backend records the download against the token, and the app opens the download list.
        assertTrue(AppStart.backend.hasDownloaded(token, "1001"));
        assertEquals(NewdownloadActivity.class.getName(), next(ppt));

        // A second tap on a URL that is already queued only toasts 已在下载列队 (already in the download
        // queue) and starts nothing.
        ppt.findViewById(R.id.pptmsg_tvbutton).performClick();
        AppStart.settle();
        assertEquals("已在下载列队", ShadowToast.getTextOfLatestToast());
        assertNull(next(ppt));
    }

    @Test
    public void pptmsgWithoutFreeDownloadPaysAndDownloadsOnlyWhenAlipayAnswersPaid() throws Exception {
        String token = signIn(AppStart.backend.signIn("qq-1", "小明"));
        // With free downloads used up, every tap goes through the pay dialog. HomePagerActivity is
        // built first so the fees are loaded into Urls.
        AppStart.backend.useUpFreeDownloads(token);
        Robolectric.buildActivity(HomePagerActivity.class).setup();
        AppStart.settle();
        PptmsgActivity ppt = open(PptmsgActivity.class, "1", "1001").get();

        // Without PayTask.answerNextWith, the WeChat attempt and the Alipay attempt each add an
        // order but queue no download and record nothing.
        pay(ppt, R.id.itemselectpay_wxpay);
        assertEquals(1, AppStart.backend.orderCount());
        pay(ppt, R.id.itemselectpay_zfbpay);
        assertEquals(2, AppStart.backend.orderCount());
        assertTrue(OkDownload.getInstance().getTaskMap().isEmpty());
        assertFalse(AppStart.backend.hasDownloaded(token, "1001"));

        // With 9000 queued as the Alipay answer, the third order is followed by the download and
        // the backend's record of it.
        PayTask.answerNextWith("9000");
        pay(ppt, R.id.itemselectpay_zfbpay);
        assertEquals(3, AppStart.backend.orderCount());
        assertSeedFile(PPT, "/uploads/ppt/1001.pptx");
        assertTrue(AppStart.backend.hasDownloaded(token, "1001"));

        // Article 1009 is paid for the same way but downloads from OUTSIDE.
        PptmsgActivity outside = open(PptmsgActivity.class, "1", "1009").get();
        PayTask.answerNextWith("9000");
        pay(outside, R.id.itemselectpay_zfbpay);
        assertSeedFile(OUTSIDE, "/uploads/ppt/1009.pptx");
    }

    @Test
    public void downloadTappedWithoutTheArticleDoesNothing() {
        // The permission is allowed and a fee is set, so the article itself is the only thing
        // missing. Article 9999 is answered with 文章不存在 (article does not exist), and the button
        // then starts nothing.
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        Urls.fee_ppt = "9";
        for (Class<? extends Activity> cls : Arrays.asList(PptmsgActivity.class, DetailActivity.class)) {
            Activity detail = open(cls, "1", "9999").get();
            assertEquals("文章不存在", ShadowToast.getTextOfLatestToast());
            detail.findViewById(R.id.pptmsg_tvbutton).performClick();
            AppStart.settle();
            assertNull(next(detail));
        }
    }

    @Test
    public void newdownloadListsTheTaskAndFollowsItToTheEnd() throws Exception {
        signIn(AppStart.backend.signIn("qq-1", "小明"));
        // The gate holds every .pptx request until it is released, which keeps the task waiting
        // while the list is checked.
        Semaphore gate = new Semaphore(0);
        OkGo.getInstance().setOkHttpClient(OkGo.getInstance().getOkHttpClient().newBuilder().addInterceptor(chain -> {
            if (chain.request().url().encodedPath().endsWith(".pptx")) {
                gate.acquireUninterruptibly();
            }
            return chain.proceed(chain.request());
        }).build());
        PptmsgActivity ppt = open(PptmsgActivity.class, "1", "1001").get();
        ppt.findViewById(R.id.pptmsg_tvbutton).performClick();
        // Idles the main looper up to 500 times with 10 ms pauses, about 5 s in all, until the
        // download screen's start intent appears.
        for (int i = 0; i < 500 && shadowOf(ppt).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        NewdownloadActivity list = Robolectric.buildActivity(NewdownloadActivity.class,
                shadowOf(ppt).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = list.findViewById(R.id.download_recyclerview);
        // A single row for the queued task, showing its title, 等待 (waiting) and 0%.
        assertEquals(1, rows.getChildCount());
        View row = rows.getChildAt(0);
        assertEquals("商务蓝色工作汇报", text(row.findViewById(R.id.itemdownload_name)));
        assertEquals("等待", text(row.findViewById(R.id.itemdownload_state)));
        assertEquals("0%", text(row.findViewById(R.id.itemdownload_progress)));

        // Releasing the gate lets the file through. The row is fetched again afterwards and must
        // show 已完成 (finished) and 100%.
        gate.release();
        assertSeedFile(PPT, "/uploads/ppt/1001.pptx");
        row = rows.getChildAt(0);
        assertEquals("已完成", text(row.findViewById(R.id.itemdownload_state)));
        assertEquals("100%", text(row.findViewById(R.id.itemdownload_progress)));

        list.findViewById(R.id.newdownload_lyback).performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void detailShowsArticleAndWithoutStoragePermissionOnlyPrompts() {
        // MODE_ERRORED denies all-files access, so the download tap may only prompt.
        allFilesAccess(AppOpsManager.MODE_ERRORED);
        DetailActivity detail = open(DetailActivity.class, "1", "1001").get();
        assertEquals("商务蓝色工作汇报", text(detail.findViewById(R.id.tv_head)));
        assertEquals("16:9 宽屏，20页，可编辑。", text(detail.findViewById(R.id.pptmsg_tvhtml)).trim());

        detail.findViewById(R.id.pptmsg_tvbutton).performClick();
        AppStart.settle();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        // The prompt asks for the storage permission to be turned on; nothing is queued and no
        // screen starts.
        assertEquals("请打开存储使用权限后用保存素材", shadowOf(prompt).getMessage().toString());
        assertTrue(OkDownload.getInstance().getTaskMap().isEmpty());
        assertNull(next(detail));
    }

    @Test
    public void detailWithFeeZeroDownloadsAtOnceIntoExternalStorage() throws Exception {
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        // With fee "0", the tap queues the download directly. The file is named after the article
        // title plus .pptx and placed in the external storage root.
        Urls.fee_ppt = "0";
        DetailActivity detail = open(DetailActivity.class, "1", "1001").get(); // signed out: a check would send to login
        detail.findViewById(R.id.pptmsg_tvbutton).performClick();
        assertSeedFile(SLIDES + "1001.pptx", "/uploads/ppt/1001.pptx");
        assertEquals(new File(Environment.getExternalStorageDirectory(), "商务蓝色工作汇报.pptx").getPath(),
                OkDownload.getInstance().getTask(SLIDES + "1001.pptx").progress.filePath);
        // The download list is the only screen started, so the second call returns null.
        assertEquals(NewdownloadActivity.class.getName(), next(detail));
        assertNull(next(detail));
    }

    @Test
    public void detailWithFeeAsksTheBackend() throws Exception {
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        String token = signIn(AppStart.backend.signIn("qq-1", "小明"));
        // Building HomePagerActivity loads the fees into Urls before DetailActivity needs them.
        Robolectric.buildActivity(HomePagerActivity.class).setup();
        AppStart.settle();

        // For 1002 the backend lets the signed-in user download without paying, so the file
        // arrives and is recorded.
        DetailActivity detail = open(DetailActivity.class, "1", "1002").get();
        detail.findViewById(R.id.pptmsg_tvbutton).performClick();
        assertSeedFile(SLIDES + "1002.pptx", "/uploads/ppt/1002.pptx");
        assertTrue(AppStart.backend.hasDownloaded(token, "1002"));

        // For 1003 the app asks 是否9元下载这个模板 (download this template for 9 yuan?) and queues nothing
        // until that is answered.
        detail = open(DetailActivity.class, "1", "1003").get();
        detail.findViewById(R.id.pptmsg_tvbutton).performClick();
        AppStart.settle();
        assertEquals("是否9元下载这个模板",
                text(ShadowDialog.getLatestDialog().findViewById(R.id.zdydialog_message)));
        assertNull(OkDownload.getInstance().getTask(SLIDES + "1003.pptx"));

        // For 1009, confirming and picking Alipay with 9000 queued as its answer downloads the
        // file from OUTSIDE.
        detail = open(DetailActivity.class, "1", "1009").get();
        PayTask.answerNextWith("9000");
        detail.findViewById(R.id.pptmsg_tvbutton).performClick();
        AppStart.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.zdydialog_ok).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.itemselectpay_zfbpay).performClick();
        assertSeedFile(OUTSIDE, "/uploads/ppt/1009.pptx");

        // A token the backend refuses sends 1004's tap to login, with no task queued.
        signIn("unknown");
        detail = open(DetailActivity.class, "1", "1004").get();
        detail.findViewById(R.id.pptmsg_tvbutton).performClick();
        AppStart.settle();
        assertEquals(MainActivity.class.getName(), next(detail));
        assertNull(OkDownload.getInstance().getTask(SLIDES + "1004.pptx"));
    }
}
