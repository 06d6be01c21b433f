package com.cydatra.cxm.util;

import android.util.Base64;

public class DigestUtil {

    private static final String TAG = "DigestUtil";

    /**
     * Decodes base64 text; text that is not base64 gives null.
     */
    public static byte[] base64decode(String text) {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            LogUtil.w(TAG, "base64decode fail.", e);
            return null;
        }
    }
}
