/*
 * Checks MainActivity from start to browsing: the privacy prompt, the permission answer with its
 * version request, the location service start on resume, and the WebView's link, progress and back
 * handling. A MockWebServer answers API calls, because het.baseUrl points RetrofitHelper at it
 * before each test. Activities come from Driver.launch, which pre-grants permissions, except in
 * the permission test, where the request must reach the system.
 */
package com.cyderia.het;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyderia.het.ui.activity.MainActivity;
import com.cyderia.het.ui.service.LocationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static com.cyderia.het.Driver.MAIN;
import static com.cyderia.het.Driver.app;
import static com.cyderia.het.Driver.launch;
import static com.cyderia.het.Driver.showing;
import static com.cyderia.het.Driver.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit builds one instance per test method, so each test gets its own server.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void startServer() throws Exception {
        server.start();
        // Set before any activity starts, because RetrofitHelper reads the property only when
        // create runs.
        System.setProperty("het.baseUrl", server.url("/").toString());
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void privacyPromptIsAskedUntilAccepted() {
        MainActivity declined = launch(true).get();
        AlertDialog prompt = showing("提示");
        // showing matches only by title; the check box shows that this is the privacy prompt.
        assertNotNull("the first launch shows the privacy prompt", prompt.findViewById(R.id.agreement_check_box));
        prompt.findViewById(R.id.cancel_button).performClick();
        assertTrue(declined.isFinishing());

        MainActivity accepted = launch(true).get();
        prompt = showing("提示");
        // The agreement link opens the privacy page through ACTION_VIEW.
        prompt.findViewById(R.id.agreement_link_view).performClick();
        Intent link = shadowOf(accepted).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://m.freight-app.example/h5/privacy.html", link.getDataString());

        // OK without the box ticked only shows a toast and keeps the prompt up.
        prompt.findViewById(R.id.ok_button).performClick();
        assertEquals("请先同意隐私协议", ShadowToast.getTextOfLatestToast());
        assertTrue(prompt.isShowing());
        prompt.findViewById(R.id.agreement_check_box).performClick();
        prompt.findViewById(R.id.ok_button).performClick();
        assertFalse(prompt.isShowing());

        // Acceptance lasts across launches, so a third activity shows no prompt.
        launch(true);
        assertNull("an accepted prompt does not come back", showing("提示"));
    }

    @Test
    public void permissionAnswerDecidesBetweenLoadingAndClosing() throws Exception {
        // Built without Driver.launch, so nothing is pre-granted and the activity asks the system
        // for four permissions.
        MainActivity refused = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] asked = shadowOf(refused).getLastRequestedPermission().requestedPermissions;
        assertEquals(4, asked.length);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked[3]);
        // Request code 1 matches PermissionHelper's REQUEST_CODE; one denial among four refuses,
        // so the activity finishes without loading a page.
        refused.onRequestPermissionsResult(1, asked, new int[]{0, 0, 0, PackageManager.PERMISSION_DENIED});
        assertTrue(refused.isFinishing());
        assertNull(shadowOf(webView(refused)).getLastLoadedUrl());

        // Reply for the version request, carrying only the version field.
        server.enqueue(new MockResponse().setBody("{\"version\":100010}"));
        long before = System.currentTimeMillis();
        MainActivity granted = Robolectric.buildActivity(MainActivity.class).setup().get();
        granted.onRequestPermissionsResult(1, asked, new int[]{0, 0, 0, 0});
        assertFalse(granted.isFinishing());
        String url = shadowOf(webView(granted)).getLastLoadedUrl();
        // The login URL carries _r set to the current millis, which must fall between before and
        // now.
        assertTrue(url, url.startsWith("https://m.freight-app.example/H5/login.html?_r="));
        long time = Long.parseLong(url.substring(url.indexOf("_r=") + 3));
        assertTrue(time >= before && time <= System.currentTimeMillis());
        assertEquals("/app/version", server.takeRequest(10, TimeUnit.SECONDS).getPath());
        assertEquals("one version request", 1, server.getRequestCount());
    }

    @Test
    public void resumeStartsLocationOrAsksToTurnItOn() {
        ActivityController<MainActivity> enabled = launch(true);
        // With location on, resume starts LocationService with event 1; destroy then sends event 2
        // and unregisters the location receiver.
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals(LocationService.class.getName(), start.getComponent().getClassName());
        assertEquals(1, start.getIntExtra("event", 0));
        enabled.destroy();
        assertEquals(2, shadowOf(app()).getNextStartedService().getIntExtra("event", 0));
        assertFalse(shadowOf(app()).hasReceiverForIntent(new Intent("com.cyderia.het.location")));

        MainActivity disabled = launch(false).get();
        assertNull(shadowOf(app()).getNextStartedService());
        AlertDialog dialog = null;
        // This dialog is matched by its message text rather than by title.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            TextView message = shown.findViewById(android.R.id.message);
            if (message != null && "司机需要上传当前位置，请打开手机定位服务".equals(message.getText().toString())) {
                dialog = (AlertDialog) shown;
            }
        }
        assertNotNull(dialog);
        assertEquals(0xFF30A5FF, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getCurrentTextColor());
        assertEquals(0xFF999999, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getCurrentTextColor());
        assertEquals("打开定位服务", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The positive button opens the system location settings screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(disabled).getNextStartedActivity().getAction());
    }

    @Test
    public void browsingFollowsThePage() {
        MainActivity activity = launch(true).get();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        ImageView icon = activity.findViewById(R.id.icon_view);

        webView.loadUrl(MAIN);
        // Robolectric runs no page lifecycle, so onPageFinished is called by hand.
        client.onPageFinished(webView, MAIN);
        // Robolectric's WebView gives its URL as the page title.
        assertEquals(MAIN, ((TextView) activity.findViewById(R.id.title_view)).getText().toString());
        // On the main page the icon becomes close, and the activity asks the page for a pending
        // order through javascript:appCheckSendingOrder.
        assertEquals(R.drawable.icon_close, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals("javascript:appCheckSendingOrder();", webView.getUrl());

        String order = "https://m.freight-app.example/H5/order.html";
        // Links load inside this WebView, and pages other than main switch the icon to back.
        assertTrue(client.shouldOverrideUrlLoading(webView, order));
        assertEquals(order, shadowOf(webView).getLastLoadedUrl());
        client.onPageFinished(webView, order);
        assertEquals(R.drawable.icon_back, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(order, shadowOf(webView).getLastLoadedUrl());

        // tel: links leave the WebView and go out through ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:4008001234"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:4008001234", dial.getDataString());

        ProgressBar progressBar = activity.findViewById(R.id.progress_bar);
        // Progress below 100 shows on the bar, and 100 resets it to 0.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 60);
        assertEquals(60, progressBar.getProgress());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(0, progressBar.getProgress());

        shadowOf(webView).setCanGoBack(true);
        // With history, both the back key and the icon call goBack, two calls in all, and the
        // activity stays open.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        icon.performClick();
        assertEquals(2, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // On the main page the icon finishes the activity even though canGoBack is still true; on
        // the login page, with no history, the back key finishes it.
        webView.loadUrl(MAIN);
        icon.performClick();
        assertTrue(activity.isFinishing());
        MainActivity other = launch(true).get();
        webView(other).loadUrl("https://m.freight-app.example/H5/login.html?_r=1");
        other.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(other.isFinishing());
    }
}
