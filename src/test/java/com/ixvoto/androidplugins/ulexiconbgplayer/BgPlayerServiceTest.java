/*
 * Checks BgPlayerService, the foreground service that loops through phrase voices, as
 * BgPlayerInterface starts and stops it. serviceStart lets ServiceStart's bind reach the service,
 * then delivers the intent that ServiceStart sent to a created, started service. Tests then move
 * the main looper's clock through loading, each one-second voice and the one-second delay after
 * it. They observe the service through its private player and receiver fields, the notification
 * with id 1 and its actions, and the audio focus listener. They steer it with play and close
 * broadcasts and with focus changes.
 */
package com.ixvoto.androidplugins.ulexiconbgplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BgPlayerServiceTest {
    /**
     * Words handed to ServiceStart that the notification is built from, such as the uLexicon
     * title, the Loading text and the Play, Pause and Close actions.
     */
    static final String[] IPHRASES = {"Lesson", "Unit", "uLexicon", "Loading", "Play", "Pause", "Close", "Repeat", "Phrase"};
    /** Item 1 of level 3 and item 0 of level 12. */
    static final int[] TWO_PHRASES = {3001, 12000};
    /**
     * The notification shows these as Unit 2 - Lesson 5, each of the last two values plus one. A
     * first value of 991 changes that text.
     */
    static final int[] LEVEL = {0, 1, 4};

    private Activity activity;
    private BgPlayerInterface player;
    private ServiceController<BgPlayerService> controller;
    private BgPlayerService service;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // each voice plays for a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        player = new BgPlayerInterface(activity);
        // Every level file is unpacked so that the service's loading can find it.
        BgPlayerInterfaceTest.unpackAll(player);
    }

    /**
     * Unity's call of ServiceStart, and Android's part of it: the service that ServiceStart binds
     * to answers the binding, and is created and started with the intent that ServiceStart sent.
     */
    static ServiceController<BgPlayerService> serviceStart(Activity activity, BgPlayerInterface player, int[] ids,
                                                           int[] level, float delay, int repeat, int reverse) {
        ServiceController<BgPlayerService> controller = Robolectric.buildService(BgPlayerService.class);
        // The binder must be registered before ServiceStart binds, or the bind finds no service.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, BgPlayerService.class), controller.get().onBind(null));
        player.ServiceStart(BgPlayerInterfaceTest.LANGS, ids, level, 1f, delay, repeat, IPHRASES, reverse);
        // The intent that ServiceStart passed to startService carries its arguments to the
        // service's start command.
        return controller.withIntent(shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
    }

    private void start(int[] ids, int[] level, int repeat, int reverse) {
        // Every test here uses a one-second delay, which the timing in voicesPlayed assumes.
        controller = serviceStart(activity, player, ids, level, 1f, repeat, reverse);
        service = controller.get();
    }

    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private MediaPlayer media() {
        return ReflectionHelpers.getField(service, "player");
    }

    /** Which voice of the sample phrases 3001 and 12000 the service's player has, as "<level file>/<item id>". */
    private String voice() throws Exception {
        for (String voice : new String[] {"301/1", "302/1", "1201/0", "1202/0"}) {
            String[] file = voice.split("/");
            // The player's data source is compared with each candidate voice, since only the data
            // URI tells them apart.
            if (DataSource.toDataSource(BgPlayerInterfaceTest.voiceUri(file[0] + ".dat", file[1] + ".ogg"))
                    .equals(shadowOf(media()).getDataSource())) {
                return voice;
            }
        }
        return null;
    }

    /** With a one-second delay each voice starts two seconds after the one before: records them. */
    private List<String> voicesPlayed(int count) throws Exception {
        List<String> voices = new ArrayList<>();
        // After 100 ms loading has finished. Each pass then samples a voice halfway through: at
        // 100 + 500 = 600 ms, then 600 + 1500 + 500 = 2600 ms, and so on.
        advance(100);
        for (int i = 0; i < count; i++) {
            advance(500);
            assertTrue(media().isPlaying());
            voices.add(voice());
            advance(1500);
        }
        return voices;
    }

    /** What the service gave Android to hear of audio focus changes. */
    private AudioManager.OnAudioFocusChangeListener focusListener() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The last focus request that was made holds the listener the service registered.
        return shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(1);
    }

    private static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    private static String text(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    private static String firstAction(Notification notification) {
        return notification.actions[0].title.toString();
    }

    @Test
    public void serviceStartLoadsThenPlaysBothLanguagesOfEachPhraseForEachRepeat() throws Exception {
        start(TWO_PHRASES, LEVEL, 2, 0);

        // While loading, the notification shows only the Loading text and has no buttons.
        Notification first = shadowOf(service).getLastForegroundNotification();
        assertEquals("uLexicon", title(first));
        assertEquals("Loading", text(first));
        assertEquals(null, first.actions);

        // Two phrases in two languages over two repeats give eight voices.
        List<String> voices = voicesPlayed(8);
        for (int repeat = 0; repeat < 2; repeat++) {
            // The phrase order within a repeat is not fixed, so each pass is compared as a set,
            // and only the pairs are checked in order.
            List<String> pass = voices.subList(4 * repeat, 4 * repeat + 4);
            // the second language first, then the first, of either phrase
            assertEquals(new HashSet<>(Arrays.asList("302/1", "301/1", "1202/0", "1201/0")), new HashSet<>(pass));
            for (int i = 0; i < 4; i += 2) {
                // A name with 02/ is the second language's file, and its partner follows with 01/.
                assertTrue(pass.get(i).contains("02/"));
                assertEquals(pass.get(i).replace("02/", "01/"), pass.get(i + 1));
            }
        }
        // Three more seconds take playback past the last voice and its delay. Playback has ended,
        // the toggle offers Play, and the text stays at the last repeat and phrase.
        advance(3000);
        assertFalse(media().isPlaying());
        assertEquals("Play", firstAction(notification()));
        assertTrue(text(notification()).startsWith("Repeat 2/2 - Phrase 2/2"));
    }

    @Test
    public void reverseOnePlaysTheFirstLanguageFirst() throws Exception {
        start(new int[] {3001}, LEVEL, 1, 1);
        assertEquals(Arrays.asList("301/1", "302/1"), voicesPlayed(2));
    }

    @Test
    public void reverseTwoPlaysOnlyTheSecondLanguage() throws Exception {
        start(TWO_PHRASES, LEVEL, 1, 2);
        // Only the second language's voices, 302/1 and 1202/0, play, and then nothing does.
        assertEquals(new HashSet<>(Arrays.asList("302/1", "1202/0")), new HashSet<>(voicesPlayed(2)));
        advance(3000);
        assertFalse(media().isPlaying());
    }

    @Test
    public void notificationShowsThePhrasePairAndTheLevelNumbers() {
        start(new int[] {3000}, LEVEL, 3, 0);
        advance(100);
        // only the part before the first '|' of each phrase
        assertEquals("hallo - hello", title(notification()));
        // Two spaces separate the counts from the bracketed level.
        assertEquals("Repeat 1/3 - Phrase 1/1  (Unit 2 - Lesson 5)", text(notification()));
        assertEquals("Pause", firstAction(notification()));
        assertEquals("Close", notification().actions[1].title.toString());
    }

    @Test
    public void notificationOfLevel991ShowsOnlyItsName() {
        start(new int[] {3000}, new int[] {991, 1, 4}, 1, 2);
        advance(100);
        // With reverse 2, only the second language's phrase is in the title.
        assertEquals("hallo", title(notification()));
        assertEquals("Repeat 1/1 - Phrase 1/1  (Lesson)", text(notification()));
    }

    @Test
    public void aPhraseBeyondItsLevelsTextShowsNoText() {
        // level 3 has three phrases
        start(new int[] {3005}, LEVEL, 1, 0);
        advance(100);
        // Item 5 has no text in either language, so only the separator remains.
        assertEquals(" - ", title(notification()));
    }

    @Test
    public void loadingProgressArrivesThroughTheMessenger() {
        start(TWO_PHRASES, LEVEL, 1, 0);
        advance(100);

        // The progress reply is queued on the main looper, so it reads 0 until the looper runs
        // what is left.
        assertEquals(0, player.ServiceLoadingProgress());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, player.ServiceLoadingProgress());
    }

    @Test
    public void playBroadcastPausesAndResumesAlsoDuringADelayAndRestartsFromIdle() throws Exception {
        start(new int[] {3001}, LEVEL, 1, 0);
        // At 600 ms the first voice is playing. The play broadcast pauses it, and the toggle turns
        // to Play.
        advance(600);
        activity.sendBroadcast(new Intent("play"));
        advance(1);
        assertFalse(media().isPlaying());
        assertEquals("Play", firstAction(notification()));

        // A paused voice stays where it is, however much time passes.
        advance(5000);
        assertEquals("302/1", voice());
        activity.sendBroadcast(new Intent("play"));
        advance(1);
        assertTrue(media().isPlaying());
        assertEquals("Pause", firstAction(notification()));

        // the voice ends and the one-second delay begins: a pause there holds the delay
        advance(500);
        activity.sendBroadcast(new Intent("play"));
        advance(5000);
        assertEquals("302/1", voice());
        activity.sendBroadcast(new Intent("play"));
        // the whole second of the delay is still to come
        advance(700);
        assertEquals("302/1", voice());
        advance(400);
        // 1100 ms after the resume the full delay has passed, and the first language's voice
        // plays.
        assertEquals("301/1", voice());
        assertTrue(media().isPlaying());

        advance(5000);
        // The single repeat is over, so nothing plays.
        assertFalse(media().isPlaying());
        activity.sendBroadcast(new Intent("play"));
        advance(1);
        // A play broadcast after the end restarts the run from its first voice.
        assertEquals("302/1", voice());
        assertTrue(media().isPlaying());
    }

    @Test
    public void quickPauseAndResumeDuringADelayKeepsOneTick() throws Exception {
        start(new int[] {3001}, LEVEL, 2, 0);
        // in the delay after the first voice
        advance(1100);
        // Pause and resume come 1 ms apart inside a delay. The delay must still lead to the next
        // voice once, and the service must not stop itself.
        activity.sendBroadcast(new Intent("play"));
        advance(1);
        activity.sendBroadcast(new Intent("play"));
        advance(1200);
        assertEquals("301/1", voice());
        assertFalse(shadowOf(service).isStoppedBySelf());

        // in the delay before the next phrase
        advance(900);
        AudioManager.OnAudioFocusChangeListener focus = focusListener();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        advance(1100);
        // A focus loss and return inside the next delay likewise lead on to repeat two's first
        // voice.
        assertEquals("302/1", voice());
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void closeBroadcastStopsTheService() {
        start(new int[] {3001}, LEVEL, 1, 0);
        advance(100);
        // only this app's broadcasts reach the service
        BroadcastReceiver receiver = ReflectionHelpers.getField(service, "receiver");
        // The registration of the service's own receiver is found by identity, and its flags are
        // checked.
        assertEquals(Context.RECEIVER_NOT_EXPORTED, shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .filter(registered -> registered.broadcastReceiver == receiver).findFirst().get().flags);

        activity.sendBroadcast(new Intent("close"));
        advance(1);

        // The close broadcast makes the service stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void focusLossPausesAndItsReturnResumesOnlyThatPause() {
        start(new int[] {3001}, LEVEL, 1, 0);
        advance(100);
        AudioManager.OnAudioFocusChangeListener focus = focusListener();

        // A transient loss pauses at once, with no looper time, and regaining focus resumes.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(media().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(media().isPlaying());

        // A pause the user asked for is not undone when focus comes back, so the toggle still
        // offers Play.
        activity.sendBroadcast(new Intent("play"));
        advance(1);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(media().isPlaying());
        assertEquals("Play", firstAction(notification()));
    }

    @Test
    public void serviceStopStopsAndUnbindsAndTaskRemovedOnlyUnbinds() {
        start(new int[] {3001}, LEVEL, 1, 0);
        advance(100);

        // Removing the task unbinds the connection but sends no stop.
        player.ServiceTaskRemoved();
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
        assertEquals(null, shadowOf(activity).getNextStoppedService());

        player.ServiceStop();
        assertEquals(BgPlayerService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        // Destroying the service stops its player and abandons the audio focus it requested.
        controller.destroy();
        assertFalse(media().isPlaying());
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(shadowOf(audio).getLastAbandonedAudioFocusRequest() != null);
    }

    @Test
    public void missingExtrasANullIntentOrAFailedLoadStopTheService() {
        // An intent without the start arguments makes the service stop itself at once.
        BgPlayerService withoutExtras = Robolectric.buildService(BgPlayerService.class,
                new Intent(activity, BgPlayerService.class)).create().startCommand(0, 1).get();
        assertTrue(shadowOf(withoutExtras).isStoppedBySelf());

        BgPlayerService restarted = Robolectric.buildService(BgPlayerService.class).create().get();
        // A null intent, as a sticky service receives when Android restarts it, also makes it
        // stop.
        restarted.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(restarted).isStoppedBySelf());

        // level 5 was never unpacked
        start(new int[] {3001, 5000}, LEVEL, 1, 0);
        // Loading continues after start, so the service stays up until the missing level 5 fails
        // the load 100 ms later.
        assertFalse(shadowOf(service).isStoppedBySelf());
        advance(100);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
