/*
 * Builds formula domino trees from infix strings and checks the rules the game relies on. These
 * are parsing with shared variables, unification with conflict and cycle checks, attaching and
 * detaching tiles with their leaf counts, closing leaves with bonus squares, deep cloning, and
 * ProofFormatter's text diagrams. newFromInfix takes the root formula, the leaf formulas and the
 * bonus-square formulas, in that order. The two helper tiles are the arrow rules; level builds a
 * starting tree.
 */
package domino.logic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The rules that the game and the command-line programs rest on.
 */
public class LogicTest {

    /**
     * The introduction tile has conclusion X0->X1 and premise X1, and offers X0 as a bonus square
     * that can close a leaf.
     */
    static FormulaDominoTree arrowIntroduction() {
        return FormulaDominoTree.newFromInfix("X0->X1", new String[] {"X1"}, new String[] {"X0"});
    }

    /**
     * The elimination tile concludes X1 from two premises, X0 at leaf 0 and X0->X1 at leaf 1; it
     * has no bonus squares.
     */
    static FormulaDominoTree arrowElimination() {
        return FormulaDominoTree.newFromInfix("X1", new String[] {"X0", "X0->X1"}, null);
    }

    /**
     * A level starts as the goal over one open leaf holding the same goal, so tiles grow the proof
     * upward from that leaf.
     */
    static FormulaDominoTree level(String formula) {
        return FormulaDominoTree.newFromInfix(formula, new String[] {formula}, null);
    }

    static String infix(DominoSquare s) {
        return ((FormulaDominoSquare) s).toInfixRepresentation();
    }

