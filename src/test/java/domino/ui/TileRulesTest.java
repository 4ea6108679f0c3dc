/*
 * Checks the rules of tiles and the tile toolbox without a user. It covers how producer lines are
 * parsed, ordered, disabled and built from a joined tree, how a tile's blocks are laid out, and
 * when the mouse processor reports a victory. Trees are built from single lines by tree and joined
 * with attachTo. They are then read back through layout, which renders a tile's blocks as text, or
 * through the natural deduction diagram. Tile ids are cleared before each test and every window is
 * closed after it, and the one test with a frame drives it through Ui.
 */
package domino.ui;

import static java.awt.event.MouseEvent.BUTTON1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import domino.logic.FormulaDominoTree;
import domino.logic.ProofFormatter;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules of tiles, the toolbox and the mouse that the game window rests on.
 */
public class TileRulesTest {

    /**
     * The kept line: the first constructor argument sets where it stays, index 3 here, or the end
     * of the list while fewer than three other lines come before it, as the order checks below
     * show.
     */
    static final String BORING_ELONGATOR = "Boring Elongator: X0,X0";
    /**
     * Each line is a name, a colon, then comma-separated formulas: the root first, then the
     * leaves, with bonus formulas in brackets.
     */
    static final String[] DEFAULT_TILES = {"TND: X0,_|_,[X0->_|_]", "->I: X0->X1,X1,[X0]", "->E: X1,X0->X1,X0"};

    /**
     * The line becomes a fresh manager's kept line at index 0, with no other lines added, so the
     * first enabled producer is that line and the tree is its tile.
     */
    static FormulaDominoTree tree(String line) {
        TileProducerManager m = new TileProducerManager(0, line);
        m.activateFirstEnabledProducer();
        return m.newTreeFromActiveProducer();
    }

    /**
     * A start tree parsed from one infix formula; tests attach a tile to its leaf 0 and build the
     * start tile from it.
     */
    static FormulaDominoTree level(String formula) {
        return FormulaDominoTree.newFromInfix(formula, new String[] {formula}, null);
    }

    /**
     * Gives the order TND, ->I, ->E, then the elongator at index 3, from which the later tests
     * count their indexes.
     */
    static TileProducerManager defaults() {
        TileProducerManager m = new TileProducerManager(3, BORING_ELONGATOR);
        for (String line : DEFAULT_TILES) m.addProducerForStringRepresentation(line);
        return m;
    }

    /**
     * Every producer's normalised line, in index order, for whole-list comparison.
     */
    static String[] strings(TileProducerManager m) {
        String[] s = new String[m.numberOfProducers()];
        for (int i = 0; i < s.length; i++) s[i] = m.getStringRepresentationForProducer(i);
        return s;
    }

    /**
     * The tile's rows, farthest first: the text at its columns, then the kind of each square,
     * in capitals where its blocks are massive.
     */
    static String layout(DominoTile tile) {
        // Both maps are keyed by the row's y, and TreeMap iteration puts smaller y first.
        Map<Integer, StringBuilder> text = new TreeMap<>(), kinds = new TreeMap<>();
        // Indexed by the block's kind number, so kind 2 reads open and kind 4 reads bonus.
        String[] names = {"root", "start", "open", "closed", "bonus"};
        for (Iterator i = tile.blocksIterator(); i.hasNext(); ) {
            DominoTile.SquareBlock b = (DominoTile.SquareBlock) i.next();
            IsoLocation l = b.getRelativeLocation();
            // Every square adds one character at its column, padded with spaces. In the row
            // "(A->A) [A]", the root's six squares and the bonus's three each give one letter.
            StringBuilder row = text.computeIfAbsent(l.y, y -> new StringBuilder());
            while (row.length() <= l.x) row.append(' ');
            row.setCharAt(l.x, b.graphicalRepresentation().text_.charAt(0));
            // Only the square at offset 0 adds a kind, so that row lists ROOT and BONUS once each
            // rather than once per square.
            if (b.offset == 0) {
                String kind = names[b.kind];
                kinds.computeIfAbsent(l.y, y -> new StringBuilder()).append(' ').append(b.isMassive() ? kind.toUpperCase() : kind);
            }
        }
        StringBuilder s = new StringBuilder();
        // Each line is the row's text, " :", then its kinds in the order the iterator gave the
        // blocks.
        for (Integer y : text.keySet()) s.append(text.get(y)).append(" :").append(kinds.get(y)).append('\n');
        return s.toString();
    }

    /**
     * Set on the event thread in the victory test and disposed with every other window after each
     * test.
     */
    JFrame frame;

    @Before
    public void resetNames() {
        // Clears the id assignments DominoTile keeps across instances, so ids given in one test
        // don't carry into the next.
        DominoTile.removeIdAssignmentsForAllTiles();
    }

    @After
    public void close() throws Exception {
        // Clears any open popup and disposes every window, so nothing one test showed is found by
        // the next test's window searches.
        Ui.closeAll();
    }

