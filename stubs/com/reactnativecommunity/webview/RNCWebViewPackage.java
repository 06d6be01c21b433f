package com.reactnativecommunity.webview;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the npm package react-native-webview's RNCWebViewPackage. Every version of that
 * package for React Native 0.60+ holds Kotlin sources, and its RNCWebViewManager declares a
 * protected openFileChooser that clashes with a public method of Android's own classes, so its
 * sources cannot compile in this build unmodified. This package registers no module and no view:
 * the app starts with it, and a JS WebView has nothing to render with.
 */
public class RNCWebViewPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
