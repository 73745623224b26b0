/*
 * Reads a chosen passage aloud from a foreground media-playback service. A START intent turns the
 * passage's verse segments into a playlist of heading and verse items, and play() speaks them one
 * at a time with QUEUE_FLUSH. Each utterance's completion is posted back to the main thread, where
 * onUttDone advances index and speaks the next item until onPlaylistEnd marks the reading,
 * continues to the next slot, or stops. Controls arrive either as service intents (from the static
 * helpers and notification buttons) or as MediaSession callbacks, and both paths change the same
 * fields on the main looper. After state changes, updateSession, notifyState and the notification
 * are refreshed so the lock screen, the package broadcast and the static accessors agree.
 */
package work.stanton.mcheyne;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Read Aloud as a foreground service.
 *
 * Plays the selected passage one verse at a time (with chapter announcements
 * and optional verse numbers — see Speak) through Android's
 * {@link TextToSpeech}. A media session and media notification map remote/earbud
 * buttons to play/pause/skip, show title + verse + controls on the lock
 * screen, and keep reading going with the screen off. Audio focus loss pauses
 * playback; regaining focus resumes it.
 *
 * UI gets state through the static accessors + the package-wide
 * {@link #ACTION} ("work.stanton.mcheyne.TTS") status broadcast.
 */
public class TtsService extends Service implements AudioManager.OnAudioFocusChangeListener {

    /** Status broadcast (state, verse, passage, plus pending-mark info). */
    public static final String ACTION = "work.stanton.mcheyne.TTS";

    /**
     * Notification id shared by every startForeground call and the cancel in stopAll, so each
     * rebuild replaces the same notification rather than adding one.
     */
    static final int NID = 42;
    /**
     * Channel id; channel() creates it once at low importance with no sound.
     */
    public static final String CH = "read_aloud";
    /**
     * Actions dispatched by onStartCommand; the notification buttons send PREV, PLAY or PAUSE,
     * NEXT, STOP and MARK through pi().
     */
    public static final String START  = "work.stanton.mcheyne.tts.START";
    public static final String TOGGLE = "work.stanton.mcheyne.tts.TOGGLE";
    public static final String PLAY   = "work.stanton.mcheyne.tts.PLAY";
    public static final String PAUSE  = "work.stanton.mcheyne.tts.PAUSE";
    public static final String NEXT   = "work.stanton.mcheyne.tts.NEXT";
    public static final String PREV   = "work.stanton.mcheyne.tts.PREV";
    public static final String STOP   = "work.stanton.mcheyne.tts.STOP";
    public static final String JUMP   = "work.stanton.mcheyne.tts.JUMP";
    public static final String MARK   = "work.stanton.mcheyne.tts.MARK";

    /** Live instance for UI queries (null when no service). */
    public static TtsService inst;

    /**
     * Active means a non-empty playlist that is playing or has not run past its end; onPlaylistEnd
     * sets index to items.size(), so a finished playlist kept only for a pending mark reports
     * inactive.
     */
    public static boolean isActive() {
        TtsService t = inst;
        return t != null && !t.items.isEmpty() && (t.playing || t.index < t.items.size());
    }
    public static boolean isPlaying() { TtsService t = inst; return t != null && t.playing; }

    /** Current target verse — falls back to the next item with a verse when
     *  the current one is a heading (its vid is 0). */
    public static int currentVid() {
        TtsService t = inst; if (t == null) return 0;
        Item it = t.current(); if (it == null) return 0;
        if (it.vid > 0) return it.vid;
        // Scans from the current index onward, so a chapter intro at index 3 reports the vid of
        // the first verse item after it; 0 when only headings remain.
        for (int i = t.index; i < t.items.size(); i++) if (t.items.get(i).vid > 0) return t.items.get(i).vid;
        return 0;
    }
    public static String currentRef() {
        TtsService t = inst; if (t == null) return ""; Item it = t.current(); return it != null ? it.ref : "";
    }
    public static String currentTitle() { TtsService t = inst; return t != null && t.title != null ? t.title : ""; }
    /**
     * Returns null rather than "" when no service is running, unlike currentRef and currentTitle.
     */
    public static String currentDate()  { TtsService t = inst; return t != null ? t.date : null; }
    /**
     * -1 is the same "no plan slot" sentinel used by the slot field and by onPlaylistEnd's mark
     * check.
     */
    public static int currentSlot()     { TtsService t = inst; return t != null ? t.slot : -1; }

    /**
     * segs travels as text via Bible.segsToString and is turned back into arrays with
     * Bible.parseSegs in onStartCommand. Because startForegroundService is used, the service must
     * call startForeground promptly, which onCreate and every onStartCommand do.
     */
    public static void start(Context ctx, String date, int slot, int[][] segs, String title, int fromVid) {
        ctx.startForegroundService(new Intent(ctx, TtsService.class).setAction(START)
                .putExtra("date", date).putExtra("slot", slot).putExtra("segs", Bible.segsToString(segs))
                .putExtra("title", title).putExtra("fromVid", fromVid));
    }

    /**
     * Unrecognised actions still refresh the foreground notification in onStartCommand and are
     * otherwise ignored.
     */
    public static void cmd(Context ctx, String action) {
        ctx.startForegroundService(new Intent(ctx, TtsService.class).setAction(action));
    }

    /**
     * Moves to the item whose vid equals fromVid and starts playing; ignored if nothing matches or
     * the playlist is empty.
     */
    public static void jump(Context ctx, int fromVid) {
        ctx.startForegroundService(new Intent(ctx, TtsService.class).setAction(JUMP).putExtra("fromVid", fromVid));
    }

    // --- playlist -------------------------------------------------------

    static class Item {
        /**
         * id doubles as the utterance id ("h" plus a counter for headings, "v" plus the verse id
         * for verses); vid is 0 for headings; ref is the text shown in the notification and
         * session.
         */
        final String id, text; final int vid; final String ref;
        Item(String i, String t, int v, String r) { id = i; text = t; vid = v; ref = r; }
    }
    /**
     * Speaking order; index points at the item being or about to be spoken, and equals
     * items.size() after a finish.
     */
    final List<Item> items = new ArrayList<>();
    int index = 0;

    // --- playback state -------------------------------------------------

    AudioManager audio;
    AudioFocusRequest focusReq;
    /**
     * pausedByFocus records a pause caused by focus loss, so only those pauses resume on
     * AUDIOFOCUS_GAIN.
     */
    boolean hasFocus, playing, pausedByFocus;

    TextToSpeech tts;
    /**
     * False until the engine's init callback reports success; commands before that set playing,
     * and the callback then calls speakCurrent.
     */
    boolean ttsReady;
    /**
     * Utterance id currently expected; callbacks for any other id, such as a flushed earlier item,
     * are ignored, and null means none is expected.
     */
    String speakingId;
    // Set while stopping so late utterance callbacks don't advance playback.
    boolean stopping;
    PowerManager.WakeLock wake;
    MediaSession session;
    /**
     * TTS, media-session, focus and toast work is posted to this handler so playlist state is
     * changed on the main thread.
     */
    final Handler main = new Handler(Looper.getMainLooper());

    // Current passage context
    String date, title; int slot = -1; int[][] segs; int trans;

    // Pending mark-as-read when the "ttsDone" preference is "ask"
    public String pendingMarkDate; public int pendingMarkSlot = -1; public String pendingMarkTitle;
    // Stops the service a while after a finish that waits for a mark; play() cancels it.
    final Runnable finishedStop = () -> { if (!playing) stopAll(); };

    // --- service lifecycle ---------------------------------------------

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        // Published first so the static accessors can see this instance during the rest of setup.
        inst = this;
        audio = getSystemService(AudioManager.class);
        wake = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mcheyne:tts");
        // Not reference-counted, so one release frees the lock however many times it was acquired;
        // holdWake also checks isHeld.
        wake.setReferenceCounted(false);
        channel();
        // Media session — gives remote/earbud buttons + lock-screen controls.
        session = new MediaSession(this, "mcheyne");
        // Each callback is posted rather than run inline, keeping playlist changes on the main
        // looper.
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { main.post(() -> play()); }
            @Override public void onPause() { main.post(() -> pause()); }
            @Override public void onStop() { main.post(() -> stopAll()); }
            @Override public void onSkipToNext() { main.post(() -> skip(1)); }
            @Override public void onSkipToPrevious() { main.post(() -> skip(-1)); }
        });
        session.setActive(true);
        // Satisfies the startForegroundService deadline before the engine, which initialises
        // asynchronously, is ready.
        startForegroundCompat(buildNotification("Ready to read", "", false));
        // Engine — the device's default engine.
        tts = new TextToSpeech(this, status -> {
            ttsReady = (status == TextToSpeech.SUCCESS);
            // Without an engine the whole service shuts down; commands that arrive later find
            // ttsReady false and speak nothing.
            if (!ttsReady) { toast("Text-to-speech isn't available on this phone"); stopAll(); return; }
            applyVoice();
            tts.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            // Both onError variants are treated as completion, so a failing item is skipped
            // instead of stalling the playlist; onStop is ignored because pause and stopAll manage
            // state themselves.
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String id) { main.post(() -> onUttStart(id)); }
                @Override public void onDone(String id) { main.post(() -> onUttDone(id)); }
                @Override public void onError(String id) { main.post(() -> onUttDone(id)); }
                @Override public void onError(String id, int code) { main.post(() -> onUttDone(id)); }
                @Override public void onStop(String id, boolean interrupted) {}
            });
            // Engine became ready AFTER a command: start now if we should be playing.
            if (!items.isEmpty() && playing) speakCurrent();
        });
    }

    /**
     * Every branch returns START_NOT_STICKY, so the service is not recreated with a null intent
     * after the system kills it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start (even ignored actions) re-asserts the foreground promise.
        startForegroundCompat(buildNotification(title == null ? "Read aloud" : title, currentRef(), playing));
        // A null intent carries no action, so only the notification refresh above takes effect.
        if (intent == null) return START_NOT_STICKY;
        String a = intent.getAction();
        if (START.equals(a)) {
            date = intent.getStringExtra("date");
            slot = intent.getIntExtra("slot", -1);
            title = intent.getStringExtra("title");
            String s = intent.getStringExtra("segs");
            // When the segs extra is missing the previous segs remain, and the playlist is rebuilt
            // from them.
            if (s != null) segs = Bible.parseSegs(s);
            trans = Prefs.trans(this);
            // A new passage drops any mark still waiting from the previous one by clearing its
            // date and slot.
            pendingMarkDate = null; pendingMarkSlot = -1;
            buildPlaylist();
            int from = intent.getIntExtra("fromVid", 0);
            index = 0;
            // Picks the first item with that verse id; headings have vid 0, so starting from a
            // verse skips the intro and headings before it. With no match or fromVid 0, index
            // stays 0.
            if (from > 0) for (int i = 0; i < items.size(); i++) if (items.get(i).vid == from) { index = i; break; }
            // An empty playlist (null segs, or no verses in the chosen translation) ends the
            // service at once.
            if (items.isEmpty()) { toast("Nothing to read in this passage"); stopAll(); return START_NOT_STICKY; }
            play();
        } else if (TOGGLE.equals(a)) { if (playing) pause(); else play(); }
        else if (PLAY.equals(a))  play();
        else if (PAUSE.equals(a)) pause();
        else if (NEXT.equals(a))  skip(1);
        else if (PREV.equals(a))  skip(-1);
        else if (STOP.equals(a))  stopAll();
        else if (JUMP.equals(a)) {
            int from = intent.getIntExtra("fromVid", 0);
            // Only a matching verse changes index, and it starts playback even if the service was
            // paused.
            if (from > 0 && !items.isEmpty()) for (int i = 0; i < items.size(); i++) if (items.get(i).vid == from) { index = i; play(); break; }
        } else if (MARK.equals(a)) { markPending(); notifyState(); }
        return START_NOT_STICKY;
    }

    // --- playlist ---------------------------------------------------------

    void buildPlaylist() {
        // Rebuilds from scratch; null segs leaves the playlist empty, which callers treat as
        // nothing to read.
        items.clear();
        if (segs == null) return;
        Bible b = Bible.get(this);
        boolean vnums = Prefs.b(this, "ttsVerseNums");
        boolean heads = Prefs.b(this, "ttsChapterHeads");
        int lastBook = -1, lastCh = -1, n = 0;
        // Each segment is a start and end verse id; the book is taken from the start only, while
        // chapters may run from c1 to c2.
        for (int[] s : segs) {
            int bk = Bible.book(s[0]);
            int c1 = Bible.chap(s[0]), c2 = Bible.chap(s[1]);
            for (int c = c1; c <= c2; c++) {
                // Verse ids are rebuilt as book*1000000 + chapter*1000 + verse, e.g. book 2
                // chapter 5 gives base 2005000. Inner chapters span verses 1 to 999; only the
                // first and last chapters use the segment's own verse bounds.
                int base = bk * 1000000 + c * 1000;
                int st = base + (c == c1 ? Bible.vnum(s[0]) : 1);
                int en = base + (c == c2 ? Bible.vnum(s[1]) : 999);
                List<Bible.Verse> vv = b.range(trans, st, en);
                // A chapter with no verses in this translation adds nothing and leaves lastBook
                // and lastCh unchanged.
                if (vv.isEmpty()) continue;
                // False when a later segment continues the same chapter, so its intro is not
                // repeated.
                boolean newChap = bk != lastBook || c != lastCh;
                lastBook = bk; lastCh = c;
                boolean intro = false;
                if (heads && newChap) {
                    // n is a running counter, giving each heading a unique utterance id within
                    // this playlist; the intro gets vid 0 and a book-and-chapter ref.
                    items.add(new Item("h" + (++n),
                            Speak.chapterIntro(b.bookNames[bk], c, Bible.vnum(vv.get(0).id)),
                            0, b.bookNames[bk] + " " + c));
                    intro = true;
                }
                boolean first = true;
                for (Bible.Verse v : vv) {
                    // Headings before the first verse of this range.
                    if (heads && first) {
                        // Headings found in the first verse's text become separate vid-0 items,
                        // each ended with a period.
                        for (String h : Speak.headings(v.text)) items.add(new Item("h" + (++n), h + ".", 0, b.ref(v.id)));
                    }
                    // newChap and intro are true only for a chapter's first verse and are cleared
                    // right after, so Speak can shape that verse differently.
                    String t = Speak.verse(v.text, v.id, vnums, newChap, intro);
                    newChap = false; first = false;
                    // Verses whose spoken text is empty are dropped, so not every verse id in
                    // range has an item.
                    if (!t.isEmpty()) items.add(new Item("v" + v.id, t, v.id, b.ref(v.id)));
                }
            }
        }
    }

    // --- controls ----------------------------------------------------------

    void play() {
        if (items.isEmpty()) return;
        // A finished playlist has index == items.size(), so playing again restarts from the top.
        if (index >= items.size()) index = 0;
        // On refusal, playing, the wake lock and the session are left unchanged.
        if (!requestFocus()) { toast("Can't play right now — audio is in use"); return; }
        playing = true;
        stopping = false;
        // Cancels the delayed stop armed by onPlaylistEnd, so replaying a finished passage keeps
        // the service alive.
        main.removeCallbacks(finishedStop);
        holdWake(true);
        // If the engine is still initialising, its ready callback speaks the current item instead.
        if (ttsReady) speakCurrent();
        updateSession();
        notifyState();
    }

    void pause() {
        playing = false;
        // stop() cuts off the current utterance; clearing speakingId turns its late callbacks into
        // no-ops, so index stays put and play() restarts that item from its beginning.
        if (tts != null && ttsReady) tts.stop();
        speakingId = null;
        holdWake(false);
        updateSession();
        notifyState();
    }

    /**
     * Moving back from 0 clamps to 0 and repeats it; moving past the last item runs onPlaylistEnd,
     * which can mark the reading and auto-continue.
     */
    void skip(int d) {
        if (items.isEmpty()) return;
        int i = index + d;
        if (i < 0) i = 0;
        if (i >= items.size()) { onPlaylistEnd(); return; }
        index = i;
        // While paused only the cursor moves, and the UI and session are told directly.
        if (playing) speakCurrent(); else { updateSession(); notifyState(); }
    }

    void speakCurrent() {
        if (!ttsReady || tts == null || !playing) return;
        Item it = current();
        if (it == null) { onPlaylistEnd(); return; }
        // Re-applied for each item, so rate, pitch and voice changes take effect at the next
        // verse.
        applyVoice();
        speakingId = it.id;
        Bundle ttsParams = new Bundle();
        ttsParams.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, it.id);
        // QUEUE_FLUSH drops anything queued, so one utterance is pending at a time. A rejected
        // speak() brings no callback, so after 50 ms onUttDone advances, but only if this item is
        // still expected and playback continues.
        if (tts.speak(it.text, TextToSpeech.QUEUE_FLUSH, ttsParams, it.id) != TextToSpeech.SUCCESS) {
            main.postDelayed(() -> {
                if (playing && it.id.equals(speakingId)) onUttDone(it.id);
            }, 50);
        }
        updateSession();
        startForegroundCompat(buildNotification(title == null ? "Read aloud" : title, it.ref, true));
    }

    /**
     * Null for an index out of range, including the past-the-end value left by a finish.
     */
    Item current() { return index >= 0 && index < items.size() ? items.get(index) : null; }

    void onUttStart(String id) {
        // Ignores starts from utterances that have since been replaced.
        if (!id.equals(speakingId)) return;
        notifyState();
        startForegroundCompat(buildNotification(title == null ? "Read aloud" : title, currentRef(), playing));
    }

    void onUttDone(String id) {
        if (!id.equals(speakingId)) return;
        // stopping blocks advancement by callbacks posted just before stopAll ran.
        if (!playing || stopping) return;
        speakingId = null;
        if (index + 1 < items.size()) { index++; speakCurrent(); }
        else onPlaylistEnd();
    }

    void onPlaylistEnd() {
        // Copies the finished passage before auto-continue overwrites slot, title and segs.
        String readDate = date; int readSlot = slot; String t = title;
        // Mark-as-read handling for the passage just finished.
        String ask = Prefs.ttsDone(this);
        // Only plan readings with a date and slot >= 0 are marked. A ttsDone of "always" marks
        // now, "ask" stores a pending mark, and any other value does neither.
        if (readSlot >= 0 && readDate != null) {
            if ("always".equals(ask)) markDone(readDate, readSlot);
            else if ("ask".equals(ask)) {
                pendingMarkDate = readDate; pendingMarkSlot = readSlot; pendingMarkTitle = t;
            }
        }
        // Auto-continue to the next reading of the day.
        if (readSlot >= 0 && readDate != null && Prefs.b(this, "ttsAutoContinue")) {
            // Picks the reading on the same date whose slot is readSlot + 1; finishing slot 1
            // continues with slot 2, while the last slot finds nothing. date is kept, so a later
            // mark targets the same day.
            List<Bible.Reading> day = Bible.get(this).plan(Plan.day(Plan.parse(readDate)));
            Bible.Reading next = null;
            for (Bible.Reading rd : day) if (rd.slot == readSlot + 1) next = rd;
            if (next != null) {
                slot = next.slot; title = next.label; segs = next.segs;
                trans = Prefs.trans(this);
                buildPlaylist(); index = 0;
                // An empty next playlist falls through to the finish path below.
                if (!items.isEmpty()) { speakCurrent(); notifyState(); return; }
            }
        }
        // Nothing more to read. Without a pending mark, stop now. With one,
        // keep a "Finished … / Mark as read?" notification for 2 minutes,
        // then stop unless playback was restarted.
        playing = false; index = items.size();
        // index was just set past the end, so isActive reports false and the next play() restarts
        // from the top.
        holdWake(false);
        updateSession(); notifyState();
        if (pendingMarkSlot >= 0) {
            startForegroundCompat(buildNotification("Finished " + (t == null ? "reading" : t), "Mark as read?", false));
            main.postDelayed(finishedStop, 2 * 60 * 1000L);
        } else stopAll();
    }

    /** Mark the last-finished passage read (notification action or in-app). */
    public void markPending() {
        // Marks only when both date and slot are set, then clears all three fields either way, so
        // a repeated MARK does nothing.
        if (pendingMarkDate != null && pendingMarkSlot >= 0) markDone(pendingMarkDate, pendingMarkSlot);
        pendingMarkDate = null; pendingMarkSlot = -1; pendingMarkTitle = null;
    }

    void markDone(String date, int slot) {
        // Persists the done flag, then calls Reminder.refresh with this context.
        UserDb.get(this).setDone(date, slot, true);
        Reminder.refresh(this, true);
    }

    void stopAll() {
        // Set first so utterance callbacks already queued on main cannot start the next item.
        stopping = true;
        playing = false; speakingId = null;
        if (tts != null && ttsReady) { try { tts.stop(); } catch (Exception e) {} }
        abandonFocus();
        holdWake(false);
        // Clearing the passage before notifyState makes the broadcast report inactive, vid 0 and
        // an empty ref.
        items.clear(); index = 0; date = null; slot = -1; title = null; segs = null;
        notifyState();
        // stopSelf leads to onDestroy, which shuts the engine down and releases the session.
        try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Exception e) {}
        getSystemService(NotificationManager.class).cancel(NID);
        stopSelf();
    }

    // --- voice -------------------------------------------------------------

    void applyVoice() {
        if (tts == null || !ttsReady) return;
        tts.setSpeechRate(Prefs.ttsRate(this));
        tts.setPitch(Prefs.ttsPitch(this));
        String v = Prefs.ttsVoice(this);
        if (!v.isEmpty()) {
            try {
                // A saved voice name must match exactly; when found, setVoice is used and the
                // language fallback is skipped.
                for (Voice vv : tts.getVoices()) if (vv.getName().equals(v)) { tts.setVoice(vv); return; }
            } catch (Exception e) {}
        }
        // With no saved or matching voice, US English is tried, then the device locale if the data
        // is missing or unsupported.
        int r = tts.setLanguage(Locale.US);
        if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED)
            tts.setLanguage(Locale.getDefault());
    }

    public static List<Voice> listVoices(TextToSpeech t) {
        // Installed voices only, English first, each group sorted by label.
        List<Voice> en = new ArrayList<>(), other = new ArrayList<>();
        try {
            for (Voice v : t.getVoices()) {
                // Voices flagged not-installed are skipped; if getVoices throws, only the voices
                // collected so far are returned.
                if (v.getFeatures() != null && v.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)) continue;
                Locale lc = v.getLocale();
                if (lc != null && "en".equals(lc.getLanguage())) en.add(v); else other.add(v);
            }
        } catch (Exception e) {}
        Comparator<Voice> byLabel = (a, b) -> voiceLabel(a).compareToIgnoreCase(voiceLabel(b));
        // The English block comes first and the others follow, each sorted case-insensitively by
        // its label.
        en.sort(byLabel); other.sort(byLabel); en.addAll(other);
        return en;
    }

    /** "English (United States) · name (High quality, needs network)" style label. */
    public static String voiceLabel(Voice v) {
        Locale lc = v.getLocale();
        String country = lc == null ? "" : lc.getDisplayName(Locale.US);
        // Keep only the part of the voice name after '#', if any.
        String name = v.getName();
        int hash = name.indexOf('#');
        // Only a '#' strictly inside the name splits it, e.g. "xx#a_b-c" becomes "a b c"; a
        // leading or trailing '#' keeps the whole name.
        if (hash > 0 && hash < name.length() - 1) name = name.substring(hash + 1);
        name = name.replace('-', ' ').replace('_', ' ');
        // Qualities between low and high get no quality tag.
        String q = v.getQuality() >= Voice.QUALITY_HIGH ? "High quality"
                : v.getQuality() <= Voice.QUALITY_LOW ? "Low quality" : null;
        String net = v.getFeatures() != null && v.isNetworkConnectionRequired() ? "needs network" : null;
        String tags = "";
        if (q != null || net != null) {
            // Both tags give " (High quality, needs network)"; only the network tag gives " (needs
            // network)".
            tags = " (" + (q != null ? q : "") + (q != null && net != null ? ", " : "") + (net != null ? net : "") + ")";
        }
        // A voice without a locale shows just its cleaned name.
        return (country.isEmpty() ? name : country + " · " + name) + tags;
    }

    // --- audio focus ---------------------------------------------------------

    boolean requestFocus() {
        // Focus already held is reused, so no second request or listener is made.
        if (hasFocus) return true;
        AudioAttributes aa = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
        // Changes are delivered on main; delayed gain is refused, so the request succeeds now or
        // fails.
        focusReq = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(aa)
                .setOnAudioFocusChangeListener(this, main)
                .setAcceptsDelayedFocusGain(false).build();
        hasFocus = audio.requestAudioFocus(focusReq) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        return hasFocus;
    }

    void abandonFocus() {
        if (!hasFocus) return;
        try { if (focusReq != null) audio.abandonAudioFocusRequest(focusReq); } catch (Exception e) {}
        hasFocus = false;
    }

    @Override public void onAudioFocusChange(int change) {
        switch (change) {
            case AudioManager.AUDIOFOCUS_GAIN:
                hasFocus = true;
                // Only a pause caused by focus loss resumes; a pause the user chose stays paused.
                if (pausedByFocus) { pausedByFocus = false; play(); }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            // Ducking is not used; speech pauses for both transient losses.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (playing) { pausedByFocus = true; pause(); }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                if (playing) { pausedByFocus = true; pause(); }
                // Permanent loss clears hasFocus, so the next play() asks for focus again.
                hasFocus = false;
                break;
        }
    }

    void holdWake(boolean on) {
        try {
            // isHeld checks keep acquire and release from repeating.
            if (on) { if (!wake.isHeld()) wake.acquire(); }
            else if (wake.isHeld()) wake.release();
        } catch (Exception e) {}
    }

    // --- session state, broadcast, notification ------------------------------

    void updateSession() {
        if (session == null) return;
        Item it = current();
        // The item's ref fills both artist and subtitle, so lock screens show it whichever field
        // they read.
        MediaMetadata md = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title == null ? "Read aloud" : title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, it == null ? "" : it.ref)
                .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, it == null ? "" : it.ref)
                .build();
        session.setMetadata(md);
        // A kept but finished playlist reports paused; only an empty one reports stopped.
        int state = playing ? PlaybackState.STATE_PLAYING
                : (items.isEmpty() ? PlaybackState.STATE_STOPPED : PlaybackState.STATE_PAUSED);
        session.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                        | PlaybackState.ACTION_SKIP_TO_NEXT
                        | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_STOP)
                .setState(state, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f).build());
    }

    void notifyState() {
        // setPackage limits delivery to receivers in this app.
        Intent b = new Intent(ACTION).setPackage(getPackageName());
        b.putExtra("playing", playing);
        // Here "active" only means a non-empty playlist, unlike isActive, which also checks index.
        b.putExtra("active", !items.isEmpty());
        b.putExtra("vid", currentVid());
        b.putExtra("ref", currentRef());
        b.putExtra("title", title);
        b.putExtra("date", date);
        b.putExtra("slot", slot);
        b.putExtra("pendingDate", pendingMarkDate);
        b.putExtra("pendingSlot", pendingMarkSlot);
        b.putExtra("pendingTitle", pendingMarkTitle);
        sendBroadcast(b);
    }

    void channel() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Created only when absent, so settings the user later changes on the channel are kept.
        if (nm.getNotificationChannel(CH) == null) {
            NotificationChannel c = new NotificationChannel(CH, "Read aloud", NotificationManager.IMPORTANCE_LOW);
            c.setDescription("Now-reading controls while a passage is being spoken");
            c.setSound(null, null);
            nm.createNotificationChannel(c);
        }
    }

    Notification buildNotification(String head, String line, boolean playing) {
        // Tapping opens the reader on this passage, focused at the current verse; SINGLE_TOP with
        // CLEAR_TOP reuses an existing reader.
        Intent open = new Intent(this, ReaderActivity.class)
                .putExtra("date", date).putExtra("slot", slot)
                .putExtra("segs", segs == null ? null : Bible.segsToString(segs))
                .putExtra("title", title).putExtra("focus", currentVid())
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A fixed request code with FLAG_UPDATE_CURRENT keeps one PendingIntent whose extras each
        // rebuild replaces.
        PendingIntent pOpen = PendingIntent.getActivity(this, 20, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = new Notification.Builder(this, CH);
        // Ongoing only while playing, so a paused or finished notification can be dismissed.
        b.setSmallIcon(R.drawable.ic_notif).setColor(0xFF8B2E2E)
         .setContentTitle(head == null ? "Read aloud" : head)
         .setContentText(line == null ? "" : line)
         .setContentIntent(pOpen)
         .setOngoing(playing).setOnlyAlertOnce(true).setShowWhen(false)
         .setCategory(Notification.CATEGORY_TRANSPORT)
         .setVisibility(Notification.VISIBILITY_PUBLIC); // lock-screen controls
        b.addAction(R.drawable.ic_media_skip_prev, "Previous verse", pi(PREV, 21));
        // Play and Pause fill the same position, so action 1 is always the toggle.
        if (playing) b.addAction(R.drawable.ic_media_pause, "Pause", pi(PAUSE, 22));
        else b.addAction(R.drawable.ic_media_play, "Play", pi(PLAY, 22));
        b.addAction(R.drawable.ic_media_skip_next, "Next verse", pi(NEXT, 23));
        b.addAction(R.drawable.ic_media_stop, "Stop", pi(STOP, 24));
        // Added last only while a mark is pending, which keeps it out of the compact view below.
        if (pendingMarkSlot >= 0) b.addAction(R.drawable.ic_check, "Mark as read", pi(MARK, 25));
        // Compact view shows Previous, Play or Pause, and Next.
        b.setStyle(new Notification.MediaStyle()
                .setMediaSession(session.getSessionToken())
                .setShowActionsInCompactView(0, 1, 2));
        return b.build();
    }

    /**
     * Each button has its own request code and action, so each gets its own PendingIntent.
     */
    PendingIntent pi(String action, int req) {
        return PendingIntent.getService(this, req,
                new Intent(this, TtsService.class).setAction(action),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    void startForegroundCompat(Notification n) {
        // The media-playback type declares the kind of foreground work this service does.
        startForeground(NID, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    }

    /**
     * Posted to main, so it may be called from the engine's callback thread.
     */
    void toast(String s) { main.post(() -> Toast.makeText(this, s, Toast.LENGTH_LONG).show()); }

    @Override public void onDestroy() {
        stopping = true;
        playing = false;
        // Removes any armed finishedStop so it cannot run after destruction.
        main.removeCallbacks(finishedStop);
        if (tts != null) { try { tts.stop(); tts.shutdown(); } catch (Exception e) {} tts = null; }
        abandonFocus();
        holdWake(false);
        if (session != null) { session.setActive(false); session.release(); session = null; }
        // Cleared only if no newer instance has replaced it.
        if (inst == this) inst = null;
        super.onDestroy();
    }
}
