/*
 * Robolectric tests that drive ReaderActivity through its UI. Each test opens a reader from intent
 * extras, either a plan reading ("date" and "slot") or a passage ("segs", "title" and "focus"). It
 * reads the page with MainActivityTest.texts, clicks views found by their text, and then checks
 * what UserDb and Prefs hold. The dialog helpers idle the main looper before fetching a dialog and
 * after pressing a button, so queued work has run before anything is asserted. The other tests use
 * the static helpers here too.
 */
package work.stanton.mcheyne;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static work.stanton.mcheyne.MainActivityTest.find;
import static work.stanton.mcheyne.MainActivityTest.texts;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class ReaderActivityTest extends AppTest {

    /**
     * Builds the activity and runs setup(), which takes it through create, start and resume, so
     * its page is built when this returns.
     */
    static ReaderActivity open(Intent i) {
        return Robolectric.buildActivity(ReaderActivity.class, i).setup().get();
    }

    /**
     * Opens a plan reading: the ISO date string picks the day, and the slot picks one of that
     * day's four readings.
     */
    static ReaderActivity open(String date, int slot) {
        return open(new Intent().putExtra("date", date).putExtra("slot", slot));
    }

    /**
     * Joins every text on the page, so a single contains check can search the whole reader.
     */
    static String page(ReaderActivity a) { return String.join("\n", texts(a)); }

    /**
     * Idles after the click so the button's listener and anything it posts have finished before
     * the caller asserts.
     */
    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so a dialog shown from posted work exists. The cast assumes the latest dialog is
     * an AlertDialog.
     */
    static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test public void readsTheReadingInTheChosenTranslation() {
        ReaderActivity a = open("2026-01-01", 0);
        String p = page(a);
        // With no "trans" preference set, the reader shows KJV.
        assertTrue(p.contains("Genesis 1  ·  KJV"));
        assertTrue(p.contains("Family 1  ·  " + Plan.pretty(Plan.parse("2026-01-01"))));
        assertTrue(p.contains("In the beginning God created the heaven and the earth."));
        // Verse numbers after the first are followed by a thin space (U+2009).
        assertTrue(p.contains("2\u2009And the earth was without form"));

        // Index 1 is WEB, the same index Bible.translation(1) maps to. A fresh reader is opened to
        // pick up the change.
        Prefs.p(app).edit().putInt("trans", 1).apply();
        a = open("2026-01-01", 0);
        assertTrue(page(a).contains("Genesis 1  ·  WEB"));
        assertTrue(page(a).contains("In the beginning, God created the heavens and the earth."));
    }

    @Test public void marksReadMovesOnAndUnmarks() {
        // With slots 0 and 1 read, only slots 2 and 3 are unread.
        UserDb.get(app).setDone("2026-01-01", 0, true);
        UserDb.get(app).setDone("2026-01-01", 1, true);
        // From slot 3 the next unread wraps past the end to slot 2.
        ReaderActivity a = open("2026-01-01", 3);
        assertTrue(texts(a).contains("Next: Ezra 1  ›"));
        find(a.getWindow().getDecorView(), "Mark as read").performClick();
        assertTrue(UserDb.get(app).done("2026-01-01")[3]);
        // This is the reader for the next unread reading, which the mark button starts before
        // finishing this one.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(2, next.getIntExtra("slot", -1));
        assertTrue(a.isFinishing());

        // The last unread reading has no "Next:", and marking it closes the reader.
        a = open(next);
        assertFalse(page(a).contains("Next:"));
        find(a.getWindow().getDecorView(), "Mark as read").performClick();
        // All four of the day's readings are now read.
        assertEquals(4, UserDb.get(app).doneCount("2026-01-01"));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(a.isFinishing());

        // Unmarking stays on the reading.
        a = open("2026-01-01", 2);
        // A reading already read shows this label in place of "Mark as read", and clicking it
        // unmarks the reading.
        find(a.getWindow().getDecorView(), "✓  Read").performClick();
        assertFalse(UserDb.get(app).done("2026-01-01")[2]);
        assertTrue(texts(a).contains("Mark as read"));
        assertFalse(a.isFinishing());
    }

    @Test public void appearanceSheetSetsFontSizeAndTheme() {
        ReaderActivity a = open("2026-01-01", 0);
        find(a.getWindow().getDecorView(), "Aa").performClick();
        View sheet = dialog().getWindow().getDecorView();
        find(sheet, "EB Garamond").performClick();
        // The font preference is stored as a lowercase key, not as the display name.
        assertEquals("ebgaramond", Prefs.font(app));
        find(sheet, "Dark").performClick();
        assertEquals("dark", Prefs.theme(app));
        // The page is rebuilt in the dark palette.
        assertEquals(0xFF141312, ((ColorDrawable) a.root.getBackground()).getColor());
    }

    @Test public void verseSheetWritesEditsAndDeletesANote() {
        ReaderActivity a = open("2026-01-01", 0);
        // A long press on Genesis 1:2, as the renderer reports it.
        a.ren.callback.onVerse(1001002, true);
        AlertDialog d = dialog();
        View sheet = d.getWindow().getDecorView();
        // The verse sheet shows the full text of verse 2 in the current translation.
        assertNotNull(find(sheet, "And the earth was without form, and void; and darkness was upon the face of the deep. And the Spirit of God moved upon the face of the waters."));
        ((EditText) findEdit(sheet)).setText("Formless");
        press(d, AlertDialog.BUTTON_POSITIVE);
        // The note records the translation it was written in.
        assertEquals("Formless", UserDb.get(app).note(1001002).note);
        assertEquals("KJV", UserDb.get(app).note(1001002).trans);
        // The note marker follows verse 2's number.
        assertTrue(page(a).contains("2•\u2009And the earth"));

        // Long-pressing the same verse again opens the sheet with the saved note already in its
        // field.
        a.ren.callback.onVerse(1001002, true);
        d = dialog();
        assertEquals("Formless", findEdit(d.getWindow().getDecorView()).getText().toString());
        findEdit(d.getWindow().getDecorView()).setText("Without form");
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Without form", UserDb.get(app).note(1001002).note);

        a.ren.callback.onVerse(1001002, true);
        // The neutral button deletes the note.
        press(dialog(), AlertDialog.BUTTON_NEUTRAL);
        assertNull(UserDb.get(app).note(1001002));
        assertFalse(page(a).contains("•"));
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null if there is none.
     */
    static EditText findEdit(View v) {
        if (v instanceof EditText e) return e;
        if (v instanceof android.view.ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) {
            EditText e = findEdit(g.getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    @Test public void crossReferenceOpensItsPassageWithReadAll() {
        // Cross references must be on for the dagger marker and the verse sheet's links to appear.
        Prefs.set(app, "xrefs", true);
        ActivityController<ReaderActivity> c = Robolectric.buildActivity(ReaderActivity.class,
                new Intent().putExtra("date", "2026-01-01").putExtra("slot", 0)).setup();
        ReaderActivity a = c.get();
        // The TSK marker shows on verse 1, which has cross references.
        assertTrue(page(a).contains("†"));
        a.ren.callback.onVerse(1001001, true);
        find(dialog().getWindow().getDecorView(), "John 1:1").performClick();
        Intent x = shadowOf(a).getNextStartedActivity();
        // A passage travels as "start-end" verse ids. In 43001001 the digits split as book 43,
        // chapter 001, verse 001, giving John 1:1.
        assertEquals("43001001-43001001", x.getStringExtra("segs"));
        assertEquals(43001001, x.getIntExtra("focus", 0));

        ReaderActivity r = open(x);
        assertTrue(page(r).contains("John 1:1  ·  KJV"));
        assertTrue(page(r).contains("In the beginning was the Word"));
        // Reaching the open plan reader as a new intent, the passage replaces the reading.
        c.newIntent(x);
        assertTrue(page(a).contains("John 1:1  ·  KJV"));
        assertFalse(page(a).contains("Family 1"));
        // Clicking "Read all" rebuilds this same reader with the whole chapter, so page(r) changes
        // without a new activity.
        find(r.getWindow().getDecorView(), "Read all of John 1  ›").performClick();
        String p = page(r);
        assertTrue(p.contains("John 1  ·  KJV"));
        assertTrue(p.contains("51†\u2009And he saith unto him"));
        // A whole chapter gets no "Read all" link.
        assertFalse(p.contains("Read all of"));

        // A passage from verse 1 to an end short of 900 still gets one.
        List<String> t = texts(open(new Intent().putExtra("segs", "43001001-43001014").putExtra("title", "John 1:1–14")));
        // Verse 1 to verse 14 is a partial chapter, so the link is offered.
        assertTrue(t.contains("Read all of John 1  ›"));
    }
}