    @Test
    public void tilesAreLaidOutLikeTheProofDiagram() {
        // Rows read farthest first: ->I's open leaf A, then ->I's root (A->A) with its bonus [A],
        // then the level formula. The level formula reads START, while the wide tile below, built
        // without a level or deactivation, reads ROOT.
        FormulaDominoTree start = level("A->A");
        tree(DEFAULT_TILES[1]).attachTo(start, 0);
        DominoTile tile = new DominoTile(start);
        tile.deactivateRootBlock();
        assertEquals("A : open\n(A->A) [A] : ROOT BONUS\n(A->A) : START\n", layout(tile));
        // After useBonusSquare(0, 0), the open A shows as a massive closed [A], but only once the
        // tile is laid out again.
        start.useBonusSquare(0, 0);
        tile.relayout();
        assertEquals("[A] : CLOSED\n(A->A) [A] : ROOT BONUS\n(A->A) : START\n", layout(tile));

        FormulaDominoTree mp = tree(DEFAULT_TILES[2]);
        tree(DEFAULT_TILES[1]).attachTo(mp, 0);
        DominoTile wide = new DominoTile(mp);
        assertEquals("X0 : open\n(X1->X0) [X1] X1 : ROOT BONUS open\nX0 : ROOT\n", layout(wide));
    }

    @Test
    public void producersAreReadFromLinesAndBadLinesRefused() {
        TileProducerManager m = new TileProducerManager(3, BORING_ELONGATOR);
        m.addProducerForStringRepresentation(DEFAULT_TILES[0]);
        // With only one line before it, the kept line sits at index 1, the end.
        assertArrayEquals(new String[] {DEFAULT_TILES[0], BORING_ELONGATOR}, strings(m));
        m.addProducerForStringRepresentation(DEFAULT_TILES[1]);
        m.addProducerForStringRepresentation(DEFAULT_TILES[2]);
        // Spaces around the name, commas and brackets are dropped, and the line is stored in the
        // normalised form checked below.
        m.addProducerForStringRepresentation(" Lift : (X0->X1) , X1 ,[ X0 ]");
        assertArrayEquals(new String[] {DEFAULT_TILES[0], DEFAULT_TILES[1], DEFAULT_TILES[2], BORING_ELONGATOR,
                                        "Lift: (X0->X1),X1,[X0]"}, strings(m));
        // A line is refused for having no name, no leaf, only a bonus after the root, an unclosed
        // parenthesis or an empty formula. Each message quotes the line, and the count of 5 shows
        // none was added.
        for (String bad : new String[] {"X0,X0", "Root only: X0", "Bonus only: X0,[X0]", "Bad: X0,(X0", "Empty: X0,"}) {
            try {
                m.addProducerForStringRepresentation(bad);
                fail("accepted " + bad);
            } catch (IllegalArgumentException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("\"" + bad + "\""));
            }
        }
        assertEquals(5, m.numberOfProducers());

        // A copy of the manager; removing all its producers still leaves the kept line.
        TileProducerManager loaded = new TileProducerManager(m);
        loaded.removeAllProducers();
        assertArrayEquals(new String[] {BORING_ELONGATOR}, strings(loaded));
        // Index 3 is the kept line itself. Re-adding the other four in order puts Lift after it
        // again, so both lists match.
        for (int i = 0; i < m.numberOfProducers(); i++) {
            if (i != 3) loaded.addProducerForStringRepresentation(m.getStringRepresentationForProducer(i));
        }
        assertArrayEquals(strings(m), strings(loaded));

