package work.stanton.mcheyne;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

/**
 * Exports all reading notes as CSV, either to a file the user chose or to
 * Documents/MCheyne/mcheyne_notes.csv through MediaStore. Written as UTF-8
 * with a BOM so spreadsheets read it correctly.
 */
public class NotesCsv {
    public static final String NAME = "mcheyne_notes.csv";
    public static final String DIR = "Documents/MCheyne/";

    /**
     * Builds the whole export in memory: a header row, then one row per note, with CRLF line ends.
     * Both date formats use Locale.US so the digits stay ASCII on any device locale.
     */
    public static String build(Context ctx) {
        Bible bible = Bible.get(ctx);
        List<UserDb.Note> notes = UserDb.get(ctx).allNotes();
        java.text.SimpleDateFormat dayF = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
        java.text.SimpleDateFormat whenF = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US);
        StringBuilder sb = new StringBuilder();
        sb.append('\uFEFF'); // BOM so spreadsheets read UTF-8 correctly
        sb.append("Date,Book,Chapter,Verse,Reference,Translation,Verse Text,Note,Updated").append("\r\n");
        for (UserDb.Note n : notes) {
            int book = Bible.book(n.vid), ch = Bible.chap(n.vid), vn = Bible.vnum(n.vid);
            // tid stays 0 when no translation abbreviation matches the note's. The loop has no
            // break, so the last match wins.
            int tid = 0;
            for (Bible.Translation t : bible.translations)
                if (t.abbr.equals(n.trans)) { tid = t.id; }
            String verse = bible.verseText(tid, n.vid);
            // A verse that can't be found gives an empty cell. Otherwise it is rendered to plain
            // text with the current style.
            String verseOut = verse == null ? "" : Renderer.plain(verse, Style.load(ctx), false).toString();
            sb.append(dayF.format(new Date(n.created))).append(',')
              .append(q(bible.bookNames[book])).append(',')
              .append(ch).append(',')
              .append(vn).append(',')
              .append(q(bible.ref(n.vid))).append(',')
              .append(q(n.trans)).append(',')
              .append(q(verseOut)).append(',')
              .append(q(n.note)).append(',')
              .append(whenF.format(new Date(n.updated)))
              .append("\r\n");
        }
        return sb.toString();
    }

    /**
     * Every field is quoted and inner quotes are doubled, so commas and line breaks in a note stay
     * inside one cell. For example, He said "go" becomes "He said ""go""". Null becomes "".
     */
    static String q(String s) {
        if (s == null) s = "";
        return "\"" + s.replace("\"", "\"\"") + "\"";
    }

    /**
     * Writes the CSV to the chosen file (or to MediaStore when none was
     * chosen), then keeps a copy in the cache for the share route. Returns
     * where it landed, or an error message.
     */
    public static synchronized String write(Context ctx) {
        // Encoded once so the chosen destination and the cached share copy get identical bytes.
        // The method is synchronized because writeAsync runs it on a background thread while
        // shareIntent may run it at the same time.
        byte[] data = build(ctx).getBytes(StandardCharsets.UTF_8);
        String where;
        try {
            // The chosen file's URI and name live in the user settings, not in sys.
            String saved = Prefs.p(ctx).getString("csvUri", null);
            if (saved != null) {
                try (OutputStream os = ctx.getContentResolver()
                        .openOutputStream(Uri.parse(saved), "wt")) {
                    os.write(data);
                }
                where = Prefs.p(ctx).getString("csvName", "your chosen file");
            } else {
                writeMediaStore(ctx, data);
                where = DIR + NAME;
            }
        } catch (Exception e) {
            where = "Error saving CSV: " + e.getMessage();
        }
        // Always keep the cached copy for the share route, best-effort.
        try (java.io.FileOutputStream fos = new java.io.FileOutputStream(shareFile(ctx))) {
            fos.write(data);
        } catch (Exception ignore) {}
        // Records the last outcome, and an error message is recorded too. Failures never throw out
        // of this method; callers see them only as returned text.
        Prefs.sys(ctx).edit().putString("csvWhere", where).apply();
        return where;
    }

    /** The cached copy that the share route hands out. */
    public static java.io.File shareFile(Context ctx) {
        java.io.File dir = new java.io.File(ctx.getCacheDir(), "share");
        // The mkdirs result is ignored. If the directory can't be made, the cache write in write()
        // fails silently.
        dir.mkdirs();
        return new java.io.File(dir, NAME);
    }

    /** Saves through MediaStore: reuses the remembered or an existing entry
     *  with our name, otherwise creates a new one. */
    static void writeMediaStore(Context ctx, byte[] data) throws Exception {
        ContentResolver cr = ctx.getContentResolver();
        // The primary external volume. Entries made here are looked up again by their content URI.
        Uri files = MediaStore.Files.getContentUri("external_primary");
        // Prefer the entry saved last time, if it still exists.
        Uri existing = null;
        // The remembered entry counts as gone when the query finds no row or throws.
        String savedUri = Prefs.sys(ctx).getString("msUri", null);
        if (savedUri != null) {
            try (android.database.Cursor c = cr.query(Uri.parse(savedUri),
                    new String[]{MediaStore.Files.FileColumns._ID}, null, null, null)) {
                if (c != null && c.moveToFirst()) existing = Uri.parse(savedUri);
            } catch (Exception ignore) {}
        }
        if (existing == null) {
            // Matches by folder and name. DIR keeps its trailing slash so it compares equal to the
            // stored relative path.
            try (android.database.Cursor c = cr.query(files,
                    new String[]{MediaStore.Files.FileColumns._ID},
                    MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                    new String[]{DIR, NAME}, null)) {
                if (c != null && c.moveToFirst())
                    existing = ContentUris.withAppendedId(files, c.getLong(0));
            }
        }
        if (existing != null) {
            try (OutputStream os = cr.openOutputStream(existing, "wt")) { os.write(data); }
            catch (Exception replaceFailed) { existing = null; } // fall back to a new entry
            if (existing != null) {
                Prefs.sys(ctx).edit().putString("msUri", existing.toString()).apply();
                return;
            }
        }
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, NAME);
        cv.put(MediaStore.MediaColumns.MIME_TYPE, "text/csv");
        cv.put(MediaStore.MediaColumns.RELATIVE_PATH, DIR);
        Uri uri = cr.insert(files, cv);
        if (uri == null) throw new Exception("could not create file");
        try (OutputStream os = cr.openOutputStream(uri, "wt")) { os.write(data); }
        // Remembered so the next export overwrites this entry instead of adding another.
        Prefs.sys(ctx).edit().putString("msUri", uri.toString()).apply();
    }

    /** Writes the CSV and builds a chooser intent that shares the cached copy
     *  through the app's share provider. */
    public static Intent shareIntent(Context ctx) {
        // The return value is ignored. Sharing always uses the cached copy, even when saving to
        // the chosen destination failed.
        write(ctx); // refreshes the cached copy shared below
        Uri uri = Uri.parse("content://work.stanton.mcheyne.share/" + NAME);
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/csv")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_SUBJECT, "M'Cheyne reading notes")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // ClipData lets the read grant reach the app picked in the chooser.
        send.setClipData(android.content.ClipData.newRawUri(NAME, uri));
        return Intent.createChooser(send, "Share notes CSV");
    }

    public static void writeAsync(Context ctx) {
        // Application context, so the thread never keeps an Activity alive.
        Context app = ctx.getApplicationContext();
        new Thread(() -> write(app)).start();
    }
}
