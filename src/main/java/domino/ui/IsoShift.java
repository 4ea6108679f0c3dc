package domino.ui;

/**
 * A shift of a block by a fraction of a cell.
 */
public class IsoShift {

	public double x, y, z;

	public IsoShift(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * Compares two shift components: -1 if a is smaller, 1 if larger, else 0.
	 */
	public static int shiftCompare(double a, double b) {
		if (a < b) return -1;
		if (a > b) return 1;
		return 0;
	}
}