        // Lift gives the same diagram as ->I: the leaf X1 over a rule line marked with the
        // discharged [X0], above the root.
        m.activateProducer(4);
        assertArrayEquals(new String[] {"X1", "--------[X0]", "(X0->X1)"},
                          ProofFormatter.naturalDeductionDiagram(m.newTreeFromActiveProducer()));
    }

    @Test
    public void disabledProducersAreNeverActiveAndTheBoringElongatorStays() throws Exception {
        TileProducerManager m = defaults();
        JMenu menu = new JMenu("Tile");
        menu.add(new JMenuItem("Remove Unselected"));
        menu.addSeparator();
        menu.add(new JMenuItem("old"));
        m.updateMenu(menu);
        // Six components: the two before the separator plus one item per producer in place of
        // "old", so indexes 2 to 5 are TND, ->I, ->E and the elongator.
        assertEquals(6, menu.getMenuComponentCount());
        m.activateFirstEnabledProducer();
        // TND, the active producer, and the elongator are clicked off on the event thread.
        SwingUtilities.invokeAndWait(() -> {
            ((JMenuItem) menu.getMenuComponent(2)).doClick();
            ((JMenuItem) menu.getMenuComponent(5)).doClick();
        });
        String[] arrowIntroduction = {"X1", "--------[X0]", "(X0->X1)"};
        // The active producer is now ->I, the first still enabled.
        assertArrayEquals(arrowIntroduction, ProofFormatter.naturalDeductionDiagram(m.newTreeFromActiveProducer()));
        m.activateProducer(0);
        assertArrayEquals(arrowIntroduction, ProofFormatter.naturalDeductionDiagram(m.newTreeFromActiveProducer()));
        // TND goes, while the elongator stays even though its item was clicked.
        m.removeDisabledProducers();
        assertArrayEquals(new String[] {DEFAULT_TILES[1], DEFAULT_TILES[2], BORING_ELONGATOR}, strings(m));
        // With two lines before it, Lift is inserted ahead of the kept line, which moves to index
        // 3.
        m.addProducerForStringRepresentation("Lift: (X0->X1),X1,[X0]");
        assertEquals(BORING_ELONGATOR, m.getStringRepresentationForProducer(3));
    }

    @Test
    public void theConstructedTileKeepsSharedVariablesAndCommonBonusSquares() {
        TileProducerManager m = defaults();
        FormulaDominoTree elongated = tree(BORING_ELONGATOR);
        tree(DEFAULT_TILES[1]).attachTo(elongated, 0);
        m.setExtraProducer(elongated);
        m.extraProducerToRegularProducerIfPossible("Lift");
        assertEquals("Lift: (X0->X1),X1,[X0]", m.getStringRepresentationForProducer(4));

        // Variables are numbered across both tiles: ->E's leaf shares X1 with ->I's root, and
        // ->I's bonus [X0] stays.
        FormulaDominoTree both = tree(DEFAULT_TILES[1]);
        tree(DEFAULT_TILES[2]).attachTo(both, 0);
        m.setExtraProducer(both);
        m.extraProducerToRegularProducerIfPossible("Both");
        assertEquals("Both: (X0->X1),(X2->X1),X2,[X0]", m.getStringRepresentationForProducer(5));

        FormulaDominoTree one = tree(DEFAULT_TILES[2]);
        tree(DEFAULT_TILES[1]).attachTo(one, 1);
        m.setExtraProducer(one);
        m.extraProducerToRegularProducerIfPossible("One");
        assertEquals("One: X0,((X1->X2)->X0),X2", m.getStringRepresentationForProducer(6));

        FormulaDominoTree closed = tree(DEFAULT_TILES[1]);
        // With the bonus used, neither call adds a line, so the count stays at the four defaults
        // plus Lift, Both and One.
        closed.useBonusSquare(0, 0);
        m.setExtraProducer(closed);
        m.extraProducerToRegularProducerIfPossible("Closed");
        m.extraProducerToRegularProducerIfPossible("Again");
        assertEquals(7, m.numberOfProducers());
    }

    @Test
    public void victoryComesWhenTheStartTileHasNoOpenLeafLeft() throws Exception {
        IsoWorld world = new IsoWorld(10, 10, 10, 10, 32, 0.5, 0.6);
        FormulaDominoTree level = level("A->A");
        tree(DEFAULT_TILES[1]).attachTo(level, 0);
        DominoTile start = new DominoTile(level);
        start.deactivateRootBlock();
        DominoTile free = new DominoTile(tree(DEFAULT_TILES[1]));
        // An array so the lambda can count; it counts the times the processor reports a victory.
        int[] victories = {0};
        SwingUtilities.invokeAndWait(() -> {
            world.addObject(start, new IsoLocation(0, 0, 0), new IsoShift(0, 0, 0));
            world.addObject(free, new IsoLocation(0, 5, 0), new IsoShift(0, 0, 0));
            new MouseEventProcessor(world, defaults(), start, () -> victories[0]++);
            // Packed and shown so the world's pane has a size for Ui.pointOf to scan.
            frame = new JFrame();
            frame.setContentPane(world.graphicalRepresentation());
            frame.pack();
            frame.setVisible(true);
        });
        JIsoWorld view = world.graphicalRepresentation();
        // Cell (0,4), one row farther than the free tile's root, is its open leaf. Closing it with
        // the first popup item leaves that tile no open leaf but brings no victory.
        Ui.press(view, new IsoLocation(0, 4, 0), BUTTON1);
        Ui.choose(Ui.popup().get(0));
        assertEquals(0, free.rootTree().numberOfOpenLeaves());
        assertEquals(0, victories[0]);
        // Two rows beyond the start row lies the open leaf A; using [A] closes it and the callback
        // fires once.
        Ui.press(view, new IsoLocation(0, -2, 0), BUTTON1);
        Ui.choose("[A]");
        assertEquals(1, victories[0]);
        // Pressing the closed leaf again opens it, and the count stays at 1.
        Ui.press(view, new IsoLocation(0, -2, 0), BUTTON1);
        assertEquals(1, start.rootTree().numberOfOpenLeaves());
        assertEquals(1, victories[0]);
    }
}
