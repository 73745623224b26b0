package work.stanton.mcheyne;

import static org.junit.Assert.*;

import java.time.LocalDate;
import java.util.List;

import org.junit.Test;

public class PlanBibleTest extends AppTest {

    @Test public void planDay() {
        assertEquals(0, Plan.day(LocalDate.of(2024, 2, 29)));
        // Leap years map onto the common year, so Mar 1 is day 60 in both.
        assertEquals(60, Plan.day(LocalDate.of(2024, 3, 1)));
        assertEquals(60, Plan.day(LocalDate.of(2025, 3, 1)));
        assertEquals(365, Plan.day(LocalDate.of(2024, 12, 31)));
    }

    @Test public void segs() {
        // Exodus 11:1-12:21 crosses a chapter; a lone id is a one-verse segment.
        int[][] s = Bible.parseSegs("2011001-2012021,19023001-19023999,44008037");
        assertArrayEquals(new int[][]{{2011001, 2012021}, {19023001, 19023999}, {44008037, 44008037}}, s);
        assertEquals("2011001-2012021,19023001-19023999,44008037-44008037", Bible.segsToString(s));
        assertNull(Bible.parseSegs(null));
    }

    @Test public void texts() {
        Bible b = Bible.get(app);
        // 999 reaches the chapter's end and no further: Psalm 23 has 6 verses.
        List<Bible.Verse> ps = b.range(0, 19023001, 19023999);
        assertEquals(6, ps.size());
        assertEquals(19023006, ps.get(5).id);
        assertEquals("WEB", b.translation(1).abbr);
        assertEquals("KJV", b.translation(7).abbr);
        // WEB leaves out Acts 8:37.
        assertNull(b.verseText(1, 44008037));
        assertTrue(b.verseText(0, 44008037).startsWith("And Philip said"));
        // Psalm titles are plain text, as headings are read aloud as they stand.
        assertEquals(List.of("To the chief Musician, A Psalm of David."), Speak.headings(b.verseText(0, 19014001)));
        assertTrue(b.plan(0).isEmpty());
        assertEquals(4, b.plan(365).size());
    }
}
