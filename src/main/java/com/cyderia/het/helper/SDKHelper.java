/*
 * Sets the AMap location SDK's API key from the app's string resources, which are read through the
 * given context.
 */
package com.cyderia.het.helper;

import android.content.Context;

import com.amap.api.location.AMapLocationClient;
import com.cyderia.het.R;

public class SDKHelper {

    /**
     * 初始化高德定位SDK，key 在 res/values/strings.xml 的 amap_key
     */
    public static void init(Context context) {
        AMapLocationClient.setApiKey(context.getString(R.string.amap_key));
    }

}
