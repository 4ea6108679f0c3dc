/*
 * Plays the game window through the Ui helpers as a user would: mouse presses and drags on board
 * cells, menu clicks, dialog answers and file choices. The board is read back as text rows, top
 * row first, with each square's bonus formulas in brackets. Each test opens a new game in start
 * and closes every window in close, so no test sees another's state. The tests cover playing a
 * level, the proof window, the Level, Tile and Help menus, quitting in a separate JVM, and the
 * applet form without file access.
 */
package domino.ui;

import static domino.ui.Ui.answer;
import static domino.ui.Ui.click;
import static domino.ui.Ui.drag;
import static domino.ui.Ui.popup;
import static domino.ui.Ui.press;
import static domino.ui.Ui.rows;
import static java.awt.event.MouseEvent.BUTTON1;
import static java.awt.event.MouseEvent.BUTTON3;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of the game window, played through UITest as main starts it.
 */
public class GameWindowTest {

    static final String LEVEL_ONE = "A\n(A->A) [A]\n(A->A)\n";
    /**
     * The kinds in the order the Tile menu and the right-click popup list them.
     */
    static final List<String> DEFAULT_KINDS = Arrays.asList("TND", "->I", "->E", "Boring Elongator");

    JFrame game;
    JIsoWorld world;

    /**
     * Board cells at height 0, the level on which tiles lie.
     */
    static IsoLocation cell(int x, int y) {
        return new IsoLocation(x, y, 0);
    }

    @Before
    public void start() throws Exception {
        game = Ui.startGame();
        world = Ui.world(game);
    }

    @After
    public void close() throws Exception {
        Ui.closeAll();
    }

    String aboutLevel() throws Exception {
        click(game, "Level", "About");
        return answer("OK", null);
    }

    /**
     * Deletes the new temporary file so that only its free name is used, and Save As then creates
     * it, with no existing-file prompt on the first save.
     */
    static File newFile(String suffix) throws Exception {
        File f = File.createTempFile("domino", suffix);
        f.delete();
        f.deleteOnExit();
        return f;
    }

    @Test
    public void startsOnLevelOneCentredWithTheDefaultTiles() throws Exception {
        assertEquals(LEVEL_ONE, rows(world));
        Point origin = Ui.pointOf(world, cell(0, 0));
        Point view = world.getViewport().getViewPosition();
        Dimension extent = world.getViewport().getExtentSize();
        // The delta of one square size allows the origin cell to sit up to a square away from the
        // centre of the viewport.
        assertEquals(extent.width / 2, origin.x - view.x, world.getSquareSize());
        assertEquals(extent.height / 2, origin.y - view.y, world.getSquareSize());
        assertEquals(DEFAULT_KINDS, Ui.tileKinds(game));
    }

    @Test
    public void aLevelIsPlayedWithTheMouse() throws Exception {
        // The cell that shows the open leaf A of level one.
        IsoLocation leaf = cell(0, -2);
        String unproved = Ui.proof(game);
        // A left press on an empty cell puts down a tile of the first selected kind, whose rows
        // show _|_ above a variable.
        press(world, cell(0, 4), BUTTON1);
        assertTrue(rows(world), rows(world).contains("_|_\nX"));
        press(world, cell(0, 8), BUTTON3);
        assertEquals(DEFAULT_KINDS, popup());
        Ui.choose("->I");
        // The introduction tile cannot attach at leaf A, since A is not an arrow, so the proof
        // text stays as it was.
        drag(world, cell(0, 8), leaf);
        assertEquals(unproved, Ui.proof(game));
        drag(world, leaf, cell(0, 8));
        // The _|_ tile does fit; the leaf then shows A with bonus (A->_|_), and dragging the tile
        // off restores level one.
        drag(world, cell(0, 4), leaf);
        assertTrue(rows(world), rows(world).startsWith("_|_\nA [(A->_|_)]\n(A->A) [A]\n(A->A)\n"));
        drag(world, leaf, cell(0, 4));
        assertTrue(rows(world), rows(world).startsWith(LEVEL_ONE));
        // A left press on an open leaf offers the bonus squares that can close it, here only [A].
        press(world, leaf, BUTTON1);
        assertEquals(Arrays.asList("[A]"), popup());
        Ui.choose("[A]");
        // Closing the last leaf brings up the win dialog; Continue stays on the finished level.
        assertEquals("Congratulations!", answer("Continue", null));
        assertTrue(rows(world), rows(world).startsWith("[A]\n"));
        // Pressing a closed leaf removes its bonus square without any dialog, so the level can be
        // finished again and advanced with the other button.
        press(world, leaf, BUTTON1);
        assertTrue(rows(world), rows(world).startsWith(LEVEL_ONE));
        assertFalse(Ui.dialogShowing());
        press(world, leaf, BUTTON1);
        Ui.choose("[A]");
        answer("Advance", null);
        assertEquals("Level 2 of 9\n((B->A)->(B->A))", aboutLevel());
    }

