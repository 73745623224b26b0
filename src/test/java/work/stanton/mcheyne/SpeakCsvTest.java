/*
 * Checks how text is prepared for speech and how notes become CSV. speak feeds a small tagged
 * sample and verse ids to Speak. csv builds the export from two saved notes and reads it back
 * split on CRLF. csvWriteError points the CSV at a uri that cannot be opened and expects the error
 * text both returned and stored.
 */
package work.stanton.mcheyne;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

public class SpeakCsvTest extends AppTest {

    @Test public void speak() {
        String xml = "<h>Rest</h><d>A Psalm.</d><q1>He leads<h>Care</h>me.";
        assertEquals(List.of("Rest", "A Psalm.", "Care"), Speak.headings(xml));
        // Headings come out as a list, while the body keeps only the verse words, with a space
        // where the inner heading was.
        assertEquals("He leads me.", Speak.body(xml));
        // "Chapter" only for a new chapter's first verse that had no intro.
        assertEquals("Chapter 23, verse 2. Go.", Speak.verse("Go.", 19023002, true, true, false));
        assertEquals("Verse 2. Go.", Speak.verse("Go.", 19023002, true, true, true));
        assertEquals("Go.", Speak.verse("Go.", 19023002, false, true, false));
        // When the verse text is only the tagged part, just the verse number is spoken.
        assertEquals("Verse 3.", Speak.verse("<d>Only.</d>", 19023003, true, false, false));
        assertEquals("Matthew, chapter 5. From verse 3.", Speak.chapterIntro("Matthew", 5, 3));
        assertEquals("Matthew, chapter 5.", Speak.chapterIntro("Matthew", 5, 1));
        // Dashes become commas, curly quotes become straight ones, and the space before the full
        // stop is dropped.
        assertEquals("Go, now, he said \"yes\" 'so'.",
                Speak.clean("Go \u2014 now \u2013 he said \u201Cyes\u201D \u2018so\u2019 ."));
    }

    @Test public void csv() {
        UserDb.get(app).saveNote(1001001, "WEB", "a, \"b\"\nc");
        // NIV is not in the list, so the row takes translation 0's text.
        UserDb.get(app).saveNote(44008037, "NIV", "x");
        String csv = NotesCsv.build(app);
        // The -1 limit keeps the empty string after the final CRLF, which is how rows.length
        // reaches 4.
        String[] rows = csv.split("\r\n", -1);
        assertEquals("\uFEFFDate,Book,Chapter,Verse,Reference,Translation,Verse Text,Note,Updated", rows[0]);
        String day = Plan.today() + ",";
        assertTrue(rows[1].startsWith(day + "\"Genesis\",1,1,\"Genesis 1:1\",\"WEB\","
                + "\"In the beginning, God created the heavens and the earth.\",\"a, \"\"b\"\"\nc\","));
        assertTrue(rows[2].startsWith(day + "\"Acts\",8,37,\"Acts 8:37\",\"NIV\",\"And Philip said"));
        assertEquals(4, rows.length);
        assertEquals("", rows[3]); // the last row ends with CRLF too
    }

    @Test public void csvWriteError() {
        // commit writes synchronously, so NotesCsv sees the bad uri at once.
        Prefs.p(app).edit().putString("csvUri", "content://nowhere.invalid/x.csv").commit();
        String where = NotesCsv.write(app);
        assertTrue(where, where.startsWith("Error saving CSV: "));
        // The same message is kept under csvWhere in the system prefs.
        assertEquals(where, Prefs.sys(app).getString("csvWhere", null));
    }
}
