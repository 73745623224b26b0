package work.stanton.mcheyne;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Read aloud: the reader's controls, the service and the engine, with the test as the engine. */
public class ReadAloudTest extends AppTest {
    ServiceController<TtsService> svc;
    UtteranceProgressListener engine;

    /** The system's part: each service intent the app started reaches the one running service. */
    void deliver() {
        Intent in;
        while ((in = shadowOf(app).getNextStartedService()) != null) {
            // A service that stopped itself is gone; the next intent starts a new one.
            if (svc != null && shadowOf(svc.get()).isStoppedBySelf()) { svc.destroy(); svc = null; }
            boolean fresh = svc == null;
            if (fresh) svc = Robolectric.buildService(TtsService.class, in).create();
            // Later intents reach the same running service.
            svc.get().onStartCommand(in, 0, 1);
            if (fresh) {
                // The engine gets ready after the first command, as a real one does.
                ShadowTextToSpeech e = shadowOf(svc.get().tts);
                e.getOnInitListener().onInit(TextToSpeech.SUCCESS);
                // The stand-in engine would finish each utterance at once; the test does it instead.
                engine = e.getUtteranceProgressListener();
                svc.get().tts.setOnUtteranceProgressListener(null);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    String spoken() { return shadowOf(svc.get().tts).getLastSpokenText(); }

    /** The engine starts saying the current utterance. */
    void started() { engine.onStart(svc.get().speakingId); shadowOf(Looper.getMainLooper()).idle(); }

    /** The engine finishes the current utterance. */
    void done() { engine.onDone(svc.get().speakingId); shadowOf(Looper.getMainLooper()).idle(); }

    void start(String date, int slot, int fromVid) {
        Bible.Reading r = Bible.get(app).plan(Plan.day(Plan.parse(date))).get(slot);
        TtsService.start(app, date, slot, r.segs, r.label, fromVid);
        deliver();
    }

    void cmd(String action) { TtsService.cmd(app, action); deliver(); }

    void press(ReaderActivity a, String desc) { MainActivityTest.click(a, desc); deliver(); }

    /** The text under the reader's spoken-verse highlight. */
    String lit(ReaderActivity a) {
        Object[] h = a.ren.highlighted.get(0);
        Spanned s = (Spanned) ((TextView) h[0]).getText();
        return s.subSequence(s.getSpanStart(h[1]), s.getSpanEnd(h[1])).toString();
    }

    @Test public void listenFromTheReader() {
        // Acts 1, the day's last reading, so its end does not continue to another.
        Intent i = new Intent(app, ReaderActivity.class).putExtra("date", "2026-01-01").putExtra("slot", 3);
        ReaderActivity a = Robolectric.buildActivity(ReaderActivity.class, i).setup().get();
        View bar = a.player;
        assertEquals(View.GONE, bar.getVisibility());

        press(a, "Read aloud");
        assertEquals("Acts, chapter 1.", spoken());
        assertEquals(View.VISIBLE, bar.getVisibility());
        done(); started();
        assertTrue(lit(a).contains("The former treatise"));

        press(a, "Next verse"); started();
        assertTrue(spoken().startsWith("Until the day"));
        assertTrue(lit(a).contains("Until the day"));
        press(a, "Previous verse"); started();
        assertTrue(lit(a).contains("The former treatise"));

        // The top button pauses and resumes this listen.
        press(a, "Pause");
        assertFalse(TtsService.isPlaying());
        assertEquals("Play", a.btnPlay.getContentDescription());
        shadowOf(svc.get().tts).clearLastSpokenText();
        press(a, "Read aloud");
        assertTrue(spoken().startsWith("The former treatise"));

        press(a, "Stop");
        assertEquals(View.GONE, bar.getVisibility());

        // A new listen read to the end asks whether to mark the reading read.
        press(a, "Read aloud");
        for (int k = 0; k < 27; k++) done();    // the heading and 26 verses
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Mark as read?", shadowOf(d).getTitle());
        ReaderActivityTest.press(d, AlertDialog.BUTTON_POSITIVE);
        assertTrue(UserDb.get(app).done("2026-01-01")[3]);
    }

    String text(int vid) {
        for (TtsService.Item it : svc.get().items) if (it.vid == vid) return it.text;
        return null;
    }

    @Test public void playlistSpeaksHeadingsAndVerseNumbersAsSet() {
        // Psalms 23-24 by default: chapters and each psalm's title spoken, verse numbers not.
        start("2026-04-15", 1, 0);
        assertEquals("Psalms, chapter 23.", svc.get().items.get(0).text);
        assertTrue(svc.get().items.get(1).text.startsWith("A Psalm of David."));
        assertEquals("The LORD is my shepherd; I shall not want.", text(19023001));
        assertEquals("Psalms, chapter 24.", svc.get().items.get(8).text);

        // Without headings a chapter's first verse carries the chapter.
        Prefs.set(app, "ttsChapterHeads", false);
        Prefs.set(app, "ttsVerseNums", true);
        start("2026-04-15", 1, 0);
        assertEquals(16, svc.get().items.size());
        assertEquals("Chapter 23, verse 1. The LORD is my shepherd; I shall not want.", svc.get().items.get(0).text);
        assertTrue(text(19023002).startsWith("Verse 2. He maketh me"));
        assertTrue(text(19024001).startsWith("Chapter 24, verse 1. The earth"));
    }

    @Test public void skipsAndJumpsStayInTheReading() {
        Prefs.p(app).edit().putString("ttsDone", "off").apply();
        start("2026-01-01", 3, 0);
        cmd(TtsService.PREV);
        assertEquals(0, svc.get().index);
        assertEquals("Acts, chapter 1.", spoken());
        // Genesis 1:1 is not in Acts 1.
        TtsService.jump(app, 1001001); deliver();
        assertEquals(0, svc.get().index);
        TtsService.jump(app, 44001026); deliver();
        assertTrue(spoken().startsWith("And they gave forth their lots"));
        // Past the last verse the reading ends, unmarked.
        cmd(TtsService.NEXT);
        assertFalse(TtsService.isActive());
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
        assertFalse(UserDb.get(app).done("2026-01-01")[3]);
    }

    @Test public void finishedReadingAsksAndContinues() {
        start("2026-01-01", 0, 1001031);
        done();
        // Genesis 1 done: Matthew 1 follows and Genesis 1 waits to be marked.
        assertEquals("Matthew, chapter 1.", spoken());
        assertEquals(1, TtsService.currentSlot());
        assertEquals(0, svc.get().pendingMarkSlot);
        assertFalse(UserDb.get(app).done("2026-01-01")[0]);
        // The notification's "Mark as read".
        cmd(TtsService.MARK);
        assertTrue(UserDb.get(app).done("2026-01-01")[0]);

        // Without auto-continue, "always" marks at once and ends the listen.
        Prefs.set(app, "ttsAutoContinue", false);
        Prefs.p(app).edit().putString("ttsDone", "always").apply();
        start("2026-01-01", 1, 40001025);
        done();
        assertTrue(UserDb.get(app).done("2026-01-01")[1]);
        assertEquals(-1, svc.get().pendingMarkSlot);
        assertFalse(TtsService.isActive());

        // A reading finished with "ask" keeps its prompt for two minutes; a listen started
        // and paused in the meantime stays.
        Prefs.p(app).edit().putString("ttsDone", "ask").apply();
        start("2026-01-01", 3, 44001026);
        done();
        assertEquals(3, svc.get().pendingMarkSlot);
        start("2026-01-01", 2, 0);
        cmd(TtsService.PAUSE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertTrue(TtsService.isActive());
        // Nor does a stopped service's timer reach the next one's notification.
        start("2026-01-01", 3, 44001026);
        done();
        cmd(TtsService.STOP);
        start("2026-01-01", 2, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(TtsService.NID));
    }
}