    @Test
    public void theProofIsShownAndSaved() throws Exception {
        String text = Ui.proof(game);
        // Each premise is padded to the width of its bar, and the final conclusion is not padded.
        assertEquals("A        \n------[A]\n(A->A)   \n---------\n(A->A)", text);
        JFrame proof = Ui.frame("Proof");
        File f = newFile(".proof");
        click(proof, "File", "Save As...");
        Ui.chooseFile(f);
        assertEquals(text, new String(Files.readAllBytes(f.toPath())));
        Files.write(f.toPath(), "old".getBytes());
        click(proof, "File", "Save As...");
        Ui.chooseFile(f);
        // Saving over an existing file asks first; answering No leaves the old content untouched.
        assertTrue(answer("No", null).contains("exists"));
        assertEquals("old", new String(Files.readAllBytes(f.toPath())));
        click(proof, "Edit", "Select All");
        assertEquals(text, Ui.find(proof, JEditorPane.class).getSelectedText());
        click(proof, "File", "Close Window");
        assertNull(Ui.frame("Proof"));
    }

    /** Starts the game and chooses File > Quit. */
    public static class QuitProbe {
        /**
         * Quit should end the JVM at once; if it does not, the probe waits twenty seconds and then
         * exits with 2, which fails the check on the exit value.
         */
        public static void main(String[] args) throws Exception {
            Ui.click(Ui.startGame(), "File", "Quit");
            Thread.sleep(20000);
            System.exit(2);
        }
    }

