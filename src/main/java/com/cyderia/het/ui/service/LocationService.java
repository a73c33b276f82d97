/*
 * Runs a started service that asks the location client for one fix every 30 seconds and on demand,
 * then broadcasts the result inside the app package. Activities drive it only through the static
 * start, stop and get helpers, which put an event code in the start intent for onStartCommand to
 * dispatch. Results arrive through a receiver registered with registerLocationReceiver and are
 * read with getLongitudeFromData and getLatitudeFromData. The timer handler and the listener share
 * the lazily created client and the failure counter. A failed fix is broadcast as 0,0, so
 * receivers must treat that pair as no location.
 */
package com.cyderia.het.ui.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.cyderia.het.R;
import com.cyderia.het.ui.activity.MainActivity;

import java.lang.ref.WeakReference;

public class LocationService extends Service {

    /**
     * Action used both for the result broadcast and for the receiver filter; the two must match or
     * receivers get nothing.
     */
    private static final String ACTION = "com.cyderia.het.location";
    /**
     * 事件类型
     */
    private static final String FIELD_EVENT = "event";
    /**
     * Event codes carried under FIELD_EVENT; onStartCommand reads a missing extra as 0, which
     * matches none of them and is ignored.
     */
    private static final int EVENT_START = 1;
    private static final int EVENT_STOP = 2;
    private static final int EVENT_GET = 3;

    private static final String FIELD_LNG = "lng";
    private static final String FIELD_LAT = "lat";

    /**
     * Timer period in milliseconds: 30 * 1000 = 30000, so the handler asks for a fix every 30 s
     * from onCreate until stopTimer.
     */
    private static final long TIME_SPACE = 30 * 1000;
    private final String CHANNEL_ID = "LOCATION_SERVICE_ID";
    private final String CHANNEL_NAME = "定位服务";
    private final String contentTitle = "货e通";
    private final String contentText = "点击可打开APP";
    /**
     * Consecutive failed fixes since the last success or reset; only the listener callback writes
     * it.
     */
    private int getFailCount;

