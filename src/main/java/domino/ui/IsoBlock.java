package domino.ui;

/**
 * One cell of an IsoObject.
 */
public class IsoBlock {

	private IsoObject myParent_;
	private IsoLocation myRelativeLocation_;
	private boolean massive_;
	private JIsoBlock myLook_;
	private IsoShift myShift_ = new IsoShift(0.0, 0.0, 0.0);
	private int paintOrderPosition_ = -1;

	/**
	 * @param parent the object this block belongs to.
	 * @param relative the location relative to the parent's reference block.
	 * @param massive whether the block collides with other massive blocks.
	 * @param look how the block is shown.
	 */
	public IsoBlock(IsoObject parent, IsoLocation relative, boolean massive, JIsoBlock look) {
		myParent_ = parent;
		myRelativeLocation_ = new IsoLocation(relative);
		massive_ = massive;
		myLook_ = look;
	}

	public boolean isMassive() {
		return massive_;
	}

	/**
	 * A new copy of the location relative to the parent's reference block.
	 */
	public IsoLocation getRelativeLocation() {
		return new IsoLocation(myRelativeLocation_);
	}

	/**
	 * A new location: the parent's reference location plus the relative one.
	 */
	public IsoLocation getAbsoluteLocation() {
		IsoLocation l = getRelativeLocation();
		l.add(myParent_.getReferenceBlockLocation());
		return l;
	}

	public IsoShift getAbsoluteShift() {
		return myShift_;
	}

	public void setShift(IsoShift shift) {
		myShift_ = shift;
	}

	public IsoObject parentObject() {
		return myParent_;
	}

	public int getPaintOrderPosition() {
		return paintOrderPosition_;
	}

	public void setPaintOrderPosition(int position) {
		paintOrderPosition_ = position;
	}

	public JIsoBlock graphicalRepresentation() {
		return myLook_;
	}
}
