/*
 * Hands React Native the two printer bridge modules, both built on the same
 * ReactApplicationContext, and no view managers.
 */
package com.cydatra.cxm.mobile.reactpackage;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.cydatra.cxm.mobile.reactpackage.module.BtPrintNativeModule;
import com.cydatra.cxm.mobile.reactpackage.module.PrinterControllerNativeModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Registers the Bluetooth printing ("btPrinter") and printer controller ("btController") modules.
 */
public class PrintPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The list order is the order the host sees them in; the start test expects btPrinter
        // before btController.
        return Arrays.asList(
                new BtPrintNativeModule(reactContext),
                new PrinterControllerNativeModule(reactContext)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // This package provides no custom views.
        return new ArrayList<>(0);
    }
}
