/*
 * Connects a host to a background playback service and to a local voice player. ServiceStart
 * passes the playback settings to the service as intent extras, starts it (in the foreground on
 * Android 8 and later) and binds to it. ServiceLoadingProgress then queries the service through a
 * Messenger, and replies arrive on the main thread. The Languages methods delegate text and voice
 * lookup to a Languages object and play voices through one MediaPlayer, with mPaused tracking a
 * pause. The constructor derives APP_ID and APP_KEY from the device's ANDROID_ID, and UnpackFile
 * uses that key to XOR-decode level assets into the app's files directory.
 */
package com.ixvoto.androidplugins.ulexiconbgplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;

public class BgPlayerInterface {
    private Activity currentActivity;
    private String APP_NAME = "uLexicon";
    private String APP_ID;
    private byte[] APP_KEY;
    private Languages languages;
    private MediaPlayer player;

    /**
     * mService is non-null only while the connection is live; mBound records whether bindService
     * was called, so repeated binds or unbinds are skipped.
     */
    private Messenger mService = null;
    private boolean mBound = false;
    private boolean mPaused = false;
    /**
     * Last progress value the service sent back; ServiceStart resets it to 0.
     */
    private int loadingProgress;

    public BgPlayerInterface(Activity activity)
    {
        currentActivity = activity;

        languages = new Languages(activity);
        // APP_KEY exists only after this call, so it must run before ServiceStart, LanguagesInit
        // or UnpackFile read the key.
        GetIDs();

        player = new MediaPlayer();
        player.setLooping(false);
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // LanguagesPlay prepares asynchronously, so playback starts here once the data
                // source is ready.
                player.start();
            }
        });
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Bg service
    private void doBindService()
    {
        if(!mBound)
        {
            // Flag 0 omits BIND_AUTO_CREATE, so the binding connects only to a running service;
            // ServiceStart starts it first.
            currentActivity.bindService(new Intent(currentActivity, BgPlayerService.class), mConnection, 0);
            mBound = true;
        }
    }

    private void doUnbindService()
    {
        if(mBound)
        {
            currentActivity.unbindService(mConnection);
            mBound = false;
        }
    }

    private final ServiceConnection mConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            mService = new Messenger(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            mService = null;
        }
    };

    public void ServiceStart(int[] lang_use, int[] category, int[] category_category, float voice_volume, float voice_delay, int voice_repeat_word, String[] phrases_iso, int voice_reverse_cat)
    {
        Intent i = new Intent(currentActivity, BgPlayerService.class);
        i.putExtra("app_key", APP_KEY);
        i.putExtra("langs", lang_use);
        i.putExtra("ids", category);
        i.putExtra("level", category_category);
        i.putExtra("volume", voice_volume);
        i.putExtra("delay", voice_delay);
        i.putExtra("repeat", voice_repeat_word);
        i.putExtra("iphrases", phrases_iso);
        i.putExtra("reverse", voice_reverse_cat);
        
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            currentActivity.startForegroundService(i);
        }
        else
            currentActivity.startService(i);
        doBindService();
        loadingProgress = 0;
    }

    public void ServiceStop()
    {
        Intent i = new Intent(currentActivity, BgPlayerService.class);
        currentActivity.stopService(i);
        doUnbindService();
    }

    public int ServiceLoadingProgress()
    {
        // With no live connection no request is sent and the last known value is returned.
        if(mBound && mService != null)
        {
            // Request code 1 with replyTo set: the service answers to replyMessenger, whose
            // handler stores arg1 later on the main thread, so the value returned now comes from
            // an earlier reply.
            Message msg = Message.obtain(null,1);
            msg.replyTo = replyMessenger;
            try {
                mService.send(msg);
            } catch (Exception ex)
            {
                Log.e("BgPlayerInterface", "ServiceLoadingProgress() exception: " + ex.toString());
            }
        }
        return loadingProgress;
    }

    public void ServiceTaskRemoved()
    {
        // Only unbinds; the started service keeps running until ServiceStop.
        doUnbindService();
    }

    class ReplyHandler extends Handler
    {
        ReplyHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // Only replies with code 1 update the progress; all others go to the default handler.
            if(msg.what == 1)
                loadingProgress = msg.arg1;
            else
                super.handleMessage(msg);
        }
    }
    private final Messenger replyMessenger = new Messenger(new ReplyHandler(Looper.getMainLooper()));
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Languages
    public int LanguagesInit(int[] langs, int[] iphrases)
    {
        return languages.Init(langs, iphrases, APP_KEY);
    }

    public int LanguagesLoadNext()
    {
        return languages.LoadNext();
    }

    public int LanguagesGetProgress()
    {
        return languages.GetProgress();
    }

    public String LanguagesPhrases(int ilang, int iword)
    {
        return languages.GetPhrases(ilang, iword);
    }

    /**
     * Returns false only when reset, setting the source or starting preparation throws; errors
     * during later playback are not reported here.
     */
    public boolean LanguagesPlay(int ilang, int iphrase, int cat, float volume)
    {
        boolean ok = true;
        mPaused = false;
        player.setVolume(volume, volume);
        try {
            player.reset();
            player.setDataSource(languages.GetVoice(ilang, iphrase, cat));
            player.prepareAsync();
        }
        catch (Exception ex)
        {
            Log.e("BgPlayerInterface","LanguagesPlay() exception: " + ex.toString());
            ok = false;
        }
        return ok;
    }

    public boolean LanguagesIsPlaying()
    {
        return player.isPlaying();
    }

    public void LanguagesPause()
    {
        if(!mPaused && LanguagesIsPlaying())
        {
            player.pause();
            mPaused = true;
        }
    }

    public void LanguagesResume()
    {
        if(mPaused)
        {
            // Resumes only if more than 50 ms remain: with duration 2000 and position 1960, 2010
            // is not below 2000, so the player is stopped instead.
            if(player.getCurrentPosition() + 50 < player.getDuration())
                player.start();
            else
                player.stop();
            mPaused = false;
        }
    }

    public void LanguagesStop()
    {
        // stop is called only from a paused or playing state, and mPaused is cleared either way.
        if(mPaused || LanguagesIsPlaying())
            player.stop();
        mPaused = false;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Util
    public String GetAppID()
    {
        return APP_ID;
    }

    public byte[] GetAppKey()
    {
        return APP_KEY;
    }

    public String GetDataPath()
    {
        // The trailing slash lets file names be appended directly, as UnpackFile does.
        return currentActivity.getFilesDir().getAbsolutePath() + "/";
    }

    private void GetIDs()
    {
        int n, digitSum = 0;

        String android_id = Settings.Secure.getString(currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        if(android_id == null)
            android_id = "";

        int digitCount = 16, digit;
        StringBuffer hexId = new StringBuffer(digitCount);

        try {
            // Reads up to 16 characters of ANDROID_ID, parses each as one hex digit, re-appends it
            // in lowercase and adds its value to digitSum.
            for (n = 0; n < android_id.length() && n < digitCount; n++)
            {
                digit = Integer.parseInt(android_id.substring(n, n + 1), 16);
                hexId.append(Integer.toHexString(digit));
                digitSum += digit;
            }
        }
        catch (Exception ex)
        {
            // On a character that isn't hex, n restarts at 0 before padding.
            n = 0;
            Log.e("BgPlayerInterface","GetIDs() exception: " + ex.toString());
        }

        // Pads to 16 positions with each position's own hex digit. For "a1": digits 10 and 1 sum
        // to 11, padding 2..15 appends "23456789abcdef" and adds 119, and +5 gives 135, so APP_ID
        // is "a123456789abcdef87".
        while (n < digitCount)
        {
            hexId.append(Integer.toHexString(n));
            digitSum += n;
            n++;
        }
        digitSum += 5;
        // With 16 hex digits the sum is at most 16*15+5 = 245, so %02x yields exactly two
        // characters.
        APP_ID = hexId.append(String.format("%02x", digitSum)).toString();
        String encodedId = Base64.encodeToString((APP_NAME + APP_ID).getBytes(), Base64.NO_WRAP);
        // APP_KEY is the Base64 of APP_NAME followed by APP_ID, plus a trailing newline byte.
        APP_KEY = (encodedId + "\n").getBytes();
    }

    public int GetAutorotateSettings()
    {
        // Returns the accelerometer-rotation setting, or 0 when it can't be read.
        int state = 0;
        try {
            state = Settings.System.getInt(currentActivity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
        }
        catch(Exception ex)
        {
            Log.e("BgPlayerInterface","GetAutorotateSettings() exception: " + ex.toString());
            state = 0;
        }

        return state;
    }

    public int UnpackFile(int lang, int categoryCategory)
    {
        // For categoryCategory (the level) 3 and language 7 this gives "307", read from
        // "Resources/Levels/307.dat". The key is APP_KEY followed by "307".
        String file_short = String.format(Locale.US, "%d%02d", categoryCategory, lang);
        String fileName = file_short + ".dat";
        String ipath = "Resources/Levels/";
        String opath = GetDataPath();
        // The key is APP_KEY's bytes followed by the bytes of file_short.
        byte[] key = new byte[file_short.getBytes().length + GetAppKey().length];
        System.arraycopy(GetAppKey(), 0, key, 0, APP_KEY.length);
        System.arraycopy(file_short.getBytes(), 0, key, APP_KEY.length, file_short.getBytes().length);

        try (InputStream input = currentActivity.getAssets().open(ipath + fileName);
             FileOutputStream output = new FileOutputStream(opath + fileName))
        {
            long total = 0;
            byte data[] = new byte[16384];
            int count;
            // Returns 0 on success and -1 if the asset can't be opened or any read or write fails.
            while ((count = input.read(data, 0, data.length)) > 0)
            {
                // the key is XORed over the start of every 10000-byte block of the file
                for (int start = (int) -(total % 10000); start < data.length; start += 10000)
                    for (int i = start < 0 ? -start : 0; i < key.length && start + i < data.length; i++)
                        data[start + i] ^= key[i];
                output.write(data, 0, count);
                total += count;
            }
        }
        catch(Exception ex)
        {
            Log.e("BgPlayerInterface","UnpackFile() exception: " + ex.toString());
            return -1;
        }
        return 0;
    }
    public String GetAppName(){
        return APP_NAME;
    }
}
