/*
 * Drives the settings screen under Robolectric the way a user does. open builds a fully set-up
 * activity, row climbs from a matching text to its clickable row and clicks it, and choose picks
 * an entry by label from the latest dialog. After each click the main looper is idled, so posted
 * work has run before the asserts read the preferences, the screen texts or the preview.
 * saveFromRow adds a bounded wait for the toast that reports a CSV save. The notes test uses it
 * for the default location, a picked document, the reset and sharing.
 */
package work.stanton.mcheyne;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static work.stanton.mcheyne.MainActivityTest.find;
import static work.stanton.mcheyne.MainActivityTest.texts;
import static work.stanton.mcheyne.ReaderActivityTest.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import work.stanton.mcheyne.stubs.MediaStoreStub;

public class SettingsActivityTest extends AppTest {

    /**
     * Robolectric's setup runs create, start and resume, so the returned activity already has its
     * rows laid out.
     */
    static SettingsActivity open() { return Robolectric.buildActivity(SettingsActivity.class).setup().get(); }

    /** Presses the row that holds this text. */
    static void row(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        // Idling the main looper runs what the click posted, such as opening a dialog or redrawing
        // the preview, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void choose(String item) {
        AlertDialog d = dialog();
        ListView l = d.getListView();
        // Labels are compared exactly through toString, and only the first match is clicked, with
        // its index passed as both position and id; an unmatched label clicks nothing.
        for (int i = 0; i < l.getCount(); i++)
            if (l.getItemAtPosition(i).toString().equals(item)) { l.performItemClick(l.getChildAt(i), i, i); break; }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Joins the preview's texts with newlines so a test can search one string for phrases and
     * markers.
     */
    static String preview(SettingsActivity a) { return String.join("\n", MainActivityTest.textsIn(a.preview)); }

    @Test public void choosesTheTranslation() {
        SettingsActivity a = open();
        assertTrue(texts(a).contains("King James Version"));
        row(a, "Bible translation");
        choose("WEB — World English Bible");
        // Prefs stores the translation as an index; the WEB entry gives 1, the entry after the
        // King James default shown at open.
        assertEquals(1, Prefs.trans(app));
        assertTrue(texts(a).contains("World English Bible"));
        // The preview follows the translation.
        assertTrue(preview(a).contains("Yahweh is my shepherd"));
    }

    @Test public void readingPageSettingsRedrawThePreview() {
        SettingsActivity a = open();
        String p = preview(a);
        assertTrue(p.contains("PSALMS"));
        assertTrue(p.contains("2•\u2009He maketh me to lie down"));
        row(a, "Verse numbers");
        assertFalse(Prefs.b(app, "verseNums"));
        assertTrue(preview(a).contains("•\u2009He maketh me"));
        assertFalse(preview(a).contains("2•"));
        row(a, "Chapter numbers");
        assertFalse(preview(a).contains("PSALMS"));
        // Each press flips one setting: the marker row is off by default, so one press makes the †
        // appear, and the next row's press hides it again.
        row(a, "Treasury of Scripture Knowledge");
        assertTrue(preview(a).contains("†"));
        row(a, "Cross-reference markers");
        assertFalse(preview(a).contains("†"));

        row(a, "Theme");
        choose("Sepia");
        assertEquals("sepia", Prefs.theme(app));
        row(a, "Font");
        choose("Crimson Pro");
        assertEquals("crimsonpro", Prefs.font(app));
        // The activity's style reloads its regular face for the stored key, checked against a
        // fresh Style.font lookup.
        assertEquals(Style.font(app, "crimsonpro", "regular"), a.st.reg);
    }

    static String saveFromRow(SettingsActivity a, String text) throws Exception {
        // Clearing earlier toasts means the wait below stops only at the toast from this save.
        ShadowToast.reset();
        row(a, text);
        // The CSV is written on a background thread, then toasted on the main one.
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
            // Polls up to 200 times, 20 ms apart, so about 4 seconds at most, idling the looper
            // each time so the main-thread toast can be shown.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test public void savesNotesCsvToTheDefaultLocationAChosenFileAndShares() throws Exception {
        // The provider registered under the media authority keeps its entries as files under the
        // app's files folder, which is where f is read below.
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        // Verse ids pack book, chapter and verse as BBCCCVVV: 43003016 is John 3:16 and 1001001 is
        // Genesis 1:1, as the row asserts show.
        UserDb.get(app).saveNote(43003016, "KJV", "God so loved");
        UserDb.get(app).saveNote(1001001, "KJV", "In the beginning, \"God\"");
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity a = c.get();
        assertEquals("Saved: Documents/MCheyne/mcheyne_notes.csv", saveFromRow(a, "Notes CSV"));
        File f = new File(app.getFilesDir(), "media/Documents/MCheyne/mcheyne_notes.csv");
        String csv = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        String[] rows = csv.split("\r\n");
        // The three rows are the header and the two notes; Genesis lands in row 1 although it was
        // saved second.
        assertEquals(3, rows.length);
        // The quotes inside the note are doubled, CSV style, and the KJV verse text sits beside
        // it.
        assertTrue(rows[1].contains("\"Genesis 1:1\",\"KJV\",\"In the beginning God created the heaven and the earth.\",\"In the beginning, \"\"God\"\"\""));
        assertTrue(rows[2].contains("\"John 3:16\""));
        String first = Prefs.sys(app).getString("msUri", null);

        // A second save overwrites the same entry.
        UserDb.get(app).deleteNote(1001001);
        saveFromRow(a, "Notes CSV");
        // An unchanged msUri shows the second save reused the entry rather than inserting a new
        // one; with one note deleted the file drops to two rows.
        assertEquals(first, Prefs.sys(app).getString("msUri", null));
        assertEquals(2, new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).split("\r\n").length);

        // A picked document (here an entry of the stand-in, with its own name) is written instead.
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, "picked.csv");
        cv.put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/");
        // Inserting through the content resolver yields a uri ending in an id, which the provider
        // can open for writing under Download/.
        Uri picked = app.getContentResolver().insert(MediaStore.Files.getContentUri("external_primary"), cv);
        row(a, "Choose another file…");
        // The Choose row starts a create-document request; its intent is handed back below with
        // the picked uri as the result.
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, req.getAction());
        // The picker covers the screen, which resumes after the result.
        c.pause();
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().setData(picked));
        c.resume();
        assertEquals("Saved: picked.csv", saveFromRow(a, "Notes CSV"));
        // The row summary now names the picked file, and its bytes land at the provider's Download
        // path.
        assertTrue(texts(a).contains("picked.csv"));
        assertTrue(new File(app.getFilesDir(), "media/Download/picked.csv").length() > 0);

        row(a, "Use the default location");
        // Resetting clears csvUri from the user prefs, so the default path is shown again.
        assertNull(Prefs.p(app).getString("csvUri", null));
        assertTrue(texts(a).contains("Documents/MCheyne/mcheyne_notes.csv"));

        row(a, "Share notes CSV");
        // Sharing starts a chooser that wraps the send intent; its stream uri must read back the
        // same text as the default file.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            assertEquals(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
