package domino.ui;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.JComponent;

/**
 * This class manages a collection of IsoObjects.
 * Work with JIsoWorld won't require much knowledge of this class.
 * graphicalRepresentation() can be passed instead to many similar functions
 * of JIsoWorld.
 * If you want the iso objects to interact, or simply have objects which do
 * something and are repainted based on what they do, you will want to use the
 * methods in this class instead of similar methods of JIsoWorld.
 */

public class IsoWorld {

	private JIsoWorld myJIsoWorld_;

	//Maps from IsoLocation to a Collection of IsoBlocks.
	private Map blocks_ = new HashMap();

	public IsoWorld(int minusXDim, int plusXDim,
									 int minusYDim, int plusYDim,
									 int squareSize,
									 double xOffset, double yOffset) {
		myJIsoWorld_ = new JIsoWorld(minusXDim, plusXDim, minusYDim, plusYDim, squareSize, xOffset, yOffset);
	}

	public void addLines(int x, int y) {
		myJIsoWorld_.addLines(x, y);
	}

	/**
	 * Get the highest x coordinate in the iso object world.
	 */
	public int plusXDim() {
		return myJIsoWorld_.plusXDim();
	}
	
	/**
	 * Get the lowest x coordinate in the iso object world.
	 */
	public int minusXDim() {
		return myJIsoWorld_.minusXDim();
	}

	/**
	 * Get the highest y coordinate in the iso object world.
	 */
	public int plusYDim() {
		return myJIsoWorld_.plusYDim();
	}
	
	/**
	 * Get the lowest y coordinate in the iso object world.
	 */
	public int minusYDim() {
		return myJIsoWorld_.minusYDim();
	}

	/**
	 * Check for a collision in this world if an object were placed with the
	 * specified shift and returns whether or not a collision would take place.
	 * Like addObject, the blocks are only checked for collision if they are
	 * massive.
	 * @param o the IsoObject we are checking with.
	 * @param l the location at which to check the object.
	 * @param s the proposed shift of the object.
	 */
	public boolean collision(IsoObject o, IsoLocation l, IsoShift s) {
		Iterator iter = o.blocksIterator();
		IsoBlock curBlock;
		while (iter.hasNext()) {
			curBlock = (IsoBlock) iter.next();
			if (!curBlock.isMassive()) continue;
			IsoLocation blockLoc = curBlock.getRelativeLocation();
			
			// blockLoc is a fresh location from getRelativeLocation here; adding l in place gives
			// the absolute cell the block would occupy.
			blockLoc.add(l);
			
			//xMod and yMod give us the number of blocks we need to test,
			//minus one.  If a collision occurs in any of these locations,
			//the object would be placed into a location not completely empty--
			//we would have found a collision and return true.

			int xMod=0, yMod=0, zMod=0;

			// A positive shift makes a block overhang into the next cell along that axis, so that
			// neighbour is tested too. For example, shift (1,0,1) tests 2x1x2 = 4 cells; a zero or
			// negative shift tests only the block's own cell.
			if (s.x>0) xMod=1;
			if (s.y>0) yMod=1;
			if (s.z>0) zMod=1;

			int x1,y1,z1;

			for (x1 = blockLoc.x; x1<=blockLoc.x+xMod; x1++) {
				for (y1 = blockLoc.y; y1<=blockLoc.y+yMod; y1++) {
					for (z1 = blockLoc.z; z1<=blockLoc.z+zMod; z1++) {
						Collection coll = blocksAtLocation(new IsoLocation(x1,y1,z1));
						if (coll==null) continue; //try another z
						Iterator it = coll.iterator();
						IsoBlock b2;
						while (it.hasNext()) {
							b2 = (IsoBlock) it.next();
							// Blocks of the object being placed are ignored, so moving an object
							// by a small shift does not collide with where it already is.
							if (b2.parentObject()==o) continue;
							if (!b2.isMassive()) continue;
							//if I reach this point, I have a collision.
							return true;
						}
					}
				}
			}			
		}
		return false;
	}
	
	/**
	 * A new block is being added, so this function registers the
	 * block in the map of occupied locations.
	 */
	protected void addToBlocks(IsoLocation l, IsoBlock b) {

		Collection coll = blocksAtLocation(l);
		if (coll==null) {
			coll = new LinkedList();
			// The key is copied so that later changes to the caller's location cannot alter the
			// map key and strand the entry.
			blocks_.put(new IsoLocation(l), coll);
		}
		coll.add(b);
	}

	protected void removeFromBlocks(IsoLocation l, IsoBlock b) {

		Collection coll = blocksAtLocation(l);
		if (coll!=null) {
			coll.remove(b);
			// Empty collections are dropped, so blocksAtLocation returns null rather than an empty
			// collection for unoccupied cells.
			if (coll.isEmpty()) blocks_.remove(l);
		}
	}

