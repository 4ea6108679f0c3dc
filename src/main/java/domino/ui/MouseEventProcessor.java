package domino.ui;

import domino.logic.ConflictingBindException;
import domino.logic.FormulaDominoTree;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

/**
 * Plays the game with the mouse on the world's content pane: places tiles,
 * drags them onto open leaves, closes leaves with bonus squares and pulls
 * tiles and bonus squares off again.
 */
public class MouseEventProcessor extends MouseInputAdapter {

	private IsoWorld myWorld_;
	private TileProducerManager myTiles_;
	private DominoTile myStartTile_;
	private Runnable myVictory_;

	// The tile being dragged, where the drag began, and the cell of the mouse relative to the tile.
	private DominoTile dragged_ = null;
	private IsoLocation dragStart_, dragAnchor_;

	/**
	 * @param victory runs when the start tile has no open leaf left.
	 */
	public MouseEventProcessor(IsoWorld world, TileProducerManager tiles, DominoTile startTile, Runnable victory) {
		myWorld_ = world;
		myTiles_ = tiles;
		myStartTile_ = startTile;
		myVictory_ = victory;
		JComponent pane = world.graphicalRepresentation().getContentPane();
		pane.addMouseListener(this);
		pane.addMouseMotionListener(this);
	}

	/**
	 * Takes the new start tile after the world was cleared.
	 */
	public void reset(DominoTile startTile) {
		myStartTile_ = startTile;
		dragged_ = null;
	}

	public void setProducerManager(TileProducerManager tiles) {
		myTiles_ = tiles;
	}

	public void mousePressed(MouseEvent e) {
		if (dragged_ != null) return;
		IsoLocation l = myWorld_.graphicalRepresentation().locationAt(e.getPoint());
		DominoTile.SquareBlock b = squareAt(l);
		boolean right = SwingUtilities.isRightMouseButton(e) || e.isPopupTrigger();
		if (b == null) {
			if (right) showProducerMenu(e, l);
			else placeTile(l);
		} else if (b.kind == DominoTile.ROOT && !right) {
			startDrag(b, l);
		} else if (b.kind == DominoTile.OPEN_LEAF) {
			showBonusMenu(e, b);
		} else if (b.kind == DominoTile.CLOSED_LEAF) {
			b.tree.subtree(b.index).detachFromParent();
			changed((DominoTile) b.parentObject());
		}
	}

	public void mouseDragged(MouseEvent e) {
		if (dragged_ == null) return;
		IsoLocation l = myWorld_.graphicalRepresentation().locationAt(e.getPoint());
		l.x -= dragAnchor_.x;
		l.y -= dragAnchor_.y;
		if (l.equals(dragged_.getReferenceBlockLocation())) return;
		myWorld_.removeObject(dragged_);
		myWorld_.addObjectNoCollision(dragged_, l, new IsoShift(0.0, 0.0, 0.0));
		myWorld_.putInTopLayer(dragged_);
	}

	public void mouseReleased(MouseEvent e) {
		if (dragged_ == null) return;
		DominoTile tile = dragged_;
		dragged_ = null;
		IsoLocation l = tile.getReferenceBlockLocation();
		DominoTile.SquareBlock leaf = openLeafAt(l, tile);
		if (leaf != null) {
			try {
				tile.rootTree().attachToSubtreeConnection(leaf.tree, leaf.index);
			} catch (RuntimeException refused) {
				// formulas that do not unify, or a cycle: the tile stays free
				leaf = null;
			}
		}
		if (leaf != null) {
			myWorld_.removeObject(tile);
			changed((DominoTile) leaf.parentObject());
			return;
		}
		if (myWorld_.collision(tile, l, new IsoShift(0.0, 0.0, 0.0))) {
			myWorld_.removeObject(tile);
			myWorld_.addObjectNoCollision(tile, dragStart_, new IsoShift(0.0, 0.0, 0.0));
		}
		myWorld_.putInDefaultLayer(tile);
	}

