/*
 * Sets up process-wide state for the React Native app. The ReactNativeHost loads the JS entry
 * module "index", ties developer support to BuildConfig.DEBUG, and registers the third-party
 * native packages plus the app's own PrintPackage and CommonPackage. onCreate initializes
 * CommonApplication, starts text-to-speech setup on a background thread, loads native libraries
 * with SoLoader and configures Umeng analytics. CommonApplication.init must run first, because the
 * Umeng channel is read from CommonApplication.getInstance().getEnv().
 */
package com.cydatra.cxm.mobile;

import android.app.Application;

import com.BV.LinearGradient.LinearGradientPackage;
import com.beefe.picker.PickerViewPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.learnium.RNDeviceInfo.RNDeviceInfo;
import com.oblador.vectoricons.VectorIconsPackage;
import com.reactnativecommunity.netinfo.NetInfoPackage;
import com.reactnativecommunity.webview.RNCWebViewPackage;
import com.theweflex.react.WeChatPackage;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.cydatra.cxm.common.CommonApplication;
import com.cydatra.cxm.mobile.reactpackage.CommonPackage;
import com.cydatra.cxm.mobile.reactpackage.PrintPackage;
import com.cydatra.cxm.mobile.util.TTSUtil;
import com.cydatra.cxm.util.ThreadUtil;
import com.zmxv.RNSound.RNSoundPackage;

import java.util.Arrays;
import java.util.List;

import org.devio.rn.splashscreen.SplashScreenReactPackage;
import org.reactnative.camera.RNCameraPackage;

public class MainApplication extends Application implements ReactApplication {

    /**
     * Created once per Application instance; getReactNativeHost returns this same host to every
     * caller, so all activities share one React instance setup.
     */
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return BuildConfig.DEBUG;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // PrintPackage and CommonPackage add this app's own native modules; CommonPackage
            // supplies the env, updater, speech and phone-call modules that JavaScript calls by
            // name.
            return Arrays.asList(new MainReactPackage(), new RNCWebViewPackage(), new NetInfoPackage(),
                    new RNSoundPackage(), new VectorIconsPackage(), new SplashScreenReactPackage(),
                    new PickerViewPackage(), new LinearGradientPackage(), new RNCameraPackage(),
                    new WeChatPackage(), new RNDeviceInfo(), new PrintPackage(), new CommonPackage());
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CommonApplication.init(this);
        // 初始化语音播报功能
        ThreadUtil.getInstance().execute(() -> TTSUtil.getInstance().init());
        SoLoader.init(this, /* native exopackage */ false);

        // init umeng
        // 组件化 基础库 统计 SDK
        UMConfigure.setLogEnabled(true);
        // The environment name from CommonApplication is passed as the Umeng channel, so analytics
        // are split by environment; the last argument is the push secret, left empty here.
        UMConfigure.init(this/*context*/, BuildConfig.UM_APP_KEY/*appkey*/, CommonApplication.getInstance().getEnv()/*channel*/,
                UMConfigure.DEVICE_TYPE_PHONE,
                "");
        // 页面使用SDK自动收集则不需要手动调用页面埋点API
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
    }

}
