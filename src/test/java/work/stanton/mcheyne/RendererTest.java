package work.stanton.mcheyne;

import static org.junit.Assert.*;

import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class RendererTest extends AppTest {
    static final int V1 = 19023001, V2 = 19023002;
    Renderer r;
    LinearLayout host;

    /** Renders Psalm 23 with the given verse texts; returns the children's texts, "|" for a gap. */
    String render(Set<Integer> noted, Set<Integer> xrefs, String... xml) {
        r = new Renderer(app, Style.load(app), (v, l) -> {});
        r.setMarkers(noted, xrefs);
        host = new LinearLayout(app);
        r.begin(host);
        r.chapterHeader("Psalms", 23, true);
        List<Bible.Verse> vs = new ArrayList<>();
        for (int i = 0; i < xml.length; i++) { Bible.Verse v = new Bible.Verse(); v.id = V1 + i; v.text = xml[i]; vs.add(v); }
        r.verses(vs);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < host.getChildCount(); i++)
            b.append(i > 0 ? "/" : "").append(host.getChildAt(i) instanceof TextView t ? t.getText() : "|");
        return b.toString();
    }

    String render(String... xml) { return render(Set.of(), Set.of(), xml); }

    TextView tv(int i) { return (TextView) host.getChildAt(i); }

    <T> T[] spans(int i, Class<T> c) { Spanned s = (Spanned) tv(i).getText(); return s.getSpans(0, s.length(), c); }

    @Test public void blocksAndHeadings() {
        String v1 = "<d>A Psalm.</d><q1>The <sc>Lord</sc> is<q2>my shepherd.", v2 = "<h>Rest</h><p>He leads<b><m>me.";
        Prefs.set(app, "sectionHeads", true);
        assertEquals("PSALMS/23/A Psalm./The LORD is/my shepherd./Rest/2\u2009He leads/|/me.", render(v1, v2));
        // Small caps: the first letter full size, the rest at 80%.
        RelativeSizeSpan[] sc = spans(3, RelativeSizeSpan.class);
        assertEquals(3, sc.length);
        assertEquals(0.8f, sc[0].getSizeChange(), 0f);
        assertTrue(tv(4).getPaddingLeft() > tv(3).getPaddingLeft() && tv(3).getPaddingLeft() > 0);
        // Without section headings <h> goes but <d> stays; the p block now follows
        // another block, so it is indented, the m block is not.
        Prefs.set(app, "sectionHeads", false);
        assertEquals("PSALMS/23/A Psalm./The LORD is/my shepherd./2\u2009He leads/|/me.", render(v1, v2));
        assertEquals(1, spans(5, LeadingMarginSpan.class).length);
        assertEquals(0, spans(7, LeadingMarginSpan.class).length);
        // Text straight after a gap or a shown heading, within one verse, opens a new block.
        Prefs.set(app, "sectionHeads", true);
        assertEquals("PSALMS/23/a/|/b/H/c", render("a<b>b<h>H</h>c"));
    }

    @Test public void verseNumbers() {
        // With chapter headers the big number stands for verse 1's.
        assertEquals("PSALMS/23/a 2\u2009b", render("a", "b"));
        assertEquals(1, spans(2, Renderer.SupSpan.class).length);
        Prefs.set(app, "chapterHeads", false);
        assertEquals("1\u2009a 2\u2009b", render("a", "b"));
        Prefs.set(app, "verseNums", false);
        assertEquals("a b", render("a", "b"));
    }

    @Test public void markers() {
        Set<Integer> noted = Set.of(V1), xrefs = Set.of(V2);
        Prefs.set(app, "xrefs", true);
        assertEquals("PSALMS/23/\u2022\u2009a 2\u2020\u2009b", render(noted, xrefs, "a", "b"));
        assertEquals(3, spans(2, Renderer.SupSpan.class).length);
        Prefs.set(app, "noteMarkers", false);
        assertEquals("PSALMS/23/a 2\u2020\u2009b", render(noted, xrefs, "a", "b"));
        Prefs.set(app, "noteMarkers", true);
        Prefs.set(app, "xrefMarkers", false);
        assertEquals("PSALMS/23/\u2022\u2009a 2\u2009b", render(noted, xrefs, "a", "b"));
        // Daggers need the cross references on as well.
        Prefs.set(app, "xrefMarkers", true);
        Prefs.set(app, "xrefs", false);
        assertEquals("PSALMS/23/\u2022\u2009a 2\u2009b", render(noted, xrefs, "a", "b"));
    }

    @Test public void redAndItalics() {
        String v = "<r>Go <i>thou</i><q1>and live</r> now.";
        Prefs.set(app, "redLetter", true);
        assertEquals("PSALMS/23/Go thou/and live now.", render(v));
        Style st = Style.load(app);
        // The red run carries over into the poetry block.
        for (int[] c : new int[][]{{2, 7}, {3, 8}}) {
            ForegroundColorSpan[] red = spans(c[0], ForegroundColorSpan.class);
            assertEquals(1, red.length);
            assertEquals(st.red, red[0].getForegroundColor());
            assertEquals(c[1], ((Spanned) tv(c[0]).getText()).getSpanEnd(red[0]));
        }
        // A verse that opens red: its number stays out of the run.
        render(v, "<r>Go</r>");
        Spanned t = (Spanned) tv(3).getText();
        ForegroundColorSpan[] red = spans(3, ForegroundColorSpan.class);
        assertEquals("and live now. 2\u2009Go", t.toString());
        assertEquals(List.of(0, 16), List.of(t.getSpanStart(red[0]), t.getSpanStart(red[1])));
        render(v);
        TypefaceSpan[] it = spans(2, TypefaceSpan.class);
        assertEquals(1, it.length);
        assertEquals(st.ital, it[0].getTypeface());
        assertEquals(3, ((Spanned) tv(2).getText()).getSpanStart(it[0]));
        Prefs.set(app, "redLetter", false);
        Prefs.set(app, "italics", false);
        render(v);
        assertEquals(0, spans(2, ForegroundColorSpan.class).length + spans(3, ForegroundColorSpan.class).length);
        assertEquals(0, spans(2, TypefaceSpan.class).length);
    }

    @Test public void highlight() {
        Prefs.set(app, "sectionHeads", true);
        assertEquals("PSALMS/23/a/b/H/c 2\u2009d", render("<q1>a<q2>b<h>H</h><q1>c", "d"));
        // Verse 1 is split over three blocks, around a heading: each part lights up.
        r.highlight(V1, true);
        for (int i : new int[]{2, 3, 5}) {
            BackgroundColorSpan[] bg = spans(i, BackgroundColorSpan.class);
            assertEquals(1, bg.length);
            assertEquals(1, ((Spanned) tv(i).getText()).getSpanEnd(bg[0]));
        }
        // Only one verse at a time.
        r.highlight(V2, true);
        assertEquals(0, spans(2, BackgroundColorSpan.class).length);
        BackgroundColorSpan[] bg = spans(5, BackgroundColorSpan.class);
        assertEquals(1, bg.length);
        assertEquals(2, ((Spanned) tv(5).getText()).getSpanStart(bg[0]));
        r.highlight(V2, false);
        assertEquals(0, spans(5, BackgroundColorSpan.class).length);
        // A verse part ending in a space: its range ends where the trimmed block does.
        render("a <q1>b");
        r.highlight(V1, true);
        assertEquals(1, ((Spanned) tv(2).getText()).getSpanEnd(spans(2, BackgroundColorSpan.class)[0]));
    }

    @Test public void plain() {
        Style st = Style.load(app);
        Spanned s = (Spanned) Renderer.plain("<h>Rest</h><d>A Psalm.</d><q1>The <i>is</i><q2>mine", st, true);
        assertEquals("The is mine", s.toString());
        TypefaceSpan[] it = s.getSpans(0, s.length(), TypefaceSpan.class);
        assertEquals(1, it.length);
        assertEquals(4, s.getSpanStart(it[0]));
    }
}
