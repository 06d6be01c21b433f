/*
 * Lazily created, process-wide player for short sounds. It holds a SoundPool preloaded with named
 * raw clips for playAudio, and one MyAudioTrack that streams PCM files for playPcm. The
 * constructor builds the pool, fills soundmap, and then creates the track, so all of them are
 * ready once getInstance returns.
 */
package com.cydatra.cxm.mobile.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.cydatra.cxm.common.CommonApplication;
import com.cydatra.cxm.mobile.R;
import com.cydatra.cxm.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

public class MediaUtil {
    private final static String TAG = "MediaUtil";

    /**
     * Uses double-checked locking, and the volatile field keeps other threads from seeing a partly
     * built instance.
     */
    public static MediaUtil getInstance() {
        if (null == inst) {
            synchronized (MediaUtil.class) {
                if (null == inst) {
                    inst = new MediaUtil();
                }
            }
        }

        return inst;
    }

    private static volatile MediaUtil inst;

    private SoundPool soundpool;
    private MyAudioTrack audioTrack;
    private Map<String, Integer> soundmap = new HashMap<>();

    private MediaUtil() {
        AudioManager mgr = (AudioManager) CommonApplication.getInstance()
                .getSystemService(Context.AUDIO_SERVICE);
        int streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        LogUtil.d(TAG, "AudioManager max audio: " + streamVolumeMax);

        // API levels above Lollipop use the builder and older levels use the legacy constructor.
        // Both cap simultaneous streams at the music stream's maximum volume index and play on the
        // system stream.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            SoundPool.Builder spb = new SoundPool.Builder();
            spb.setMaxStreams(streamVolumeMax);
            AudioAttributes.Builder attrBuilder = new AudioAttributes.Builder();
            attrBuilder.setLegacyStreamType(AudioManager.STREAM_SYSTEM);

            spb.setAudioAttributes(attrBuilder.build());
            soundpool = spb.build();
        } else {
            soundpool = new SoundPool(
                    streamVolumeMax, AudioManager.STREAM_SYSTEM, 0);
        }

        loadTTSRes();

        audioTrack = new MyAudioTrack();
    }

    public void playPcm(String pcmName) {
        audioTrack.playAudioTrack(pcmName);
    }

    /**
     * Names missing from soundmap are ignored. Known ids play at full volume on both channels,
     * with lowest priority, no loop and normal rate.
     */
    public void playAudio(String soundName) {
        Integer sound = soundmap.get(soundName);
        if (sound != null) {
            soundpool.play(sound, 1, 1, 0, 0, 1);
        }
    }

    public boolean isPlayingPcm() {
        return audioTrack.isPlaying();
    }

    public MyAudioTrack getAudioTrack() {
        return audioTrack;
    }

    private void loadTTSRes() {
        // Loading is asynchronous, so a playAudio call made right after construction may find the
        // sample not yet ready.
        soundmap.put("no_security", soundpool.load(CommonApplication.getInstance(), R.raw.no_security, 1));
    }
}
