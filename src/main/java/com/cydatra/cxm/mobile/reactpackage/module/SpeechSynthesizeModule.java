/*
 * Lets JavaScript, under the name SpeechSynthesize, speak text aloud through the TTSUtil
 * singleton, which MainApplication starts initializing on a background thread at launch. Null or
 * empty text is logged and dropped. Any other text goes to TTSUtil.speak unchanged.
 */
package com.cydatra.cxm.mobile.reactpackage.module;

import android.text.TextUtils;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.cydatra.cxm.mobile.reactpackage.BaseModule;
import com.cydatra.cxm.mobile.util.TTSUtil;
import com.cydatra.cxm.util.LogUtil;

/**
 * Exposes text-to-speech playback to JavaScript.
 */
public class SpeechSynthesizeModule extends BaseModule {

    private static final String TAG = "SpeechSynthesizeModule";

    public SpeechSynthesizeModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "SpeechSynthesize";
    }

    @ReactMethod
    public void speech(String msg) {
        if (TextUtils.isEmpty(msg)) {
            LogUtil.w(TAG, "speech false, text is null.");
            return ;
        }
        TTSUtil.getInstance().speak(msg);
    }
}
