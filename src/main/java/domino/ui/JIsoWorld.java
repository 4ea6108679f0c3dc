package domino.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JScrollPane;

/**
 * Shows an iso world: a floor grid with blocks standing on it.
 * One step along x moves one square right on screen; one step along y moves
 * xOffset squares right and yOffset squares down; z moves up.
 */
public class JIsoWorld extends JScrollPane {

	/**
	 * Client property of a block that holds its position inside its layer.
	 */
	private static final String PAINT_ORDER = "paintOrder";

	private int minusXDim_, plusXDim_, minusYDim_, plusYDim_;
	private int squareSize_;
	private double xOffset_, yOffset_;

	// Pixel position of the world's origin in the content pane.
	private int originX_, originY_;

	// Maps each JIsoBlock to its {IsoLocation, IsoShift}.
	private Map places_ = new HashMap();

	private JLayeredPane myContentPane_ = new JLayeredPane() {
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			paintFloor(g);
		}
	};

	public JIsoWorld(int minusXDim, int plusXDim,
	                 int minusYDim, int plusYDim,
	                 int squareSize,
	                 double xOffset, double yOffset) {
		minusXDim_ = minusXDim;
		plusXDim_ = plusXDim;
		minusYDim_ = minusYDim;
		plusYDim_ = plusYDim;
		squareSize_ = squareSize;
		xOffset_ = xOffset;
		yOffset_ = yOffset;
		myContentPane_.setOpaque(true);
		myContentPane_.setBackground(new Color(230, 230, 215));
		setViewportView(myContentPane_);
		relayout();
	}

	/**
	 * The view of this scroll pane, on which the blocks are shown.
	 */
	public JLayeredPane getContentPane() {
		return myContentPane_;
	}

	public int minusXDim() { return minusXDim_; }

	public int plusXDim() { return plusXDim_; }

	public int minusYDim() { return minusYDim_; }

	public int plusYDim() { return plusYDim_; }

	public double xOffset() { return xOffset_; }

	public double yOffset() { return yOffset_; }

	public int getSquareSize() { return squareSize_; }

	/**
	 * Grows the grid by n lines (shrinks it when n &lt; 0) on one side:
	 * 0 = minus x, 1 = plus x, 2 = minus y, 3 = plus y.
	 */
	public void addLines(int side, int n) {
		switch (side) {
			case 0: minusXDim_ += n; break;
			case 1: plusXDim_ += n; break;
			case 2: minusYDim_ += n; break;
			case 3: plusYDim_ += n; break;
			default: throw new IllegalArgumentException("side " + side);
		}
		relayout();
	}

	public void setSquareSize(int squareSize) {
		setSquareSize(squareSize, xOffset_, yOffset_);
	}

	public void setSquareSize(int squareSize, double xOffset, double yOffset) {
		squareSize_ = squareSize;
		xOffset_ = xOffset;
		yOffset_ = yOffset;
		relayout();
	}

	/**
	 * Like setSquareSize(int, double, double), and scrolls so that the
	 * world's origin shows at pixel (minusX, minusY) of the visible area, as
	 * far as the grid allows.
	 */
	public void setSquareSize(int squareSize, double xOffset, double yOffset, int minusX, int minusY) {
		setSquareSize(squareSize, xOffset, yOffset);
		Dimension size = myContentPane_.getPreferredSize();
		myContentPane_.setSize(size);
		Dimension extent = getViewport().getExtentSize();
		int x = Math.max(0, Math.min(originX_ - minusX, size.width - extent.width));
		int y = Math.max(0, Math.min(originY_ - minusY, size.height - extent.height));
		getViewport().setViewPosition(new Point(x, y));
	}

	public void addBlock(JIsoBlock b, IsoLocation l, IsoShift s) {
		myContentPane_.add(b);
		setLayer(b, l);
		setBlock(b, l, s);
	}

	/**
	 * Places a block again, keeping its layer.
	 */
	public void setBlock(JIsoBlock b, IsoLocation l, IsoShift s) {
		places_.put(b, new Object[] {new IsoLocation(l), s});
		place(b, l, s);
	}

	public void removeBlock(JIsoBlock b) {
		places_.remove(b);
		Rectangle r = b.getBounds();
		myContentPane_.remove(b);
		myContentPane_.repaint(r);
	}

	public int getLayer(JComponent c) {
		return JLayeredPane.getLayer(c);
	}

	public void setLayer(JComponent c, int layer) {
		myContentPane_.setLayer(c, layer);
		sortLayer(layer);
		c.repaint();
	}

	/**
	 * Puts c in the layer of cell l: nearer cells paint over farther ones.
	 */
	public void setLayer(JComponent c, IsoLocation l) {
		setLayer(c, layerFor(l));
	}

	/**
	 * Sets the position of c inside its layer: higher positions paint later.
	 */
	public void setPaintOrderPosition(JComponent c, int position) {
		c.putClientProperty(PAINT_ORDER, new Integer(position));
		sortLayer(getLayer(c));
	}

	/**
	 * The floor cell (z = 0) under a point of the content pane.
	 */
	public IsoLocation locationAt(Point p) {
		double y = yOffset_ == 0 ? 0 : (p.y - originY_) / (yOffset_ * squareSize_);
		double x = (double) (p.x - originX_) / squareSize_ - y * xOffset_;
		return new IsoLocation((int) Math.floor(x), (int) Math.floor(y), 0);
	}

	// Layers stay far below Integer.MAX_VALUE - 10000, which IsoWorld uses for its top layer.
	private int layerFor(IsoLocation l) {
		int y = yOffset_ < 0 ? -l.y : l.y;
		return ((y + 1000) * 2000 + l.x + 1000) * 8 + l.z;
	}

	private void sortLayer(int layer) {
		Component[] inLayer = myContentPane_.getComponentsInLayer(layer);
		Arrays.sort(inLayer, new Comparator() {
			public int compare(Object o1, Object o2) {
				return paintOrder((JComponent) o1) - paintOrder((JComponent) o2);
			}
		});
		for (int i = 0; i < inLayer.length; i++) myContentPane_.moveToFront(inLayer[i]);
	}

	private static int paintOrder(JComponent c) {
		Integer order = (Integer) c.getClientProperty(PAINT_ORDER);
		return order == null ? -1 : order.intValue();
	}

	private double screenX(double x, double y) {
		return originX_ + (x + y * xOffset_) * squareSize_;
	}

	private double screenY(double y, double z) {
		return originY_ + (y * yOffset_ - z) * squareSize_;
	}

	/**
	 * Sizes the content pane to hold the grid and places every block again.
	 */
	private void relayout() {
		double[] xs = {-minusXDim_, plusXDim_};
		double[] ys = {-minusYDim_, plusYDim_};
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		originX_ = 0;
		originY_ = 0;
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 2; j++) {
				minX = Math.min(minX, screenX(xs[i], ys[j]));
				maxX = Math.max(maxX, screenX(xs[i], ys[j]));
				minY = Math.min(minY, screenY(ys[j], 0));
				maxY = Math.max(maxY, screenY(ys[j], 0));
			}
		}
		int margin = squareSize_;
		originX_ = (int) Math.round(-minX) + margin;
		originY_ = (int) Math.round(-minY) + margin;
		myContentPane_.setPreferredSize(new Dimension((int) Math.ceil(maxX - minX) + 2 * margin,
		                                              (int) Math.ceil(maxY - minY) + 2 * margin));
		Iterator iter = places_.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			JIsoBlock b = (JIsoBlock) entry.getKey();
			Object[] place = (Object[]) entry.getValue();
			if (getLayer(b) < Integer.MAX_VALUE - 10000) setLayer(b, (IsoLocation) place[0]);
			place(b, (IsoLocation) place[0], (IsoShift) place[1]);
		}
		myContentPane_.revalidate();
		myContentPane_.repaint();
	}

	private void place(JIsoBlock b, IsoLocation l, IsoShift s) {
		double x = l.x + s.x, y = l.y + s.y, z = l.z + s.z;
		Polygon face = new Polygon();
		face.addPoint((int) Math.round(screenX(x, y)), (int) Math.round(screenY(y, z)));
		face.addPoint((int) Math.round(screenX(x + 1, y)), (int) Math.round(screenY(y, z)));
		face.addPoint((int) Math.round(screenX(x + 1, y + 1)), (int) Math.round(screenY(y + 1, z)));
		face.addPoint((int) Math.round(screenX(x, y + 1)), (int) Math.round(screenY(y + 1, z)));
		int thickness = Math.max(2, squareSize_ / 8);
		Rectangle r = face.getBounds();
		face.translate(-r.x, -r.y);
		Rectangle old = b.getBounds();
		b.setBounds(r.x, r.y, r.width + 1, r.height + thickness + 1);
		b.setFace(face, thickness);
		myContentPane_.repaint(old);
	}

	private void paintFloor(Graphics g) {
		g.setColor(new Color(190, 190, 175));
		for (int x = -minusXDim_; x <= plusXDim_; x++) {
			g.drawLine((int) screenX(x, -minusYDim_), (int) screenY(-minusYDim_, 0),
			           (int) screenX(x, plusYDim_), (int) screenY(plusYDim_, 0));
		}
		for (int y = -minusYDim_; y <= plusYDim_; y++) {
			g.drawLine((int) screenX(-minusXDim_, y), (int) screenY(y, 0),
			           (int) screenX(plusXDim_, y), (int) screenY(y, 0));
		}
	}
}