    /**
     * On success it resets the failure count, stops updates and broadcasts the coordinates. On
     * failure it still broadcasts 0,0 so waiting receivers get an answer, and after the sixth
     * failure in a row it stops the client and resets the count.
     */
    private AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            if (aMapLocation != null && aMapLocation.getErrorCode() == 0){
                double lng = aMapLocation.getLongitude();
                double lat = aMapLocation.getLatitude();

                getFailCount = 0;
                // Stopping after one good fix leaves the client idle until the next timer tick or
                // get event restarts it.
                stopLocation();

                notifyClient(lng, lat);

                System.err.println("获取定位成功 : " + lng + "," + lat);
            }else{
                getFailCount += 1;

                // Example: five failures leave the client running; the sixth makes getFailCount 6,
                // which exceeds 5, so updates stop and the count returns to 0.
                if (getFailCount > 5) {
                    getFailCount = 0;
                    stopLocation();
                }

                notifyClient(0, 0);

                System.err.println("获取定位失败" + getFailCount + "次 : "
                        + (aMapLocation != null ? aMapLocation.getErrorInfo() + "(" + aMapLocation.getErrorCode() + ")" : "null"));
            }
        }
    };
    private TimerHandler handler;
    private AMapLocationClient locationClient;


    public LocationService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service unbindable; clients reach it only through start intents
        // and broadcasts.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The timer starts on creation, before any event is handled, so a get intent that creates
        // the service also starts the 30 s cycle.
        startTimer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            int event = intent.getIntExtra(FIELD_EVENT, 0);
            switch (event){
                case EVENT_START:
                    foregroundService();
                    break;
                case EVENT_STOP:
                    // stopSelf leads to onDestroy, which removes the foreground notification, the
                    // pending timer messages and the client.
                    stopSelf();
                    break;
                case EVENT_GET:
                    startLocation();
                    break;
            }

        }

        // START_STICKY asks the system to recreate the service after it is killed, and it may then
        // call here with a null intent, hence the null check above; onCreate restarts the timer.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        // Removing every handler message ends the self-rescheduling loop; without it the handler
        // would keep posting itself every 30 s.
        stopTimer();
        if (locationClient != null) {
            // The client is released here but the field keeps its reference, so nothing may use it
            // after destroy.
            locationClient.onDestroy();
        }

        super.onDestroy();
    }

    /**
     * Promotes the service to the foreground with a notification that opens MainActivity. From O a
     * channel must exist before the notification, and below Jelly Bean no notification is built,
     * so the service stays in the background.
     */
    private void foregroundService() {

        Intent targetIntent = new Intent(this, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, targetIntent, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            assert notificationManager != null;
            notificationManager.createNotificationChannel(notificationChannel);

            Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID);
            Notification notification = builder
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.mipmap.icon_app)
                    .setContentText(contentText)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.icon_app))
                    .setContentTitle(contentTitle)
                    .build();
            // Both branches use the same id, so repeated start events update one notification.
            startForeground(56888, notification);
        } else {
            Intent nfIntent = new Intent(this, MainActivity.class);
            PendingIntent contentIntent1 = PendingIntent.getActivity(this, 1, nfIntent, 0);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Notification notification = new Notification.Builder(getApplicationContext())
                        .setContentIntent(contentIntent)
                        .setContentInfo(contentTitle)
                        .setContentTitle(contentTitle)
                        .setContentText(contentText)
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(R.mipmap.icon_app)
                        .setLargeIcon(BitmapFactory
                                .decodeResource(this.getResources(), R.mipmap.icon_app))
                        .setContentIntent(contentIntent1)
                        .build(); // 获取构建好的Notification

                startForeground(56888, notification);
            }
        }

    }

    public void startTimer(){
        handler = new TimerHandler(this);
        // The message code 0 is unused; only the delay matters.
        handler.sendEmptyMessageDelayed(0, TIME_SPACE);
    }

    public void stopTimer(){
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Static and holding the service weakly, so the queued delayed message does not keep a
     * destroyed service reachable.
     */
    private static class TimerHandler extends Handler {

        private WeakReference<LocationService> serviceWeakReference;

        public TimerHandler(LocationService service) {
            this.serviceWeakReference = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            LocationService service = serviceWeakReference.get();

            if (service != null) {
                service.startLocation();
            }

            // Rescheduling is unconditional, so the loop runs until stopTimer removes the
            // messages, even when the service reference is gone.
            sendEmptyMessageDelayed(0, TIME_SPACE);
        }
    }

    /**
     * 开始定位
     */
    private void startLocation() {
        // The client is created once and reused, so getLocationClientOption takes effect only at
        // this first creation; later calls only restart it.
        if (locationClient == null) {
            locationClient = new AMapLocationClient(this);
            locationClient.setLocationOption(getLocationClientOption());
            locationClient.setLocationListener(locationListener);
        }
        locationClient.startLocation();
    }

    /**
     * 停止定位
     */
    private void stopLocation() {
        if (locationClient != null) {
            locationClient.stopLocation();
        }
    }

    /**
     * 获取定位设置
     */
    private AMapLocationClientOption getLocationClientOption() {
        AMapLocationClientOption locationOption = new AMapLocationClientOption();
        //可选，设置定位模式
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //可选，设置单次定位时是否获取最新的定位结果
        locationOption.setOnceLocationLatest(true);
        //可选，设置是否需要地址信息
        locationOption.setNeedAddress(true);
        //可选，设置是否使用缓存定位
        locationOption.setLocationCacheEnable(false);
        // High accuracy, latest fix for single requests, address data on and cache off; with the
        // cache off each start asks for a fresh fix rather than a stored one.
        return locationOption;
    }

    private void notifyClient(double lng, double lat) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(FIELD_LNG, lng);
        intent.putExtra(FIELD_LAT, lat);
        // Restricting the broadcast to this package keeps it inside the app, where receivers
        // registered with the ACTION filter receive it.
        intent.setPackage(getPackageName());

        sendBroadcast(intent);
    }

    // 外部调用的方法

    /**
     * 开始后台服务，定时获取定位
     */
    public static void start(Activity activity) {
        // start, stop and get all use startService with different event codes, so each one creates
        // the service if it is not running.
        Intent intent = new Intent(activity, LocationService.class);
        intent.putExtra(FIELD_EVENT, EVENT_START);
        activity.startService(intent);
    }

    /**
     * 停止后台服务
     */
    public static void stop(Activity activity) {
        Intent intent = new Intent(activity, LocationService.class);
        intent.putExtra(FIELD_EVENT, EVENT_STOP);
        activity.startService(intent);
    }

    /**
     * 获取定位
     * 参数：
     * lat 纬度
     * lng 经度
     */
    public static void get(Activity activity) {
        Intent intent = new Intent(activity, LocationService.class);
        intent.putExtra(FIELD_EVENT, EVENT_GET);
        activity.startService(intent);
    }

    /**
     * 注册广播，在恰当的地方注销（于注册对应）
     */
    public static void registerLocationReceiver(BroadcastReceiver receiver, Activity activity) {
        IntentFilter filter = new IntentFilter(ACTION);
        // Every registration must be paired with unregisterLocationReceiver on the same activity,
        // or the receiver outlives the activity.
        activity.registerReceiver(receiver, filter);
    }

    /**
     * 注销广播，在恰当的地方注销（于注册对应）
     */
    public static void unregisterLocationReceiver(BroadcastReceiver receiver, Activity activity) {
        activity.unregisterReceiver(receiver);
    }

    /**
     * 从广播数据中读取经度
     */
    public static double getLongitudeFromData(Intent intent) {
        // Yields 0 when the extra is absent, the same value the service sends for a failed fix.
        return intent.getDoubleExtra(FIELD_LNG, 0);
    }

    /**
     * 从广播数据中读取纬度
     */
    public static double getLatitudeFromData(Intent intent) {
        return intent.getDoubleExtra(FIELD_LAT, 0);
    }

    /**
     * 判断定位服务是否可用
     */
    public static boolean isLocationServiceEnable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Location counts as available when either the GPS or the network provider is on; it is
        // false only when both are off.
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (gps || network) {
            return true;
        }
        return false;
    }

}
