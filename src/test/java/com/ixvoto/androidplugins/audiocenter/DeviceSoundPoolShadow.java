package com.ixvoto.androidplugins.audiocenter;

import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Host stand-in, not plug-in code: a Robolectric shadow that plays the device's sound pool where
 * Robolectric's own leaves it out. A load from a file descriptor reads the sound's bytes, gets
 * the next id and reports completion (status 0) on the main looper, as the device does; unload
 * forgets a loaded id; play of a loaded id opens a new stream; stop, autoPause and autoResume keep
 * what they were asked, for the tests to see.
 */
@Implements(SoundPool.class)
public class DeviceSoundPoolShadow extends ShadowSoundPool {
    @RealObject private SoundPool pool;
    private SoundPool.OnLoadCompleteListener loadListener;
    private final Map<Integer, byte[]> sounds = new HashMap<>();
    private int lastSoundId;
    private int lastStreamId;

    /** Each stream that was played, by its id. */
    public final Map<Integer, Playback> streams = new LinkedHashMap<>();
    public final List<Integer> stoppedStreams = new ArrayList<>();
    public boolean autoPaused;

    @Implementation
    protected int _load(FileDescriptor fd, long offset, long length, int priority) throws IOException {
        ByteBuffer data = ByteBuffer.allocate((int) length);
        // a positional read leaves the descriptor, which the caller owns, open and where it was
        new FileInputStream(fd).getChannel().read(data, offset);
        int soundId = ++lastSoundId;
        sounds.put(soundId, data.array());
        new Handler(Looper.getMainLooper()).post(() -> {
            if (loadListener != null) {
                loadListener.onLoadComplete(pool, soundId, 0);
            }
        });
        return soundId;
    }

    @Implementation
    @Override
    protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener listener) {
        super.setOnLoadCompleteListener(listener);
        loadListener = listener;
    }

    @Implementation
    protected boolean unload(int soundId) {
        return sounds.remove(soundId) != null;
    }

    @Implementation(minSdk = 34)
    @Override
    protected int _play(int soundId, float leftVolume, float rightVolume, int priority, int loop, float rate, int playerId) {
        if (!sounds.containsKey(soundId)) {
            return 0;
        }
        super._play(soundId, leftVolume, rightVolume, priority, loop, rate, playerId);
        streams.put(++lastStreamId, new Playback(soundId, leftVolume, rightVolume, priority, loop, rate));
        return lastStreamId;
    }

    @Implementation
    protected void stop(int streamId) {
        stoppedStreams.add(streamId);
    }

    @Implementation
    protected void autoPause() {
        autoPaused = true;
    }

    @Implementation
    protected void autoResume() {
        autoPaused = false;
    }
}