	public int yOffsetSign() {
		if (graphicalRepresentation().yOffset() < 0) return -1;
		else return 1;
	}

	public int xOffsetSign() {
		if (graphicalRepresentation().xOffset() < 0) return -1;
		else return 1;
	}
	
	/**
	 * A new block has been added, so this function registers the
	 * block in the paint order of its location.
	 */
	protected void insertInPaintOrder(IsoBlock b) {
		IsoLocation bLoc = b.getAbsoluteLocation();
		IsoShift bShift = b.getAbsoluteShift();
		Collection coll = blocksAtLocation(bLoc);
		
		int order = Integer.MAX_VALUE;
		
		IsoShift shift;
		IsoBlock cur;
		int curOrder;
		int compare,compare2;
		
		Iterator iter = coll.iterator();

		int count = 0;
		
		while (iter.hasNext()) {
			cur = (IsoBlock) iter.next();
			if (b==cur) continue;
			if (!cur.getAbsoluteLocation().equals(bLoc)) continue;
			count++;
			shift = cur.getAbsoluteShift();
			// Blocks in the same cell are ordered by shift, first on y, then x, then z. The sign
			// of the matching display offset decides which direction paints first; ties on y and x
			// use z with a fixed direction.
			compare = IsoShift.shiftCompare(bShift.y,shift.y);
			if (compare==0) {
				compare = IsoShift.shiftCompare(bShift.x,shift.x);
				if (compare==0) {
					compare = IsoShift.shiftCompare(bShift.z,shift.z);
					compare2 = -1;
				}
				else compare2 = xOffsetSign();
			}
			else compare2 = yOffsetSign();
			// Only blocks that should paint after b are considered; b takes the lowest position
			// among them.
			if (compare==compare2) continue;
			curOrder = cur.getPaintOrderPosition();
			if (curOrder<order) {
				order = curOrder;
			}
		}
		// If nothing should paint after b, it goes at the end, after the count of other blocks in
		// its cell. For example, with three others at positions 0 to 2, b gets position 3.
		if (order==Integer.MAX_VALUE) order=count;
		else {
			iter = coll.iterator();
			while (iter.hasNext()) {
				cur = (IsoBlock) iter.next();
				if (b==cur) continue;
				if (!cur.getAbsoluteLocation().equals(bLoc)) continue;
				curOrder = cur.getPaintOrderPosition();
				// Blocks at or after the chosen slot move up by one, so positions in the cell stay
				// contiguous with no duplicates.
				if (curOrder>=order) {
					cur.setPaintOrderPosition(curOrder+1);
					myJIsoWorld_.setPaintOrderPosition(cur.graphicalRepresentation().toJComponent(),curOrder+1);
				}
			}
		}
		b.setPaintOrderPosition(order);
		myJIsoWorld_.setPaintOrderPosition(b.graphicalRepresentation().toJComponent(),order);
	}

	protected void removeFromPaintOrder(IsoBlock b) {
		IsoLocation bLoc = b.getAbsoluteLocation();
		Collection coll = blocksAtLocation(bLoc);
		
		if (coll==null) return;
		
		int order = b.getPaintOrderPosition();
		// -1 marks b as no longer in any paint order.
		b.setPaintOrderPosition(-1);
		myJIsoWorld_.setPaintOrderPosition(b.graphicalRepresentation().toJComponent(),-1);

		IsoBlock cur;
		int curOrder;
		
		Iterator iter = coll.iterator();

		while (iter.hasNext()) {
			cur = (IsoBlock) iter.next();
			if (b==cur) continue;
			if (!cur.getAbsoluteLocation().equals(bLoc)) continue;
			curOrder = cur.getPaintOrderPosition();
			// Blocks after the removed one move down by one to close the gap. The display is
			// updated in a second pass, only after all positions have been renumbered.
			if (curOrder>order) cur.setPaintOrderPosition(curOrder-1);
		}
		iter = coll.iterator();
		while (iter.hasNext()) {
			cur = (IsoBlock) iter.next();
			if (b==cur) continue;
			if (!cur.getAbsoluteLocation().equals(bLoc)) continue;
			curOrder = cur.getPaintOrderPosition();
			// Blocks before the removed position kept their order and need no display update.
			if (curOrder<order) continue;
			myJIsoWorld_.setPaintOrderPosition(cur.graphicalRepresentation().toJComponent(),curOrder);
		}
	}
	
