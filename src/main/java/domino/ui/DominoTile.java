package domino.ui;

import domino.logic.DominoSquare;
import domino.logic.FormulaDominoSquare;
import domino.logic.FormulaDominoTree;

import java.awt.Color;

/**
 * Shows one FormulaDominoTree and everything attached below it, laid out
 * like the proof window's diagram with the conclusion nearest the viewer.
 * A square is a run of blocks along x, one per character of its formula;
 * the premises stand one row farther (y - 1) than their conclusion.
 */
public class DominoTile extends IsoObject {

	/**
	 * Kinds of square.
	 */
	static final int ROOT = 0, START_ROOT = 1, OPEN_LEAF = 2, CLOSED_LEAF = 3, BONUS = 4;

	private static final Color[] COLOURS = {
		new Color(120, 170, 230), new Color(230, 190, 90), new Color(240, 240, 240),
		new Color(140, 200, 130), new Color(230, 140, 140)
	};

	/**
	 * Shared by all tiles, so a variable has the same name on every tile.
	 */
	private static FormulaDominoTree.UnboundIdAssigner assigner_ =
	        FormulaDominoTree.UnboundIdAssigner.newAssigner();

	private FormulaDominoTree myTree_;
	private boolean rootBlockActive_ = true;

	/**
	 * A tile showing tree and what is attached below it.
	 */
	public DominoTile(FormulaDominoTree tree) {
		myTree_ = tree;
		layOut();
	}

	/**
	 * The top of the tree this tile shows.
	 */
	public FormulaDominoTree rootTree() {
		return myTree_;
	}

	/**
	 * This tile's root square can no longer be picked up.
	 */
	public void deactivateRootBlock() {
		rootBlockActive_ = false;
		relayout();
	}

	/**
	 * Forgets the names given to variables on all tiles.
	 */
	public static void removeIdAssignmentsForAllTiles() {
		assigner_.reset();
	}

	/**
	 * The infix formula of a square, with the names shared by all tiles.
	 */
	static String formula(DominoSquare square) {
		return ((FormulaDominoSquare) square).toInfixRepresentation(assigner_);
	}

	/**
	 * Lays the tile out again after its tree changed; a tile in a world is
	 * added again at the same reference location.
	 */
	public void relayout() {
		IsoWorld world = getWorld();
		if (world == null) {
			layOut();
			return;
		}
		IsoLocation l = getReferenceBlockLocation();
		world.removeObject(this);
		layOut();
		world.addObjectNoCollision(this, l, new IsoShift(0.0, 0.0, 0.0));
	}

	private void layOut() {
		removeAllBlocks();
		layOut(myTree_, 0, 0, rootBlockActive_ ? ROOT : START_ROOT);
	}

	/**
	 * Lays out tree with its root square starting at (x, y) and returns the
	 * width it takes.
	 */
	private int layOut(FormulaDominoTree tree, int x, int y, int rootKind) {
		int width = addSquare(formula(tree.rootSquare()), x, y, tree, -1, rootKind);
		int n = tree.numberOfSubtreeConnections();
		for (int j = 0; n > 0 && j < tree.numberOfNewBonusSquaresForSubtreeConnection(0); j++) {
			width += 1 + addSquare("[" + formula(tree.newBonusSquareForSubtreeConnection(0, j)) + "]",
			                       x + width + 1, y, tree, j, BONUS);
		}
		int column = x;
		for (int i = 0; i < n; i++) {
			if (i > 0) column++;
			FormulaDominoTree sub = (FormulaDominoTree) tree.subtree(i);
			if (sub == null) {
				column += addSquare(formula(tree.subtreeConnectionSquare(i)), column, y - 1, tree, i, OPEN_LEAF);
			} else if (sub.numberOfSubtreeConnections() == 0) {
				column += addSquare("[" + formula(sub.rootSquare()) + "]", column, y - 1, tree, i, CLOSED_LEAF);
			} else {
				column += layOut(sub, column, y - 1, ROOT);
			}
		}
		return Math.max(width, column - x);
	}

	private int addSquare(String text, int x, int y, FormulaDominoTree tree, int index, int kind) {
		for (int i = 0; i < text.length(); i++) {
			addBlock(new SquareBlock(this, new IsoLocation(x + i, y, 0),
			                         new JIsoBlock(COLOURS[kind], text.substring(i, i + 1)),
			                         tree, index, kind, i));
		}
		return text.length();
	}

	/**
	 * A block of a tile, with the square it shows: the tree, the
	 * connection (leaves) or bonus square index (-1 for a root) and the kind.
	 */
	static class SquareBlock extends IsoBlock {
		final FormulaDominoTree tree;
		final int index;
		final int kind;
		/** The position of this block in its square. */
		final int offset;

		SquareBlock(DominoTile tile, IsoLocation relative, JIsoBlock look,
		            FormulaDominoTree tree, int index, int kind, int offset) {
			super(tile, relative, kind != OPEN_LEAF, look);
			this.tree = tree;
			this.index = index;
			this.kind = kind;
			this.offset = offset;
		}
	}
}
