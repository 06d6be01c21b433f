package com.cydatra.cxm.mobile.reactpackage;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.cydatra.cxm.mobile.reactpackage.module.CusCallPhoneModule;
import com.cydatra.cxm.mobile.reactpackage.module.EnvNativeModule;
import com.cydatra.cxm.mobile.reactpackage.module.SpeechSynthesizeModule;
import com.cydatra.cxm.mobile.reactpackage.module.UpdaterNativeModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Registers the env, updater, speech and phone-call modules; JS finds each by its getName value.
 */
public class CommonPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new module is reachable from JS only once it is added to this list.
        return Arrays.asList(
                new EnvNativeModule(reactContext),
                new UpdaterNativeModule(reactContext),
                new SpeechSynthesizeModule(reactContext),
                new CusCallPhoneModule(reactContext)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // This package provides no custom views.
        return new ArrayList<>(0);
    }
}
