/*
 * Keeps the user's progress and notes in a local SQLite database, with one helper per process
 * handed out by get. The done table has one row per finished reading, keyed by date and slot. A
 * tick is a present row and unticking deletes it, and the main screen reads the table through done
 * and fullDays. The notes table holds at most one note per verse id, and notes turns its rows into
 * Note objects for the single-note and all-notes reads.
 */
package work.stanton.mcheyne;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** What the user did: readings done per date and slot, and verse notes. */
public class UserDb extends SQLiteOpenHelper {
    /** trans is the translation's abbreviation when the note was written; times are epoch millis. */
    public static class Note { public int vid; public String trans; public String note; public long created, updated; }

    /**
     * Created lazily in get; tests set it back to null to start over.
     */
    static UserDb inst;

    public static synchronized UserDb get(Context c) {
        if (inst == null) inst = new UserDb(c.getApplicationContext());
        return inst;
    }

    /**
     * Version 1: onCreate builds both tables on a fresh install, and onUpgrade does nothing.
     */
    UserDb(Context c) { super(c, "user.db", null, 1); }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE done(date TEXT, slot INTEGER, PRIMARY KEY(date, slot))");
        db.execSQL("CREATE TABLE notes(vid INTEGER PRIMARY KEY, trans TEXT, note TEXT, created INTEGER, updated INTEGER)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int from, int to) {}

    /** Four entries, one per slot, for an ISO date. */
    public boolean[] done(String date) {
        boolean[] out = new boolean[4];
        try (Cursor k = getReadableDatabase().rawQuery("SELECT slot FROM done WHERE date = ?", new String[]{date})) {
            // Slots outside 0 to 3 are ignored, so a stray row cannot index past the four entries.
            while (k.moveToNext()) { int s = k.getInt(0); if (s >= 0 && s < 4) out[s] = true; }
        }
        return out;
    }

    public int doneCount(String date) {
        int n = 0;
        for (boolean b : done(date)) if (b) n++;
        return n;
    }

    /** Dates with all four readings done, in one query for the catch-up count. */
    public Set<String> fullDays() {
        Set<String> out = new HashSet<>();
        // Only slots 0 to 3 are counted, and the primary key rules out duplicate (date, slot)
        // rows. So COUNT(*) = 4 means each of the four slots is done.
        try (Cursor k = getReadableDatabase().rawQuery(
                "SELECT date FROM done WHERE slot BETWEEN 0 AND 3 GROUP BY date HAVING COUNT(*) = 4", null)) {
            while (k.moveToNext()) out.add(k.getString(0));
        }
        return out;
    }

    public void setDone(String date, int slot, boolean done) {
        Object[] args = {date, slot};
        // INSERT OR IGNORE makes ticking twice harmless, and the delete does nothing when the
        // reading was not ticked.
        if (done) getWritableDatabase().execSQL("INSERT OR IGNORE INTO done(date, slot) VALUES(?, ?)", args);
        else getWritableDatabase().execSQL("DELETE FROM done WHERE date = ? AND slot = ?", args);
    }

    /** Verses in [from, to] that have a note. */
    public Set<Integer> notedIn(int from, int to) {
        Set<Integer> out = new HashSet<>();
        try (Cursor k = getReadableDatabase().rawQuery("SELECT vid FROM notes WHERE vid BETWEEN ? AND ?",
                new String[]{String.valueOf(from), String.valueOf(to)})) {
            while (k.moveToNext()) out.add(k.getInt(0));
        }
        return out;
    }

    /**
     * Ordering by vid follows the id packing, giving book, chapter and verse order.
     */
    public List<Note> allNotes() { return notes("SELECT vid, trans, note, created, updated FROM notes ORDER BY vid", new String[0]); }

    /** The verse's note, or null. */
    public Note note(int vid) {
        List<Note> n = notes("SELECT vid, trans, note, created, updated FROM notes WHERE vid = ?", new String[]{String.valueOf(vid)});
        return n.isEmpty() ? null : n.get(0);
    }

    /**
     * sql must select vid, trans, note, created and updated in that order, because the columns are
     * read by position.
     */
    List<Note> notes(String sql, String[] args) {
        List<Note> out = new ArrayList<>();
        try (Cursor k = getReadableDatabase().rawQuery(sql, args)) {
            while (k.moveToNext()) {
                Note n = new Note();
                n.vid = k.getInt(0); n.trans = k.getString(1); n.note = k.getString(2);
                n.created = k.getLong(3); n.updated = k.getLong(4);
                out.add(n);
            }
        }
        return out;
    }

    /** Saves the verse's note: a new note is created now, an existing one keeps its created time. */
    public void saveNote(int vid, String trans, String note) {
        long now = System.currentTimeMillis();
        // For a new verse, created and updated are both set to now. On conflict only trans, note
        // and updated change, so an edit keeps the first created time and the latest abbreviation.
        getWritableDatabase().execSQL("INSERT INTO notes(vid, trans, note, created, updated) VALUES(?, ?, ?, ?, ?) "
                + "ON CONFLICT(vid) DO UPDATE SET trans = excluded.trans, note = excluded.note, updated = excluded.updated",
                new Object[]{vid, trans, note, now, now});
    }

    public void deleteNote(int vid) {
        getWritableDatabase().execSQL("DELETE FROM notes WHERE vid = ?", new Object[]{vid});
    }
}
