/*
 * Shows a Bible passage that is either a plan reading, picked by date and slot, or a free passage
 * given as encoded segments. build() throws away and recreates the whole view tree each time the
 * content, the settings or the followed listen changes. The control bar and play icons mirror
 * TtsService's static state. Between onResume and onPause a broadcast receiver follows the listen
 * to other readings, scrolls to the spoken verse and raises the mark-as-read prompt. Marking a
 * reading done restarts the activity on the day's next unread slot.
 */
package work.stanton.mcheyne;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReaderActivity extends Activity {
    FrameLayout root;
    ScrollView sv;
    Style st;
    Renderer ren;
    String date;
    /**
     * A slot of -1 means the page is not a plan reading. focus is a verse id that the first build
     * scrolls to and briefly highlights.
     */
    int slot = -1, focus;
    /**
     * Each row is a pair of verse ids [from, to], encoded as book*1_000_000 + chapter*1000 +
     * verse; book 43, chapter 3, verse 16 gives 43003016.
     */
    int[][] segs;
    String title;
    String subtitle;
    LinearLayout player;        // the Reading/Listening control bar
    TextView playerRef;
    ImageView btnTopPlay, btnPlay; // play controls (pause while listening)
    /**
     * askingMark stops prompt dialogs from stacking. receiverOn records whether ttsRx is
     * registered, so repeated listen() calls do nothing.
     */
    boolean askingMark, receiverOn;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Intent i = getIntent();
        date = i.getStringExtra("date");
        slot = i.getIntExtra("slot", -1);
        focus = i.getIntExtra("focus", 0);
        if (slot >= 0 && date != null) {
            // Scans the day's readings for the matching slot. If none matches, segs stays null and
            // the check below finishes the activity.
            for (Bible.Reading r : Bible.get(this).plan(Plan.day(Plan.parse(date))))
                if (r.slot == slot) { segs = r.segs; title = r.label; }
            subtitle = MainActivity.labelFor(slot) + "  ·  " + Plan.pretty(Plan.parse(date));
        } else {
            segs = Bible.parseSegs(i.getStringExtra("segs"));
            title = i.getStringExtra("title");
        }
        // The activity closes before any view is created, which leaves st and ren null for
        // onResume's guard.
        if (segs == null) { finish(); return; }
        root = new FrameLayout(this);
        setContentView(root);
        build();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        applyIntent(intent);
        // focus is replaced only by a positive value, so an intent without one keeps the earlier
        // focus.
        if (intent.getIntExtra("focus", 0) > 0) focus = intent.getIntExtra("focus", 0);
        build();
    }

    void applyIntent(Intent i) {
        // Only extras present in the new intent replace the current fields; absent ones keep their
        // values, except that a passage without a slot is no plan reading.
        if (i.hasExtra("date")) date = i.getStringExtra("date");
        // A new segs extra without a slot resets slot to the default -1, which turns the page into
        // a free passage.
        if (i.hasExtra("slot") || i.getStringExtra("segs") != null) slot = i.getIntExtra("slot", -1);
        if (slot >= 0 && date != null) {
            for (Bible.Reading r : Bible.get(this).plan(Plan.day(Plan.parse(date))))
                if (r.slot == slot) { segs = r.segs; title = r.label; }
            subtitle = MainActivity.labelFor(slot) + "  ·  " + Plan.pretty(Plan.parse(date));
        } else if (i.getStringExtra("segs") != null) {
            // The subtitle is cleared because it names a plan slot and day, which no longer apply.
            segs = Bible.parseSegs(i.getStringExtra("segs")); subtitle = null;
            if (i.getStringExtra("title") != null) title = i.getStringExtra("title");
        }
    }

    void build() {
        // Saves the old scroll position so a rebuild for a settings change lands in the same
        // place. It is -1 on the first build, or when readAll has set sv to null.
        int keep = sv != null ? sv.getScrollY() : -1;
        // The style is reloaded on every build so font, size and theme changes take effect.
        st = Style.load(this);
        Ui.applyWindow(this, root, st);
        root.removeAllViews();
        root.setBackgroundColor(st.bg);
        final Bible bible = Bible.get(this);
        final int trans = Prefs.trans(this);

        LinearLayout col = Ui.col(this);

        // --- top bar: back · title · play · font ---
        LinearLayout top = Ui.row(this);
        top.setPadding(Ui.dp(this, 6), Ui.dp(this, 4), Ui.dp(this, 6), Ui.dp(this, 4));
        ImageView back = Ui.icon(this, R.drawable.ic_back, st, st.muted);
        back.setOnClickListener(v -> finish());
        back.setContentDescription("Back");
        LinearLayout tb = Ui.col(this); tb.setGravity(Gravity.CENTER);
        TextView ttl = Ui.text(this, title + "  ·  " + bible.translation(trans).abbr, 15, st.text, st.semi);
        ttl.setGravity(Gravity.CENTER); ttl.setSingleLine(true);
        tb.addView(ttl);
        if (subtitle != null) {
            TextView sub = Ui.text(this, subtitle, 11.5f, st.muted, null);
            sub.setGravity(Gravity.CENTER); tb.addView(sub);
        }
        TextView aa = Ui.text(this, "Aa", 17, st.muted, st.reg);
        aa.setGravity(Gravity.CENTER);
        aa.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 44), Ui.dp(this, 44)));
        aa.setOnClickListener(v -> appearance());
        aa.setContentDescription("Text appearance");
        // main play control (toggle play/pause)
        btnTopPlay = Ui.icon(this, R.drawable.ic_play, st, st.muted);
        btnTopPlay.setContentDescription("Read aloud");
        btnTopPlay.setOnClickListener(v -> startOrToggle());
        // A weight of 1 makes the title column take all the width left between the icons.
        top.addView(back); top.addView(tb, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        top.addView(btnTopPlay); top.addView(aa);
        col.addView(top);
        col.addView(Ui.divider(this, st));

        // --- Reading / Listening control bar ---
        addPlayer(col);

        // --- body ---
        LinearLayout body = Ui.col(this);
        body.setPadding(Ui.dp(this, 26), Ui.dp(this, 26), Ui.dp(this, 26), Ui.dp(this, 40));

        ren = new Renderer(this, st, this::openVerse);
        // The first and last verse ids bound the passage, so notes and cross-reference markers
        // each take one query over that whole span.
        int vFrom = segs[0][0], vTo = segs[segs.length - 1][1];
        Set<Integer> notes = UserDb.get(this).notedIn(vFrom, vTo);
        // Cross-reference markers are fetched only when the "xrefs" preference is on; otherwise
        // the set is empty.
        Set<Integer> refs = Prefs.b(this, "xrefs") ? bible.xrefVerses(vFrom, vTo) : new HashSet<>();
        ren.setMarkers(notes, refs);
        ren.begin(body);

        int shown = 0, lastBook = -1;
        for (int[] seg : segs) {
            int book = Bible.book(seg[0]), ch0 = Bible.chap(seg[0]), ch1 = Bible.chap(seg[1]);
            // A segment may cross chapters. The first chapter starts at the segment's start verse,
            // the last ends at its end verse, and the others run from 1 to 999. Example: 3:16 to
            // 5:2 becomes ch3 16–999, ch4 1–999 and ch5 1–2.
            for (int c = ch0; c <= ch1; c++) {
                int vStart = c == ch0 ? Bible.vnum(seg[0]) : 1;
                int vEnd = c == ch1 ? Bible.vnum(seg[1]) : 999;
                int fromId = book * 1_000_000 + c * 1000 + vStart;
                int toId = book * 1_000_000 + c * 1000 + vEnd;
                List<Bible.Verse> vv = bible.range(trans, fromId, toId);
                // A chapter the translation lacks is skipped with no header, and lastBook is not
                // advanced for it.
                if (vv.isEmpty()) continue;
                boolean firstOfBook = book != lastBook;
                ren.chapterHeader(bible.bookNames[book], c, firstOfBook);
                // s is the first verse actually returned, which differs from vStart if the
                // translation lacks the opening verses.
                int s = Bible.vnum(vv.get(0).id);
                if (s != 1 && Prefs.b(this, "chapterHeads")) {
                    TextView vh = Ui.text(this, "from verse " + s, st.size * 0.7f, st.muted, st.ital);
                    vh.setGravity(Gravity.CENTER); body.addView(vh);
                    vh.setPadding(0, 0, 0, Ui.dp(this, 10));
                }
                ren.verses(vv);
                shown += vv.size(); lastBook = book;
            }
        }
        // shown totals verses over every chapter, so this note appears only when the translation
        // has none of the passage.
        if (shown == 0)
            body.addView(Ui.text(this, "This passage isn't in the " + bible.translation(trans).abbr
                    + " text. Try another translation in Settings.", st.size, st.muted, st.ital));

        // --- bottom action / scoped continue/finish ---
        if (slot >= 0) {
            // Done flags for the date are indexed by slot; done is captured for the click handler
            // below.
            boolean done = UserDb.get(this).done(date)[slot];
            TextView orn = Ui.text(this, "❦", 22, st.muted, null);
            orn.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams olp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            olp.topMargin = Ui.dp(this, 30); olp.bottomMargin = Ui.dp(this, 18);
            body.addView(orn, olp);

            // An unread reading gets a filled accent button, and a read one gets an accent outline
            // with accent text.
            TextView action = Ui.text(this, done ? "✓  Read" : "Mark as read", 16,
                    done ? st.accent : st.onAccent, Typeface.create("sans-serif-medium", Typeface.NORMAL));
            action.setGravity(Gravity.CENTER);
            action.setPadding(0, Ui.dp(this, 14), 0, Ui.dp(this, 14));
            action.setBackground(done ? Ui.rounded(0, Ui.dp(this, 26), st.accent, Ui.dp(this, 1.5f))
                    : Ui.rounded(st.accent, Ui.dp(this, 26), 0, 0));
            action.setOnClickListener(v -> {
                // Toggles the flag and refreshes reminders off the main thread. Marking leaves the
                // page for the next unread reading; unmarking rebuilds to show the undone button.
                UserDb.get(this).setDone(date, slot, !done);
                new Thread(() -> Reminder.refresh(getApplicationContext(), true)).start();
                if (!done) nextOrFinish(); else build();
            });
            body.addView(action, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // May be null when every other slot of the day is done; then no "Next" link is added.
            Bible.Reading nx = nextUnread();
            if (nx != null) {
                TextView next = Ui.text(this, "Next: " + nx.label + "  ›", 15, st.accent, null);
                next.setGravity(Gravity.CENTER); next.setPadding(0, Ui.dp(this, 16), 0, Ui.dp(this, 8));
                next.setOnClickListener(v -> open(nx.slot));
                body.addView(next);
            }
        } else {
            int vid = segs[0][0];
            int bk = Bible.book(vid), ch = Bible.chap(vid);
            TextView readAll = Ui.text(this, "Read all of " + bible.bookNames[bk] + " " + ch + "  ›", 15, st.accent, null);
            readAll.setGravity(Gravity.CENTER); readAll.setPadding(0, Ui.dp(this, 30), 0, 0);
            readAll.setOnClickListener(v -> {
                // Swaps in the whole chapter of the passage's first verse while slot stays -1.
                // Setting sv to null makes keep -1, so the new page starts at the top.
                segs = new int[][] {{bk * 1_000_000 + ch * 1000 + 1, bk * 1_000_000 + ch * 1000 + 999}};
                title = bible.bookNames[bk] + " " + ch; sv = null; build();
            });
            // The link shows unless the passage is one segment running from verse 1 to verse 900
            // or beyond. Example: 3:16–21 shows it, while 3:1–999 does not.
            if (segs.length > 1 || Bible.vnum(segs[0][0]) != 1 || Bible.vnum(segs[0][1]) < 900)
                body.addView(readAll);
        }

        sv = new ScrollView(this);
        sv.addView(Ui.centered(this, body, 680));
        col.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // This records the preference signature the page was built with, which onResume compares
        // against.
        sig = settingsSig();

        // Scroll order of preference: an active spoken verse first, then the kept position, then
        // focus. Each is posted so it runs after layout.
        int spoken = TtsService.currentVid();
        if (keep > 0 && spoken <= 0) {
            sv.post(() -> sv.scrollTo(0, keep));
        } else if (spoken > 0) {
            sv.post(() -> scrollToSpoken(spoken, false));
        } else if (focus > 0) {
            sv.post(() -> {
                scrollToSpoken(focus, false);
                // After 1800 ms the focus highlight is removed, unless a listen is active and now
                // owns the highlight.
                sv.postDelayed(() -> { if (!TtsService.isActive()) ren.highlight(focus, false); }, 1800);
            });
        }

        // The new play icons start in their default state, so they are synced to TtsService here.
        updatePlayer();
        maybeAskMark();
    }

    // ---- reading / listening player ----------------------------------------
    void addPlayer(LinearLayout col) {
        player = Ui.row(this); player.setGravity(Gravity.CENTER);
        int v = Ui.dp(this, 4);
        player.setPadding(Ui.dp(this, 8), v, Ui.dp(this, 8), v);
        player.setBackgroundColor(st.card);

        ImageView prev = Ui.icon(this, R.drawable.ic_skip_prev, st, st.text);
        prev.setContentDescription("Previous verse");
        prev.setOnClickListener(v2 -> TtsService.cmd(this, TtsService.PREV));
        btnPlay = Ui.icon(this, R.drawable.ic_play, st, st.accent);     // pause when listening
        btnPlay.setContentDescription("Play");
        btnPlay.setOnClickListener(v2 -> startOrToggle());
        ImageView next = Ui.icon(this, R.drawable.ic_skip_next, st, st.text);
        next.setContentDescription("Next verse");
        next.setOnClickListener(v2 -> TtsService.cmd(this, TtsService.NEXT));
        ImageView stop = Ui.icon(this, R.drawable.ic_stop, st, st.muted);
        stop.setContentDescription("Stop");
        stop.setOnClickListener(v2 -> TtsService.cmd(this, TtsService.STOP));

        playerRef = Ui.text(this, "", 13, st.muted, st.reg);
        playerRef.setSingleLine(true);
        playerRef.setPadding(Ui.dp(this, 6), 0, 0, 0);

        player.addView(prev); player.addView(btnPlay); player.addView(next); player.addView(stop);
        player.addView(playerRef, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // updatePlayer sets it visible while TtsService reports an active listen.
        player.setVisibility(View.GONE); // shown only while listening
        col.addView(player);
        col.addView(Ui.divider(this, st));
    }

    void updatePlayer() {
        // Both flags come from TtsService's static state, so any rebuild or broadcast can resync
        // the bar.
        boolean active = TtsService.isActive(), playing = TtsService.isPlaying();
        if (player != null) player.setVisibility(active ? View.VISIBLE : View.GONE);
        int playIcon = playing ? R.drawable.ic_pause : R.drawable.ic_play;
        if (btnPlay != null) {
            btnPlay.setImageResource(playIcon);
            btnPlay.setContentDescription(playing ? "Pause" : "Play");
        }
        if (btnTopPlay != null) {
            btnTopPlay.setImageResource(playIcon);                  // pause/play, not stop
            btnTopPlay.setImageTintList(ColorStateList.valueOf(active ? st.accent : st.muted));
            btnTopPlay.setContentDescription(playing ? "Pause" : "Read aloud");
        }
        if (playerRef != null) {
            String ref = TtsService.currentRef();
            String cur = TtsService.currentTitle();
            // Shows the current verse reference, falling back to the listen's title and then to
            // empty text when no reference is set.
            playerRef.setText(ref.isEmpty() ? (cur != null ? cur : "") : ref);
        }
    }

    void startOrToggle() {
        // Pause/resume applies only when the active listen is this page's: the same date and slot
        // for a plan reading, or any slotless listen when this page has no date. Otherwise a new
        // listen of this page's segments starts.
        if (TtsService.isActive()
            && ((date != null && date.equals(TtsService.currentDate()) && slot == TtsService.currentSlot())
                || (date == null && TtsService.currentSlot() < 0))) {
            TtsService.cmd(this, TtsService.TOGGLE);   // pause / resume current listen
        } else {
            TtsService.start(this, date, slot, segs, title, 0);
        }
    }

    /** Move the listening highlight to a verse and keep it on screen. */
    void scrollToSpoken(int vid, boolean smooth) {
        if (ren == null || vid <= 0) return;
        ren.highlight(vid, true);
        View v = ren.verseView.get(vid);
        if (v != null && sv != null) {
            int y = 0; View cur = v;
            // Adds up each ancestor's top offset until reaching sv, which gives the verse's y
            // position inside the scroll content.
            while (cur != null && cur != sv) { y += cur.getTop(); if (!(cur.getParent() instanceof View)) break; cur = (View) cur.getParent(); }
            // Leaves 90dp above the verse so it is not pinned to the top edge, clamped at 0.
            int target = Math.max(0, y - Ui.dp(this, 90));
            if (smooth) sv.smoothScrollTo(0, target); else sv.scrollTo(0, target);
        }
    }

    // ---- mark-as-read prompt after a scoped listen --------------------------
    void maybeAskMark() {
        // The pending state lives on the running TtsService instance. Nothing happens if the
        // service is gone, no mark is pending, or a prompt is already up.
        if (askingMark || TtsService.inst == null) return;
        String d = TtsService.inst.pendingMarkDate; int s = TtsService.inst.pendingMarkSlot;
        String t = TtsService.inst.pendingMarkTitle;
        if (d == null || s < 0) return;
        askingMark = true;
        String name = t == null ? "this reading" : t;
        Ui.dialog(this, st).setTitle("Mark as read?")
            .setMessage("Finished reading " + name + " aloud. Mark it done?")
            .setPositiveButton("Mark as read", (dl, w) -> { TtsService.inst.markPending(); askingMark = false; })
            .setNegativeButton("Not now", (dl, w) -> {
                // Clearing the pending date and slot keeps the prompt from coming back on the next
                // resume or broadcast.
                TtsService.inst.pendingMarkDate = null; TtsService.inst.pendingMarkSlot = -1; askingMark = false; })
            .setOnDismissListener(dl -> askingMark = false).show();
    }

    // ---- live receiver: follow the listen to a new reading, refresh the player --------
    final BroadcastReceiver ttsRx = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent in) {
            String nd = in.getStringExtra("date");
            int ns = in.getIntExtra("slot", -1);
            boolean reading = nd != null && ns >= 0;
            // landed means the broadcast names a plan reading other than this page's, including
            // when this page is a free passage.
            boolean landed = reading && (date == null || !nd.equals(date) || ns != slot);
            // While the listen is active and has moved on, the page switches to that reading and
            // rebuilds. Otherwise the existing views are only updated.
            if (landed && in.getBooleanExtra("active", false)) {
                date = nd; slot = ns;
                for (Bible.Reading r : Bible.get(ReaderActivity.this).plan(Plan.day(Plan.parse(date))))
                    if (r.slot == slot) { segs = r.segs; title = r.label; }
                subtitle = MainActivity.labelFor(slot) + "  ·  " + Plan.pretty(Plan.parse(date));
                build(); return;
            }
            updatePlayer();
            int vid = in.getIntExtra("vid", 0);
            // Smooth scrolling here keeps the page following the spoken verse during a live
            // listen.
            if (vid > 0) scrollToSpoken(vid, true);
            if (in.getStringExtra("pendingDate") != null) maybeAskMark();
        }
    };
    void listen(boolean on) {
        if (on == receiverOn) return;
        receiverOn = on;
        if (on) {
            IntentFilter f = new IntentFilter(TtsService.ACTION);
            // From API 33 a dynamic receiver must declare its export state; not exported means
            // other apps cannot send it this action.
            if (Build.VERSION.SDK_INT >= 33) registerReceiver(ttsRx, f, Context.RECEIVER_NOT_EXPORTED);
            else registerReceiver(ttsRx, f);
        } else {
            // Any exception from unregistering is swallowed.
            try { unregisterReceiver(ttsRx); } catch (Exception ignored) {}
        }
    }

    Bible.Reading nextUnread() {
        boolean[] done = UserDb.get(this).done(date);
        List<Bible.Reading> plan = Bible.get(this).plan(Plan.day(Plan.parse(date)));
        // Walks the slots after the current one, wrapping modulo 4. At k = 4 it reaches the
        // current slot, which is excluded. Example: slot 2 checks 3, 0, then 1 and returns the
        // first undone one with a reading.
        for (int k = 1; k <= 4; k++) {
            int s = (slot + k) % 4;
            if (!done[s] && s != slot) for (Bible.Reading r : plan) if (r.slot == s) return r;
        }
        return null;
    }

    void nextOrFinish() { Bible.Reading n = nextUnread(); if (n == null) finish(); else open(n.slot); }

    /**
     * Replaces this page with a fresh instance for the same date and the given slot, crossfading
     * between them.
     */
    void open(int s) {
        startActivity(new Intent(this, ReaderActivity.class)
                .putExtra("date", date).putExtra("slot", s));
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /** Verse sheet; while listening, a tap jumps the active listen here rather than opening the sheet. */
    void openVerse(int vid, boolean longPress) {
        // While listening, a normal tap jumps the listen to this verse; a long press always opens
        // the sheet instead.
        if (!longPress && TtsService.isActive()) { TtsService.jump(this, vid); return; }
        // The tapped verse stays highlighted while the sheet is open. On close, the highlight goes
        // back to the spoken verse if there is one, or is cleared. build is handed to the sheet as
        // its second callback.
        ren.highlight(vid, true);
        new VerseSheet(this, st, vid,
                () -> { int spoken = TtsService.currentVid(); if (spoken > 0) ren.highlight(spoken, true); else ren.highlight(vid, false); },
                this::build).show();
    }

    /**
     * Hash of the preferences from settingsSig(), set in build().
     */
    int sig;

    // ---- appearance sheet (Aa) ---------------------------------------------
    void appearance() {
        LinearLayout v = Ui.col(this);
        int p = Ui.dp(this, 22); v.setPadding(p, p, p, Ui.dp(this, 8));

        v.addView(Ui.label(this, "Font", st));
        v.addView(chips(Style.FONT_NAMES, Style.FONT_IDS, Prefs.font(this),
                id -> { Prefs.p(this).edit().putString("font", id).apply(); build(); }, true));

        TextView sl = Ui.label(this, "Text size", st);
        sl.setPadding(0, Ui.dp(this, 16), 0, 0); v.addView(sl);
        SeekBar sb = new SeekBar(this);
        // Progress 0–16 maps to text sizes 14–30; progress 4 saves 18. The size is saved on every
        // drag step, but the page rebuilds only on release.
        sb.setMax(16); sb.setProgress(Prefs.size(this) - 14);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int prog, boolean fromUser) {
                if (fromUser) Prefs.p(ReaderActivity.this).edit().putInt("size", 14 + prog).apply(); }
            public void onStartTrackingTouch(SeekBar s) {}
            public void onStopTrackingTouch(SeekBar s) { build(); }
        });
        v.addView(sb);

        TextView tl = Ui.label(this, "Theme", st);
        tl.setPadding(0, Ui.dp(this, 16), 0, 0); v.addView(tl);
        v.addView(chips(Style.THEME_NAMES, Style.THEME_IDS, Prefs.theme(this),
                id -> { Prefs.p(this).edit().putString("theme", id).apply(); build(); }, false));

        TextView more = Ui.text(this, "More reading options in Settings ›", 14, st.accent, null);
        more.setPadding(0, Ui.dp(this, 18), 0, Ui.dp(this, 6));
        more.setOnClickListener(v2 -> startActivity(new Intent(this, SettingsActivity.class)));
        v.addView(more);

        Ui.dialog(this, st).setView(v).setPositiveButton("Done", null).show();
    }

    interface Pick { void pick(String id); }
    /**
     * Each chip's click restyles every chip through the shared holder array, so only the tapped
     * one looks selected, then passes its id to pick. With previewFonts each name is drawn in its
     * own font.
     */
    View chips(String[] names, String[] ids, String sel, Pick pick, boolean previewFonts) {
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout row = Ui.row(this); row.setPadding(0, Ui.dp(this, 8), 0, 0);
        TextView[] holder = new TextView[ids.length];
        for (int i = 0; i < ids.length; i++) {
            String id = ids[i];
            TextView ch = Ui.text(this, names[i], 15, st.text,
                    previewFonts ? Style.font(this, id, "regular") : null);
            ch.setPadding(Ui.dp(this, 14), Ui.dp(this, 8), Ui.dp(this, 14), Ui.dp(this, 8));
            holder[i] = ch;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = Ui.dp(this, 8);
            row.addView(ch, lp);
            ch.setOnClickListener(v -> { for (int j = 0; j < holder.length; j++) styleChip(holder[j], holder[j] == v); pick.pick(id); });
            styleChip(ch, id.equals(sel));
        }
        hs.addView(row);
        return hs;
    }
    void styleChip(TextView t, boolean on) {
        // A selected chip gets a highlight fill and an accent border; the others get no fill and a
        // line-colored border.
        t.setBackground(Ui.rounded(on ? st.highlight : 0, Ui.dp(this, 18), on ? st.accent : st.line, Ui.dp(this, 1.2f)));
    }

    @Override protected void onResume() {
        super.onResume();
        listen(true);
        // The null checks skip pages that finished in onCreate before building.
        if (st != null && ren != null) {
            // Preferences changed elsewhere, such as in Settings, force a full rebuild. Otherwise
            // the player, scroll position and prompt catch up on broadcasts missed while paused.
            if (settingsSig() != sig) { build(); return; }
            updatePlayer();
            int spoken = TtsService.currentVid();
            if (spoken > 0) scrollToSpoken(spoken, false);
            maybeAskMark();
        }
    }
    /**
     * The receiver runs only in the foreground; onResume makes up for anything missed in between.
     */
    @Override protected void onPause() { super.onPause(); listen(false); }

    int settingsSig() {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, ?> e : Prefs.p(this).getAll().entrySet()) {
            String k = e.getKey();
            // TTS, reminder and csv keys are left out, so changing them never triggers a rebuild.
            // Every other key=value pair feeds the hash.
            if (k.startsWith("tts") || k.startsWith("remind") || k.equals("csvUri") || k.equals("csvName")) continue;
            b.append(k).append('=').append(e.getValue()).append(';');
        }
        return b.toString().hashCode();
    }
}
