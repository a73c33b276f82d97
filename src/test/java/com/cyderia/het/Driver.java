/*
 * Acts for the user, the system and the web page against MainActivity under Robolectric. launch
 * prepares permissions and location providers before building the activity, and alert and
 * broadcastLocation inject page alerts and location fixes. Each step idles the main looper so that
 * posted work has run before the caller asserts, and waitFor covers work that finishes on other
 * threads.
 */
package com.cyderia.het;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import com.cyderia.het.ui.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a user and the page would, for the tests.
 */
final class Driver {

    /**
     * Main page URL; the tests expect bridge alerts and location uploads to act on this page and
     * not on the other URLs they try.
     */
    static final String MAIN = "https://m.freight-app.example/H5/main.html";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Grants the app's permissions, sets the location providers and starts MainActivity. */
    static ActivityController<MainActivity> launch(boolean locationEnabled) {
        // With all four held, PermissionHelper.requestPermission finds none missing and calls
        // onPermissionAccept directly, with no system prompt.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Both providers follow locationEnabled; with false, MainActivityTest expects the
        // turn-on-location dialog instead of a service start.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, locationEnabled);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, locationEnabled);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the dialogs and service starts the activity posted during setup.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.web_view);
    }

    /** The newest dialog on screen with this title, or null. */
    static AlertDialog showing(String title) {
        // Keeps the last dialog that is still showing with a matching title, so an earlier
        // dismissed dialog with the same title is skipped.
        AlertDialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView titleView = dialog.findViewById(R.id.alertTitle);
            if (dialog.isShowing() && titleView != null && title.contentEquals(titleView.getText())) {
                found = (AlertDialog) dialog;
            }
        }
        return found;
    }

    /** The page calls alert(message); returns whether the app handled it and if it cancelled the result. */
    static boolean[] alert(MainActivity activity, String url, String message) {
        // Robolectric's shadow of this JsResult records whether cancel was called.
        JsResult result = new JsResult(null);
        WebView webView = webView(activity);
        // Calls the activity's WebChromeClient directly with the given page URL, as WebView would
        // for window.alert.
        boolean handled = shadowOf(webView).getWebChromeClient().onJsAlert(webView, url, message, result);
        ShadowLooper.idleMainLooper();
        return new boolean[]{handled, shadowOf(result).wasCancelled()};
    }

    /** LocationService's broadcast of a fix, as MainActivity receives it. */
    static void broadcastLocation(double lng, double lat) {
        // Uses the action and the lng and lat extras that LocationServiceTest reads back through
        // LocationService.getLongitudeFromData.
        app().sendBroadcast(new Intent("com.cyderia.het.location").putExtra("lng", lng).putExtra("lat", lat));
        ShadowLooper.idleMainLooper();
    }

    /** Idles the main looper with short real sleeps until the condition holds, for work on other threads. */
    static void waitFor(BooleanSupplier condition) {
        // A 20-second limit turns a hang into a failed assertion; each round idles the looper and
        // sleeps 20 ms so other threads can progress.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private Driver() {
    }
}
