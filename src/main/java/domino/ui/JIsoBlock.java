package domino.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JComponent;

/**
 * How one block looks: a flat slab seen from above at the world's
 * projection, in its colour, with its text on the top face.
 * JIsoWorld gives it its top face when it places it.
 */
public class JIsoBlock extends JComponent {

	Color colour_;
	String text_;
	private Polygon face_ = new Polygon();
	private int thickness_ = 0;

	/**
	 * @param colour the colour of the top face.
	 * @param text what is written on the top face (one character).
	 */
	public JIsoBlock(Color colour, String text) {
		colour_ = colour;
		text_ = text;
	}

	public JComponent toJComponent() {
		return this;
	}

	/**
	 * Sets the top face, in this component's coordinates, and the slab's
	 * thickness in pixels below it.
	 */
	void setFace(Polygon face, int thickness) {
		face_ = face;
		thickness_ = thickness;
		repaint();
	}

	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(colour_.darker());
		for (int i = thickness_; i > 0; i--) {
			Polygon side = new Polygon(face_.xpoints, face_.ypoints, face_.npoints);
			side.translate(0, i);
			g2.fillPolygon(side);
		}
		g2.setColor(colour_);
		g2.fillPolygon(face_);
		g2.setColor(colour_.darker().darker());
		g2.drawPolygon(face_);
		Rectangle r = face_.getBounds();
		if (text_ != null && text_.length() > 0 && r.height > 3) {
			g2.setFont(getFont() == null ? new Font("Monospaced", Font.BOLD, 12)
			           : getFont().deriveFont(Font.BOLD, Math.max(6f, Math.min(r.height, r.width / 2) * 0.9f)));
			FontMetrics fm = g2.getFontMetrics();
			g2.setColor(Color.black);
			g2.drawString(text_, (int) (r.getCenterX() - fm.stringWidth(text_) / 2.0),
			              (int) (r.getCenterY() + (fm.getAscent() - fm.getDescent()) / 2.0));
		}
		g2.dispose();
	}
}