	/**
	 * The square under cell l, a massive one first; null if there is none.
	 */
	private DominoTile.SquareBlock squareAt(IsoLocation l) {
		Collection here = myWorld_.blocksAtLocation(l);
		if (here == null) return null;
		DominoTile.SquareBlock found = null;
		Iterator iter = here.iterator();
		while (iter.hasNext()) {
			DominoTile.SquareBlock b = (DominoTile.SquareBlock) iter.next();
			if (found == null || b.isMassive()) found = b;
		}
		return found;
	}

	/**
	 * An open-leaf square of another tile than tile at cell l, or null.
	 */
	private DominoTile.SquareBlock openLeafAt(IsoLocation l, DominoTile tile) {
		Collection here = myWorld_.blocksAtLocation(l);
		if (here == null) return null;
		Iterator iter = here.iterator();
		while (iter.hasNext()) {
			DominoTile.SquareBlock b = (DominoTile.SquareBlock) iter.next();
			if (b.kind == DominoTile.OPEN_LEAF && b.parentObject() != tile) return b;
		}
		return null;
	}

	private void placeTile(IsoLocation l) {
		FormulaDominoTree tree = myTiles_.newTreeFromActiveProducer();
		if (tree == null) return;
		try {
			myWorld_.addObject(new DominoTile(tree), l, new IsoShift(0.0, 0.0, 0.0));
		} catch (IsoObjectCollision c) {
			// no room there
		}
	}

	/**
	 * Picks up the tile whose root square b shows; a tree attached to
	 * another one is detached first and becomes a tile of its own.
	 */
	private void startDrag(DominoTile.SquareBlock b, IsoLocation l) {
		DominoTile tile = (DominoTile) b.parentObject();
		IsoLocation root = b.getAbsoluteLocation();
		root.x -= b.offset;
		if (b.tree.parent() != null) {
			b.tree.detachFromParent();
			changed(tile);
			tile = new DominoTile(b.tree);
			myWorld_.addObjectNoCollision(tile, root, new IsoShift(0.0, 0.0, 0.0));
		}
		dragged_ = tile;
		dragStart_ = new IsoLocation(tile.getReferenceBlockLocation());
		dragAnchor_ = new IsoLocation(l.x - root.x, l.y - root.y, 0);
		myWorld_.putInTopLayer(tile);
	}

	private void showProducerMenu(MouseEvent e, final IsoLocation l) {
		JPopupMenu menu = new JPopupMenu();
		for (int i = 0; i < myTiles_.numberOfProducers(); i++) {
			if (!myTiles_.isProducerEnabled(i)) continue;
			final int producer = i;
			JMenuItem item = new JMenuItem(myTiles_.getNameForProducer(i));
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent a) {
					myTiles_.activateProducer(producer);
					placeTile(l);
				}
			});
			menu.add(item);
		}
		menu.show(e.getComponent(), e.getX(), e.getY());
	}

	private void showBonusMenu(MouseEvent e, final DominoTile.SquareBlock b) {
		final FormulaDominoTree tree = b.tree;
		final int leaf = tree.leafIndexForSubtreeConnection(b.index);
		if (tree.numberOfBonusSquares(leaf) == 0) {
			Toolkit.getDefaultToolkit().beep();
			return;
		}
		JPopupMenu menu = new JPopupMenu();
		for (int i = 0; i < tree.numberOfBonusSquares(leaf); i++) {
			final int bonus = i;
			JMenuItem item = new JMenuItem("[" + DominoTile.formula(tree.bonusSquare(leaf, i)) + "]");
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent a) {
					try {
						tree.useBonusSquare(leaf, bonus);
					} catch (ConflictingBindException c) {
						Toolkit.getDefaultToolkit().beep();
						return;
					}
					changed((DominoTile) b.parentObject());
				}
			});
			menu.add(item);
		}
		menu.show(e.getComponent(), e.getX(), e.getY());
	}

	/**
	 * Lays out a tile whose tree changed; a tile off the start tile becomes
	 * the extra producer, and a start tile without open leaves wins.
	 */
	private void changed(DominoTile tile) {
		tile.relayout();
		if (tile != myStartTile_) {
			myTiles_.setExtraProducer(tile.rootTree());
		} else if (tile.rootTree().numberOfOpenLeaves() == 0) {
			myVictory_.run();
		}
	}
}
