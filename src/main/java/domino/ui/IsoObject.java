package domino.ui;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Blocks that move together in an IsoWorld.
 */
public class IsoObject {

	private List blocks_ = new LinkedList();
	private IsoWorld myWorld_ = null;
	private IsoLocation myReferenceLocation_ = new IsoLocation(0, 0, 0);

	public Iterator blocksIterator() {
		return blocks_.iterator();
	}

	public int numberOfBlocks() {
		return blocks_.size();
	}

	/**
	 * The world this object is in, or null.
	 */
	public IsoWorld getWorld() {
		return myWorld_;
	}

	public void setWorld(IsoWorld world) {
		myWorld_ = world;
	}

	public IsoLocation getReferenceBlockLocation() {
		return myReferenceLocation_;
	}

	/**
	 * Sets where the blocks' relative locations count from (a copy of l is kept).
	 */
	public void setReferenceBlockLocation(IsoLocation l) {
		myReferenceLocation_ = new IsoLocation(l);
	}

	/**
	 * Sets the shift of one block, or of every block when block is null.
	 */
	public void setShift(IsoShift shift, IsoBlock block) {
		if (block != null) {
			block.setShift(shift);
			return;
		}
		Iterator iter = blocksIterator();
		while (iter.hasNext()) ((IsoBlock) iter.next()).setShift(shift);
	}

	protected void addBlock(IsoBlock b) {
		blocks_.add(b);
	}

	protected void removeAllBlocks() {
		blocks_.clear();
	}
}
