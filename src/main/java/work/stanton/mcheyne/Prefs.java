/*
 * Stores the app's settings in two private SharedPreferences files: p holds user choices, each
 * typed getter supplying its own default, while sys keeps internal state apart; b and set share
 * the settings file, so a flag written by set is read back by b.
 */
package work.stanton.mcheyne;

import android.content.Context;
import android.content.SharedPreferences;

/** User settings and internal state stored in SharedPreferences. */
public class Prefs {
    public static SharedPreferences p(Context c) {
        return c.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static int trans(Context c)       { return p(c).getInt("trans", 0); }
    public static String font(Context c)     { return p(c).getString("font", "literata"); }
    public static int size(Context c)        { return p(c).getInt("size", 19); }
    public static float spacing(Context c)   { return p(c).getFloat("spacing", 1.42f); }
    public static String theme(Context c)    { return p(c).getString("theme", "light"); }

    /**
     * Defaults to true only for the keys listed in the switch; any other key reads false until set
     * stores a value.
     */
    public static boolean b(Context c, String key) {
        boolean def;
        switch (key) {
            case "justify": case "indent": case "verseNums": case "chapterHeads":
            case "italics": case "noteMarkers": case "xrefMarkers":
            case "ttsAutoContinue": case "ttsChapterHeads": case "remindOn": def = true; break;
            default: def = false;
        }
        return p(c).getBoolean(key, def);
    }
    public static void set(Context c, String key, boolean v) {
        // apply makes the value visible to later reads at once but writes it to disk in the
        // background.
        p(c).edit().putBoolean(key, v).apply();
    }

    public static float ttsRate(Context c)    { return p(c).getFloat("ttsRate", 1.0f); }
    public static float ttsPitch(Context c)   { return p(c).getFloat("ttsPitch", 1.0f); }
    public static String ttsVoice(Context c)  { return p(c).getString("ttsVoice", ""); }
    public static String ttsDone(Context c)   { return p(c).getString("ttsDone", "ask"); }

    /**
     * The reminder time defaults to 7:00, with hour and minute stored as separate ints.
     */
    public static int remindHour(Context c)   { return p(c).getInt("remindHour", 7); }
    public static int remindMin(Context c)    { return p(c).getInt("remindMin", 0); }

    /** Internal app state, kept apart from the user settings. */
    public static SharedPreferences sys(Context c) {
        // Holds csvWhere, msUri, firedDate, notifDate and firstDay. The chosen CSV file (csvUri,
        // csvName) is kept in the user settings file instead.
        return c.getSharedPreferences("sys", Context.MODE_PRIVATE);
    }
}
