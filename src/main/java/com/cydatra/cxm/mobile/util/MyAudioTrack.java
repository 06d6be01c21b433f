/*
 * Wraps one streaming AudioTrack for 16 kHz mono 16-bit PCM, which is created and started in the
 * constructor. playAudioTrack reads a whole file, writes it synchronously to the track, and then
 * drains callbacks queued with addTask. isPlaying is set for the duration of that work.
 */
package com.cydatra.cxm.mobile.util;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.cydatra.cxm.util.IOUtils;
import com.cydatra.cxm.util.LogUtil;

import java.util.ArrayDeque;
import java.util.Queue;

public class MyAudioTrack {
    private final static String TAG = "MyAudioTrack";

    private int mFrequency = 16000;
    private int mChannel = AudioFormat.CHANNEL_CONFIGURATION_MONO;

    private int mSampBit = AudioFormat.ENCODING_PCM_16BIT;
    private AudioTrack mAudioTrack;

    private Queue<Runnable> task = new ArrayDeque<>();
    private boolean isPlaying = false;

    public MyAudioTrack() {
        init();

    }

    private void init() {
        if (mAudioTrack != null) {
            release();
        }

        // A negative result means the query failed. A fallback size is then built from the same
        // three format fields.
        int bufferSize = AudioTrack.getMinBufferSize(mFrequency, mChannel, mSampBit);
        if (bufferSize < 0) {
            bufferSize = mFrequency * mChannel * mSampBit * 10;
        }

        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mFrequency, mChannel,
                mSampBit, bufferSize, AudioTrack.MODE_STREAM);

        mAudioTrack.setStereoVolume(1, 1);
        mAudioTrack.play();
    }

    /**
     * 播放
     */
    public void play() {
        // When the track is already playing, it is stopped first, so play always starts it from a
        // stopped state.
        if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            try {
                mAudioTrack.stop();
            } catch (Exception e) {
                LogUtil.e(TAG, "play fail.", e);
            }
        }

        mAudioTrack.play();
    }

    /**
     * 暂停
     */
    public void pause() {
        if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            try {
                mAudioTrack.pause();
            } catch (Exception e) {
                LogUtil.e(TAG, "pause fail.", e);
            }
        } else {
            Log.e(TAG, "Already stop");
        }
    }

    /**
     * 停止
     */
    public void stop() {
        if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            try {
                mAudioTrack.stop();
            } catch (Exception e) {
                LogUtil.e(TAG, "stop fail.", e);
            }
        } else {
            LogUtil.w(TAG, "Already stop.");
        }

    }

    /**
     * 释放
     */
    public void release() {
        if (mAudioTrack != null) {
            try {
                mAudioTrack.release();
            } catch (Exception e) {
                LogUtil.e(TAG, "release fail.", e);
            }
        }
    }

    /**
     * Blocks the caller until the data is written. An unreadable or empty file clears isPlaying
     * and returns without running the queued tasks.
     */
    public void playAudioTrack(String targetPath) {
        isPlaying = true;
        byte[] audio = IOUtils.readAllBytes(targetPath);
        if (audio == null || audio.length == 0) {
            isPlaying = false;
            return;
        }

        int len = audio.length;
        try {
            if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                mAudioTrack.stop();
            }

            mAudioTrack.play();
            // In stream mode, write blocks until all len bytes have been handed to the track.
            mAudioTrack.write(audio, 0, len);
            mAudioTrack.flush();
        } catch (Exception e) {
            LogUtil.e(TAG, "catch exception...", e);
        }

        // Tasks run on the calling thread in the order they were offered, until the queue is
        // empty.
        while (!task.isEmpty()) {
            task.poll().run();
        }

        isPlaying = false;
    }

    public void addTask(Runnable run) {
        task.offer(run);
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    /**
     * Gives twice the minimum buffer size for this format, in bytes, or a negative value if the
     * query fails.
     */
    public int getPrimePlaySize() {
        return 2 * AudioTrack.getMinBufferSize(mFrequency, mChannel, mSampBit);
    }
}
