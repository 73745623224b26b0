/*
 * Serves one file, the notes CSV from NotesCsv.shareFile, to other apps. Every URI maps to that
 * same file, which openFile opens read-only and query describes by name and size. Inserts, deletes
 * and updates through the provider all throw.
 */
package work.stanton.mcheyne;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Hands the cached notes CSV (NotesCsv.shareFile) to the app picked in the share chooser, read-only. */
public class ShareProvider extends ContentProvider {
    /**
     * Nothing to set up here, since the file is looked up again on each call.
     */
    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) { return "text/csv"; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(NotesCsv.shareFile(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** The display name and size, for receiving apps that ask. */
    @Override public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
        File f = NotesCsv.shareFile(getContext());
        // A null projection asks for both columns.
        if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor c = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            // Any column other than these two is left null in the row.
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = f.getName();
            else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = f.length();
        }
        // One row is returned whatever the URI, matching openFile, which also ignores it.
        c.addRow(row);
        return c;
    }

    @Override public Uri insert(Uri uri, ContentValues v) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String s, String[] a) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException(); }
}
