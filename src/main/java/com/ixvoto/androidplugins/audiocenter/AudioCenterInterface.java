/*
 * Wraps an Android SoundPool so a host can load sound effects from the app's assets, play them by
 * the key the pool returns, and pause, resume or stop them. Loading finishes asynchronously: the
 * load listener adds a key to soundsSet only when decoding succeeded, and playSound refuses any
 * key not yet there, so a load must complete before that sound can play. Playback is posted to the
 * UI thread. The stream ids it returns go into a ring of at most streamsMax slots, which stopAll
 * walks and clears under the list's lock.
 */
package com.ixvoto.androidplugins.audiocenter;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AudioCenterInterface {
    private final SoundPool     soundPool;
    /**
     * Keys whose load finished with status 0; filled by the load listener and pruned by
     * unloadSound.
     */
    private       Set<Integer>  soundsSet  = new HashSet<>();
    /**
     * Index of the ring slot written last; -1 means empty, so the next play writes slot 0.
     */
    private       int           streamsLast = -1;
    private       List<Integer> streams  = new ArrayList<>();
    private final int           streamsMax;
    private final Activity      activity;


    /**
     * streamsMax sets both how many streams the pool mixes at once and how many stream ids the
     * ring keeps.
     */
    public AudioCenterInterface(int streamsMax, Activity activity) {
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
        soundPool = new SoundPool.Builder()
            .setAudioAttributes(audioAttributes)
            .setMaxStreams(streamsMax)
            .build();

        this.streamsMax = streamsMax;
        this.activity   = activity;

        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int soundKey, int status) {
                // Only a sound that decoded (status 0) becomes playable.
                if (status == 0)
                    soundsSet.add(soundKey);
            }
        });
    }

    public void playSound(final int soundKey, final float soundVolume) {
        // An unknown key or key 0 is logged and nothing is played.
        if (!soundsSet.contains(soundKey) || soundKey == 0) {
            Log.e("AudioCenterInterface", "playSound error");
            return;
        }

        //запускаем звук на UI Thread
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //запускаем звук и получаем id потока
                int streamId = soundPool.play(soundKey, soundVolume, soundVolume, 1, 0, 1);

                //запишем id потока в массив для дальнейшего использования (стоп)
                // stopAll runs on the caller's thread, so both hold the list's lock.
                synchronized (streams) {
                    // Ring step: with streamsMax 2, plays write slots 0 and 1, and the third wraps
                    // to slot 0, overwriting the oldest id, so stopAll stops only the latest
                    // streamsMax streams.
                    streamsLast++;
                    if (streamsLast >= streamsMax)
                        streamsLast = 0;
                    if (streamsLast < streams.size())
                        streams.set(streamsLast, streamId);
                    else
                        streams.add(streamId);
                }
            }
        });
    }

    /**
     * Returns -1 if the asset can't be opened, otherwise the pool's key, which becomes playable
     * only after the load listener accepts it.
     */
    public int loadSound(String assetPath) {
        AssetFileDescriptor afd;
        try {
            afd = activity.getAssets().openFd(assetPath); //путь к звуку в папке ассетов
        } catch (Exception e) {
            Log.e("AudioCenterInterface", "loadSound error");
            return -1;
        }
        int soundKey = soundPool.load(afd, 1);
        // The pool keeps its own copy of the descriptor, so this one is closed.
        try {
            afd.close();
        } catch (Exception e) {
            Log.e("AudioCenterInterface", "loadSound close error");
        }
        return soundKey;
    }

    public void unloadSound(final int soundKey) {
        boolean unloaded = soundPool.unload(soundKey);
        // The key stays in soundsSet unless the pool confirms the unload.
        if (unloaded)
            soundsSet.remove(soundKey);
        else
            Log.e("AudioCenterInterface", "unloadSound error");
    }

    public void pauseAll() {
        // autoPause pauses every active stream, and autoResume restarts only the streams it
        // paused.
        soundPool.autoPause();
    }

    public void resumeAll() {
        soundPool.autoResume();
    }

    public void stopAll() {
        synchronized (streams) {
            for (int streamId : streams)
                soundPool.stop(streamId);
            // Clearing the list and resetting streamsLast makes the next play start again at slot
            // 0.
            streams.clear();
            streamsLast = -1;
        }
    }
}
