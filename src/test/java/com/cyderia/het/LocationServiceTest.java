/*
 * Checks LocationService, which MainActivity starts with an event extra: 1 runs it in the
 * foreground, 2 stops it, and 3 fetches one fix. Fixes go from Robolectric's LocationManager
 * through AMap and leave the service as a broadcast limited to this package. MainActivity turns
 * that broadcast into a javascript:uploadLocation call only on the main page and only for
 * acceptable coordinates. The tests also cover the foreground notification on old and new API
 * levels, and a timer that must stop with the service.
 */
package com.cyderia.het;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.SystemClock;
import android.webkit.WebView;

import com.cyderia.het.ui.activity.MainActivity;
import com.cyderia.het.ui.service.LocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.cyderia.het.Driver.MAIN;
import static com.cyderia.het.Driver.app;
import static com.cyderia.het.Driver.broadcastLocation;
import static com.cyderia.het.Driver.launch;
import static com.cyderia.het.Driver.waitFor;
import static com.cyderia.het.Driver.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    /**
     * One second passes with a GPS fix in Paris: outside China, so AMap hands it back unshifted.
     * Robolectric drops fixes that come faster than the interval AMap asks for.
     */
    private static void secondWithGpsFix() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(2.3522);
        location.setLatitude(48.8566);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static ServiceController<LocationService> startedInForeground() {
        // Event 1, then create and onStartCommand with start id 1, is the path that makes the
        // service go foreground.
        return Robolectric.buildService(LocationService.class,
                new Intent(app(), LocationService.class).putExtra("event", 1)).create().startCommand(0, 1);
    }

    private static void assertOpensMainActivity(Notification notification) {
        // The content PendingIntent must wrap an explicit intent for MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void getEventSendsTheFixToTheMainPage() {
        MainActivity activity = launch(true).get();
        WebView webView = webView(activity);
        // On the main page, the activity forwards the fix to the WebView.
        webView.loadUrl(MAIN);
        LocationService.get(activity);
        // Launch has already started other services, such as event 1, so skip ahead to the event 3
        // intent that get produced.
        Intent get = shadowOf(app()).getNextStartedService();
        while (get.getIntExtra("event", 0) != 3) {
            get = shadowOf(app()).getNextStartedService();
        }
        // Robolectric only records startService calls, so the service is built and started by
        // hand.
        Robolectric.buildService(LocationService.class, get).create().startCommand(0, 1);
        // The fix arrives from other threads, so feed one each looper second until the WebView's
        // URL changes.
        waitFor(() -> {
            secondWithGpsFix();
            return !webView.getUrl().equals(MAIN);
        });
        // The coordinates arrive unchanged and in lng,lat order.
        assertEquals("javascript:uploadLocation(2.3522,48.8566);", webView.getUrl());
        // The fix is broadcast to this app alone.
        for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
            if ("com.cyderia.het.location".equals(sent.getAction())) {
                assertEquals(app().getPackageName(), sent.getPackage());
            }
        }
    }

    @Test
    public void notificationBelowApi26OpensTheApp() {
        // Forces SDK_INT to 25 for the pre-26 notification path; finally restores 35 so the
        // lowered value does not leak.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            assertOpensMainActivity(shadowOf(startedInForeground().get()).getLastForegroundNotification());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void foregroundNotificationTimerAndStop() throws InterruptedException {
        launch(true);
        final List<Double> longitudes = new ArrayList<>();
        // Records the longitude of every location broadcast the app sends.
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                longitudes.add(LocationService.getLongitudeFromData(intent));
            }
        }, new IntentFilter("com.cyderia.het.location"));

        ServiceController<LocationService> controller = startedInForeground();
        LocationService service = controller.get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("货e通", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("点击可打开APP", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.icon_app, notification.getSmallIcon().getResId());
        assertOpensMainActivity(notification);
        // The channel name is read through NotificationManager, because the notification itself
        // only carries the channel id.
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("定位服务", manager.getNotificationChannel(notification.getChannelId()).getName());

        // Nothing is asked before the timer's first tick, 30 s after creation.
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        // Neither clock has reached 30 s yet: the looper stands at 29 s and only about 1.5 s of
        // real time has passed, so any broadcast now would be early.
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        assertTrue(longitudes.isEmpty());
        // Each round moves the looper a second past the 30 s mark and feeds a fix, until the GPS
        // longitude shows up.
        waitFor(() -> {
            secondWithGpsFix();
            return longitudes.contains(2.3522);
        });

        // Event 2 on the same controller, with start id 2, must make the service stop itself.
        controller.withIntent(new Intent(app(), LocationService.class).putExtra("event", 2)).startCommand(0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        assertTrue(shadowOf(service).isForegroundStopped());
        int received = longitudes.size();
        // Ninety looper seconds of fixes, three times the first delay, after which no new
        // broadcast may have arrived.
        for (int i = 0; i < 90; i++) {
            secondWithGpsFix();
            Thread.sleep(30);
        }
        assertEquals("the timer stops with the service", received, longitudes.size());
    }

    @Test
    public void pageGetsOnlyGoodFixesAndOnlyOnTheMainPage() {
        MainActivity activity = launch(true).get();
        WebView webView = webView(activity);
        // Each row gives the page URL, broadcast lng, lat and the URL expected afterwards; an
        // unchanged URL means nothing reached the page. Longitude 0.5, latitude 0, or a page other
        // than main are held back.
        String[][] cases = {
                {MAIN, "116.40337957", "39.91792289", "javascript:uploadLocation(116.40337957,39.91792289);"},
                {MAIN, "0.5", "39.9", MAIN},
                {MAIN, "116.4", "0", MAIN},
                {"https://m.freight-app.example/H5/order.html", "116.4", "39.9", "https://m.freight-app.example/H5/order.html"},
        };
        for (String[] c : cases) {
            webView.loadUrl(c[0]);
            broadcastLocation(Double.parseDouble(c[1]), Double.parseDouble(c[2]));
            assertEquals(c[3], webView.getUrl());
        }
        // Bad fixes must not close the activity.
        assertFalse(activity.isFinishing());
    }
}
