/*
 * Checks the app's version check and update flow against a local MockWebServer. Each test queues
 * responses in the order the app will make its requests: the version JSON, then the APK body. It
 * then launches MainActivity through Driver and works the update dialog and the download popup.
 * Setup clears FileProvider's process-wide root cache, fills a fixed 300 KB payload and puts the
 * server's root URL in the het.baseUrl system property. updateDialog, upgrade and installer are
 * used in that order: wait for the dialog, click upgrade and get the popup, then check the install
 * intent and the bytes behind it.
 */
package com.cyderia.het;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyderia.het.ui.activity.MainActivity;
import com.cyderia.het.ui.view.ProgressView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okio.Buffer;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static com.cyderia.het.Driver.MAIN;
import static com.cyderia.het.Driver.alert;
import static com.cyderia.het.Driver.app;
import static com.cyderia.het.Driver.launch;
import static com.cyderia.het.Driver.showing;
import static com.cyderia.het.Driver.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VersionTest {

    /**
     * JUnit makes a new instance for each test, so every test gets its own server and request
     * queue.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * 300 * 1024 = 307200 bytes, which the popup shows as "300K / 300K".
     */
    private final byte[] apk = new byte[300 * 1024];

    @Before
    public void startServer() throws Exception {
        // FileProvider keeps its roots for the process; each test here has its own cache dir.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, which is why the reflective get passes null as the
        // instance.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Seed 7 gives the same bytes on every run; installer compares them byte for byte with
        // what the app saved.
        new Random(7).nextBytes(apk);
        server.start();
        // Set only after start(), because the port is not known before then.
        System.setProperty("het.baseUrl", server.url("/").toString());
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * The log field holds items separated by "|", which the dialog shows as numbered lines. The
     * url field points back at this same server.
     */
    private void enqueueVersion(int version) {
        server.enqueue(new MockResponse().setBody("{\"version\":" + version + ",\"versionName\":\"1.0.11\",\"time\":\"2026-12-01\","
                + "\"log\":\"修复定位|优化导航\",\"url\":\"" + server.url("/het.apk") + "\"}"));
    }

    /**
     * Each call builds its own response, so a test can queue the APK more than once.
     */
    private MockResponse apkResponse() {
        return new MockResponse().setBody(new Buffer().write(apk));
    }

    private static AlertDialog updateDialog() {
        waitFor(() -> showing("更新提示") != null);
        return showing("更新提示");
    }

    private static PopupWindow upgrade(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the click run before the latest popup is looked up;
        // getLatestPopupWindow gives null if none was shown.
        ShadowLooper.idleMainLooper();
        return shadowOf(app()).getLatestPopupWindow();
    }

    private void installer(MainActivity activity) throws Exception {
        // peek leaves the started intent queued, so getNextStartedActivity can still take it on
        // the next line.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals("het", intent.getData().getAuthority());
        // Without the read grant, the installer opened by the intent could not read the content
        // URI.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The bytes are read back through the app's content URI, so this checks that the whole APK
        // was saved and is served unchanged.
        try (InputStream in = activity.getContentResolver().openInputStream(intent.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
    }

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        // 100011 brings up the update dialog, while 100010 in the next test gets the "no update
        // needed" answer.
        enqueueVersion(100011);
        server.enqueue(apkResponse());
        MainActivity activity = launch(true).get();
        AlertDialog dialog = updateDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("最新版本：1.0.11\n更新时间：2026-12-01\n"));
        assertTrue(message, message.endsWith("更新内容：\n(1) 修复定位\n(2) 优化导航"));
        assertEquals(0xFF30A5FF, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getCurrentTextColor());
        assertEquals("立即升级", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        PopupWindow window = upgrade(dialog);
        installer(activity);
        assertEquals("300K / 300K", ((TextView) window.getContentView().findViewById(R.id.tip_view)).getText().toString());
        assertFalse(window.isShowing());
        // takeRequest returns requests in arrival order, so this shows the check came before the
        // download.
        assertEquals("/app/version", server.takeRequest().getPath());
        assertEquals("/het.apk", server.takeRequest().getPath());
    }

    @Test
    public void pageAskedChecksTellTheirResult() throws Exception {
        // Three responses are queued: a failure for the check at startup, success for the first
        // check the page asks for, and a failure for the second.
        server.enqueue(new MockResponse().setResponseCode(500));
        enqueueVersion(100010);
        server.enqueue(new MockResponse().setResponseCode(500));
        MainActivity activity = launch(true).get();
        // Waits until the startup failure has been logged, so the first page check gets the second
        // response.
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("HTTP 500")));

        String check = "app#call#{\"sign\":\"appCheckVersion\",\"value\":\"\"}";
        alert(activity, MAIN, check);
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        // Only one toast so far: the startup check that failed showed none.
        assertEquals("the failed check at start tells nothing", 1, ShadowToast.shownToastCount());
        assertEquals("版本号为1.0.10，无需更新", ShadowToast.getTextOfLatestToast());

        alert(activity, MAIN, check);
        waitFor(() -> ShadowToast.shownToastCount() > 1);
        assertEquals("版本检测失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closingTheWindowCancelsAndTheNextUpgradeDownloadsAgain() throws Exception {
        enqueueVersion(100011);
        // 4096 bytes every 100 ms spreads the 307200 bytes over 75 chunks, about 7.5 s, which
        // leaves time to cancel mid-download.
        server.enqueue(apkResponse().throttleBody(4096, 100, TimeUnit.MILLISECONDS));
        enqueueVersion(100011);
        server.enqueue(apkResponse());
        MainActivity activity = launch(true).get();

        PopupWindow window = upgrade(updateDialog());
        TextView tip = window.getContentView().findViewById(R.id.tip_view);
        // The first progress text shows that the download has begun.
        waitFor(() -> tip.getText().toString().endsWith(" / 300K"));
        assertTrue(window.isShowing());
        window.getContentView().findViewById(R.id.operation_button).performClick();
        assertFalse(window.isShowing());
        assertEquals("更新已取消", ShadowToast.getTextOfLatestToast());
        File cache = activity.getExternalCacheDir();
        // The part-downloaded file must be gone before the second check; otherwise the count at
        // the end would be wrong.
        waitFor(() -> cache.listFiles().length == 0);

        alert(activity, MAIN, "app#call#{\"sign\":\"appCheckVersion\",\"value\":\"\"}");
        // Compared by reference: the second upgrade shows the same PopupWindow object.
        assertTrue("the window is reused", upgrade(updateDialog()) == window);
        installer(activity);
        // Only the second, complete download remains in the cache.
        assertEquals(Arrays.asList(cache.list()).toString(), 1, cache.list().length);
    }

    @Test
    public void progressViewMadeInCodeDraws() {
        ProgressView view = new ProgressView(app());
        // A size must be set before drawing; the test passes if draw throws nothing.
        view.layout(0, 0, 100, 100);
        view.setProgress(50);
        view.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
    }
}
