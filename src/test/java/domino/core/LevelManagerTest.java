/*
 * Writes a small level file and checks how LevelManager reads it. The text up to the last colon is
 * dropped, blank and space-only lines are skipped, and spaces are removed; "a -> a" becomes
 * "A->A". Indexes outside the list give null, and lookups match the stored string exactly. A
 * missing file or a null URL gives an empty list.
 */
package domino.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class LevelManagerTest {

    @Test
    public void readsLevelsWithoutNamesBlankLinesOrSpaces() throws Exception {
        File f = File.createTempFile("levels", ".txt");
        f.deleteOnExit();
        try (FileWriter w = new FileWriter(f)) {
            w.write("First: a -> a\n\n  \nNamed: with: colons: ((A->_|_)->_|_)->A\nB->B\n");
        }
        LevelManager m = new LevelManager(f.toURI().toURL());
        assertEquals(3, m.numberOfLevels());
        assertEquals("A->A", m.getLevel(0));
        assertEquals("((A->_|_)->_|_)->A", m.getLevel(1));
        assertEquals("B->B", m.getLevel(2));
        assertNull(m.getLevel(3));
        assertNull(m.getLevel(-1));
        assertEquals(2, m.getLevelNumberFor("B->B"));
        // The lookup does not normalise its argument, so the parenthesised spelling of a stored
        // level is not found.
        assertEquals(-1, m.getLevelNumberFor("(B->B)"));

        LevelManager none = new LevelManager(new File(f.getPath() + ".missing").toURI().toURL());
        assertEquals(0, none.numberOfLevels());
        assertNull(none.getLevel(0));
        assertEquals(0, new LevelManager(null).numberOfLevels());
    }
}
