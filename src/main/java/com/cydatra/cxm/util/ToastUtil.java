/*
 * showMsg uses the application context and the short duration, showLong a caller's context and the
 * long duration; both go through show.
 */
package com.cydatra.cxm.util;

import android.content.Context;
import android.widget.Toast;

import com.cydatra.cxm.common.CommonApplication;

/**
 * Toasts from any thread; each is shown on the main thread.
 */
public class ToastUtil {

    public static void showMsg(String msg) {
        show(CommonApplication.getInstance(), msg, Toast.LENGTH_SHORT);
    }

    public static void showLong(Context context, String msg) {
        show(context, msg, Toast.LENGTH_LONG);
    }

    private static void show(Context context, String msg, int duration) {
        // A toast requested on the main thread shows before the call returns; from other threads
        // it is posted.
        ThreadUtil.getInstance().runOnUiThread(() -> Toast.makeText(context, msg, duration).show());
    }
}
