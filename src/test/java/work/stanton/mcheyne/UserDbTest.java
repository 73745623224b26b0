/*
 * Exercises the user database. Done flags are stored per day as a four-slot array keyed by a date
 * string. Notes are keyed by verse id, and saving one again keeps its created time while advancing
 * updated. notedIn returns the noted verses within an id range.
 */
package work.stanton.mcheyne;

import static org.junit.Assert.*;

import java.util.Set;

import org.junit.Test;

public class UserDbTest extends AppTest {

    @Test public void doneFlags() {
        UserDb u = UserDb.get(app);
        u.setDone("2025-03-01", 0, true);
        u.setDone("2025-03-01", 2, true);
        u.setDone("2025-03-01", 2, true); // marking twice counts once
        assertArrayEquals(new boolean[]{true, false, true, false}, u.done("2025-03-01"));
        // doneCount counts only set slots, and a day with no marks gives 0.
        assertEquals(2, u.doneCount("2025-03-01"));
        assertEquals(0, u.doneCount("2025-03-02"));
        u.setDone("2025-03-01", 0, false);
        assertArrayEquals(new boolean[]{false, false, true, false}, u.done("2025-03-01"));
    }

    @Test public void notes() throws Exception {
        UserDb u = UserDb.get(app);
        u.saveNote(19023001, "KJV", "first");
        UserDb.Note a = u.note(19023001);
        assertEquals("first", a.note);
        // The pause makes the second save's updated time strictly later, so the greater-than check
        // cannot tie.
        Thread.sleep(5);
        u.saveNote(19023001, "WEB", "second");
        UserDb.Note b = u.note(19023001);
        assertEquals("second", b.note);
        assertEquals("WEB", b.trans);
        assertEquals(a.created, b.created);
        assertTrue(b.updated > a.updated);
        assertEquals(1, u.allNotes().size());
        u.deleteNote(19023001);
        assertNull(u.note(19023001));
        assertTrue(u.allNotes().isEmpty());
    }

    @Test public void notedInBounds() {
        UserDb u = UserDb.get(app);
        for (int v : new int[]{19022031, 19023001, 19023006, 19024001}) u.saveNote(v, "KJV", "n");
        // Both bounds are inclusive: 19023001 and 19023006 are kept, while 19022031 and 19024001
        // fall outside.
        assertEquals(Set.of(19023001, 19023006), u.notedIn(19023001, 19023006));
    }
}
