/*
 * Bridge module that JS reaches by the name getName returns. It opens the phone dialer prefilled
 * with a number; ACTION_DIAL only shows the number and does not place the call.
 */
package com.cydatra.cxm.mobile.reactpackage.module;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.cydatra.cxm.common.CommonApplication;
import com.cydatra.cxm.mobile.reactpackage.BaseModule;
import com.cydatra.cxm.util.LogUtil;

/**
 * Exposed to JS as "CusCallPhone": opens the dialer with a number.
 */
public class CusCallPhoneModule extends BaseModule {

    private static final String TAG = "CusCallPhoneModule";

    public CusCallPhoneModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JS looks the module up by this exact string, and the start test lists it among the
        // module names.
        return "CusCallPhone";
    }

    /**
     * Null or empty numbers are logged and ignored.
     */
    @ReactMethod
    public void callPhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            LogUtil.w(TAG, "callPhone false, phone is null.");
            return;
        }
        // The number is appended raw after the scheme, so 123 becomes tel:123.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        // Needed because the activity is started from the application context, which has no task
        // of its own to join.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        CommonApplication.getInstance().startActivity(intent);
    }
}
