/*
 * Runs MainActivity under Robolectric against the bundled plan and a fresh user database. The
 * tests check a date's readings and ticks, moving between days, the intent a reading row starts,
 * the February 29 message and the catch-up count. The helpers walk the view tree: texts gathers
 * shown TextView texts in order, find returns the first shown view with a given text, and click
 * presses the first view whose content description matches.
 */
package work.stanton.mcheyne;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public class MainActivityTest extends AppTest {

    static MainActivity open(String date) {
        Intent i = new Intent(Intent.ACTION_MAIN);
        if (date != null) i.putExtra("date", date);
        // setup() runs create, start and resume, so build has run and the page is laid out when
        // this returns.
        return Robolectric.buildActivity(MainActivity.class, i).setup().get();
    }

    /** Visible texts of the screen, in order. */
    static List<String> texts(Activity a) { return textsIn(a.getWindow().getDecorView()); }

    static List<String> textsIn(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    static void collect(View v, List<String> out) {
        // A view that is not shown hides its whole subtree, so its children are skipped as well.
        if (!v.isShown()) return;
        if (v instanceof TextView t) out.add(t.getText().toString());
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
    }

    /** The view showing this text, for pressing it or its row. */
    static View find(View v, String text) {
        // The search is depth-first, so the first match in child order wins.
        if (v instanceof TextView t && t.getText().toString().equals(text) && v.isShown()) return v;
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) {
            View f = find(g.getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    static void click(Activity a, String desc) {
        ArrayList<View> out = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(out, desc, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // This throws when no view has that description, which fails the test.
        out.get(0).performClick();
    }

    @Test public void showsTheDaysReadingsWithTicksAndMovesBetweenDays() {
        UserDb.get(app).setDone("2026-03-01", 1, true);
        MainActivity a = open("2026-03-01");
        List<String> t = texts(a);
        assertTrue(t.contains(Plan.pretty(LocalDate.of(2026, 3, 1))));
        assertTrue(t.containsAll(List.of("Exodus 12:22–51", "Luke 15", "Job 30", "1 Corinthians 16")));
        // Only slot 1's tick shows.
        ViewGroup luke = (ViewGroup) find(a.getWindow().getDecorView(), "Luke 15").getParent().getParent();
        ViewGroup job = (ViewGroup) find(a.getWindow().getDecorView(), "Job 30").getParent().getParent();
        assertEquals(View.VISIBLE, luke.getChildAt(1).getVisibility());
        assertEquals(View.INVISIBLE, job.getChildAt(1).getVisibility());

        click(a, "Next day");
        assertTrue(texts(a).contains("Exodus 13"));
        click(a, "Previous day");
        // Two steps back from March 2 lands on February 28, because 2026 is not a leap year.
        click(a, "Previous day");
        assertTrue(texts(a).contains("Exodus 11:1–12:21"));

        // A reading opens the reader for its date and slot.
        ((View) find(a.getWindow().getDecorView(), "Luke 14").getParent().getParent()).performClick();
        Intent r = shadowOf(a).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), r.getComponent().getClassName());
        assertEquals("2026-02-28", r.getStringExtra("date"));
        assertEquals(1, r.getIntExtra("slot", -1));

        // The reminder's tap hands a date to the open screen; Feb 29 has nothing to read.
        a.onNewIntent(new Intent().putExtra("date", "2028-02-29"));
        assertTrue(texts(a).contains("Nothing to read on February 29."));
    }

    @Test public void countsCatchUpDaysFromFirstUseOrFromJanuary1() {
        LocalDate today = LocalDate.now();
        // firstDay is written before the activity opens, so onCreate keeps it instead of storing
        // today.
        Prefs.sys(app).edit().putString("firstDay", today.minusDays(3).toString()).apply();
        for (int s = 0; s < 4; s++) UserDb.get(app).setDone(today.minusDays(3).toString(), s, true);
        UserDb.get(app).setDone(today.minusDays(2).toString(), 0, true);
        MainActivity a = open(null);
        // Three days back is done; two days back and yesterday are not; today never counts.
        View cu = find(a.getWindow().getDecorView(), "2 days to catch up  ›");
        assertNotNull(cu);
        cu.performClick();
        assertTrue(texts(a).contains(Plan.pretty(today.minusDays(2))));

        Prefs.set(app, "catchFromJan1", true);
        int left = 0;
        // The expected count mirrors catchUp: every day of the year before today, except the one
        // full day and any day where Plan.day is 0.
        for (LocalDate d = today.withDayOfYear(1); d.isBefore(today); d = d.plusDays(1))
            if (!d.equals(today.minusDays(3)) && Plan.day(d) != 0) left++;
        a = open(null);
        String expected = left + (left == 1 ? " day" : " days") + " to catch up  ›";
        // Early in January the count can be 0, and then no link shows, hence the comparison with
        // left > 0.
        assertEquals(left > 0, texts(a).contains(expected));
    }

    @Test public void catchUpLeavesFeb29Out() {
        LocalDate today = LocalDate.now();
        Prefs.sys(app).edit().putString("firstDay", "2024-02-28").apply();
        // Every day from Mar 1 2024 to yesterday is done: only Feb 28 is left, Feb 29 never counts.
        SQLiteDatabase db = UserDb.get(app).getWritableDatabase();
        // One transaction around the many setDone writes keeps the test fast, since they go
        // through the same helper's database.
        db.beginTransaction();
        for (LocalDate d = LocalDate.of(2024, 3, 1); d.isBefore(today); d = d.plusDays(1))
            for (int s = 0; s < 4; s++) UserDb.get(app).setDone(d.toString(), s, true);
        db.setTransactionSuccessful();
        db.endTransaction();
        // Only Feb 28 2024 is left, and Feb 29 2024 is skipped, so the count is exactly 1.
        assertTrue(texts(open(null)).contains("1 day to catch up  ›"));
    }
}
