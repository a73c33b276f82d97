/*
 * Turns a runtime permission request into a single accept or refuse callback. requestPermission
 * reports acceptance at once when every permission is already held; otherwise it starts the system
 * request under REQUEST_CODE. The activity must then pass its onRequestPermissionsResult arguments
 * to handlePermissionResult, which decides the outcome and calls back.
 */
package com.cyderia.het.helper;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionHelper {

    private static final int REQUEST_CODE = 1;

    /**
     * 请求权限，已全部授予时直接回调通过
     */
    public static void requestPermission(Activity activity, String[] permissions, OnPermissionCallback callback) {
        // One missing permission is enough to ask for the whole array again, granted ones
        // included, so the results cover every entry.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
                return;
            }
        }
        callback.onPermissionAccept(REQUEST_CODE, permissions);
    }

    /**
     * 处理权限请求结果，全部授予才算通过
     */
    public static void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults, OnPermissionCallback callback) {
        // 请求被打断时结果为空，按拒绝处理
        boolean granted = grantResults.length > 0;
        // A single denied entry turns granted false; for example, results {0, 0, 0, -1} lead to
        // onPermissionRefuse.
        for (int grantResult : grantResults) {
            granted &= grantResult == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            callback.onPermissionAccept(requestCode, permissions);
        } else {
            callback.onPermissionRefuse(requestCode, permissions);
        }
    }

    public interface OnPermissionCallback {

        void onPermissionAccept(int requestCode, String... permissions);

        void onPermissionRefuse(int requestCode, String... permissions);

    }

}
