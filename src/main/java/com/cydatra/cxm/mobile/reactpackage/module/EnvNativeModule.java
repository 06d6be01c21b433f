/*
 * Lets JavaScript, under the name cxmEnv, read the build environment from CommonApplication and
 * send errors to Umeng. isDebug resolves with the string "true" or "false", not a boolean.
 * getEnvName resolves with the same environment name that MainApplication passes to Umeng as its
 * channel.
 */
package com.cydatra.cxm.mobile.reactpackage.module;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.umeng.analytics.MobclickAgent;
import com.cydatra.cxm.common.CommonApplication;
import com.cydatra.cxm.mobile.reactpackage.BaseModule;

public class EnvNativeModule extends BaseModule {

    private static final String TAG = "EnvNativeModule";

    public EnvNativeModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "cxmEnv";
    }

    @ReactMethod
    public void isDebug(Promise promise) {
        promise.resolve(String.valueOf(CommonApplication.getInstance().isDebugSignature()));
    }

    @ReactMethod
    public void getEnvName(Promise promise) {
        promise.resolve(CommonApplication.getInstance().getEnv());
    }

    @ReactMethod
    public void reportError(String error) {
        // Sent against the application context with only the text JavaScript supplies; Umeng gets
        // no native stack trace.
        MobclickAgent.reportError(CommonApplication.getInstance(), error);
    }
}
