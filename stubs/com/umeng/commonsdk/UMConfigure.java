package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Umeng analytics SDK's UMConfigure, which no registry here serves. An analytics
 * service is not rebuilt: init only logs the key and channel it was given, and nothing is sent.
 */
public class UMConfigure {

    private static final String TAG = "UMConfigure";

    public static final int DEVICE_TYPE_PHONE = 1;

    public static void setLogEnabled(boolean enabled) {
        Log.d(TAG, "setLogEnabled: " + enabled);
    }

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        Log.i(TAG, "init appKey: " + appKey + ", channel: " + channel + ", deviceType: " + deviceType);
    }
}