    @Test
    public void parsingSharesVariablesWithinOneCallAndRefusesMalformedInput() {
        Object owner = new Object();
        // Strings parsed in one call share their variables: X1 in the second string is the same
        // net as the right side of X0->X1.
        FormulaSyntaxNet[] nets = FormulaSyntaxNet.newFromInfixFormulaStrings(owner, new String[] {"X0->X1", "X1"});
        assertSame(nets[1], nets[0].right());
        assertTrue(nets[1].isUnbound());
        // Only an X followed by digits is a variable, so a lone X is a bound atom.
        assertTrue(FormulaSyntaxNet.newFromInfixFormulaString(owner, "X").isBound());
        // Printing renumbers the variables from X0 and adds parentheses around each arrow, so X7
        // is shown as X0.
        assertEquals("((A->B)->(X0->X0))",
                     FormulaSyntaxNet.newFromInfixFormulaString(owner, "(A->B)->(X7->X7)").toInfixFormulaString());
        for (String bad : new String[] {"(A->B", "A->", "->A", "A)", "", "(A)B", "A->->B"}) {
            try {
                FormulaSyntaxNet.newFromInfixFormulaString(owner, bad);
                fail("accepted " + bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void unificationRefusesConflictsAndCyclesAndUndoesItsLinks() {
        Object owner = new Object();
        // All four formulas come from one call, so the X0 in nets[0] is the X0 inside nets[1].
        FormulaSyntaxNet[] nets = FormulaSyntaxNet.newFromInfixFormulaStrings(owner, new String[] {"X0", "X0->A", "A", "B"});
        try {
            FormulaSyntaxNet.unify(nets[0], nets[1]);
            fail("cycle accepted");
        } catch (ConflictingBindException expected) {
        }
        assertTrue(nets[0].isUnbound());
        try {
            FormulaSyntaxNet.unify(nets[2], nets[3]);
            fail("A unified with B");
        } catch (ConflictingBindException expected) {
        }
        // After X0 is bound to B, printing the shared arrow gives (B->A).
        FormulaSyntaxNet.unify(nets[0], nets[3]);
        assertEquals("(B->A)", nets[1].toInfixFormulaString());

        // A direct forward link from src to a leaf does not count as descent; the leaf counts as a
        // descendant only once a branch containing it is linked.
        FormulaSyntaxNet src = FormulaSyntaxNet.newLeaf(owner, null), leaf = FormulaSyntaxNet.newLeaf(owner, null);
        src.addForwardUnsafe(leaf);
        assertFalse(leaf.isDescendantOf(src));
        src.addForwardUnsafe(FormulaSyntaxNet.newBranch(owner, leaf, nets[2]));
        assertTrue(leaf.isDescendantOf(src));

        FormulaDominoTree start = level("A");
        FormulaDominoTree tile = arrowIntroduction();
        try {
            // A is not an arrow, so the root cannot unify; the tile stays detached, start keeps
            // its open leaf, and the tile's variables stay unbound.
            tile.attachTo(start, 0);
            fail("X0->X1 attached to A");
        } catch (ConflictingBindException expected) {
        }
        assertNull(tile.parent());
        assertEquals(1, start.numberOfOpenLeaves());
        assertEquals("(X0->X1)", infix(tile.rootSquare()));

        tile.attachTo(level("C->D"), 0);
        try {
            ((FormulaDominoTree) tile.parent()).attachToSubtreeConnection(tile, 0);
            fail("cycle accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void attachingAndDetachingKeepTheLeafCounts() {
        FormulaDominoTree mp = arrowElimination();
        FormulaDominoTree pe = arrowIntroduction();
        assertEquals(2, mp.numberOfOpenLeaves());
        assertEquals("(X0->X1)", infix(mp.leafSquare(1)));
        // Leaf 1 is the premise X0->X1. Attaching the introduction tile there replaces it with
        // that tile's own open premise, which prints as X0 after renumbering.
        pe.attachTo(mp, 1);
        assertEquals("X0", infix(mp.leafSquare(1)));
        FormulaDominoTree mp2 = arrowElimination();
        mp2.attachTo(mp, 1);
        // Worked count: the tree had leaves X0 and the introduction tile's premise; putting the
        // two-leaf elimination tile on the second one gives 1 + 2 = 3 leaves, all open.
        assertEquals(3, mp.numberOfLeaves());
        assertEquals(3, mp.numberOfOpenLeaves());
        assertSame(mp2, pe.subtree(0));
        assertEquals(2, mp.leafIndexForSubtreeConnection(1) + 1);
        try {
            // Whichever of the two calls finds connection 0 already taken throws
            // IllegalNodeTypeException.
            arrowIntroduction().attachTo(mp, 0);
            arrowIntroduction().attachToSubtreeConnection(mp, 0);
            fail("attached twice to one connection");
        } catch (IllegalNodeTypeException expected) {
        }
        // Detaching reports true once; a tile that is already loose reports false, and the counts
        // return to two leaves.
        assertTrue(mp2.detachFromParent());
        assertFalse(mp2.detachFromParent());
        assertEquals(2, mp.numberOfLeaves());
        assertEquals(2, mp.numberOfOpenLeaves());
        assertEquals(1, pe.numberOfOpenLeaves());
        assertEquals(1, mp.indexOfOpenLeaf(1));
    }

    @Test
    public void bonusSquaresCloseLeavesThatUnifyAndRefuseOthers() {
        FormulaDominoTree start = level("A->A");
        arrowIntroduction().attachTo(start, 0);
        // Once the introduction tile sits on A->A, its premise is A, and the bonus square it
        // offers, also A, can close that premise.
        assertEquals(1, start.numberOfBonusSquares(0));
        assertEquals("A", infix(start.bonusSquare(0, 0)));
        // Using the bonus square closes the only open leaf, which completes the proof.
        start.useBonusSquare(0, 0);
        assertEquals(0, start.numberOfOpenLeaves());
        assertFalse(start.isOpenLeaf(0));

        FormulaDominoTree wrong = level("A->B");
        FormulaDominoTree pe = arrowIntroduction();
        pe.attachTo(wrong, 0);
        try {
            // The bonus square A cannot unify with the premise B; no bonus subtree is left behind,
            // and the leaf stays open.
            wrong.useBonusSquare(0, 0);
            fail("[A] closed B");
        } catch (ConflictingBindException expected) {
        }
        assertNull(pe.subtree(0));
        assertEquals(1, wrong.numberOfOpenLeaves());
        try {
            // The tile offers only one bonus square, so index 1 is refused.
            wrong.useBonusSquare(0, 1);
            fail("a bonus square that does not exist");
        } catch (IllegalArgumentException expected) {
        }

        // The bonus square hangs as subtree 0 of the introduction tile, and detaching it reopens
        // the leaf it closed.
        FormulaDominoTree bonus = (FormulaDominoTree) ((FormulaDominoTree) start.subtree(0)).subtree(0);
        assertTrue(bonus.detachFromParent());
        assertEquals(1, start.numberOfOpenLeaves());
    }

    @Test
    public void cloneKeepsAttachedTreesAndBonusSquaresApart() {
        FormulaDominoTree start = level("A->A");
        arrowIntroduction().attachTo(start, 0);
        start.useBonusSquare(0, 0);
        // The clone draws the same diagram, but its tiles and bonus squares are separate objects.
        // Detaching in the clone leaves the original closed, and the clone can use its bonus
        // square again.
        FormulaDominoTree clone = (FormulaDominoTree) start.cloneDT();
        assertArrayEquals(ProofFormatter.naturalDeductionDiagram(start), ProofFormatter.naturalDeductionDiagram(clone));
        assertEquals(0, clone.numberOfOpenLeaves());
        assertTrue(clone.subtree(0).subtree(0).detachFromParent());
        assertEquals(1, clone.numberOfOpenLeaves());
        assertEquals(0, start.numberOfOpenLeaves());
        clone.useBonusSquare(0, 0);
        assertEquals(0, clone.numberOfOpenLeaves());
    }

    @Test
    public void diagramsStackPremisesOverABarWithTheBonusSquares() {
        FormulaDominoTree pe = arrowIntroduction();
        // Premises go above a dashed bar labelled with the bracketed bonus formulas, and the
        // conclusion goes below. A used bonus square appears in brackets in place of its premise.
        assertArrayEquals(new String[] {"X1", "--------[X0]", "(X0->X1)"}, ProofFormatter.naturalDeductionDiagram(pe));
        pe.useBonusSquare(0, 0);
        assertArrayEquals(new String[] {"[X0]", "--------[X0]", "(X0->X0)"}, ProofFormatter.naturalDeductionDiagram(pe));

        FormulaDominoTree mp = arrowElimination();
        arrowIntroduction().attachTo(mp, 1);
        // Premises stand side by side, each padded to its own width, and the final bar runs under
        // all of them, above the conclusion X0.
        assertArrayEquals(new String[] {
                "      X0          ",
                "      --------[X1]",
                "X1    (X1->X0)    ",
                "------------------",
                "X0"}, ProofFormatter.naturalDeductionDiagram(mp));
    }
}
