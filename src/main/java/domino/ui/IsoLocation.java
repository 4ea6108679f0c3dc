package domino.ui;

/**
 * A cell of the iso world.
 */
public class IsoLocation {

	public int x, y, z;

	public IsoLocation(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * A copy of l.
	 */
	public IsoLocation(IsoLocation l) {
		this(l.x, l.y, l.z);
	}

	/**
	 * Adds l to this location, in place.
	 */
	public void add(IsoLocation l) {
		x += l.x;
		y += l.y;
		z += l.z;
	}

	public boolean equals(Object o) {
		if (!(o instanceof IsoLocation)) return false;
		IsoLocation l = (IsoLocation) o;
		return x == l.x && y == l.y && z == l.z;
	}

	public int hashCode() {
		return (x * 31 + y) * 31 + z;
	}

	public String toString() {
		return "(" + x + "," + y + "," + z + ")";
	}
}
