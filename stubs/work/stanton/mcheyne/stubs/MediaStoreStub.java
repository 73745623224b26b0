package work.stanton.mcheyne.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the device's MediaStore provider (authority "media"), which Robolectric lacks.
 * Registered by the start and by the tests that save the notes CSV to its default location.
 * Only what NotesCsv calls: query by id or by relative path and display name, insert, and opening
 * an entry for writing. Entries are kept in a small SQLite table; their bytes are real files under
 * the app's files folder, at their relative path (e.g. media/Documents/MCheyne/mcheyne_notes.csv).
 */
public class MediaStoreStub extends ContentProvider {
    SQLiteDatabase db;

    @Override public boolean onCreate() {
        File dir = new File(getContext().getFilesDir(), "media");
        dir.mkdirs();
        db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "media.db"), null);
        db.execSQL("CREATE TABLE IF NOT EXISTS files(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " relative_path TEXT, _display_name TEXT, mime_type TEXT)");
        return true;
    }

    /** A uri ending in an id selects that entry; the collection uri takes the caller's selection. */
    @Override public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
        if (isEntry(uri)) { sel = "_id = ?"; args = new String[]{uri.getLastPathSegment()}; }
        return db.query("files", projection, sel, args, null, null, order);
    }

    @Override public Uri insert(Uri uri, ContentValues v) {
        long id = db.insert("files", null, v);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!isEntry(uri)) throw new FileNotFoundException(uri.toString());
        try (Cursor c = query(uri, new String[]{MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
            File f = new File(new File(getContext().getFilesDir(), "media/" + c.getString(0)), c.getString(1));
            f.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
        }
    }

    static boolean isEntry(Uri uri) { return uri.getLastPathSegment().matches("\\d+"); }

    @Override public String getType(Uri uri) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
