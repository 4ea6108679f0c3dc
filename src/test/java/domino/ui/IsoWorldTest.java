/*
 * Builds small objects of blocks and puts them into an IsoWorld, then checks what the world
 * records for each cell and how its Swing view stacks the pieces. Objects are added, moved and
 * removed whole at a cell plus an IsoShift. Massive blocks refuse to overlap, and a refused add or
 * move leaves the world unchanged. Within a cell the world keeps a paint order that the view's
 * component order follows. Layers, line additions and square-size changes must all leave each
 * block on the cell where it was placed.
 */
package domino.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Point;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.JLayeredPane;

import org.junit.Test;

/**
 * The world of blocks, used as UITest and the mouse use it.
 */
public class IsoWorldTest {

    /**
     * JUnit makes a new instance for each test, so each test starts with an empty world.
     */
    IsoWorld world = new IsoWorld(20, 20, 20, 20, 32, 0.5, 0.6);

    static IsoLocation cell(int x, int y) {
        return new IsoLocation(x, y, 0);
    }

    static IsoShift none() {
        return new IsoShift(0.0, 0.0, 0.0);
    }

    /** An object of blocks in a row along x. */
    static IsoObject row(boolean massive, int length) {
        IsoObject o = new IsoObject();
        // Each block sits at relative cell (x, 0), so placing the object at a cell lays the row
        // out along x from there.
        for (int x = 0; x < length; x++) o.addBlock(new IsoBlock(o, cell(x, 0), massive, new JIsoBlock(java.awt.Color.white, "x")));
        return o;
    }

    static IsoBlock first(IsoObject o) {
        return (IsoBlock) o.blocksIterator().next();
    }

    @Test
    public void objectsAreAddedMovedAndRemovedCellByCell() {
        IsoObject o = row(true, 2), p = row(true, 1);
        world.addObject(o, cell(1, 2), none());
        world.addObject(p, cell(-4, -4), none());
        // An empty cell gives null rather than an empty collection. The second block of o, at
        // relative x 1, lands on (2, 2).
        assertEquals(Arrays.asList(first(o)), world.blocksAtLocation(cell(1, 2)));
        assertEquals(1, world.blocksAtLocation(cell(2, 2)).size());
        world.moveObject(o, cell(3, 3), none());
        assertNull(world.blocksAtLocation(cell(1, 2)));
        assertEquals(cell(3, 3), first(o).getAbsoluteLocation());
        assertEquals(1, world.blocksAtLocation(cell(4, 3)).size());
        world.removeObject(o);
        assertNull(world.blocksAtLocation(cell(3, 3)));
        // Removing an object also clears its link to the world, so it can be added again.
        assertNull(o.getWorld());
        world.addObject(o, cell(0, 0), none());
        world.removeAllIsoObjects();
        assertNull(world.blocksAtLocation(cell(0, 0)));
        assertNull(world.blocksAtLocation(cell(-4, -4)));
        // Clearing the world removes every block from every cell and every component from the
        // view.
        assertEquals(0, world.graphicalRepresentation().getContentPane().getComponentCount());
    }

    @Test
    public void massiveBlocksCollideAndOthersDoNot() {
        IsoObject o = row(true, 3), p = row(true, 1), q = row(false, 2);
        world.addObject(o, cell(0, 0), none());
        try {
            world.addObject(p, cell(2, 0), none());
            fail("collision accepted");
        } catch (IsoObjectCollision expected) {
        }
        assertNull(p.getWorld());
        // The refused add leaves p outside the world, and the contested cell still holds only o's
        // block.
        assertEquals(1, world.blocksAtLocation(cell(2, 0)).size());
        world.addObject(p, cell(5, 0), none());
        try {
            world.moveObject(p, cell(1, 0), none());
            fail("collision accepted");
        } catch (IsoObjectCollision expected) {
        }
        // A refused move leaves p on its old cell.
        assertEquals(cell(5, 0), first(p).getAbsoluteLocation());
        world.addObject(q, cell(1, 0), none());
        world.moveObject(o, cell(1, 0), none());
        // Blocks that are not massive share cells: (2, 0) now holds one block of o and one of q.
        assertEquals(2, world.blocksAtLocation(cell(2, 0)).size());
        assertTrue(world.collision(p, cell(1, 0), none()));
        // collision only tests a placement without moving anything; half a cell of x shift from
        // (0, 0) counts as a collision, and no shift does not.
        assertTrue(world.collision(p, cell(0, 0), new IsoShift(0.5, 0.0, 0.0)));
        assertTrue(!world.collision(p, cell(0, 0), none()));
    }

