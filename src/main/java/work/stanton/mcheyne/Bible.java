package work.stanton.mcheyne;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The texts, the reading plan and the cross references, read from assets/bible.db.
 * Verse ids pack book*1_000_000 + chapter*1000 + verse.
 */
public class Bible {
    public static class Translation { public int id; public String abbr, name, note; }
    public static class Verse { public int id; public String text; }
    public static class Reading { public int slot; public String label; public int[][] segs; }

    static final String ASSET = "bible.db";
    static Bible inst;

    final SQLiteDatabase db;
    public final List<Translation> translations = new ArrayList<>();
    public final String[] bookNames = new String[67];

    public static synchronized Bible get(Context c) {
        if (inst == null) inst = new Bible(c.getApplicationContext());
        return inst;
    }

    Bible(Context c) {
        File f = c.getDatabasePath(ASSET);
        // SQLite cannot open an asset in place, so it is copied out: when missing, or older than
        // the installed app (an update may bring a new asset).
        long installed = 0;
        try { installed = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).lastUpdateTime; }
        catch (Exception ignored) {}
        if (!f.exists() || f.lastModified() < installed) copyAsset(c, f);
        db = SQLiteDatabase.openDatabase(f.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor k = db.rawQuery("SELECT id, abbr, name, note FROM translations ORDER BY id", null)) {
            while (k.moveToNext()) {
                Translation t = new Translation();
                t.id = k.getInt(0); t.abbr = k.getString(1); t.name = k.getString(2); t.note = k.getString(3);
                translations.add(t);
            }
        }
        try (Cursor k = db.rawQuery("SELECT id, name FROM books", null)) {
            while (k.moveToNext()) bookNames[k.getInt(0)] = k.getString(1);
        }
    }

    static void copyAsset(Context c, File f) {
        f.getParentFile().mkdirs();
        File tmp = new File(f.getPath() + ".tmp");
        try (InputStream in = c.getAssets().open(ASSET); OutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot copy " + ASSET, e);
        }
        // Renamed into place only when whole, so a broken copy is never opened.
        if (!tmp.renameTo(f)) throw new IllegalStateException("Cannot install " + ASSET);
    }

    public static int book(int vid) { return vid / 1_000_000; }
    public static int chap(int vid) { return vid / 1000 % 1000; }
    public static int vnum(int vid) { return vid % 1000; }

    /** The translation with that id, or the first one when the id is not in the list. */
    public Translation translation(int id) {
        for (Translation t : translations) if (t.id == id) return t;
        return translations.get(0);
    }

    /** "John 3:16". */
    public String ref(int vid) { return bookNames[book(vid)] + " " + chap(vid) + ":" + vnum(vid); }

    /** The translation's verses with ids in [from, to], in order. */
    public List<Verse> range(int trans, int from, int to) {
        List<Verse> out = new ArrayList<>();
        try (Cursor k = db.rawQuery("SELECT id, text FROM verses WHERE trans = ? AND id BETWEEN ? AND ? ORDER BY id",
                new String[]{String.valueOf(trans), String.valueOf(from), String.valueOf(to)})) {
            while (k.moveToNext()) { Verse v = new Verse(); v.id = k.getInt(0); v.text = k.getString(1); out.add(v); }
        }
        return out;
    }

    /** Null when the translation lacks the verse. */
    public String verseText(int trans, int vid) {
        List<Verse> v = range(trans, vid, vid);
        return v.isEmpty() ? null : v.get(0).text;
    }

    /** The day's readings in slot order; day 0 (Feb 29) has none. */
    public List<Reading> plan(int day) {
        List<Reading> out = new ArrayList<>();
        try (Cursor k = db.rawQuery("SELECT slot, label, segs FROM plan WHERE day = ? ORDER BY slot",
                new String[]{String.valueOf(day)})) {
            while (k.moveToNext()) {
                Reading r = new Reading();
                r.slot = k.getInt(0); r.label = k.getString(1); r.segs = parseSegs(k.getString(2));
                out.add(r);
            }
        }
        return out;
    }

    /** "from-to,from-to" to segments; a lone id is a one-verse segment. Null gives null. */
    public static int[][] parseSegs(String s) {
        if (s == null) return null;
        String[] parts = s.split(",");
        int[][] out = new int[parts.length][];
        for (int i = 0; i < parts.length; i++) {
            String[] ft = parts[i].trim().split("-");
            int from = Integer.parseInt(ft[0]);
            out[i] = new int[]{from, ft.length > 1 ? Integer.parseInt(ft[1]) : from};
        }
        return out;
    }

    public static String segsToString(int[][] segs) {
        StringBuilder b = new StringBuilder();
        for (int[] s : segs) { if (b.length() > 0) b.append(','); b.append(s[0]).append('-').append(s[1]); }
        return b.toString();
    }

    /** Verses in [from, to] that have cross references. */
    public Set<Integer> xrefVerses(int from, int to) {
        Set<Integer> out = new HashSet<>();
        try (Cursor k = db.rawQuery("SELECT src FROM xrefs WHERE src BETWEEN ? AND ?",
                new String[]{String.valueOf(from), String.valueOf(to)})) {
            while (k.moveToNext()) out.add(k.getInt(0));
        }
        return out;
    }

    /** A verse's cross references as segments; none gives an empty array. */
    public int[][] xrefs(int vid) {
        try (Cursor k = db.rawQuery("SELECT targets FROM xrefs WHERE src = ?", new String[]{String.valueOf(vid)})) {
            return k.moveToFirst() ? parseSegs(k.getString(0)) : new int[0][];
        }
    }
}
