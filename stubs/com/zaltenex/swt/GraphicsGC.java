// Replacement of the missing IDE framework's GraphicsGC: an AWT back buffer (Graphics2D) for painting a clip area,
// whose pixels go straight into an SWT image drawn on the control's GC.
package com.zaltenex.swt;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Rectangle;

public class GraphicsGC {
	/** Byte order of TYPE_3BYTE_BGR read as SWT 24-bit pixels (first byte most significant). */
	private static final PaletteData BGR = new PaletteData(0xFF, 0xFF00, 0xFF0000);
	private BufferedImage image;
	private Rectangle clip;

	/** Prepares the buffer for clip (control coordinates); the buffer only grows, so repaints reuse it. */
	public void initialize(Rectangle clip) {
		this.clip = clip;
		int w = Math.max(1, clip.width), h = Math.max(1, clip.height);
		if (image == null || image.getWidth() < w || image.getHeight() < h)
			image = new BufferedImage(Math.max(w, image == null ? 0 : image.getWidth()),
				Math.max(h, image == null ? 0 : image.getHeight()), BufferedImage.TYPE_3BYTE_BGR);
	}

	/** A new Graphics2D in control coordinates, clipped to the clip area; the caller disposes it. */
	public Graphics2D getGraphics() {
		Graphics2D g = image.createGraphics();
		g.translate(-clip.x, -clip.y);
		g.setClip(clip.x, clip.y, clip.width, clip.height);
		return g;
	}

	/** Draws the painted clip area onto gc at area's position. */
	public void transfer(GC gc, Rectangle area) {
		int w = Math.min(area.width, image.getWidth()), h = Math.min(area.height, image.getHeight());
		if (w <= 0 || h <= 0)
			return;
		byte[] pixels = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();
		// The rows of the buffer are image.getWidth() pixels long with no padding: the SWT image shares them as they are.
		Image swt = new Image(gc.getDevice(), new ImageData(image.getWidth(), h, 24, BGR, 1, pixels));
		try {
			gc.drawImage(swt, 0, 0, w, h, area.x, area.y, w, h);
		} finally {
			swt.dispose();
		}
	}

	public void dispose() {
		image = null;
	}
}
