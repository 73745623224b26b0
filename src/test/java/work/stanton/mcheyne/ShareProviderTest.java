/*
 * Writes the notes CSV with one saved note, then queries the app's share authority for that file.
 * It checks the two openable columns a receiving app reads: the display name, and a size equal to
 * the shared file's length.
 */
package work.stanton.mcheyne;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.junit.Test;

public class ShareProviderTest extends AppTest {
    /** Receiving apps ask the share provider for the file's name and size. */
    @Test public void givesTheSharedFilesNameAndSize() {
        UserDb.get(app).saveNote(43003016, "KJV", "text");
        NotesCsv.write(app);
        Uri uri = Uri.parse("content://work.stanton.mcheyne.share/" + NotesCsv.NAME);
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("mcheyne_notes.csv", c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(NotesCsv.shareFile(app).length(), c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
    }
}
