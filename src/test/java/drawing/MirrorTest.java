/*
 * Draws mirrored shapes into a 200 × 200 image, centered at (100, 100) at scale 1, and checks
 * single pixels. This confirms mirroring keeps a rectangle filled and moves an arc to the other
 * side.
 */
package drawing;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class MirrorTest {

	private static BufferedImage draw(SchematicShape shape) {
		BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		shape.draw(g, 100, 100, 1);
		g.dispose();
		return image;
	}

	@Test
	public void mirroredRectangleIsStillFilled() {
		Rectangle r = new Rectangle(Color.RED, Color.BLUE, 80, 40);
		r.mirror(0);
		// (60, 80) lies inside the 80 × 40 rectangle drawn around the center. It must show the
		// fill color RED, not BLUE.
		assertEquals(Color.RED.getRGB(), draw(r).getRGB(60, 80));
	}

	@Test
	public void mirroredArcMovesToOtherSide() {
		Ellipse e = new Ellipse(0, 0, 50, 0, 90, Color.RED);
		e.mirror(0);
		BufferedImage image = draw(e);
		// first-quadrant arc mirrored becomes second-quadrant arc
		assertEquals(Color.RED.getRGB(), image.getRGB(65, 65));
		assertNotEquals(Color.RED.getRGB(), image.getRGB(135, 135));
	}
}
