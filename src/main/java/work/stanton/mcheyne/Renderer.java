package work.stanton.mcheyne;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renders a chapter's tagged verse text into a {@link LinearLayout} of {@link TextView}s, one per
 * paragraph block, each holding a {@link SpannableStringBuilder} with verse spans for tap
 * hit-testing and targeted highlighting.
 *
 * <p>{@code <p>}, {@code <m>}, {@code <q1>}, {@code <q2>} start blocks, {@code <b>} adds a gap,
 * {@code <h>} is a section heading ({@code sectionHeads}), {@code <d>} a psalm superscription;
 * {@code <i>}/{@code <r>} carry across blocks. The markers shown at the start of a verse depend
 * on {@link #verseNums}, {@link #noteMarkers} and {@link #xrefMarkers}.
 */
public class Renderer {

    /** Callback for a tapped (or long-pressed) verse. */
    public interface OnVerse { void onVerse(int verseId, boolean longPress); }

    // Option flags read from Prefs at construction, so a rebuild reflects the active toggles.
    final boolean verseNums, chapterHeads, sectionHeads, noteMarkers, xrefMarkers, red, italics, justify;
    final boolean indent;
    final boolean tapOpens;
    final Context context;
    final Style style;
    final OnVerse callback;
    final float em; // text size in px, for the scaled spacing



    /** Marks a TextView's span range as belonging to {@code vid} (clipped per block). */
    public static class VerseSpan {
        /**
         * Not a style span, so it changes no drawing; it only marks a range for getSpans()
         * hit-testing.
         */
        public final int vid; VerseSpan(int v) { vid = v; } }
    /** Superscript span for verse numbers and note/cross-reference marks: shifted up, scaled and
     *  coloured, for both rendering and tap hit-testing. */
    static class SupSpan extends MetricAffectingSpan {
        final float mul; final int color; final Typeface tf;
        SupSpan(float mul, int color, Typeface tf) { this.mul = mul; this.color = color; this.tf = tf; }
        @Override public void updateMeasureState(TextPaint p) { apply(p); }
        @Override public void updateDrawState(TextPaint p) { apply(p); p.setColor(color); }
        void apply(TextPaint p) {
            // The shift is taken from the size before scaling: at 20 px text with mul 0.6 the mark
            // rises 7 px and draws at 12 px.
            float s = p.getTextSize(); p.baselineShift -= (int) (0.36f * s); p.setTextSize(s * mul);
            // Lining figures override the block's old-style figures, so verse numbers sit level.
            if (tf != null) p.setTypeface(tf); p.setFontFeatureSettings("lnum"); }
    }

    LinearLayout out;                       // current chapter sink
    SpannableStringBuilder cur;             // current block being built
    int curType;                            // current block's paragraph type (0 none, 1 p, 2 m, 3 q1, 4 q2)
    boolean firstPara = true;
    String headingMode;                     // "h" or "d" while inside a heading element
    final StringBuilder headingBuf = new StringBuilder();
    /**
     * Each entry is [TextView, BackgroundColorSpan].
     */
    final List<Object[]> highlighted = new ArrayList<>(); // active spans, to clear before a new one

    /** verse id -> [block TextView, spanStart, spanEnd) for targeted highlight. */
    public final Map<Integer, List<Object[]>> verseRanges = new HashMap<>();
    /** verse id -> the block TextView that holds its tap targets (first block the verse appears in). */
    public final Map<Integer, View> verseView = new HashMap<>();

    /** Verses with notes, and verses with cross-references (for the markers). */
    Set<Integer> noted = new HashSet<>();
    Set<Integer> xrefIds = new HashSet<>();

    public Renderer(Context ctx, Style style, OnVerse callback) {
        this.context = ctx; this.style = style; this.callback = callback;
        verseNums = Prefs.b(ctx, "verseNums");
        chapterHeads = Prefs.b(ctx, "chapterHeads");
        sectionHeads = Prefs.b(ctx, "sectionHeads");
        noteMarkers = Prefs.b(ctx, "noteMarkers");
        // Cross-reference marks need both the xrefs and the xrefMarkers toggles.
        xrefMarkers = Prefs.b(ctx, "xrefs") && Prefs.b(ctx, "xrefMarkers");
        red = Prefs.b(ctx, "redLetter"); italics = Prefs.b(ctx, "italics"); justify = Prefs.b(ctx, "justify");
        indent = Prefs.b(ctx, "indent"); tapOpens = Prefs.b(ctx, "tapOpens");
        // The sp size converted to px, for example 18 sp at scale 2 gives 36 px; all spacing below
        // is a multiple of it.
        em = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, style.size, ctx.getResources().getDisplayMetrics());
    }

    /** Marks which verses in this chapter carry footnotes/cross-references (drives the markers). */
    public void setMarkers(Set<Integer> noted, Set<Integer> xrefIds) { this.noted = noted; this.xrefIds = xrefIds; }

    /** Provide the vertical container the chapter's blocks are added to. */
    public void begin(LinearLayout host) { out = host; cur = null; curType = 0; firstPara = true; }

    /** Chapter header: optional uppercase title + a large accent chapter number. */
    public void chapterHeader(String title, int chapter, boolean showTitle) {
        // Any open block is emitted first so it lands above the header.
        flush();
        if (!chapterHeads) { // headers hidden: keep only a gap between chapters
            if (out.getChildCount() > 0) space(1.2f);
            // The next paragraph is treated as first even when only a gap is added.
            firstPara = true;
            return;
        }
        if (out.getChildCount() > 0) space(1.6f);
        if (showTitle) {
            TextView t = Ui.text(context, title.toUpperCase(), style.size * 0.72f, style.muted, style.semi);
            t.setLetterSpacing(0.18f); t.setGravity(Gravity.CENTER); out.addView(t, lp());
        }
        TextView num = Ui.text(context, String.valueOf(chapter), style.size * 2.3f, style.accent, style.reg);
        num.setGravity(Gravity.CENTER); num.setFontFeatureSettings("lnum");
        LinearLayout.LayoutParams lp = lp(); lp.bottomMargin = (int) (em * 0.5f);
        out.addView(num, lp); firstPara = true;
    }

    /** Whole-chapter render: all the chapter's verses in-stream (headings, paragraphs), then flush. */
    public void verses(List<Bible.Verse> verses) { for (Bible.Verse v : verses) verse(v); flush(); }

    void verse(Bible.Verse verse) {
        String xml = verse.text;
        Matcher tags = TAG.matcher(xml);
        // ital and redStart are the start offsets of open <i> and <r> runs, -1 when none is open.
        int cursor = 0, ital = -1, redStart = -1, smallCaps = 0;
        boolean openVerse = false;
        int verseStart = -1;
        while (true) {
            boolean more = tags.find();
            String text = xml.substring(cursor, more ? tags.start() : xml.length());
            if (!text.isEmpty()) {
                // headingMode outlives a single verse call, so heading text is collected until its
                // closing tag even across verses.
                if (headingMode != null) headingBuf.append(text);
                else {
                    // Verse content continues the current block; only start a block if none is
                    // open yet, as at a verse's start or after a gap or heading flushed it.
                    if (cur == null) startBlock(2);
                    if (!openVerse) {
                        sep();
                        verseStart = cur.length();
                        marker(verse.id); openVerse = true;
                        if (ital >= 0) ital = cur.length(); if (redStart >= 0) redStart = cur.length();   // runs start after the number
                    } else if (cur.length() == 0 || verseStart < 0) verseStart = cur.length();
                    if (smallCaps > 0) appendSmallCaps(text); else cur.append(text);
                }
            }
            if (!more) break;
            cursor = tags.end();
            // An empty first group means no slash, so this is an opening tag.
            boolean open = tags.group(1).isEmpty();
            String name = tags.group(2);
            switch (name) {
                case "p", "m", "q1", "q2", "b" -> {
                    // A break inside a verse wraps it: close this verse's span in the current
                    // block, start the next block, and reopen a fresh span there.
                    if (openVerse && cur != null && verseStart >= 0) { closeVerse(verse.id, verseStart); verseStart = -1; }
                    // Carry any open <i>/<r> into the new block so a phrase that
                    // straddles a paragraph boundary keeps its styling.
                    boolean keepItal = ital >= 0, keepRed = redStart >= 0;
                    // Close open runs against the old builder before startBlock() flushes it; the
                    // offsets refer to that builder.
                    if (ital >= 0 && cur != null) { applyItal(ital); ital = -1; }
                    if (redStart >= 0 && cur != null) { applyRed(redStart); redStart = -1; }
                    if (name.equals("b")) {
                        flush();                          // <b>: a gap, not a paragraph
                        space(0.6f);
                    } else {
                        // p = paragraph, m = continuation, q1/q2 = poetry lines (q2 indented
                        // further). startBlock() closes any prior block.
                        startBlock(name.equals("p") ? 1 : name.equals("m") ? 2 : name.equals("q1") ? 3 : 4);
                    }
                    // The verse reopens at offset 0 of the new block. After <b>, flush leaves cur
                    // null, so no range is reopened here.
                    if (openVerse && cur != null) verseStart = cur.length();
                    if (cur != null) { if (keepItal) ital = cur.length(); if (keepRed) redStart = cur.length(); }
                }
                case "h", "d" -> {
                    // <h> = section heading (suppressed when sectionHeads is off); <d> = a psalm
                    // superscription. The text is collected and emitted at the closing tag.
                    if (open) { headingMode = name; headingBuf.setLength(0); }
                    else {
                        // A shown heading flushes the block, so this verse's part in it is closed
                        // first; the text after the heading reopens a fresh span.
                        if (openVerse && cur != null && verseStart >= 0) { closeVerse(verse.id, verseStart); verseStart = -1; }
                        emitHeading(headingMode, headingBuf.toString()); headingMode = null; }
                }
                case "i" -> { if (cur == null) startBlock(2);
                              if (open) ital = cur.length(); else if (ital >= 0) { applyItal(ital); ital = -1; } }
                case "r" -> { if (cur == null) startBlock(2);
                              if (open) redStart = cur.length(); else if (redStart >= 0) { applyRed(redStart); redStart = -1; } }
                // A counter, so nested <sc> tags keep small caps on until the outermost one
                // closes.
                case "sc" -> smallCaps += open ? 1 : -1;   // small caps applied inline as text is added
                default -> { /* other tags are ignored */ }
            }
        }
        if (cur != null) {
            // Runs still open at the end of the verse are closed here, so <i>/<r> carry across
            // blocks but never across verses.
            if (ital >= 0) applyItal(ital); if (redStart >= 0) applyRed(redStart);
            if (openVerse && verseStart >= 0) closeVerse(verse.id, verseStart);
        }
    }

    void applyItal(int start) { if (italics && cur.length() > start) cur.setSpan(new TypefaceSpan(style.ital), start, cur.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); }
    void applyRed(int start) { if (red && cur.length() > start) cur.setSpan(new ForegroundColorSpan(style.red), start, cur.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); }

    /** Appends text as small caps: leading letter of each word full-size, the rest shrunk. */
    void appendSmallCaps(String text) {
        boolean atWord = true;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isLetter(c)) {
                // The first letter of each word stays full size; the rest are uppercased at 80%,
                // so "Lord" becomes "L" plus "ORD" shrunk.
                if (atWord) cur.append(Character.toUpperCase(c));
                else { int s = cur.length(); cur.append(Character.toUpperCase(c)); cur.setSpan(new RelativeSizeSpan(0.8f), s, s + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); }
                atWord = false;
            } else { cur.append(c); atWord = true; }
        }
    }

    /** Add one space before a verse within a block (never at the start). */
    void sep() {
        if (cur.length() > 0) { char last = cur.charAt(cur.length() - 1);
            // No extra space after an existing space, thin space or no-break space.
            if (last != ' ' && last != '\u2009' && last != '\u00A0') cur.append(' '); }
    }

    /** Superscript verse number and note/cross-reference marks at the start of a verse, followed
     *  by a thin space. Verse 1's number is left out when chapter headers are shown. */
    void marker(int verseId) {
        int v = Bible.vnum(verseId);
        // With chapter headers on, the large chapter number stands in for verse 1's number.
        CharSequence label = verseNums && (!chapterHeads || v != 1) ? String.valueOf(v) : "";
        boolean hasNote = noteMarkers && noted.contains(verseId);
        boolean hasXref = xrefMarkers && xrefIds.contains(verseId);
        // Nothing is appended, not even the thin space, when there is no label and no mark.
        if (label.length() == 0 && !hasNote && !hasXref) return;   // nothing to mark
        int s = cur.length();
        cur.append(label);
        if (label.length() > 0) cur.setSpan(new SupSpan(0.6f, style.muted, null), s, cur.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (hasNote) {                                                    // a small dot
            int p = cur.length(); cur.append("\u2022");
            cur.setSpan(new SupSpan(0.75f, style.accent, null), p, cur.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (hasXref) {                                                    // a dagger
            int p = cur.length(); cur.append("\u2020");
            cur.setSpan(new SupSpan(0.62f, style.accent, null), p, cur.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        cur.append('\u2009');                                              // thin space off the next word
    }

    void closeVerse(int vid, int verseStart) {
        // An empty range is not recorded, so a verse with no text in this block gets no span and
        // no highlight there.
        if (cur.length() <= verseStart) return;
        cur.setSpan(new VerseSpan(vid), verseStart, cur.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The builder is stored for now; flush() replaces it with the TextView once the block is
        // added.
        verseRanges.computeIfAbsent(vid, k -> new ArrayList<>()).add(new Object[]{cur, verseStart, cur.length()});
    }

    /** Begin a new block of the given paragraph type, closing the open one. */
    void startBlock(int type) { flush(); cur = new SpannableStringBuilder(); curType = type; }

    void emitHeading(String mode, String text) {
        // Strips tags TAG does not match, such as ones with attributes, which reach the buffer as
        // text.
        String plain = text.replaceAll("<[^>]+>", "").trim();
        if (plain.isEmpty()) return;
        // Only <h> obeys the section-headings toggle; <d> is always shown.
        if ("h".equals(mode)) {
            if (!sectionHeads) return;            // the "section headings" toggle
        }
        flush();
        // <d> (a psalm title) is an italic muted centred line; <h> is a semibold muted centred line
        boolean ital = !"h".equals(mode);
        TextView t = Ui.text(context, plain, style.size * (ital ? 0.86f : 0.82f),
                style.muted, ital ? style.ital : style.semi);
        t.setGravity(Gravity.CENTER);
        if (ital) t.setLineSpacing(0, 1.3f); else t.setLetterSpacing(0.04f);
        LinearLayout.LayoutParams lp = lp(); lp.topMargin = (int) (em * (ital ? 0.3f : 0.9f)); lp.bottomMargin = (int) (em * (ital ? 0.5f : 0.35f));
        // The paragraph after a heading is treated as first: no indent and no top gap.
        out.addView(t, lp); firstPara = true;
    }

    /** Close the open block into a styled TextView and add it to the layout. */
    public void flush() {
        if (cur == null) return;
        SpannableStringBuilder spanned = cur; int blockType = curType;
        cur = null; curType = 0;
        while (spanned.length() > 0 && Character.isWhitespace(spanned.charAt(spanned.length() - 1))) spanned.delete(spanned.length() - 1, spanned.length());
        // An all-whitespace block adds no view and leaves firstPara unchanged; verse ranges
        // recorded in it keep pointing at the builder.
        if (spanned.length() == 0) return;
        TextView tv = new TextView(context);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.size);
        tv.setTextColor(style.text);
        tv.setTypeface(style.reg);
        tv.setLineSpacing(0, style.spacing);
        tv.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
        tv.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL);
        tv.setFontFeatureSettings("kern, liga, onum");                     // kerning, ligatures, old-style figures
        if (justify) tv.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
        LinearLayout.LayoutParams lp = lp();
        boolean isPoetry = (blockType == 3 || blockType == 4);
        if (isPoetry) {
            // tight block of verse lines, indented by level, not justified
            tv.setPadding((int) (em * (blockType == 3 ? 0.6f : 1.6f)), 0, 0, 0);
            tv.setJustificationMode(Layout.JUSTIFICATION_MODE_NONE);
            tv.setLineSpacing(0, 1f);
            lp.topMargin = (int) (em * 0.22f);
            tv.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE); tv.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
        } else {
            // First-line indent of 1.4 em, other lines flush, for p blocks that do not follow a
            // header or heading.
            if (indent && blockType == 1 && !firstPara) spanned.setSpan(new LeadingMarginSpan.Standard((int) (em * 1.4f), 0), 0, spanned.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            // With indent on, paragraphs are set apart by indentation, and only m blocks get a 0.4
            // em gap; with it off every later block gets 0.65 em.
            if (indent) { if (blockType == 2 && !firstPara) lp.topMargin = (int) (em * 0.4f); }
            else if (!firstPara) lp.topMargin = (int) (em * 0.65f);
        }
        firstPara = false;
        // SPANNABLE makes getText() return a Spannable, which highlight() casts to when adding and
        // removing background spans; the ranges and verseView below are keyed to this view from
        // here on.
        tv.setText(spanned, TextView.BufferType.SPANNABLE);
        // re-point any verse ranges that referenced the builder at this view, cut to the trimmed text
        for (List<Object[]> ranges : verseRanges.values())
            for (Object[] r : ranges) if (r[0] == spanned) { r[0] = tv; r[1] = Math.min((int) r[1], spanned.length()); r[2] = Math.min((int) r[2], spanned.length()); }
        // associate verse spans with the view, so hits map back
        for (Map.Entry<Integer, List<Object[]>> e : verseRanges.entrySet())
            for (Object[] r : e.getValue()) if (r[0] == tv && !verseView.containsKey(e.getKey())) verseView.put(e.getKey(), tv);
        // verseView keeps the first block a verse was seen in, so a verse split over blocks maps
        // to where it starts.
        attachGestures(tv);
        out.addView(tv, lp);
    }

    void attachGestures(TextView tv) {
        GestureDetector gd = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // onDown must return true, or the detector never sees the rest of the gesture and
            // neither tap nor long press fires.
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                int v = hit(tv, e);
                // With tapOpens off, only a tap on a verse number or mark opens the verse;
                // returning false leaves the tap unconsumed.
                if (v > 0 && (tapOpens || onMarker(tv, e))) { callback.onVerse(v, false); return true; }
                return false;
            }
            @Override public void onLongPress(MotionEvent e) { int v = hit(tv, e); if (v > 0) { tv.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); callback.onVerse(v, true); } }
        });
        tv.setOnTouchListener((vv, e) -> gd.onTouchEvent(e));
    }

    int offset(TextView tv, MotionEvent e) {
        return tv.getOffsetForPosition(e.getX(), e.getY());
    }

    int hit(TextView tv, MotionEvent e) {
        int off = offset(tv, e);
        // getOffsetForPosition gives -1 while the view has no layout.
        if (off < 0) return -1;
        Spanned sp = (Spanned) tv.getText();
        // Prefer the span covering the character under the finger, then the one before, since a
        // tap just past a verse's last character falls outside its exclusive range.
        VerseSpan[] spans = sp.getSpans(off, Math.min(sp.length(), off + 1), VerseSpan.class);
        if (spans.length == 0) spans = sp.getSpans(Math.max(0, off - 1), off, VerseSpan.class);
        if (spans.length > 0) return spans[spans.length - 1].vid;
        return -1;
    }

    /** True when the tap landed on a superscript marker (verse number or note/cross-reference mark). */
    boolean onMarker(TextView tv, MotionEvent e) {
        int off = offset(tv, e);
        Spanned sp = (Spanned) tv.getText();
        // The window reaches one character either side, so a tap beside the small superscript
        // still counts.
        return sp.getSpans(Math.max(0, off - 1), Math.min(sp.length(), off + 1), SupSpan.class).length > 0;
    }

    /** Highlight exactly one verse: clear previous sub-spans, paint the targeted ranges. */
    public void highlight(int vid, boolean on) {
        // Previous spans are removed from the views they were added to, so at most one verse is
        // highlighted at a time.
        for (Object[] h : highlighted) { Spannable sp = (Spannable) ((TextView) h[0]).getText(); sp.removeSpan(h[1]); }
        highlighted.clear();
        if (!on) return;
        List<Object[]> ranges = verseRanges.get(vid); if (ranges == null) return;
        for (Object[] r : ranges) {
            // A block that trimmed to nothing never became a view, so its ranges still hold the
            // builder and are skipped.
            if (!(r[0] instanceof TextView tv)) continue;
            BackgroundColorSpan bg = new BackgroundColorSpan(style.highlight);
            ((Spannable) tv.getText()).setSpan(bg, (int) r[1], (int) r[2], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            highlighted.add(new Object[]{tv, bg});
        }
    }

    void space(float lines) {
        // A 1 px wide spacer whose height is lines times em.
        View v = new View(context); out.addView(v, new LinearLayout.LayoutParams(1, (int) (em * lines)));
    }

    LinearLayout.LayoutParams lp() { return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); }

    /**
     * Matches only bare tags of word characters; anything with attributes is left in the text.
     */
    static final Pattern TAG = Pattern.compile("<(/?)(\\w+)>");

    /** Renders a passage as text, skipping headings and psalm titles; italics optional. */
    public static CharSequence plain(String xml, Style style, boolean italics) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        Matcher tags = TAG.matcher(xml);
        int cursor = 0, ital = -1; boolean skip = false;
        while (true) {
            boolean more = tags.find();
            String text = xml.substring(cursor, more ? tags.start() : xml.length());
            if (!skip && !text.isEmpty()) sb.append(text);
            if (!more) break;
            cursor = tags.end(); boolean open = tags.group(1).isEmpty(); String name = tags.group(2);
            switch (name) {
                // Text between an opening and a closing heading tag is dropped; nesting is not
                // counted.
                case "h", "d" -> skip = open;                       // skip headings + psalm titles
                // A paragraph tag becomes at most one space between words.
                case "q1", "q2", "p", "m" -> { if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ') sb.append(' '); }
                case "i" -> { if (open) ital = sb.length();
                    else if (ital >= 0 && italics) { sb.setSpan(new TypefaceSpan(style.ital), ital, sb.length(), 0); ital = -1; } }
                default -> { /* drop */ }
            }
        }
        return sb;
    }
}
