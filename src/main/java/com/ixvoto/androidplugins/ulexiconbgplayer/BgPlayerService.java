/*
 * Runs as a foreground service that plays shuffled phrases aloud in one or two languages and shows
 * progress in an ongoing notification whose buttons broadcast back to it. onStartCommand reads the
 * phrase codes, languages and timing from the start extras, then loadLanguages steps the Languages
 * loader through main-looper posts until the phrase texts are built and playStart begins. Playback
 * is a state machine shared by every callback: 1 plays the first voice, 2 waits, 3 plays the
 * second voice, 4 waits before the next phrase, and adding 10 marks the same step as paused, while
 * -2 and -1 mean loading and 0 means stopped. The MediaPlayer completion listener, the 500 ms
 * handler ticks in playDelay, the notification receiver and audio-focus changes all move this
 * state, and a bound Messenger reports loading progress.
 */
package com.ixvoto.androidplugins.ulexiconbgplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Arrays;
import java.util.Random;

public class BgPlayerService extends Service implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Used both for startForeground and for every later notify, so each update replaces the
     * foreground notification instead of adding another.
     */
    final private int SERVICE_ID = 1;
    final private String CHANNEL_ID = BgPlayerService.class.getSimpleName();
    final private String CHANNEL_NAME = "Background mode";
    /**
     * Pause between phrases in 500 ms handler ticks (2 ticks, one second), and also the factor
     * that turns the delay extra from seconds into ticks.
     */
    final private int delayNext = 2;

    private Intent notificationIntent;
    private NotificationManager manager;
    private AudioManager mAudioManager;
    private BroadcastReceiver receiver;
    private Handler handler;
    private Runnable runnable;

    private MediaPlayer player;
    private Languages languages;

    private float volume = 0f;
    /**
     * langs[0] and langs[1] are the two languages, each taken modulo 1000 before it is passed to
     * Languages.
     */
    private int[] langs;
    private int[] inids;
    private int[] level;
    /**
     * Play order: a permutation of indexes into inids, phrasesSrc and phrasesDest, reshuffled
     * before every pass.
     */
    private int[] ids;
    /**
     * Wait after the first voice, in 500 ms ticks.
     */
    private int delay = 0;
    private int repeat = 0;
    /**
     * 0 plays langs[1] then langs[0], 1 plays langs[0] then langs[1], 2 plays only langs[1].
     */
    private int reverse = 0;
    /**
     * Interface strings for the notification, read by index 0 to 8.
     */
    private String[] phrasesInterface;
    private int state;
    private String[] phrasesSrc;
    private String[] phrasesDest;
    private int currentIndex;   // текущий индекс в массиве ids[]
    /**
     * Ticks of the current wait still to run; playDelay counts it down.
     */
    private int currentDelay;
    private int currentRepeat;  // какой повтор мы сейчас воспроизводим (диапазон равен repeat)
    private byte[] APP_KEY;
    /**
     * 1 only while playback is paused because audio focus was lost, so regaining focus resumes
     * that pause and not one the user chose.
     */
    private int forcedPause = 0;
    private AudioFocusRequest audioFocusRequest;    // For API >= 26

    /**
     * Serves bound clients on the main looper, the same thread as the playback handler, so a
     * progress reply never runs in the middle of a loading step.
     */
    private final Messenger incomingMessenger = new Messenger(new IncomingHandler(Looper.getMainLooper()));

    // AudioManager.OnAudioFocusChangeListener
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Negative values are the AudioManager loss codes and positive ones are gains; on loss an
        // active step is paused the same way as by the play button.
        if (focusChange <= 0) {
            if (state > 0 && state < 10) {
                state+=10;
                notificationUpdate();
                if (state == 11 || state == 13) {
                    player.pause();
                } else {
                    handler.removeCallbacks(runnable);
                    playDelay();
                }
                forcedPause = 1;
            } else {
                // A loss while stopped, loading or already paused by the user clears the flag, so
                // the later gain leaves playback paused.
                forcedPause = 0;
            }
        } else {
            // Only a pause caused by focus loss is undone here; a stopped or loading state is left
            // alone.
            if (forcedPause == 1) {
                if (state > 10) {
                    state-=10;
                    notificationUpdate();
                    if (state == 1 || state == 3) {
                        player.start();
                    } else if (state == 2 || state == 4) {
                        playDelay();
                    }
                    forcedPause = 0;
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients send what=1 through this Messenger to ask for loading progress.
        return incomingMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        languages = new Languages(this);
        state = 0;
        currentIndex = 0;
        currentDelay = 0;
        currentRepeat = 0;

        // Every delay tick and loading step is this one runnable, so removeCallbacks(runnable)
        // cancels whichever is pending; it chooses loading or waiting from the sign of state.
        handler = new Handler(Looper.getMainLooper());
        runnable = new Runnable() {
            @Override
            public void run() {
                if (state < 0) {
                    loadLanguages();   // загрузка языков
                } else {
                    playDelay();
                }
            }
        };

        player = new MediaPlayer();
        player.setLooping(false);
        player.setAudioAttributes(
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
        );
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Short-circuit evaluation calls phrasesNext only after the last voice of a phrase
                // (state 3, or state 1 when reverse is 2), because it moves currentIndex; false
                // means the last repeat has ended and playback stops at state 0.
                if (
                        (((state == 1 || state == 11) && reverse == 2) || state == 3 || state == 13)
                        && !phrasesNext()
                ) {
                    state = 0;
                    notificationUpdate();
                    return;
                }

                // After the first voice the wait is the user delay, after the second it is
                // delayNext ticks; a completion seen in a paused state keeps the +10 and lands in
                // the matching paused wait.
                if (state == 1 || state == 11) {
                    state++;
                    currentDelay = delay;
                    playDelay();
                } else if (state == 3 || state == 13) {
                    state++;
                    currentDelay = delayNext;
                    playDelay();
                } else {
                    close(11);
                }
            }
        });

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // An intent without an action stops the service with code 12.
                if (action == null) {
                    close(12);
                    return;
                }

                // The single play action toggles: an active step is paused, a paused one resumed,
                // and state 0 starts a new shuffled run; a loading state ignores it.
                if (action.equals("play")) {
                    if (state > 0 && state < 10) {
                        state+=10;
                        notificationUpdate();
                        if (state == 11 || state == 13) {
                            player.pause();
                        } else {
                            // The wait's pending tick is taken off the queue and handled now, so
                            // the resume posts the only tick.
                            handler.removeCallbacks(runnable);
                            playDelay();
                        }
                    } else if (state > 10) {
                        state-=10;
                        notificationUpdate();
                        // A paused voice continues where it stopped; a paused wait posts its next
                        // tick through playDelay.
                        if (state == 1 || state == 3) {
                            player.start();
                        } else if (state == 2 || state == 4) {
                            playDelay();
                        }
                    } else {
                        if (state == 0) {
                            playStart();
                        }
                    }
                } else if (action.equals("close")) {
                    // Code 0 is the normal close from the notification button and is not logged.
                    close(0);
                } else {
                    close(13);
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("play");
        filter.addAction("close");
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps do
        // not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }

        manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        createNotificationChannel();

        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Focus is requested once at creation with delayed gain allowed; a delayed grant arrives
        // later through onAudioFocusChange.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_GAME)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build()
                    )
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(this)
                    .build();
            mAudioManager.requestAudioFocus(audioFocusRequest);
        } else {
            mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent stops the service and asks the system not to restart it.
        if (intent == null) {
            close(51);
            return START_NOT_STICKY;
        }

        try {
            // Tapping the notification opens the Unity player activity; if that class cannot be
            // found the service stops with code 52.
            Class<?> unityClass = Class.forName("com.unity3d.player.UnityPlayerActivity");
            notificationIntent = new Intent(this, unityClass);

            Bundle extra = intent.getExtras();
            if (extra == null) {
                close(1);
                return super.onStartCommand(intent, flags, startId);
            }

            // data
            APP_KEY =           extra.getByteArray("app_key");
            langs =             extra.getIntArray("langs");
            inids =             extra.getIntArray("ids");
            level =             extra.getIntArray("level");
            volume =            extra.getFloat("volume");
            // The delay extra is in seconds and is kept in 500 ms ticks: 1.5 s becomes round(3.0)
            // = 3 ticks.
            delay =             Math.round(extra.getFloat("delay") * delayNext);
            repeat =            extra.getInt("repeat");
            phrasesInterface =  extra.getStringArray("iphrases");
            reverse =           extra.getInt("reverse");

            // Without phrase codes, languages or interface strings nothing can be played, so the
            // service stops with code 16.
            if (inids == null || langs == null || phrasesInterface == null) {
                close(16);
                return super.onStartCommand(intent, flags, startId);
            }

            if (inids.length == 0 || langs.length == 0 || phrasesInterface.length == 0) {
                close(16);
                return super.onStartCommand(intent, flags, startId);
            }

            // ids starts as the identity order 0..n-1; playStart shuffles it before the first
            // pass.
            ids = new int[inids.length];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = i;
            }

            // The foreground notification is posted before loading begins, with type 0 so it has
            // no buttons until playback exists.
            Notification notification = notificationCreate(phrasesInterface[2], phrasesInterface[3], 0);
            startForeground(SERVICE_ID, notification);

            // -2 makes loadLanguages call Init first.
            state = -2;
            loadLanguages();   // загрузка языков

        } catch (ClassNotFoundException e) {
            close(52);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Undoes what onCreate set up: the receiver, any pending tick, the player and finally
        // audio focus.
        unregisterReceiver(receiver);
        handler.removeCallbacks(runnable);
        if (player.isPlaying()) {
            player.stop();
        }
        player.release();
        super.onDestroy();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusRequest != null) {
                mAudioManager.abandonAudioFocusRequest(audioFocusRequest);
            }
        } else {
            mAudioManager.abandonAudioFocus(this);
        }
    }

    /**
     * Every error path ends here, and stopSelf leads to onDestroy; positive codes are logged as
     * errors.
     */
    private void close(int code) {
        if (code > 0) {
            Log.e(BgPlayerService.class.getSimpleName(), "close error: " + code);
        }
        stopSelf();
    }

    private void loadLanguages() {
        // A two-step machine driven by the runnable: -2 initialises the loader and -1 loads one
        // more part per call, each call a separate 1 ms post, so the main looper can answer
        // progress messages between parts.
        if (state == -2) {
            if (languages.Init(langs, inids, APP_KEY) == -1) {
                close(31);
            } else {
                state = -1;
                handler.postDelayed(runnable, 1);   // повторно вызваем загрузку
            }
        } else if (state == -1) {
            // LoadNext returns 1 while more remains and 0 when done; any other value stops the
            // service with code 32.
            int loaded = languages.LoadNext();
            if (loaded == 1) {
                handler.postDelayed(runnable, 1);   // повторно вызваем загрузку
            } else if (loaded == 0) {
                state = 0;  // Ok

                // group starts at -1 so the first code fetches its group's text.
                int group = -1;
                String[] groupSrc = null;
                String[] groupDest = null;
                phrasesSrc = new String[inids.length];
                phrasesDest = new String[inids.length];
                Arrays.fill(phrasesSrc, "");
                Arrays.fill(phrasesDest, "");

                for (int i = 0; i < inids.length; i++) {
                    // A group's text is fetched and split into lines only when the group changes,
                    // so a run of codes from one group reuses the same arrays.
                    if (group != inids[i]/1000) {
                        groupSrc =  languages.GetPhrases(langs[0]%1000, inids[i]/1000).split("\\r?\\n");
                        groupDest = languages.GetPhrases(langs[1]%1000, inids[i]/1000).split("\\r?\\n");
                        group =     inids[i]/1000;
                    }

                    int id = inids[i]%1000;

                    if (groupSrc != null) {
                        // A line number past the end of the group leaves the entry as the empty
                        // string filled above.
                        if (id >= 0 && id < groupSrc.length) {
                            phrasesSrc[i] = groupSrc[id];
                        }
                    } else {
                        phrasesSrc[i] = "";
                    }

                    if (groupDest != null) {
                        if (id >= 0 && id < groupDest.length) {
                            phrasesDest[i] = groupDest[id];
                        }
                    } else {
                        phrasesDest[i] = "";
                    }
                }

                player.setVolume(volume, volume);
                playStart();        // play phrases
            } else {
                close(32);
            }
        } else {
            close(17);
        }
    }

    /**
     * type 0 gives no buttons, 1 a play button and 2 a pause button, and types 1 and 2 also get a
     * close button; play and pause both send the same play broadcast, which the receiver toggles.
     */
    private Notification notificationCreate(String title, String text, int type) {
        final Intent playIntent = new Intent("play");
        final Intent closeIntent = new Intent("close");

        PendingIntent pendingPlay;
        PendingIntent pendingClose;
        PendingIntent pending;
        // From API 31 a PendingIntent needs an explicit mutability flag, so FLAG_IMMUTABLE is
        // added there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pending =       PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            pendingPlay =   PendingIntent.getBroadcast(this, 1, playIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            pendingClose =  PendingIntent.getBroadcast(this, 2, closeIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pending =       PendingIntent.getActivity(this, 0, notificationIntent, 0);
            pendingPlay =   PendingIntent.getBroadcast(this, 1, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            pendingClose =  PendingIntent.getBroadcast(this, 2, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        // Keeps the frequent updates of the same notification from alerting again.
        builder.setOnlyAlertOnce(true);
        builder.setSmallIcon(R.drawable.ic_logo);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setContentIntent(pending);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setOngoing(true);
        if (type == 1)      builder.addAction(R.drawable.ic_play, phrasesInterface[4], pendingPlay);
        else if (type == 2) builder.addAction(R.drawable.ic_pause, phrasesInterface[5], pendingPlay);
        if (type > 0)       builder.addAction(R.drawable.ic_close, phrasesInterface[6], pendingClose);
        return builder.build();
    }

    private void notificationUpdate() {
        // ids maps the play position to the index used by phrasesSrc and phrasesDest.
        int idx = ids[currentIndex];

        String dest = "";
        if (phrasesDest != null) {
            if (idx >= 0 && idx < phrasesDest.length) {
                dest = phrasesDest[idx];
            }
            // Only the text before the first | is shown: for "a|b" the title uses "a".
            String[] destParts = dest.split("\\|");
            if (destParts.length > 0) {
                dest = destParts[0];
            }
        }

        String src = "";
        if (phrasesSrc != null) {
            if (idx >= 0 && idx < phrasesSrc.length) {
                src = phrasesSrc[idx];
            }
            String[] srcParts = src.split("\\|");
            if (srcParts.length > 0) {
                src = srcParts[0];
            }
        }

        // The title follows the order in which playPhrase speaks: phrasesDest holds langs[1],
        // which reverse 0 and 2 play first.
        String title;
        if (reverse == 0)       title = dest + " - " + src;     // dest -> src
        else if (reverse == 1)  title = src + " - " + dest;     // src -> dest
        else                    title = dest;                   // dest only

        // Counters are shown 1-based, for example 2/3 for the repeat and 5/20 for the phrase.
        String text = phrasesInterface[7] + " " + (currentRepeat+1) + "/" + repeat;
        text += " - " + phrasesInterface[8] + " " + (currentIndex+1) + "/" + ids.length;
        // A level[0] of 991 shows only interface string 0; other values show level[1] and
        // level[2], each plus one.
        if (level[0] == 991) {
            text += "  (" + phrasesInterface[0] + ")";
        } else {
            text += "  (" + phrasesInterface[1] + " " + (level[1]+1) + " - " + phrasesInterface[0] + " " + (level[2]+1) + ")";
        }

        // Stopped or paused shows play, an active step shows pause, and loading states keep type 0
        // with no buttons.
        int type = 0;
        if (state == 0 || state > 10)   type = 1;
        else if (state > 0 && state < 10)   type = 2;

        Notification notification = notificationCreate(title, text, type);
        manager.notify(SERVICE_ID, notification);
    }

    /**
     * Channels exist only from API 26; earlier versions rely on the builder's priority.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW
            );
            manager.createNotificationChannel(channel);
        }
    }

    class IncomingHandler extends Handler {

        IncomingHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // what 1 asks for loading progress; the reply keeps the same what and carries
            // GetProgress in arg1, and a message without replyTo is dropped.
            if (msg.what == 1) {
                final Messenger msg_sender = msg.replyTo;
                if (msg_sender == null) return;

                Message msg_reply = new Message();
                msg_reply.what = msg.what;
                msg_reply.arg1 = languages.GetProgress();
                // A failed send is only logged and does not affect playback.
                try {
                    msg_sender.send(msg_reply);
                } catch (Exception exception) {
                    Log.e(BgPlayerService.class.getSimpleName(), "handleMessage() exception: " + exception.toString());
                }
            } else {
                super.handleMessage(msg);
            }
        }
    }

    /**
     * Each run reshuffles, resets both counters and plays the first voice of the first phrase.
     */
    private void playStart() {
        phrasesShuffle();
        currentIndex = 0;
        currentRepeat = 0;
        state = 1;
        notificationUpdate();
        playPhrase();
    }

    private void playPhrase() {
        // language index played in state 1 and in state 3
        int langFirst = 1;
        int langSecond = 0;
        if (reverse == 1) {
            langFirst = 0;
            langSecond = 1;
        }

        // The code is split as group*1000 + line, the same way the texts were built.
        int ids_value = inids[ids[currentIndex]];

        int group = ids_value/1000;
        int id = ids_value%1000;
        // reset lets the used player take a new data source, and prepare is synchronous, so start
        // follows once the data is ready; a state other than 1 or 3, or any load or start failure,
        // stops the service with code 2.
        try {
            player.reset();
            if (state == 1) {
                player.setDataSource(languages.GetVoice(langs[langFirst]%1000, group, id));
            } else if (state == 3) {
                player.setDataSource(languages.GetVoice(langs[langSecond]%1000, group, id));
            } else {
                throw new Exception();
            }
            player.prepare();
            player.start();
        } catch (Exception exception) {
            Log.e(BgPlayerService.class.getSimpleName(), "playPhrase() exception: " + exception.toString());
            close(2);   // error playing
        }
    }

    private void playDelay() {
        // Each tick is 500 ms: with currentDelay 3 the step waits three ticks, 1.5 s, before the
        // next voice.
        if (state == 2 || state == 4) {
            if (currentDelay > 0) {
                currentDelay--;
                handler.postDelayed(runnable, 500);
            } else {
                // After the first voice the second follows at state 3; with reverse 2, or after
                // state 4, the next phrase starts at state 1, and only then is the notification
                // refreshed because currentIndex moved in the completion listener.
                if (state == 2 && reverse != 2) {
                    state = 3;
                } else {
                    state = 1;
                    notificationUpdate();
                }
                playPhrase();
            }
        } else if (state > 10) {
            // Pausing a wait hands its pending tick here at once; adding it back undoes the
            // decrement made before posting it, so the full remaining delay is kept for when
            // playback resumes.
            currentDelay++;
        } else {
            // Any other state stops the service with code 15.
            close(15);  // wrong state
        }
    }

    /**
     * Fisher–Yates shuffle: position i swaps with a random position from i to the end, so every
     * order is equally likely; for size 3, i=0 picks from 0..2 and i=1 from 1..2.
     */
    private void phrasesShuffle() {
        Random random_num = new Random();
        int size = ids.length;
        for (int i = 0; i < size; i++) {
            int pos = i + random_num.nextInt(size - i);
            int tmp = ids[pos];
            ids[pos] = ids[i];
            ids[i] = tmp;
        }
    }

    /**
     * Moves to the next phrase and returns true, or returns false after the last phrase of the
     * last repeat; with 5 phrases and repeat 2, index 4 of pass 0 leads to a reshuffled index 0 of
     * pass 1, and index 4 of pass 1 returns false, while repeat 0 or 1 gives one pass.
     */
    private boolean phrasesNext() {
        if (currentIndex+1 >= ids.length) {     // last phrase
            if (currentRepeat+1 >= repeat) {
                return false;
            } else {
                currentIndex = 0;
                currentRepeat++;
                phrasesShuffle();
            }
        } else {
            currentIndex++;
        }
        return true;
    }
}