    @Test
    public void quitEndsTheProgram() throws Exception {
        // Quit runs in a child JVM because ending the test runner's own JVM would end the whole
        // test run.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                                       "-cp", System.getProperty("java.class.path"),
                                       QuitProbe.class.getName()).inheritIO().start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
    }

    @Test
    public void aboutNamesTheLevel() throws Exception {
        assertEquals("Level 1 of 9\nA->A", aboutLevel());
    }

    @Test
    public void restartAsksFirstAndAdvanceGoesRound() throws Exception {
        press(world, cell(0, 4), BUTTON1);
        String placed = rows(world);
        click(game, "Level", "Restart");
        // Restart asks for confirmation; No keeps the placed tile and Yes resets to level one.
        assertEquals("Restart level?", answer("No", null));
        assertEquals(placed, rows(world));
        click(game, "Level", "Restart");
        answer("Yes", null);
        assertEquals(LEVEL_ONE, rows(world));
        click(game, "Level", "Advance");
        assertEquals("Level 2 of 9\n((B->A)->(B->A))", aboutLevel());
        click(game, "Level", "Select New");
        // After level 9, Advance wraps around to level 1.
        answer("OK", "9");
        click(game, "Level", "Advance");
        assertEquals("Level 1 of 9\nA->A", aboutLevel());
    }

    @Test
    public void selectNewTakesANumberOrAFormulaAndAsksAgain() throws Exception {
        click(game, "Level", "Select New");
        // The prompt accepts a level number in range or a formula.
        assertEquals("Enter a level number (1-9)\nor an infix formula", answer("OK", "3"));
        assertEquals("Level 3 of 9\n(A->(B->B))", aboutLevel());
        click(game, "Level", "Select New");
        // A malformed formula brings the prompt back. The custom level keeps its typed text under
        // About, while the board shows it upper-cased and fully parenthesised.
        answer("OK", "A->");
        answer("OK", "(a->b) -> (a->b)");
        assertEquals("Custom Level\n(a->b) -> (a->b)", aboutLevel());
        assertTrue(rows(world), rows(world).endsWith("((A->B)->(A->B))\n"));
        click(game, "Level", "Select New");
        // Cancelling the prompt keeps the current custom level.
        answer("Cancel", null);
        assertEquals("Custom Level\n(a->b) -> (a->b)", aboutLevel());
    }

    @Test
    public void autoSimplifyOffStartsTheBareLevel() throws Exception {
        // Turning auto-simplify off does not change the board on screen; only a restart shows the
        // bare level without the attached tile.
        click(game, "Level", "Auto-Simplify");
        assertEquals(LEVEL_ONE, rows(world));
        click(game, "Level", "Restart");
        answer("Yes", null);
        assertEquals("(A->A)\n(A->A)\n", rows(world));
    }

    @Test
    public void aConstructedTileBecomesANewKind() throws Exception {
        click(game, "Tile", "Add Custom Tile");
        // Naming a tile from the untouched starting board leaves the list of kinds as it was.
        answer("OK", "Nothing");
        assertEquals(DEFAULT_KINDS, Ui.tileKinds(game));
        press(world, cell(0, 4), BUTTON3);
        Ui.choose("Boring Elongator");
        press(world, cell(0, 9), BUTTON3);
        Ui.choose("->I");
        // Stacks an introduction tile on a Boring Elongator, so that saving the built tile as Lift
        // adds a fifth kind.
        drag(world, cell(0, 9), cell(0, 3));
        click(game, "Tile", "Add Custom Tile");
        assertEquals("Enter a name for the new tile", answer("OK", "Lift"));
        assertEquals(Arrays.asList("TND", "->I", "->E", "Boring Elongator", "Lift"), Ui.tileKinds(game));
        press(world, cell(0, 9), BUTTON3);
        assertTrue(popup().contains("Lift"));
        Ui.choose("Lift");
        String[] rows = rows(world).split("\n");
        // The back-reference requires the bonus square to be the same variable as the antecedent
        // of the root.
        assertTrue(rows(world), rows[rows.length - 1].matches("\\((X\\d+)->(X\\d+)\\) \\[\\1\\]"));
        assertTrue(rows(world), rows[rows.length - 2].matches("X\\d+"));
    }

    @Test
    public void theTileMenuSelectsRemovesSavesAndLoadsKinds() throws Exception {
        // Clicking TND in the Tile menu deselects it, so it no longer appears in the popup and a
        // left press places the next selected kind, ->I.
        Ui.later(Ui.menuItem(game, "Tile", "TND")::doClick);
        press(world, cell(0, 4), BUTTON3);
        assertEquals(Arrays.asList("->I", "->E", "Boring Elongator"), popup());
        Ui.closeAllPopups();
        press(world, cell(0, 8), BUTTON1);
        assertTrue(rows(world), rows(world).endsWith("\n(X0->X1) [X0]\n"));
        click(game, "Tile", "Remove Unselected");
        assertEquals(Arrays.asList("->I", "->E", "Boring Elongator"), Ui.tileKinds(game));
        File f = newFile(".tiles");
        click(game, "Tile", "Save Tiles");
        Ui.chooseFile(f);
        assertEquals(Arrays.asList("->I: X0->X1,X1,[X0]", "->E: X1,X0->X1,X0"), Files.readAllLines(f.toPath()));
        click(game, "Tile", "Restore Default");
        assertEquals(DEFAULT_KINDS, Ui.tileKinds(game));
        click(game, "Tile", "Load Tiles");
        Ui.chooseFile(f);
        assertEquals(Arrays.asList("->I", "->E", "Boring Elongator"), Ui.tileKinds(game));
        File broken = newFile(".tiles");
        Files.write(broken.toPath(), "Fine: X0,X0\nBroken: X0->\n".getBytes());
        click(game, "Tile", "Load Tiles");
        Ui.chooseFile(broken);
        // One bad line rejects the whole file: the error quotes the line, and even the valid Fine
        // tile is not added.
        assertEquals("File error: Not a tile: \"Broken: X0->\"", answer("OK", null));
        assertEquals(Arrays.asList("->I", "->E", "Boring Elongator"), Ui.tileKinds(game));
    }

    @Test
    public void helpShowsThePagesAndFollowsTheirLinks() throws Exception {
        String[][] items = {{"Short Reference", "shortref.html"}, {"Walkthrough", "walkthrough.html"},
                            {"Complete Manual", "manual.html"}};
        for (String[] item : items) {
            click(game, "Help", item[0]);
            JEditorPane page = Ui.find(Ui.frame("Domino Documentation"), JEditorPane.class);
            // Pages load asynchronously, so until waits for the page to finish loading before its
            // source is read.
            Ui.until(() -> page.getPage().toString().endsWith("domino/doc/" + item[1]));
            URL shown = page.getPage();
            // Each href on the page must open, activating it must show its target, and choosing
            // the menu item again must return to the page; each page needs at least two links.
            Matcher links = Pattern.compile("href=\"([^\"]+)\"").matcher(new Scanner(shown.openStream()).useDelimiter("\\A").next());
            int n = 0;
            for (; links.find(); n++) {
                URL link = new URL(shown, links.group(1));
                link.openStream().close();
                Ui.later(() -> page.fireHyperlinkUpdate(new HyperlinkEvent(page, HyperlinkEvent.EventType.ACTIVATED, link)));
                Ui.until(() -> link.equals(page.getPage()));
                click(game, "Help", item[0]);
                Ui.until(() -> shown.equals(page.getPage()));
            }
            assertTrue(item[1], n >= 2);
        }
        click(game, "Help", "About");
        assertTrue(answer("OK", null).startsWith("Domino Version"));
    }

    @Test
    public void asAnAppletTheGameHasNoFileAccess() throws Exception {
        UITest[] applet = new UITest[1];
        // Hosts the applet in a frame on the event thread and calls init and then start, as a
        // browser would.
        SwingUtilities.invokeAndWait(() -> {
            JFrame host = new JFrame("Host");
            applet[0] = new UITest();
            host.add(applet[0]);
            applet[0].init();
            host.pack();
            host.setVisible(true);
            applet[0].start();
        });
        Ui.idle();
        assertEquals(LEVEL_ONE, rows(Ui.world(applet[0])));
        // In this form the File menu has a single item and there are no tile load or save items;
        // the proof window also lacks Save As.
        assertEquals(1, Ui.menu(applet[0], "File").getMenuComponentCount());
        assertNull(Ui.menuItem(applet[0], "Tile", "Load Tiles"));
        assertNull(Ui.menuItem(applet[0], "Tile", "Save Tiles"));
        Ui.proof(applet[0]);
        assertNull(Ui.menuItem(Ui.frame("Proof"), "File", "Save As..."));
    }
}