	/**
	 * Gives the object's blocks the highest layers, keeping their current relative layering. After
	 * sorting by layer, the block with the highest existing layer gets Integer.MAX_VALUE, the next
	 * MAX_VALUE-1, and so on.
	 */
	public void putInTopLayer(IsoObject o) {
		class CompObj implements Comparator{
			public IsoBlock block;
			public int layer;
			public int compare(Object o1, Object o2) {
				int int1 = ((CompObj) o1).layer;
				int int2 = ((CompObj) o2).layer;
				if (int1==int2) return 0;
				else if (int1<int2) return -1;
				else return 1;
			}
			public CompObj(IsoBlock bb, int ll) {
				block = bb;
				layer = ll;
			}
		};

		CompObj arr[] = new CompObj[o.numberOfBlocks()];
		IsoBlock curBlock;

		Iterator iter;
		int size=0;

		if (arr.length>0) {
			iter = o.blocksIterator();
			while (iter.hasNext()) {
				curBlock = (IsoBlock) iter.next();
				arr[size++] = new CompObj(curBlock, myJIsoWorld_.getLayer(curBlock.graphicalRepresentation().toJComponent()));
			}
			// Any CompObj works as the comparator because compare ignores its own fields. arr[0]
			// exists only when arr is non-empty, which is why this sits inside the length check.
			Arrays.sort(arr, arr[0]);
		}

		int curInt = Integer.MAX_VALUE;
		
		while (size>0) {
			myJIsoWorld_.setLayer(arr[--size].block.graphicalRepresentation().toJComponent(), curInt--);
		}
	}
	
	public void putInDefaultLayer(IsoObject o) {
		Iterator iter = o.blocksIterator();
		IsoBlock curBlock;
		while (iter.hasNext()) {
			curBlock = (IsoBlock) iter.next();
			// Restores the layer from the block's location, undoing putInTopLayer.
			myJIsoWorld_.setLayer(curBlock.graphicalRepresentation().toJComponent(), curBlock.getAbsoluteLocation());
		}
	}

	/**
	 * Repositions every registered block on the display. A block spanning several cells is set
	 * once per cell it occupies.
	 */
	protected void setBlocks() {
		IsoBlock b;
		Iterator iter = blocks_.entrySet().iterator(), iter2;
		Map.Entry entry;
		while (iter.hasNext()) {
			entry = (Map.Entry) iter.next();
			iter2 = ((Collection) entry.getValue()).iterator();
			while (iter2.hasNext()) {
				b = (IsoBlock) iter2.next();
				myJIsoWorld_.setBlock(b.graphicalRepresentation(), b.getAbsoluteLocation(), b.getAbsoluteShift());
			}
		}
	}

	/**
	 * Set the squareSize and keep the offsets the same.
	 * Must call this function instead of equivalent JIsoWorld function
	 * if want to interact with collision functions of IsoWorld.
	 */
	public void setSquareSize (int squareSize) {
		graphicalRepresentation().setSquareSize(squareSize);
		setBlocks();
	}

	/**
	 * Set the squareSize and the offsets.
	 * Must call this function instead of equivalent JIsoWorld function
	 * if want to interact with collision functions of IsoWorld.
	 */
	public void setSquareSize (int squareSize, double xOffset, double yOffset) {
		graphicalRepresentation().setSquareSize(squareSize,xOffset,yOffset);
		setBlocks();
	}

	/**
	 * Set the squareSize, the offsets, and the minusX and minusY values.
	 * Must call this function instead of equivalent JIsoWorld function
	 * if want to interact with collision functions of IsoWorld.
	 */
	public void setSquareSize (int squareSize, double xOffset, double yOffset, int minusX, int minusY) {
		graphicalRepresentation().setSquareSize(squareSize,xOffset,yOffset,minusX,minusY);
		setBlocks();
	}

	/**
	 * Get the size of a single block face, in pixels.
	 */
	public int getSquareSize() {
		return graphicalRepresentation().getSquareSize();
	}

	/**
	 * The JIsoWorld which displays this world.
	 */
	public JIsoWorld graphicalRepresentation() {
		return myJIsoWorld_;
	}
	
	/**
	 * Add an object to this world with the shift specified.
	 * If the object or these parameters would cause a collision with
	 * an object already in this world, throw an IsoObjectCollision
	 * exception and don't add the new object at all.
	 * @param o the object to add.
	 * @param l where to set the reference block.
	 * @param s what shift parameters the whole object should have.
	 */
	public void addObject(IsoObject o, IsoLocation l, IsoShift s) {
		if (collision(o,l,s)) {
			throw new IsoObjectCollision();
		}
		else {
			addObjectNoCollision(o,l,s);
		}
	}

