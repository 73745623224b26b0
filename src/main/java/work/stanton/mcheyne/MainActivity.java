/*
 * Shows one date's readings from the bundled plan, each with a tick from the user database. From
 * there the user can step between dates, open a reading in the reader, or jump to the earliest
 * unfinished earlier day. The shown date lives in the day field. Each arrow, link or new intent
 * changes it and calls build, which reloads the style and recreates the whole view tree. onCreate
 * records the first day of use and sets up only an empty root, and Reminder.restore runs on its
 * own thread.
 */
package work.stanton.mcheyne;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.List;
import java.util.Set;

/** The day's four readings with their ticks, moving between days, and the catch-up count. */
public class MainActivity extends Activity {
    FrameLayout root;
    Style st;
    /**
     * The date on screen, taken from the intent's date extra or today, then moved by the arrows
     * and the catch-up link.
     */
    LocalDate day;

    /** The calendar's column for a slot: 0 and 1 are "Family", 2 and 3 "Secret". */
    public static String labelFor(int slot) {
        // Slot 3 gives "Secret " + (3 % 2 + 1) = "Secret 2", and slot 0 gives "Family 1".
        return (slot < 2 ? "Family " : "Secret ") + (slot % 2 + 1);
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The first day of use, kept once, is where catch-up counts from unless catchFromJan1 is on.
        if (!Prefs.sys(this).contains("firstDay")) Prefs.sys(this).edit().putString("firstDay", Plan.today()).apply();
        day = dateOf(getIntent());
        root = new FrameLayout(this);
        // The page is not built here, because onResume follows onCreate and calls build.
        setContentView(root);
        // remindOn defaults to true, so the alarm is armed from the first start.
        new Thread(() -> Reminder.restore(getApplicationContext())).start();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps the new intent, so later getIntent calls see the new date rather than
        // the one the activity started with.
        setIntent(intent);
        day = dateOf(intent);
        build();
    }

    /** Rebuilt on every resume, so ticks and style changes made elsewhere show. */
    @Override protected void onResume() { super.onResume(); build(); }

    static LocalDate dateOf(Intent i) {
        String d = i.getStringExtra("date");
        // Without a date extra the page opens on today.
        return Plan.parse(d != null ? d : Plan.today());
    }

    void build() {
        st = Style.load(this);
        Ui.applyWindow(this, root, st);
        // The page is rebuilt from scratch each time, so the old views and their listeners are
        // dropped before the new page goes in.
        root.removeAllViews();
        root.setBackgroundColor(st.bg);
        LinearLayout page = Ui.col(this);
        int p = Ui.dp(this, 20);
        page.setPadding(p, Ui.dp(this, 8), p, Ui.dp(this, 40));

        // --- top bar: previous day · date · next day · settings ---
        LinearLayout top = Ui.row(this);
        ImageView prev = Ui.icon(this, R.drawable.ic_left, st, st.muted);
        prev.setContentDescription("Previous day");
        prev.setOnClickListener(v -> { day = day.minusDays(1); build(); });
        ImageView next = Ui.icon(this, R.drawable.ic_right, st, st.muted);
        next.setContentDescription("Next day");
        next.setOnClickListener(v -> { day = day.plusDays(1); build(); });
        ImageView settings = Ui.icon(this, R.drawable.ic_settings, st, st.muted);
        settings.setContentDescription("Settings");
        settings.setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        TextView date = Ui.text(this, Plan.pretty(day), 19, st.text, st.semi);
        date.setGravity(Gravity.CENTER);
        top.addView(prev); top.addView(date, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        top.addView(next); top.addView(settings);
        page.addView(top);
        page.addView(Ui.divider(this, st));

        // A one-element array lets catchUp hand back the earliest day along with the count. It
        // stays null when the count is 0, and the link is only added when the count is positive.
        LocalDate[] earliest = new LocalDate[1];
        int behind = catchUp(earliest);
        if (behind > 0) {
            // With behind = 1 this reads "1 day to catch up  ›", and with behind = 2 it reads "2
            // days to catch up  ›".
            TextView cu = Ui.text(this, behind + (behind == 1 ? " day" : " days") + " to catch up  ›", 15, st.accent, null);
            cu.setPadding(0, Ui.dp(this, 14), 0, 0);
            cu.setOnClickListener(v -> { day = earliest[0]; build(); });
            page.addView(cu);
        }

        List<Bible.Reading> plan = Bible.get(this).plan(Plan.day(day));
        if (plan.isEmpty()) {
            TextView none = Ui.text(this, "Nothing to read on February 29.", st.size, st.muted, st.ital);
            none.setPadding(0, Ui.dp(this, 24), 0, 0);
            page.addView(none);
        }
        String key = Plan.key(day);
        // done has four entries indexed by slot, so each reading's slot must lie in 0 to 3.
        boolean[] done = UserDb.get(this).done(key);
        for (Bible.Reading r : plan) {
            LinearLayout row = Ui.row(this);
            row.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 14));
            LinearLayout txt = Ui.col(this);
            txt.addView(Ui.label(this, labelFor(r.slot), st));
            txt.addView(Ui.text(this, r.label, st.size, st.text, st.reg));
            row.addView(txt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            ImageView tick = Ui.icon(this, R.drawable.ic_check, st, st.accent);
            tick.setContentDescription("Read");
            // INVISIBLE rather than GONE keeps the tick's space, so read and unread rows lay out
            // alike.
            tick.setVisibility(done[r.slot] ? View.VISIBLE : View.INVISIBLE);
            row.addView(tick);
            // key and r.slot are captured per row, so each row opens the reader on its own date
            // and slot even after day changes.
            row.setOnClickListener(v -> startActivity(new Intent(this, ReaderActivity.class)
                    .putExtra("date", key).putExtra("slot", r.slot)));
            page.addView(row);
            page.addView(Ui.divider(this, st));
        }

        ScrollView sv = new ScrollView(this);
        sv.addView(Ui.centered(this, page, 640));
        root.addView(sv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Earlier days, up to yesterday, with readings left; Feb 29 never counts. From January 1 when
     * catchFromJan1 is on, else from the first day of use. The earliest such day goes in out[0].
     */
    int catchUp(LocalDate[] out) {
        LocalDate today = Plan.parse(Plan.today());
        // firstDay falls back to today when missing, which makes the loop below run zero times and
        // return 0.
        LocalDate d = Prefs.b(this, "catchFromJan1") ? today.withDayOfYear(1)
                : Plan.parse(Prefs.sys(this).getString("firstDay", Plan.today()));
        int n = 0;
        Set<String> full = UserDb.get(this).fullDays();
        // The walk goes day by day up to but not including today, skipping full days and days
        // where Plan.day is 0. Example: firstDay is three days back and that day is full, so the
        // two later days count, giving 2.
        for (; d.isBefore(today); d = d.plusDays(1)) {
            if (Plan.day(d) == 0 || full.contains(Plan.key(d))) continue;
            // Only the first counted day is stored, and it is the earliest because the walk runs
            // forward.
            if (n++ == 0) out[0] = d;
        }
        return n;
    }
}
