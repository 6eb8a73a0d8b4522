/*
 * Loads per-language, per-level resource packs from app storage and serves phrase text and voice
 * clips from them as strings. Init decodes the packed language and id codes into parallel tables
 * and counts how many items will be loaded. LoadNext is then called repeatedly; each call reads
 * one language/level .dat file, XORs a key over it, unzips it, and appends texts to phrases and
 * audio to voices. The voiceId and phraseId tables index into those two lists and are what
 * GetVoice and GetPhrases consult, while GetProgress reports phCurrent against phTotal. Init must
 * run before any other call, and it clears both lists and resets the cursor.
 */
package com.ixvoto.androidplugins.ulexiconbgplayer;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Languages {
    private final Context currentContext;
    private byte[] appKey;
    private int[] lang;
    private int[] langMode;
    private int[] level;
    private int[][] id;
    private int[][][] voiceId;
    private int[][] phraseId;
    private List<String> voices = new ArrayList<String>();
    private List<String> phrases = new ArrayList<String>();

    private int phCurrent;
    private int phTotal;

    private int langIndex;
    private int levelIndex;

    public Languages(Context context) {
        currentContext = context;
    }

    /**
     * Returns -1 without changing any state when either array is null or empty; otherwise it
     * rebuilds every table and returns 1. The ids must be grouped by level, because a level that
     * reappears after a different level becomes a second, separate entry in level.
     */
    public int Init(int[] langs, int[] ids, byte[] aKey) {
        if (langs == null || ids == null || langs.length == 0 || ids.length == 0) {
            return -1;
        }

        appKey = new byte[aKey.length];
        System.arraycopy(aKey, 0, appKey, 0, aKey.length);

        // Each language value is encoded as mode * 1000 + language code
        lang = new int[langs.length];
        langMode = new int[langs.length];
        for (int i = 0; i < langs.length; ++i) {
            // For example, 3007 gives language 7 with mode 3; bit 1 of the mode enables phrases
            // and bit 2 enables voices.
            lang[i] = langs[i] % 1000;
            langMode[i] = langs[i] / 1000;
        }

        // Each id value is encoded as level * 1000 + item id; count the items of every level
        List<Integer> levels = new ArrayList<Integer>();
        int levelCounter = 0;
        // -1 means no level has been seen yet, so the first id opens a run without closing an
        // earlier one.
        int previousLevel = -1;
        for (int i = 0; i < ids.length; ++i) {
            int currentLevel = ids[i] / 1000;
            if (currentLevel != previousLevel) {
                if (previousLevel != -1) {
                    levels.add(levelCounter);
                }
                previousLevel = currentLevel;
                levelCounter = 1;
            } else {
                ++levelCounter;
            }
        }
        // Adds the count of the final run, which the loop itself never closes.
        if (levelCounter > 0) {
            levels.add(levelCounter);
        }

        level = new int[levels.size()];
        id = new int[levels.size()][];
        for (int i = 0; i < levels.size(); ++i) {
            id[i] = new int[levels.get(i)];
        }

        // The second pass fills the tables. For example, ids 1005, 1009 and 2003 give level {1, 2}
        // and id {{5, 9}, {3}}.
        int currentLevelIndex = -1;
        int levelItemIndex = -1;
        previousLevel = -1;
        for (int i = 0; i < ids.length; ++i) {
            int currentLevel = ids[i] / 1000;
            if (currentLevel != previousLevel) {
                previousLevel = currentLevel;
                ++currentLevelIndex;
                levelItemIndex = -1;
                level[currentLevelIndex] = currentLevel;
            }
            ++levelItemIndex;
            id[currentLevelIndex][levelItemIndex] = ids[i] % 1000;
        }

        // The inner voice arrays stay null until LoadNext reaches that language and level.
        voiceId = new int[lang.length][level.length][];
        phraseId = new int[lang.length][level.length];
        // -1 marks a level with no phrases loaded, which GetPhrases turns into "".
        for (int i = 0; i < lang.length; ++i) {
            Arrays.fill(phraseId[i], -1);
        }

        voices.clear();
        phrases.clear();

        langIndex = 0;
        // Starting at -1 makes the first LoadNext advance to level 0 of language 0.
        levelIndex = -1;
        phCurrent = 0;
        phTotal = 0;

        // For example, two languages with mode 3 and two levels holding 4 and 5 ids give
        // (1+4)+(1+5) per language, so phTotal is 22.
        for (int i = 0; i < lang.length; ++i) {
            for (int j = 0; j < level.length; ++j) {
                if ((langMode[i] & 1) != 0) ++phTotal;
                if ((langMode[i] & 2) != 0) phTotal += id[j].length;
            }
        }

        return 1;
    }

    /**
     * Advances the cursor level by level within each language and then loads that pair. It returns
     * 1 after a load, -1 on any failure, and 0 once every language is done, at which point
     * progress is forced to 100%.
     */
    public int LoadNext() {
        if (++levelIndex >= level.length) {
            levelIndex = 0;
            if (++langIndex >= lang.length) {
                phCurrent = phTotal;
                return 0;
            }
        }

        voiceId[langIndex][levelIndex] = new int[id[levelIndex].length];
        for (int i = 0; i < voiceId[langIndex][levelIndex].length; ++i) {
            voiceId[langIndex][levelIndex][i] = -1;
        }

        try {
            // Builds the file name from the level followed by the two-digit language. For example,
            // level 12 and language 5 give 1205.dat in the app's files directory.
            String currentLevelLang = String.format(Locale.US, "%d%02d", level[levelIndex], lang[langIndex]);
            FileInputStream is = new FileInputStream(currentContext.getFilesDir().getAbsolutePath() + "/" + currentLevelLang + ".dat");

            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                try {
                    int totalSize = 0;
                    int readSize;
                    byte[] buff = new byte[16384];

                    // The key is appKey followed by the bytes of the file's base name, so each
                    // file gets its own key.
                    byte[] downloadKey = new byte[currentLevelLang.getBytes().length + appKey.length];
                    System.arraycopy(appKey, 0, downloadKey, 0, appKey.length);
                    System.arraycopy(currentLevelLang.getBytes(), 0, downloadKey, appKey.length, currentLevelLang.getBytes().length);
                    for (; ; ) {
                        readSize = is.read(buff, 0, buff.length);
                        if (readSize <= 0) break;

                        // The key is XORed over the start of every 10000-byte block of the file
                        int restorePosition = totalSize % 10000;
                        // The offset starts at -restorePosition, so buff[restoreOffset + i] is
                        // byte i of the current 10000-byte block. For example, with totalSize
                        // 16384, byte 6384 of a block is at buff[0], and the next block starts at
                        // buff[3616].
                        for (int restoreOffset = -restorePosition; restoreOffset < buff.length; restoreOffset += 10000) {
                            for (int i = restorePosition; i < downloadKey.length && restoreOffset + i < readSize; ++i) {
                                buff[restoreOffset + i] ^= downloadKey[i];
                            }
                            restorePosition = 0;
                        }

                        bos.write(buff, 0, readSize);
                        totalSize += readSize;
                    }

                    // The whole decoded file is held in memory before it is unzipped.
                    ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());

                    try {
                        ZipInputStream zis = new ZipInputStream(bis);

                        try {
                            ZipEntry ze;
                            while ((ze = zis.getNextEntry()) != null) {
                                int readZipBytes;

                                String zipFileName = ze.getName();
                                int type = 0;
                                if (zipFileName.equals("phrases.txt")) {
                                    if ((langMode[langIndex] & 1) != 0) {
                                        // The index is taken before the add, so it equals the
                                        // position the new text will have.
                                        phraseId[langIndex][levelIndex] = phrases.size();
                                        type = 1;
                                    }
                                } else if ((langMode[langIndex] & 2) != 0) {
                                    // A name such as 12.ogg yields id 12. Ids that are not in this
                                    // level keep type 0 and are skipped; names that do not parse
                                    // are logged and skipped.
                                    String[] parts = zipFileName.split("\\.");
                                    try {
                                        int currentId = Integer.parseInt(parts[0]);
                                        for (int i = 0; i < id[levelIndex].length; ++i) {
                                            if (currentId == id[levelIndex][i]) {
                                                voiceId[langIndex][levelIndex][i] = voices.size();
                                                type = 2;
                                                break;
                                            }
                                        }
                                    } catch (Exception e) {
                                        Log.e("Languages", "LoadNext() exception: " + e.toString());
                                        continue;
                                    }
                                }
                                if (type == 0) continue;

                                byte[] data = new byte[(int) ze.getSize()];

                                int totalZipBytes = 0;
                                // Keeps reading until the buffer is full or the entry ends, since
                                // one read can return fewer bytes than asked.
                                while ((readZipBytes = zis.read(data, totalZipBytes, data.length - totalZipBytes)) > 0) {
                                    totalZipBytes += readZipBytes;
                                }

                                if (type == 1) {
                                    String text = new String(data, "UTF-8");
                                    phrases.add(text);
                                } else {
                                    // The result is an ogg data URI.
                                    String voice = "data:audio/ogg;base64," + Base64.encodeToString(data, Base64.DEFAULT);
                                    voices.add(voice);
                                }

                                // Counts each stored phrase file or voice toward the progress
                                // reported by GetProgress.
                                ++phCurrent;
                            }
                        } finally {
                            zis.close();
                        }
                    } finally {
                        bis.close();
                    }
                } finally {
                    bos.close();
                }
            } finally {
                is.close();
            }
            return 1;
        } catch (Exception e) {
            // A missing file or a read or zip failure lands here. The cursor has already advanced,
            // so the next call moves on, and this pair's voice slots stay -1.
            Log.e("Languages", "LoadNext() exception: " + e.toString());
        }
        return -1;
    }

    /**
     * Maps the external language, level and item codes to table positions. It returns "" when any
     * of them is unknown or the clip was not loaded.
     */
    public String GetVoice(int ulexiconLang, int ulexiconLevel, int ulexiconId) {
        int langNum = GetLangNum(ulexiconLang);
        int levelNum = GetLevelNum(ulexiconLevel);
        if (langNum < 0 || levelNum < 0) return "";

        int itemNumber = -1;
        for (int j = 0; j < id[levelNum].length; ++j) {
            if (ulexiconId == id[levelNum][j]) {
                itemNumber = j;
                break;
            }
        }
        if (itemNumber >= 0) {
            int item = voiceId[langNum][levelNum][itemNumber];
            if (item != -1) {
                return voices.get(item);
            }
        }
        return "";
    }

    public String GetPhrases(int ulexiconLang, int ulexiconLevel) {
        int langNum = GetLangNum(ulexiconLang);
        int levelNum = GetLevelNum(ulexiconLevel);
        if (langNum < 0 || levelNum < 0) return "";

        int item = phraseId[langNum][levelNum];
        if (item != -1) {
            return phrases.get(item);
        }
        return "";
    }

    public int GetProgress() {
        if (phTotal > 0) {
            // For example, 11 items loaded out of 22 gives 50.
            int progress = phCurrent * 100 / phTotal;
            return (progress <= 100) ? progress : 100;
        } else {
            return 0;
        }
    }

    /**
     * Linear search that returns the first matching position, or -1; GetLevelNum does the same
     * over level.
     */
    private int GetLangNum(int ulexiconLang) {
        for (int i = 0; i < lang.length; ++i) {
            if (ulexiconLang == lang[i]) {
                return i;
            }
        }
        return -1;
    }

    private int GetLevelNum(int ulexiconLevel) {
        for (int i = 0; i < level.length; ++i) {
            if (ulexiconLevel == level[i]) {
                return i;
            }
        }
        return -1;
    }
}
