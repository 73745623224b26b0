package work.stanton.mcheyne;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tagged passage text -> speakable text.
 *
 * Headings ({@code <h>} and {@code <d>}) are removed from the body and returned separately
 * by {@link #headings}; other tags, brackets, marks and emphasis markers are stripped.
 */
public class Speak {

    static final Pattern TAG = Pattern.compile("<(/?)(\\w+)>");
    /**
     * The back-reference makes <h> close only on </h> and <d> only on </d>; without DOTALL a
     * heading cannot span a line break.
     */
    static final Pattern HEAD = Pattern.compile("<(h|d)>(.*?)</\\1>");

    /** Extract a passage's headings in document order, for TTS announcement. */
    public static List<String> headings(String xml) {
        List<String> out = new ArrayList<>();
        if (xml == null) return out;
        Matcher m = HEAD.matcher(xml);
        while (m.find()) { String h = clean(m.group(2)); if (!h.isEmpty()) out.add(h); }
        return out;
    }

    /** Strip tags/brackets/emphasis and collapse whitespace — headings dropped. */
    public static String body(String xml) {
        if (xml == null) return "";
        // A space, not nothing, so the words on either side of a heading do not run together.
        String inline = HEAD.matcher(xml).replaceAll(" ");      // drop headings outright
        return clean(stripTags(inline));
    }

    /** One verse's spoken text: the verse's own body (headings cut, emphasis stripped)
     *  optionally prefixed "Verse n." (or "Chapter c, verse n." at a new chapter not yet announced). */
    public static String verse(String xml, int vid, boolean verseMarks, boolean newChapter, boolean chapterAnnounced) {
        String body = body(xml);
        if (!verseMarks) return body;
        String marker = (newChapter && !chapterAnnounced) ? "Chapter " + Bible.chap(vid) + ", verse " + Bible.vnum(vid) + ". "
                : "Verse " + Bible.vnum(vid) + ". ";
        // A verse with no spoken text still yields its marker, such as "Verse 3.".
        return body.isEmpty() ? marker.trim() : marker + body;    // blank verse: just its marker
    }

    /** Chapter lead-in phrase, e.g. "Matthew, chapter 5." (+ from-verse when not starting at 1). */
    public static String chapterIntro(String book, int chapter, int startVerse) {
        String s = book + ", chapter " + chapter + ".";
        // chapterIntro("Matthew", 5, 3) gives "Matthew, chapter 5. From verse 3."; start 1 or less
        // adds nothing.
        if (startVerse > 1) s += " From verse " + startVerse + ".";
        return s;
    }

    static String stripTags(String xml) {
        // Tags become spaces, so a tag inside a word splits it; clean() collapses the extra spaces
        // later.
        return TAG.matcher(xml).replaceAll(" ");
    }

    public static String clean(String s) {
        if (s == null) return "";
        // Dashes turn into commas for a spoken pause: "word — next" becomes "word , next", then
        // after the last two steps "word, next". Collapsing must come before the punctuation step.
        return s.replace("[", "").replace("]", "")
                .replace("¶", " ")
                .replace("†", " ").replace("‡", " ").replace("•", " ")
                .replace("\u00A0", " ").replace("\u2009", " ").replace("\u200A", " ").replace("\u200B", "")
                .replace('\u2018', '\'').replace('\u2019', '\'')
                .replace('\u201C', '"').replace('\u201D', '"')
                .replace('\u2013', ',').replace('\u2014', ',').replace('\u2212', '-')
                // emphasis markers are noise in spoken text — drop them, keep the words
                .replace('*', ' ').replace('/', ' ')
                .replaceAll("\\s+", " ").trim()
                .replaceAll("\\s+([,.;:!?])", "$1");      // no space left before a comma/period (TTS pause)
    }
}
