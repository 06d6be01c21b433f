/*
 * Checks the two ways the app's media helper plays sound under Robolectric: raw PCM from a file
 * written to its AudioTrack, and named sounds played through its SoundPool. The PCM test captures
 * the bytes written to any AudioTrack through a static Robolectric listener. The SoundPool test
 * reads the helper's private pool by reflection and asks its shadow what was played. Both use the
 * shared MediaUtil instance.
 */
package com.cydatra.cxm.mobile.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import com.cydatra.cxm.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MediaUtilTest {

    /**
     * The file's PCM goes to the AudioTrack; queued tasks run while it still counts as playing; a
     * file that cannot be read plays nothing.
     */
    @Test
    public void playsPcmThenQueuedTasks() throws Exception {
        byte[] pcm = {1, 2, 3, 4, 5, 6};
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tip.pcm");
        Files.write(file.toPath(), pcm);
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // The listener applies to every AudioTrack, so it is removed in finally to keep later
        // tests from writing into this stream.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.write(data, 0, data.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            MediaUtil media = MediaUtil.getInstance();
            boolean[] playingInTask = {false};
            // The task is queued before playback and runs while the file plays, so it sees playing
            // as true; after playPcm returns the flag is false again.
            media.getAudioTrack().addTask(() -> playingInTask[0] = media.isPlayingPcm());
            media.playPcm(file.getPath());
            assertArrayEquals(pcm, played.toByteArray());
            assertTrue(playingInTask[0]);
            assertFalse(media.isPlayingPcm());

            media.playPcm(new File(file.getParent(), "missing.pcm").getPath());
            // Still six bytes: the unreadable file added nothing.
            assertEquals(pcm.length, played.size());
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    /** A loaded name plays its sound through the SoundPool; a name never loaded plays nothing. */
    @Test
    public void playsLoadedSoundOnly() throws Exception {
        MediaUtil media = MediaUtil.getInstance();
        Field field = MediaUtil.class.getDeclaredField("soundpool");
        field.setAccessible(true);
        ShadowSoundPool pool = shadowOf((SoundPool) field.get(media));
        // The unknown name goes first, so the resource cannot yet have been played when the first
        // check runs.
        media.playAudio("unknown");
        assertFalse(pool.wasResourcePlayed(R.raw.no_security));
        media.playAudio("no_security");
        assertTrue(pool.wasResourcePlayed(R.raw.no_security));
    }
}
