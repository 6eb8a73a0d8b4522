/*
 * Checks AudioCenterInterface against DeviceSoundPoolShadow. The shadow replaces SoundPool and
 * records loads, plays, stops and auto-pause instead of producing sound. Each test builds a fresh
 * interface with a two-stream limit and reads those records from the shadow of its private
 * soundPool field. The shadow reports a load as complete only when the main looper runs, so a
 * sound must be loaded and the looper idled before a play reaches the pool. The loaded helper does
 * both steps.
 */
package com.ixvoto.androidplugins.audiocenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSoundPoolShadow.class)
public class AudioCenterInterfaceTest {
    private AudioCenterInterface audio;
    private DeviceSoundPoolShadow pool;

    @Before
    public void setUp() {
        audio = new AudioCenterInterface(2, Robolectric.buildActivity(UnityPlayerActivity.class).setup().get());
        // The field is read by name through reflection, so renaming soundPool in the interface
        // breaks every test here.
        pool = Shadow.extract((SoundPool) ReflectionHelpers.getField(audio, "soundPool"));
    }

    private int loaded(String path) {
        int key = audio.loadSound(path);
        // Delivers the completion that the shadow posted to the main looper. Without it the key
        // exists, but plays of it add no stream.
        shadowOf(Looper.getMainLooper()).idle();
        return key;
    }

    @Test
    public void loadSoundGivesAKeyPerSoundAndMinusOneForAMissingAsset() {
        int tap = audio.loadSound("sounds/tap.ogg");
        int bell = audio.loadSound("sounds/bell.ogg");

        assertTrue(tap > 0);
        assertTrue(bell > 0);
        assertNotEquals(tap, bell);
        assertEquals(-1, audio.loadSound("sounds/missing.ogg"));
    }

    @Test
    public void playSoundPlaysAtItsVolumeOnlyOnceTheLoadHasCompleted() {
        int tap = audio.loadSound("sounds/tap.ogg");
        audio.playSound(tap, 0.5f);
        // The load is still pending, so this play adds no stream.
        assertTrue(pool.streams.isEmpty());

        shadowOf(Looper.getMainLooper()).idle();
        audio.playSound(tap, 0.5f);
        // No load returned key 0, so this play adds no stream either.
        audio.playSound(0, 1f);

        assertEquals(1, pool.streams.size());
        // The shadow numbers streams from 1, so the one stream that was played has id 1.
        assertEquals(tap, pool.streams.get(1).soundId);
        assertEquals(0.5f, pool.streams.get(1).leftVolume, 0f);
        assertEquals(0.5f, pool.streams.get(1).rightVolume, 0f);
    }

    @Test
    public void unloadedSoundIsNoLongerPlayed() {
        int tap = loaded("sounds/tap.ogg");
        audio.playSound(tap, 1f);

        audio.unloadSound(tap);
        audio.playSound(tap, 1f);

        assertEquals(1, pool.streams.size());
    }

    @Test
    public void pauseAllAndResumeAllReachThePool() {
        audio.pauseAll();
        assertTrue(pool.autoPaused);

        audio.resumeAll();
        assertFalse(pool.autoPaused);
    }

    @Test
    public void stopAllStopsTheStreamsInTheRingAndStartsItAgain() {
        int tap = loaded("sounds/tap.ogg");
        int bell = loaded("sounds/bell.ogg");

        audio.playSound(tap, 1f);
        audio.playSound(bell, 1f);
        // two streams at most: the third play takes the first one's place
        audio.playSound(tap, 1f);
        audio.stopAll();
        // Stream ids ran 1, 2 and 3, and the third took the slot of 1. The ring therefore holds 3
        // then 2, and stopAll stops them in that order.
        assertEquals(Arrays.asList(3, 2), pool.stoppedStreams);

        // stopAll emptied the ring, so the next stopAll stops only the new stream 4.
        audio.playSound(bell, 1f);
        audio.stopAll();
        assertEquals(Arrays.asList(3, 2, 4), pool.stoppedStreams);
    }
}
