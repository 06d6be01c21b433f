package com.cydatra.cxm.mobile.util;

import android.speech.tts.TextToSpeech;

import com.cydatra.cxm.common.CommonApplication;
import com.cydatra.cxm.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Speaks text through the system TextToSpeech engine. Text given before the engine is ready waits
 * and is spoken once it is.
 */
public class TTSUtil {

    private static final String TAG = "TTSUtil";

    private static TTSUtil instance;

    private TextToSpeech tts;
    private boolean ready = false;
    private final List<String> pending = new ArrayList<>();

    public static TTSUtil getInstance() {
        if (instance == null) {
            synchronized (TTSUtil.class) {
                if (instance == null) {
                    instance = new TTSUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Starts the engine; the app calls it once at start, on a background thread.
     */
    public void init() {
        tts = new TextToSpeech(CommonApplication.getInstance(), status -> {
            LogUtil.d(TAG, "TextToSpeech onInit: " + status);
            if (status != TextToSpeech.SUCCESS) {
                return;
            }
            tts.setLanguage(Locale.CHINA);
            synchronized (pending) {
                ready = true;
                for (String text : pending) {
                    tts.speak(text, TextToSpeech.QUEUE_ADD, null, null);
                }
                pending.clear();
            }
        });
    }

    public void speak(String text) {
        synchronized (pending) {
            if (!ready) {
                pending.add(text);
                return;
            }
        }
        tts.speak(text, TextToSpeech.QUEUE_ADD, null, null);
    }
}
