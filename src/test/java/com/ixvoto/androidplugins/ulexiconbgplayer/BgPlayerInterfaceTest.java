/*
 * Checks BgPlayerInterface. It covers the app id and key built from the Android id, copying a
 * level's asset into the data path, stepwise loading of each language's phrases and voices, and
 * voice playback through a private MediaPlayer. Level files are named by the level followed by a
 * two-digit language, so language 2 of level 12 is 1202.dat and language 9 of level 3 would be
 * 309.dat. Each level file is a zip whose entries, such as 1.ogg, hold item voices. A level must
 * be unpacked with UnpackFile before it can be loaded; then LanguagesInit sets the languages and
 * phrase ids, and LanguagesLoadNext is called until it returns 0.
 */
package com.ixvoto.androidplugins.ulexiconbgplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class BgPlayerInterfaceTest {
    /** The sample levels: languages 1 and 2, levels 3 (items 0 to 2) and 12 (items 0 and 1). */
    static final int[] LANGS = {3001, 3002};
    /**
     * Phrase ids read as level times 1000 plus item, so 12001 is item 1 of level 12. In LANGS the
     * thousands digit 3 asks for both phrases and voices.
     * theModeOfEachLanguageChoosesPhrasesOrVoices uses 1 for phrases only and 2 for voices only.
     */
    static final int[] IDS = {3000, 3001, 3002, 12000, 12001};

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // the device plays each voice for a second, after 10 ms of preparation
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 10));
    }

    private BgPlayerInterface playerWithId(String androidId) {
        // The id is written before the player is built, so each test's player sees the id it was
        // given.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        return new BgPlayerInterface(activity);
    }

    static void unpackAll(BgPlayerInterface player) {
        for (int level : new int[] {3, 12}) {
            for (int lang : new int[] {1, 2}) {
                assertEquals(0, player.UnpackFile(lang, level));
            }
        }
    }

    @Test
    public void idsAreMadeFromTheAndroidId() {
        BgPlayerInterface player = playerWithId("a1");

        // Worked example: the digits a and 1 plus the padding 2 to f sum to 130, and 130 + 5 = 135
        // = 0x87, which gives the final two characters.
        assertEquals("a123456789abcdef87", player.GetAppID());
        assertEquals("uLexicon", player.GetAppName());
        // The key is the Base64 of the app name followed by the app id, with a trailing newline.
        assertArrayEquals((Base64.encodeToString("uLexicona123456789abcdef87".getBytes(), Base64.NO_WRAP) + "\n").getBytes(),
                player.GetAppKey());
        assertEquals(activity.getFilesDir().getAbsolutePath() + "/", player.GetDataPath());
    }

    @Test
    public void aNonHexAndroidIdKeepsItsDigitsAndPadsFromZero() {
        // The g is dropped and the padding restarts at 0. The digits a and 0 to f again sum to
        // 130, so the id again ends in 87.
        assertEquals("a0123456789abcdef87", playerWithId("ag").GetAppID());
        // sixteen digits at most are taken: 16 * 15 + 5 = 245 = 0xf5
        assertEquals("fffffffffffffffff5", playerWithId("ffffffffffffffffff").GetAppID());
    }

    @Test
    public void autorotateIsTheSystemSettingAndZeroWhenUnset() {
        BgPlayerInterface player = playerWithId("a1");
        assertEquals(0, player.GetAutorotateSettings());

        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        assertEquals(1, player.GetAutorotateSettings());
    }

    @Test
    public void unpackFileCopiesTheLevelToTheDataPath() throws Exception {
        BgPlayerInterface player = playerWithId("a1");

        assertEquals(0, player.UnpackFile(2, 12));
        File unpacked = new File(player.GetDataPath() + "1202.dat");
        try (InputStream asset = activity.getAssets().open("Resources/Levels/1202.dat")) {
            // The copy has as many bytes as the asset reports.
            assertEquals(asset.available(), unpacked.length());
        }
        // No level 3 asset exists for language 9, so the copy fails with -1 and leaves no file
        // behind.
        assertEquals(-1, player.UnpackFile(9, 3));
        assertFalse(new File(player.GetDataPath() + "309.dat").exists());
    }

    @Test
    public void loadNextLoadsEachLevelOfEachLanguageAndFailsOnAMissingOne() {
        BgPlayerInterface player = playerWithId("a1");
        player.UnpackFile(1, 3);
        player.UnpackFile(1, 12);
        player.UnpackFile(2, 3);

        // LANGS and IDS together give fourteen entries. For each language, level 3 has its phrases
        // and three voices, and level 12 has its phrases and two voices.
        assertEquals(1, player.LanguagesInit(LANGS, IDS));
        assertEquals(0, player.LanguagesGetProgress());
        // nothing is loaded yet, so there are no phrases
        assertEquals("", player.LanguagesPhrases(1, 3));
        assertEquals(1, player.LanguagesLoadNext());
        // four of the fourteen entries: level 3's phrases and its three voices
        assertEquals(28, player.LanguagesGetProgress());
        assertEquals(1, player.LanguagesLoadNext());
        assertEquals(1, player.LanguagesLoadNext());
        // Level 12 of language 2 was never unpacked, so the fourth step fails with -1. The next
        // call reports 0 for done, and progress reads 100.
        assertEquals(-1, player.LanguagesLoadNext());
        assertEquals(0, player.LanguagesLoadNext());
        assertEquals(100, player.LanguagesGetProgress());
        // An empty id list is refused with -1.
        assertEquals(-1, player.LanguagesInit(LANGS, new int[0]));
    }

    @Test
    public void phrasesAreTheLevelsTextInEachLanguage() {
        BgPlayerInterface player = loadedPlayer();

        // Each phrase ends with a newline, and its alternatives stay joined by '|'.
        assertEquals("hello|hi\nthank you\ngood night\n", player.LanguagesPhrases(1, 3));
        assertEquals("wo ist der Bahnhof?\nwie viel kostet das?\n", player.LanguagesPhrases(2, 12));
        assertEquals("", player.LanguagesPhrases(5, 3));
    }

    @Test
    public void theModeOfEachLanguageChoosesPhrasesOrVoices() throws Exception {
        BgPlayerInterface player = playerWithId("a1");
        unpackAll(player);
        player.LanguagesInit(new int[] {1001, 2002}, IDS);

        // Language 1001 takes the phrases of levels 3 and 12, and language 2002 takes the five
        // voices. That makes seven entries, so one step gives 100 / 7 = 14.
        assertEquals(1, player.LanguagesLoadNext());
        // one of seven entries: language 1 loads only the phrases of its two levels
        assertEquals(14, player.LanguagesGetProgress());
        while (player.LanguagesLoadNext() != 0) { }

        assertEquals("hello|hi\nthank you\ngood night\n", player.LanguagesPhrases(1, 3));
        // Language 2 is in mode 2, so it loaded no phrases.
        assertEquals("", player.LanguagesPhrases(2, 3));
        MediaPlayer media = ReflectionHelpers.getField(player, "player");
        player.LanguagesPlay(2, 12, 1, 1f);
        // The player is handed the voice as a data URI of the entry's bytes, here item 1 from
        // language 2 of level 12.
        assertEquals(DataSource.toDataSource(voiceUri("1202.dat", "1.ogg")), shadowOf(media).getDataSource());
    }

    @Test
    public void aVoicePlaysAfterPreparationPausesResumesAndStops() throws Exception {
        BgPlayerInterface player = loadedPlayer();
        MediaPlayer media = ReflectionHelpers.getField(player, "player");

        assertTrue(player.LanguagesPlay(2, 3, 1, 0.5f));
        assertEquals(DataSource.toDataSource(voiceUri("302.dat", "1.ogg")), shadowOf(media).getDataSource());
        assertEquals(0.5f, shadowOf(media).getLeftVolume(), 0f);
        // Preparation takes 10 ms of looper time, so the voice has not started yet.
        assertFalse(player.LanguagesIsPlaying());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertTrue(player.LanguagesIsPlaying());

        player.LanguagesPause();
        assertFalse(player.LanguagesIsPlaying());
        player.LanguagesResume();
        assertTrue(player.LanguagesIsPlaying());

        player.LanguagesStop();
        assertFalse(player.LanguagesIsPlaying());
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(media).getState());

        // a voice stopped while paused is not started again by a resume
        player.LanguagesPlay(2, 3, 1, 0.5f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        player.LanguagesPause();
        player.LanguagesStop();
        player.LanguagesResume();
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(media).getState());
    }

    @Test
    @Config(qualifiers = "ar-rEG")
    public void levelFileNamesKeepAsciiDigitsInALocaleWithOtherDigits() {
        BgPlayerInterface player = playerWithId("a1");

        // Under Egyptian Arabic, number formatting can produce non-ASCII digits. Unpacking and the
        // load that follows succeed only if 301.dat is named with ASCII digits.
        assertEquals(0, player.UnpackFile(1, 3));
        player.LanguagesInit(new int[] {3001}, new int[] {3000});
        assertEquals(1, player.LanguagesLoadNext());
    }

    private BgPlayerInterface loadedPlayer() {
        BgPlayerInterface player = playerWithId("a1");
        unpackAll(player);
        player.LanguagesInit(LANGS, IDS);
        while (player.LanguagesLoadNext() != 0) { }
        return player;
    }

    /** The voice as the device is given it: the entry of the plain sample level as an ogg data URI. */
    static String voiceUri(String level, String entry) throws Exception {
        // The level asset is read as a zip, and the bytes of the named entry are collected.
        try (ZipInputStream zip = new ZipInputStream(
                org.robolectric.RuntimeEnvironment.getApplication().getAssets().open("Resources/Levels/" + level))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.getName().equals(entry)) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = zip.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, n);
                    }
                    // The entry is encoded with Base64.DEFAULT, which the player's data source
                    // must match for the equality checks to hold.
                    return "data:audio/ogg;base64," + Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
                }
            }
        }
        // Reached only when the level has no such entry.
        throw new AssertionError(entry + " not in " + level);
    }
}
