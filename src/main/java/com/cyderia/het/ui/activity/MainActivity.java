/*
 * Hosts a web interface in a WebView and connects it to native features on the device. onCreate
 * wires the WebView clients, registers a location receiver and asks for permissions. Once
 * permissions are granted, the login page loads and a version check runs. Pages on the app's host
 * reach native code through alert messages that start with "app#", and native code calls back into
 * the page through javascript: URLs built by callJs. Each location broadcast can end a pending
 * route lookup by opening a map app, and can push coordinates to the main page. Web file-chooser
 * requests open an image picker, and the picked file goes back through whichever callback is
 * stored.
 */
package com.cyderia.het.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.cyderia.het.R;
import com.cyderia.het.data.remote.RetrofitHelper;
import com.cyderia.het.data.remote.VersionService;
import com.cyderia.het.helper.PermissionHelper;
import com.cyderia.het.helper.SDKHelper;
import com.cyderia.het.model.LngLat;
import com.cyderia.het.model.Order;
import com.cyderia.het.model.VersionInfo;
import com.cyderia.het.ui.service.LocationService;
import com.cyderia.het.ui.window.DownloadWindow;
import com.johan.image.picker.ImagePickerActivity;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class MainActivity extends AppCompatActivity implements PermissionHelper.OnPermissionCallback {

    /**
     * All four permissions are requested together in onCreate. A refusal reaches
     * onPermissionRefuse, which closes the activity, so the page never loads without them.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    private ImageView iconView;
    private TextView titleView;
    private ProgressBar progressBar;
    private WebView webView;
    private LngLat lastLngLat;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        iconView = findViewById(R.id.icon_view);
        titleView = findViewById(R.id.title_view);
        progressBar = findViewById(R.id.progress_bar);
        webView = findViewById(R.id.web_view);

        // Both clients are fields of this activity, so their callbacks run with access to its
        // views and state.
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        webSetting();

        // 注册定位广播
        LocationService.registerLocationReceiver(locationReceiver, this);

        // 请求权限
        PermissionHelper.requestPermission(this, PERMISSIONS, this);

        // Returning false from queueIdle removes the handler after it runs once. The consent
        // dialog and SDK setup therefore run a single time, when the main thread first goes idle
        // after onCreate.
        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                // 提示用户信息
                tipUser();

                // 初始化SDK
                SDKHelper.init(MainActivity.this);

                return false;
            }
        });
    }

    private void tipUser() {
        // The "isTip" flag becomes true only after the user ticks the agreement box and presses
        // OK. Until then, the dialog appears again on every launch.
        boolean isTip = getPreferences(MODE_PRIVATE).getBoolean("isTip", false);
        if (!isTip) {
            View contentView = LayoutInflater.from(this).inflate(R.layout.layout_dialog, null);
            final CheckBox checkBox = contentView.findViewById(R.id.agreement_check_box);
            TextView linkView = contentView.findViewById(R.id.agreement_link_view);
            linkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Uri uri = Uri.parse("https://m.freight-app.example/h5/privacy.html");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setView(contentView);

            final AlertDialog dialog = builder.create();
            dialog.show();

            // Cancelling the agreement dismisses the dialog and closes the activity.
            contentView.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    finish();
                }
            });

            contentView.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With the box unticked, OK only shows a toast and the dialog stays open.
                    // commit() writes the flag synchronously before the handler returns.
                    if (!checkBox.isChecked()) {
                        Toast.makeText(MainActivity.this, "请先同意隐私协议", Toast.LENGTH_SHORT).show();
                    } else {
                        dialog.dismiss();
                        getPreferences(MODE_PRIVATE).edit().putBoolean("isTip", true).commit();
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This check runs on every resume. After the user returns from the location settings
        // screen, the service starts if location was turned on there.
        if (LocationService.isLocationServiceEnable(this)) {
            LocationService.start(this);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("司机需要上传当前位置，请打开手机定位服务")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("打开定位服务", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                            startActivity(intent);
                            dialog.dismiss();
                        }
                    });

            AlertDialog dialog = builder.create();
            dialog.show();

            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#30A5FF"));
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#999999"));
        }

    }

    @Override
    protected void onDestroy() {
        // Undoes the start and registration done in onResume and onCreate. Unregistering here
        // stops broadcasts from reaching a destroyed activity.
        LocationService.stop(this);
        LocationService.unregisterLocationReceiver(locationReceiver, this);
        super.onDestroy();
    }

    private void webSetting() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // 1024 * 1024 * 8 is 8388608 bytes. The app cache directory also serves as the geolocation
        // database path.
        webSettings.setAppCacheMaxSize(1024 * 1024 * 8);
        String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
        webSettings.setAppCachePath(appCachePath);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setGeolocationDatabasePath(appCachePath);
    }

    /**
     * Uses the same rule as the back key in onKeyDown: on the main or login page the activity
     * closes, and on any other page the WebView goes back one entry.
     */
    public void back(View v) {
        String url = webView.getUrl();
        if (url.startsWith("https://m.freight-app.example/H5/main.html") || url.startsWith("https://m.freight-app.example/H5/login.html")) {
            finish();
        } else {
            webView.goBack();
        }
    }

    /**
     * Arguments are inserted as-is, separated by commas, so each one must already be a valid
     * JavaScript expression. For example, callJs("uploadLocation", "113.2", "23.1") loads
     * "javascript:uploadLocation(113.2,23.1);", and callJs("appCheckSendingOrder") loads
     * "javascript:appCheckSendingOrder();".
     */
    private void callJs(String method, String... args) {
        StringBuilder builder = new StringBuilder();
        builder.append("javascript:");
        builder.append(method)
                .append("(");
        int argsLength = args.length;
        if (argsLength > 0) {
            for (int i = 0; i < argsLength; i++) {
                builder.append(args[i]);
                if (i != argsLength - 1) {
                    builder.append(",");
                }
            }
        }
        builder.append(");");
        Log.e(getClass().getName(), "执行JS方法：" + builder.toString());
        webView.loadUrl(builder.toString());
    }

    /**
     * Handles the page's replies to calls made by callJs. The payload is a JSON object with string
     * fields "sign" and "value". The reply to appCheckSendingOrder carries an order as JSON, and
     * that order opens the navigation prompt. Unknown signs are ignored, and a missing field ends
     * up in the JSONException catch.
     */
    private void onJsReturn(String json) {
        try {
            JSONObject object = new JSONObject(json);
            String sign = object.getString("sign");
            String value = object.getString("value");
            Log.e(getClass().getName(), value);
            switch (sign) {
                case "appCheckSendingOrder": {
                    Order order = JSON.parseObject(value, Order.class);
                    tipNavigation(order);
                }
                break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set only when the page itself requests a version check. It lets checkVersion and tipVersion
     * show "no update needed" or "check failed" toasts. The silent check at startup leaves it
     * false.
     */
    private boolean shouldTipCheckVersion;

    /**
     * Handles requests the page starts on its own, using the same sign/value format as onJsReturn.
     * "appNavigation" opens the navigation prompt for the order in value. "appCheckVersion" runs a
     * version check that reports its result to the user.
     */
    private void onJsCall(String json) {
        try {
            JSONObject object = new JSONObject(json);
            String sign = object.getString("sign");
            String value = object.getString("value");
            Log.e(getClass().getName(), sign + " : " + value);
            switch (sign) {
                case "appNavigation":
                    // 弹出导航提示
                    Order order = JSON.parseObject(value, Order.class);
                    tipNavigation(order);
                    break;
                case "appCheckVersion":
                    shouldTipCheckVersion = true;
                    checkVersion();
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs after each page load. It updates the header title and shows a close icon on the
            // main and login pages, where the back action closes the activity. Other pages show a
            // back icon.
            titleView.setText(webView.getTitle());
            if (webView.getUrl().startsWith("https://m.freight-app.example/H5/main.html") ||
                    webView.getUrl().startsWith("https://m.freight-app.example/H5/login.html")) {
                iconView.setImageResource(R.drawable.icon_close);
            } else {
                iconView.setImageResource(R.drawable.icon_back);
            }
            // Each time the main page finishes loading, the page is asked whether an order is
            // still unfinished. The answer comes back through onJsAlert and onJsReturn.
            if (webView.getUrl().startsWith("https://m.freight-app.example/H5/main.html")) {
                // 检测是否存在未完结的单
                callJs("appCheckSendingOrder");
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String tag = "tel:";
            if (url.startsWith(tag)) {
                // Takes the text after the last "/" and opens it with ACTION_VIEW. For "tel:123"
                // there is no slash, so lastIndexOf returns -1, substring(0) keeps the whole URL,
                // and "tel:123" is opened.
                String mobile = url.substring(url.lastIndexOf("/") + 1);
                Uri uri = Uri.parse(mobile);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } else {
                // Every other URL loads inside this WebView. Returning true keeps the system from
                // handling it as well.
                view.loadUrl(url);
            }
            return true;
        }
    };

    /**
     * Callback for the older openFileChooser path. Its array counterpart below is used by
     * onShowFileChooser. callWebViewImage answers whichever one is set and then clears it.
     */
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadMessageAboveL;

    private WebChromeClient webChromeClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // At 100 the bar resets to 0, so it shows empty once a page has finished loading.
            if (newProgress == 100) {
                newProgress = 0;
            }
            progressBar.setProgress(newProgress);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            boolean handled = false;
            // Only alerts from https pages on the app's host count as bridge messages. The prefix
            // lengths set the substring offsets: "app#return#" has 11 characters and "app#call#"
            // has 9. So "app#call#{...}" passes just "{...}" to onJsCall. result.cancel() closes
            // the alert without showing any dialog.
            if (message.startsWith("app#") && isAppPage(url)) {
                if (message.startsWith("app#return#")) {
                    String json = message.substring(11);
                    onJsReturn(json);
                } else if (message.startsWith("app#call#")) {
                    String json = message.substring(9);
                    onJsCall(json);
                }
                result.cancel();
                handled = true;
            } else {
                // Any other alert, including an "app#" message from another host, gets the default
                // WebChromeClient handling.
                handled = super.onJsAlert(view, url, message, result);
            }
            return handled;
        }

        // Each openFileChooser overload leads here. The acceptType value is passed on, but the
        // picker is opened the same way whatever its value.
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            MainActivity.this.openFileChooserCallBack(uploadMsg, acceptType);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            this.openFileChooser(uploadMsg, "");
        }

        @Override
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            this.openFileChooser(uploadMsg, acceptType);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Returning true means this activity now owns filePathCallback and must call it
            // exactly once. callWebViewImage does that, including when the user cancels.
            MainActivity.this.showFileChooserCallBack(filePathCallback);
            return true;
        }

    };

    private static boolean isAppPage(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        return "https".equalsIgnoreCase(uri.getScheme())
                && "m.freight-app.example".equalsIgnoreCase(uri.getHost());
    }

    private void openFileChooserCallBack(ValueCallback<Uri> uploadMsg, String acceptType) {
        uploadMessage = uploadMsg;
        openImageChooserActivity();
    }

    private void showFileChooserCallBack(ValueCallback<Uri[]> filePathCallback) {
        uploadMessageAboveL = filePathCallback;
        openImageChooserActivity();
    }

    private void openImageChooserActivity() {
        ImagePickerActivity.startActivity(this, "het", 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked, so any result delivered to this activity goes to the stored
        // file-chooser callback.
        if (resultCode == Activity.RESULT_OK) {
            String imagePath = ImagePickerActivity.parseSelectedPicture(data);
            Log.e(getClass().getName(), imagePath);
            callWebViewImage(imagePath);
        } else {
            // 取消选择时释放回调，否则网页无法再次选择文件
            callWebViewImage(null);
        }
    }

    private void callWebViewImage(String path) {
        // A non-empty path is sent as a file Uri. An empty or null path sends null, which the
        // WebView treats as a cancelled choice. The array callback takes priority when both are
        // set, and the one that was answered is set to null.
        if (!TextUtils.isEmpty(path)) {
            Uri imageUri = Uri.fromFile(new File(path));
            if (uploadMessageAboveL != null) {
                Uri[] uris = new Uri[]{imageUri};
                uploadMessageAboveL.onReceiveValue(uris);
                uploadMessageAboveL = null;
            } else if (uploadMessage != null) {
                uploadMessage.onReceiveValue(imageUri);
                uploadMessage = null;
            }
        } else {
            if (uploadMessageAboveL != null) {
                uploadMessageAboveL.onReceiveValue(null);
                uploadMessageAboveL = null;
            } else if (uploadMessage != null) {
                uploadMessage.onReceiveValue(null);
                uploadMessage = null;
            }
        }
    }

    @Override
    public void onPermissionAccept(int requestCode, String... permissions) {
        // 权限通过开始加载WebView
        long time = System.currentTimeMillis();
        // The "_r" query parameter holds the current time in milliseconds, so the login URL
        // differs on every load.
        webView.loadUrl("https://m.freight-app.example/H5/login.html?_r=" + time);

        // 检测软件版本
        checkVersion();
    }

    @Override
    public void onPermissionRefuse(int requestCode, String... permission) {
        // 权限不通过，直接关闭软件
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        PermissionHelper.handlePermissionResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;

        // While the download window is showing, any key closes it and cancels the download, and
        // the key does nothing else.
        if (downloadWindow != null && downloadWindow.isShowing()) {
            downloadWindow.dismiss();
            Toast.makeText(this, "下载已取消", Toast.LENGTH_SHORT).show();
            return true;
        }

        // The back key closes the activity on the main or login page and otherwise moves back in
        // the WebView. Every other key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            String url = webView.getUrl();
            if (url.startsWith("https://m.freight-app.example/H5/main.html") || url.startsWith("https://m.freight-app.example/H5/login.html")) {
                finish();
            } else {
                webView.goBack();
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    private void tipNavigation(final Order order) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View tipView = LayoutInflater.from(this).inflate(R.layout.layout_navigation_tip, null);
        TextView fromNameView = tipView.findViewById(R.id.from_name_view);
        TextView toNameView = tipView.findViewById(R.id.to_name_view);
        TextView goodsNameView = tipView.findViewById(R.id.goods_name_view);
        TextView goodsWeightView = tipView.findViewById(R.id.goods_weight_view);
        TextView fromAddressView = tipView.findViewById(R.id.from_address_view);
        TextView beginTimeView = tipView.findViewById(R.id.begin_time_view);
        TextView toAddressView = tipView.findViewById(R.id.to_address_view);
        TextView endTimeView = tipView.findViewById(R.id.end_time_view);
        TextView stateView = tipView.findViewById(R.id.state_view);
        TextView orderNumberView = tipView.findViewById(R.id.order_number_view);

        fromNameView.setText(order.fromName);
        toNameView.setText(order.toName);
        goodsNameView.setText(order.name);
        goodsWeightView.setText(order.weightName);
        fromAddressView.setText(order.fromAddress);
        beginTimeView.setText(order.beginTime);
        toAddressView.setText(order.toAddress);
        endTimeView.setText(order.endTime);
        // A loading value of 0 marks goods not yet loaded. The same test decides whether the
        // button navigates to the pickup point or to the destination, and endNavigation uses it to
        // choose between fromAddress and toAddress.
        stateView.setText(order.loading == 0 ? "未装货" : "已装货");
        orderNumberView.setText(order.orderNumber);

        builder.setView(tipView);

        String positiveButtonText;
        if (order.loading == 0) {
            positiveButtonText = "导航去装货";
        } else {
            positiveButtonText = "导航到目的地";
        }
        builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 开始计算和导航
                beginNavigation(order);
            }
        });
        builder.setNegativeButton("取消", null);
        AlertDialog dialog = builder.create();
        dialog.show();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#30A5FF"));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#999999"));

    }

    private Order navigationOrder;
    private ProgressDialog navigationDialog;

    private void beginNavigation(Order order) {
        // 弹出加载框，获取当前位置
        navigationOrder = order;
        // The progress dialog is indeterminate and cannot be cancelled. It stays until the next
        // location broadcast arrives. navigationDialog being non-null is the signal
        // locationReceiver checks to call endNavigation.
        navigationDialog = ProgressDialog.show(this, "", "正在计算和规划导航路线", true, false);
        LocationService.get(this);
    }

    /**
     * The first location broadcast after beginNavigation ends it: the map app is opened at the
     * order's loading address while loading is 0 and at its destination otherwise.
     */
    private void endNavigation(double longitude, double latitude) {
        // Clearing navigationDialog means later broadcasts only upload locations and do not start
        // navigation again.
        navigationDialog.dismiss();
        navigationDialog = null;
        // A coordinate below 1 is treated as a failed location fix.
        if (longitude < 1 || latitude < 1) {
            Toast.makeText(this, "定位失败", Toast.LENGTH_SHORT).show();
        } else {
            String address = navigationOrder.loading == 0 ? navigationOrder.fromAddress : navigationOrder.toAddress;
            // For latitude 23.1, longitude 113.2 and address "A B", the URI is
            // "geo:23.1,113.2?q=A%20B". Uri.encode escapes the space.
            Uri uri = Uri.parse("geo:" + latitude + "," + longitude + "?q=" + Uri.encode(address));
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast is checked for two separate uses: ending a pending navigation, and
            // uploading the position while the main page is showing.
            double longitude = LocationService.getLongitudeFromData(intent);
            double latitude = LocationService.getLatitudeFromData(intent);
            if (navigationDialog != null) {
                endNavigation(longitude, latitude);
            }
            if (webView.getUrl().startsWith("https://m.freight-app.example/H5/main.html")) {
                Log.e(getClass().getName(), "WebView 位置 ：" + longitude + "," + latitude);
                // 定位信息错误时不上传
                if (!(longitude < 1 || latitude < 1)) {
                    callJs("uploadLocation", String.valueOf(longitude), String.valueOf(latitude));
                }
            }
        }
    };

    private void checkVersion() {
        VersionService apiService = RetrofitHelper.create(VersionService.class);
        // The request runs on a new thread and its result is handled on the main thread, because
        // both handlers touch dialogs and toasts.
        apiService.loadVersionInfo().subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<VersionInfo>() {
                    @Override
                    public void call(VersionInfo versionInfo) {
                        tipVersion(versionInfo);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A failure is shown only for a check the page asked for. The flag is then
                        // reset so later silent checks stay quiet. The error is logged either way.
                        if (shouldTipCheckVersion) {
                            Toast.makeText(MainActivity.this, "版本检测失败", Toast.LENGTH_SHORT).show();
                            shouldTipCheckVersion = false;
                        }
                        Log.e(getClass().getName(), throwable.getLocalizedMessage());
                    }
                });
    }

    /**
     * Created on the first "upgrade now" tap and reused after that. onKeyDown checks it so a
     * showing download can be cancelled with a key press.
     */
    private DownloadWindow downloadWindow;

    private void tipVersion(VersionInfo versionInfo) {
        // A server version at or below the literal 100010 means no update is needed. Anything
        // higher opens the upgrade dialog. The URL is captured as a final local so the button
        // handler can use it.
        if (100010 >= versionInfo.version) {
            // 无需更新
            if (shouldTipCheckVersion) {
                Toast.makeText(this, "版本号为1.0.10，无需更新", Toast.LENGTH_SHORT).show();
                shouldTipCheckVersion = false;
            }
        } else {
            // 提示更新
            final String url = versionInfo.url;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("更新提示");
            builder.setMessage(formatVersionInfo(versionInfo));
            builder.setPositiveButton("立即升级", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (downloadWindow == null) {
                        downloadWindow = new DownloadWindow(MainActivity.this, url);
                    }
                    downloadWindow.show(findViewById(android.R.id.content));
                }
            });
            builder.setNegativeButton("取消", null);
            AlertDialog dialog = builder.create();
            dialog.show();

            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#30A5FF"));
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#999999"));
        }
    }

    private String formatVersionInfo(VersionInfo versionInfo) {
        StringBuilder contentBuilder = new StringBuilder();
        contentBuilder.append("当前版本：1.0.10").append("\n");
        contentBuilder.append("最新版本：" + versionInfo.versionName).append("\n");
        contentBuilder.append("更新时间：" + versionInfo.time).append("\n");
        contentBuilder.append("更新内容：").append("\n");

        // The log text is split on "|", which is escaped because split takes a regex. For "Fix
        // A|Add B" this gives "(1) Fix A" and "(2) Add B" on separate lines, with no newline after
        // the last item.
        String[] contentArray = versionInfo.log.split("\\|");
        for (int i = 0; i < contentArray.length; i++) {
            contentBuilder.append("(").append(i + 1).append(") ").append(contentArray[i]);
            if (i != contentArray.length - 1) {
                contentBuilder.append("\n");
            }
        }

        return contentBuilder.toString();
    }

}
