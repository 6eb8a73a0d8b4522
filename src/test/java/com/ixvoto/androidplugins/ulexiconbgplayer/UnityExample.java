package com.ixvoto.androidplugins.ulexiconbgplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;

import com.android.billingclient.api.StandInStore;
import com.ixvoto.androidplugins.audiocenter.AudioCenterInterface;
import com.ixvoto.androidplugins.audiocenter.DeviceSoundPoolShadow;
import com.ixvoto.androidplugins.billing.BillingInterface;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The start: plays Unity's part, and Android's under Robolectric, and calls each job of the
 * three plug-ins once on the sample assets, printing what each call gives back. It asserts
 * nothing and the default test run leaves it out; it fails only when a call throws. Run it with
 * mvn -q test -Dtest=UnityExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSoundPoolShadow.class)
public class UnityExample {
    private static void print(String call, Object result) {
        System.out.println(call + " -> " + result);
    }

    /**
     * Moves the main looper's clock forward by millis and runs every task that falls due in that
     * time; a shorter idle leaves later tasks waiting.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void run() {
        // setup() takes the activity through create, start and resume, so the plug-ins get a
        // context as a running Unity activity would give them.
        Activity unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // Each data source a MediaPlayer opens is given a length of 1000 ms and a preparation
        // delay of 0 ms, so the shadow players can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

        System.out.println("== audiocenter");
        AudioCenterInterface audio = new AudioCenterInterface(4, unity);
        // The pool is private to AudioCenterInterface, so it is read by reflection; Shadow.extract
        // then yields the DeviceSoundPoolShadow registered in @Config, whose fields are printed
        // below.
        DeviceSoundPoolShadow pool = Shadow.extract((SoundPool) ReflectionHelpers.getField(audio, "soundPool"));
        int tap = audio.loadSound("sounds/tap.ogg");
        int bell = audio.loadSound("sounds/bell.ogg");
        print("loadSound(sounds/tap.ogg)", tap);
        print("loadSound(sounds/bell.ogg)", bell);
        // An asset that does not exist, so the printed id shows what loadSound gives on failure.
        print("loadSound(sounds/missing.ogg)", audio.loadSound("sounds/missing.ogg"));
        // Runs whatever the loads posted to the main looper before the first playSound.
        idle(1);
        audio.playSound(tap, 0.8f);
        audio.playSound(bell, 0.5f);
        print("playSound(tap, 0.8), playSound(bell, 0.5): streams in the pool", pool.streams);
        audio.unloadSound(bell);
        // Plays the unloaded id again; printing the stream count shows whether this call added a
        // stream.
        audio.playSound(bell, 0.5f);
        print("unloadSound(bell), playSound(bell, 0.5): streams in the pool", pool.streams.size());
        audio.pauseAll();
        print("pauseAll(): pool paused", pool.autoPaused);
        audio.resumeAll();
        print("resumeAll(): pool paused", pool.autoPaused);
        audio.stopAll();
        print("stopAll(): streams stopped", pool.stoppedStreams);

        System.out.println("== billing (Play Billing stand-in, unpaid)");
        // Products must be listed before GetProducts, because the stub's querySkuDetailsAsync
        // reads the prices at call time and leaves out any id without one.
        StandInStore.listProduct("ulexicon.full", "4,99 EUR");
        StandInStore.listProduct("ulexicon.levels", "1,99 EUR");
        BillingInterface billing = new BillingInterface(unity);
        // GetProducts returns a request id; ReqState for that id is only read after idle(1), since
        // the stub posts the details answer to the main looper.
        int rid = billing.GetProducts(new String[] {"ulexicon.full", "ulexicon.levels"});
        print("GetProducts(ulexicon.full, ulexicon.levels)", rid);
        idle(1);
        print("ReqState(" + rid + ")", billing.ReqState(rid));
        print("ProductPrice(ulexicon.full)", billing.ProductPrice("ulexicon.full"));
        print("ProductPrice(ulexicon.levels)", billing.ProductPrice("ulexicon.levels"));
        rid = billing.GetPurchases();
        idle(1);
        print("GetPurchases(), ReqState", billing.ReqState(rid));
        print("PurchaseState(ulexicon.full)", billing.PurchaseState("ulexicon.full"));
        rid = billing.BuyProduct("ulexicon.full");
        idle(1);
        print("BuyProduct(ulexicon.full), ReqState", billing.ReqState(rid));
        print("BuyState()", billing.BuyState());
        // The log's CRLF line breaks become "; " so it prints on one line.
        print("GetRlog()", billing.GetRlog().replace("\r\n", "; "));

        System.out.println("== ulexiconbgplayer in the app");
        BgPlayerInterface player = new BgPlayerInterface(unity);
        print("GetAppID()", player.GetAppID());
        // trim() drops leading and trailing characters up to the space, NULs included, before
        // printing.
        print("GetAppKey()", new String(player.GetAppKey()).trim());
        print("GetDataPath()", player.GetDataPath());
        print("GetAutorotateSettings()", player.GetAutorotateSettings());
        // Four calls: languages 1 and 2 at level 3, then both again at level 12.
        for (int level : new int[] {3, 12}) {
            for (int lang : new int[] {1, 2}) {
                print("UnpackFile(" + lang + ", " + level + ")", player.UnpackFile(lang, level));
            }
        }
        print("LanguagesInit(3001 3002, 3000 3001 3002 12000 12001)",
                player.LanguagesInit(BgPlayerInterfaceTest.LANGS, BgPlayerInterfaceTest.IDS));
        // Loads one step per call until LanguagesLoadNext returns 0; if it never does, this loop
        // does not end.
        int loaded;
        do {
            loaded = player.LanguagesLoadNext();
            print("LanguagesLoadNext(), LanguagesGetProgress()", loaded + ", " + player.LanguagesGetProgress());
        } while (loaded != 0);
        print("LanguagesPhrases(2, 3)", player.LanguagesPhrases(2, 3).replace("\n", "; "));
        print("LanguagesPlay(2, 3, 1, 1.0)", player.LanguagesPlay(2, 3, 1, 1f));
        // Gives the started playback 10 ms before LanguagesIsPlaying is asked.
        idle(10);
        print("LanguagesIsPlaying()", player.LanguagesIsPlaying());
        player.LanguagesStop();

        System.out.println("== ulexiconbgplayer service");
        ServiceController<BgPlayerService> service = BgPlayerServiceTest.serviceStart(unity, player,
                BgPlayerServiceTest.TWO_PHRASES, BgPlayerServiceTest.LEVEL, 1f, 2, 0);
        print("ServiceStart(...): first notification",
                shadowOf(service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        // Progress is read after 100 ms and again 1 ms later, so the two lines show how it moves.
        idle(100);
        print("ServiceLoadingProgress()", player.ServiceLoadingProgress());
        idle(1);
        print("ServiceLoadingProgress() again", player.ServiceLoadingProgress());
        idle(4500);
        NotificationManager manager = (NotificationManager) unity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 is the one the manager holds for the service; its title and text are
        // read 4.6 s after the start.
        Notification notification = shadowOf(manager).getNotification(1);
        print("notification 4.5 s into playback", notification.extras.getString(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getString(Notification.EXTRA_TEXT));
        // The service's MediaPlayer is a private field, so it is read by reflection to check
        // isPlaying.
        MediaPlayer media = ReflectionHelpers.getField(service.get(), "player");
        // "play" is sent twice; each idle(1) delivers one broadcast, so the two lines show the
        // playing state and the first button's title after each send.
        unity.sendBroadcast(new Intent("play"));
        idle(1);
        print("\"play\": playing, button", media.isPlaying() + ", " + shadowOf(manager).getNotification(1).actions[0].title);
        unity.sendBroadcast(new Intent("play"));
        idle(1);
        print("\"play\" again: playing, button", media.isPlaying() + ", " + shadowOf(manager).getNotification(1).actions[0].title);
        player.ServiceStop();
        // Under Robolectric a stop request is only recorded, so the stopped intent is read back
        // from the activity's shadow.
        print("ServiceStop(): stop asked of", shadowOf(unity).getNextStoppedService().getComponent().getShortClassName());
        // Because the stop request did not end the service, the controller destroys it here, which
        // runs its onDestroy.
        service.destroy();
    }
}