	/**
	 * This function will add the object even if it collides with anything
	 */
	public void addObjectNoCollision(IsoObject o, IsoLocation l, IsoShift s) {
		o.setWorld(this);
		o.setReferenceBlockLocation(l);
		// The reference location and shift are set before the loop, since the absolute locations
		// and shifts read below are derived from them.
		o.setShift(s,null);
		Iterator iter = o.blocksIterator();
		IsoBlock curBlock;
		while (iter.hasNext()) {
			curBlock = (IsoBlock) iter.next();
			IsoLocation blockLoc = curBlock.getAbsoluteLocation();
			IsoShift shift = curBlock.getAbsoluteShift();

			int xMod=0, yMod=0, zMod=0;

			if (shift.x>0) xMod=1;
			if (shift.y>0) yMod=1;
			if (shift.z>0) zMod=1;

			int x1,y1,z1;

			for (x1 = blockLoc.x; x1<=blockLoc.x+xMod; x1++) {
				for (y1 = blockLoc.y; y1<=blockLoc.y+yMod; y1++) {
					for (z1 = blockLoc.z; z1<=blockLoc.z+zMod; z1++) {
						IsoLocation newLoc = new IsoLocation(x1,y1,z1);
						addToBlocks(newLoc,curBlock);
					}
				}
			}
			//Add the block's graphical representation to the display.
			myJIsoWorld_.addBlock(curBlock.graphicalRepresentation(),blockLoc,s);
			// Must follow addToBlocks, since insertInPaintOrder reads the collection at the
			// block's cell and b must already be in it.
			insertInPaintOrder(curBlock);
		}
	}
	
	/**
	 * Move the iso object to the specified spot in the world with the shift.
	 * If this would cause a collision, throw an IsoObjectCollision exception
	 * and do not add the object at all.
	 */
	public void moveObject(IsoObject o, IsoLocation l, IsoShift s) {
		if (collision(o,l,s)) {
			throw new IsoObjectCollision();
		}
		else {
			// Notes whether the object was in the top layers before removal, because re-adding
			// puts it back in its default layer.
			int layer=-1;
			if (o.numberOfBlocks()>0) {				
				Iterator it = o.blocksIterator();
				IsoBlock b = (IsoBlock) it.next();
				layer = myJIsoWorld_.getLayer(b.graphicalRepresentation().toJComponent());
			}
			removeObject(o);
			addObjectNoCollision(o,l,s);
			// A first block layer within numberOfBlocks of Integer.MAX_VALUE means putInTopLayer
			// was applied earlier, so it is applied again.
			if (layer>=Integer.MAX_VALUE-o.numberOfBlocks()) putInTopLayer(o);
		}
	}

	/**
	 * Remove object o from this world if it is on it.
	 */
	public void removeObject(IsoObject o) {
		IsoBlock curBlock;
		Iterator iter;
		iter = o.blocksIterator();
		while (iter.hasNext()) {
			curBlock = (IsoBlock) iter.next();
			IsoLocation oldLoc = curBlock.getAbsoluteLocation();
			IsoShift shift = curBlock.getAbsoluteShift();
			
			int xMod=0, yMod=0, zMod=0;

			if (shift.x>0) xMod=1;
			if (shift.y>0) yMod=1;
			if (shift.z>0) zMod=1;

			int x1,y1,z1;
			
			for (x1 = oldLoc.x; x1<=oldLoc.x+xMod; x1++) {
				for (y1 = oldLoc.y; y1<=oldLoc.y+yMod; y1++) {
					for (z1 = oldLoc.z; z1<=oldLoc.z+zMod; z1++) {
						IsoLocation newLoc = new IsoLocation(x1,y1,z1);
						// Each block is removed from every cell its shift makes it overlap,
						// mirroring the cells it was added to in addObjectNoCollision.
						removeFromBlocks(newLoc,curBlock);
					}
				}
			}
			// Runs while the block's location is unchanged, because removeFromPaintOrder looks up
			// its cell from that location.
			removeFromPaintOrder(curBlock);
			myJIsoWorld_.removeBlock(curBlock.graphicalRepresentation());
		}
		o.setWorld(null);
	}

	/**
	 * Remove all of them.
	 */
	public void removeAllIsoObjects() {
		Iterator iter;
		iter = blocks_.entrySet().iterator();
		while (iter.hasNext()) {
			// removeObject alters blocks_, so the iterator is taken again after each removal. This
			// avoids concurrent modification, and the loop ends when the map is empty.
			removeObject(((IsoBlock) ((Collection) ((Map.Entry) iter.next()).getValue()).iterator().next()).parentObject());
			iter = blocks_.entrySet().iterator();
		}
	}

	/**
	 * add a JComponent which is not part of the JIsoWorld but just added on.
	 */
	public void addNonWorldObject(JComponent o) {
		graphicalRepresentation().getContentPane().add(o);
	}

	/**
	 * remove the JComponent.
	 */
	public void removeNonWorldObject(JComponent o) {
		graphicalRepresentation().getContentPane().remove(o);
	}

	public Collection blocksAtLocation(IsoLocation l) {
		// Returns null for a cell with no blocks.
		return (Collection) blocks_.get(l);
	}
	
}