    @Test
    public void blocksInOneCellPaintInOrder() {
        IsoObject o = row(false, 1), p = row(false, 1), q = row(false, 1);
        world.addObject(o, cell(0, 0), none());
        world.addObject(p, cell(0, 0), none());
        world.addObject(q, cell(0, 0), new IsoShift(0.0, 0.2, 0.0));
        JLayeredPane pane = world.graphicalRepresentation().getContentPane();
        Collection here = world.blocksAtLocation(cell(0, 0));
        assertEquals(3, here.size());
        // Unshifted blocks in one cell put the one added later first, so p comes before o, while
        // q's y shift puts it after both.
        assertEquals(1, first(o).getPaintOrderPosition());
        assertEquals(0, first(p).getPaintOrderPosition());
        assertEquals(2, first(q).getPaintOrderPosition());
        int po = pane.getIndexOf(first(o).graphicalRepresentation());
        int pp = pane.getIndexOf(first(p).graphicalRepresentation());
        int pq = pane.getIndexOf(first(q).graphicalRepresentation());
        // In a JLayeredPane a lower index is painted on top, so the highest paint order position
        // has the lowest index.
        assertTrue("later paint order is nearer the front", pq < po && po < pp);
        world.removeObject(p);
        // Removing p renumbers the rest from 0, keeping their relative order.
        assertEquals(0, first(o).getPaintOrderPosition());
        assertEquals(1, first(q).getPaintOrderPosition());
    }

    @Test
    public void theTopLayerIsKeptWhileMoving() {
        IsoObject o = row(true, 2), near = row(true, 1);
        world.addObject(o, cell(0, 0), none());
        world.addObject(near, cell(0, 1), none());
        JIsoWorld view = world.graphicalRepresentation();
        // The block on (0, 1) sits on a higher layer than the one on (0, 0).
        assertTrue(view.getLayer(first(near).graphicalRepresentation()) > view.getLayer(first(o).graphicalRepresentation()));
        world.putInTopLayer(o);
        world.moveObject(o, cell(4, 4), none());
        // The top layer lies just below Integer.MAX_VALUE and is kept through the move.
        assertTrue(view.getLayer(first(o).graphicalRepresentation()) >= Integer.MAX_VALUE - 2);
        world.putInDefaultLayer(o);
        assertTrue(view.getLayer(first(o).graphicalRepresentation()) < Integer.MAX_VALUE - 10000);
        // Back in the default layer, the object's layer again follows its cell, now (4, 4), which
        // puts it above near.
        assertTrue(view.getLayer(first(o).graphicalRepresentation()) > view.getLayer(first(near).graphicalRepresentation()));
    }

    @Test
    public void blocksStayOnTheirCellsWhenTheGridOrScaleChanges() {
        IsoObject o = row(true, 1);
        world.addObject(o, cell(2, -3), none());
        JIsoWorld view = world.graphicalRepresentation();
        JIsoBlock look = first(o).graphicalRepresentation();
        assertEquals(cell(2, -3), Ui.cellOf(view, look));
        world.addLines(0, 7);
        world.addLines(2, 5);
        // A negative count takes lines away; the extents read below are the results of these
        // calls.
        world.addLines(3, -10);
        assertEquals(27, world.minusXDim());
        assertEquals(10, world.plusYDim());
        // Growing or shrinking the grid moves every view coordinate, yet the block still maps back
        // to its own cell.
        assertEquals(cell(2, -3), Ui.cellOf(view, look));
        view.setSize(400, 300);
        view.doLayout();
        // Rescaling with a new square size and offsets keeps the block on its cell.
        world.setSquareSize(40, -0.3, -0.5, 100, 80);
        assertEquals(cell(2, -3), Ui.cellOf(view, look));
        Point shown = view.getViewport().getViewPosition();
        // After rescaling, that point in the viewport maps to cell (0, 0).
        assertEquals(cell(0, 0), view.locationAt(new Point(shown.x + 102, shown.y + 78)));
    }
}
