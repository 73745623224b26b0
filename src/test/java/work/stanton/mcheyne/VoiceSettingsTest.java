/*
 * Drives the Read aloud part of settings with Robolectric's text-to-speech shadow as the engine.
 * Three voices are registered, and the Voice row opens its list once the test reports the engine
 * ready. A pick is stored by the voice's name. The seek bars are found by the label before them
 * and dragged through their listener, and then the sample row speaks with the chosen voice.
 */
package work.stanton.mcheyne;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static work.stanton.mcheyne.MainActivityTest.find;
import static work.stanton.mcheyne.SettingsActivityTest.row;

import android.app.AlertDialog;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Settings' Read aloud section: voice, speed, pitch and the sample, with the test as the engine. */
public class VoiceSettingsTest extends AppTest {

    /** The seek bar that follows the label starting with name. */
    SeekBar bar(SettingsActivity a, String name) {
        ViewGroup page = a.page;
        // The bar is taken to be the page's next child after its label; if no label matches, the
        // result is null.
        for (int i = 0; i < page.getChildCount(); i++)
            if (page.getChildAt(i) instanceof TextView t && t.getText().toString().startsWith(name))
                return (SeekBar) page.getChildAt(i + 1);
        return null;
    }

    /** A drag to p, as the user makes it. */
    void drag(SeekBar b, int p) {
        SeekBar.OnSeekBarChangeListener l = shadowOf(b).getOnSeekBarChangeListener();
        // Mirrors a touch: the progress is set, the listener hears a user change, and then the
        // stop of tracking ends the drag.
        b.setProgress(p); l.onProgressChanged(b, p, true); l.onStopTrackingTouch(b);
    }

    @Test public void chooseVoiceSpeedPitchAndHearSample() {
        Voice de = new Voice("de-de-x-deb-local", Locale.GERMANY, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, Set.of());
        Voice gb = new Voice("en-gb#brian", Locale.UK, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, true, Set.of());
        // This voice carries the not-installed feature, so the list must leave it out.
        Voice absent = new Voice("en-us-x-sfg-network", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, true,
                Set.of(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED));
        ShadowTextToSpeech.addVoice(de); ShadowTextToSpeech.addVoice(gb); ShadowTextToSpeech.addVoice(absent);
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        row(a, "Voice");
        // The engine gets ready.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Installed voices only, English first.
        assertArrayEquals(new CharSequence[] {"Default English voice",
                "English (United Kingdom) · brian (High quality, needs network)",
                "German (Germany) · de de x deb local"}, shadowOf(d).getItems());
        SettingsActivityTest.choose("English (United Kingdom) · brian (High quality, needs network)");
        assertEquals("en-gb#brian", Prefs.ttsVoice(app));
        // The row then shows the chosen voice's label.
        assertNotNull(find(a.getWindow().getDecorView(), "English (United Kingdom) · brian (High quality, needs network)"));

        drag(bar(a, "Speed"), 100);
        drag(bar(a, "Pitch"), 25);
        // The asserts fit 0.5 + p/100 for both bars: a progress of 100 gives 1.5 and 25 gives
        // 0.75.
        assertEquals(1.5f, Prefs.ttsRate(app), 0.001f);
        assertEquals(0.75f, Prefs.ttsPitch(app), 0.001f);

        row(a, "Play a sample");
        ShadowTextToSpeech e = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("The Lord is my shepherd; I shall not want.", e.getLastSpokenText());
        // The sample is spoken with the voice picked earlier rather than the engine's default.
        assertEquals(gb, e.getCurrentVoice());
    }
}
