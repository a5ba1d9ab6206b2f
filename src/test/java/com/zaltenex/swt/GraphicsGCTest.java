/*
 * Paints through GraphicsGC, which hands out an AWT Graphics2D for a clip and then copies its
 * pixels into an SWT GC, and checks the pixel colours in the target image. display() skips the
 * test when no display can be opened.
 */
package com.zaltenex.swt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.awt.Color;
import java.awt.Graphics2D;

import org.eclipse.swt.SWTError;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

class GraphicsGCTest {
	static Display display() {
		try {
			return Display.getDefault();
		} catch (SWTError | UnsatisfiedLinkError e) {
			// abort marks the test as skipped rather than failed; the return only satisfies the
			// compiler.
			Assumptions.abort("no display");
			return null;
		}
	}

	/** What is painted in control coordinates lands at the same place, also from a reused, wider buffer. */
	@Test
	void paintedPixelsLandAtTheirControlPosition() {
		Image target = new Image(display(), 40, 30);
		GC gc = new GC(target);
		GraphicsGC buffer = new GraphicsGC();
		for (Rectangle clip : new Rectangle[] { new Rectangle(10, 5, 20, 15), new Rectangle(2, 3, 8, 4) }) {
			buffer.initialize(clip);
			Graphics2D g = buffer.getGraphics();
			g.setColor(Color.BLUE);
			// Blue covers the whole 40 by 30 area, yet only the clip reaches the target, which
			// leaves the pixel at 1,1, outside both clips, not blue.
			g.fillRect(0, 0, 40, 30);
			g.setColor(Color.RED);
			// Red goes one right and two down from the clip's corner: 11,7 for the first clip and
			// 3,5 for the second.
			g.fillRect(clip.x + 1, clip.y + 2, 1, 1);
			g.dispose();
			buffer.transfer(gc, clip);
		}
		gc.dispose();
		ImageData data = target.getImageData();
		target.dispose();
		assertEquals(new RGB(255, 0, 0), data.palette.getRGB(data.getPixel(11, 7)));
		assertEquals(new RGB(0, 0, 255), data.palette.getRGB(data.getPixel(12, 7)));
		assertEquals(new RGB(255, 0, 0), data.palette.getRGB(data.getPixel(3, 5)));
		// 9,6 is the clip's last cell (2 + 8 - 1, 3 + 4 - 1), so the smaller second clip is copied
		// in full.
		assertEquals(new RGB(0, 0, 255), data.palette.getRGB(data.getPixel(9, 6)));
		assertNotEquals(new RGB(0, 0, 255), data.palette.getRGB(data.getPixel(1, 1)));
	}
}
