/*
 * Exposes a React Native bridge module named "updater" whose single callable method passes a
 * download URL to the version-checker library. The library downloads directly, showing a
 * notification, a progress dialog and a failure dialog, and runs with the application context.
 */
package com.cydatra.cxm.mobile.reactpackage.module;

import android.content.Context;

import com.allenliu.versionchecklib.v2.AllenVersionChecker;
import com.allenliu.versionchecklib.v2.builder.UIData;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.cydatra.cxm.common.CommonApplication;
import com.cydatra.cxm.mobile.reactpackage.BaseModule;

public class UpdaterNativeModule extends BaseModule {
    private final static String TAG = "UpdaterNativeModule";

    /**
     * Returns the CommonApplication singleton rather than the React context given to the
     * constructor.
     */
    private Context getContext() {
        return CommonApplication.getInstance();
    }

    public UpdaterNativeModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void checkVersion(String downloadUrl) {
        AllenVersionChecker
                .getInstance()
                .downloadOnly(
                        UIData.create().setDownloadUrl(downloadUrl))
                .setDirectDownload(true)
                .setShowNotification(true)
                .setShowDownloadingDialog(true)
                .setShowDownloadFailDialog(true)
                .executeMission(getContext());
    }

    @Override
    public String getName() {
        return "updater";
    }
}
