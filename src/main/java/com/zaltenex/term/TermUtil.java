package com.zaltenex.term;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.JComponent;

public class TermUtil {
	
	/**
	 * Volatile, so hasFont can read the list filled by the synchronized getAvailableFonts without
	 * locking.
	 */
	private static volatile String[] availableFonts;
	
	private static String[] monospacedFonts;
	
	public static final Insets INSETS_0 = new Insets(0, 0, 0, 0);

	public synchronized static String[] getAvailableFonts() {
		if(availableFonts == null) {
			// Collect the unique system font family names and sort them.
			// Finally discard fonts that cannot display all printable ASCII characters.
			HashSet<String> fonts = new HashSet<String>();
			for (String font : GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()) {					
				fonts.add(font);
			}
			for(Iterator<String> iterator=fonts.iterator();iterator.hasNext();) {
				Font font = new Font(iterator.next(), Font.PLAIN, 16);
				// Checks the printable ASCII range 33 to 126; one missing glyph removes the
				// family.
				for (char c=33;c < 127;c++) {
					if(font.canDisplay(c) == false) {
						iterator.remove();
						break;						
					}
				}
			}
			String[] fontArray = new String[fonts.size()];
			fonts.toArray(fontArray);
			Arrays.sort(fontArray);
			availableFonts = fontArray;
		}
		return availableFonts;
	}
	
	public static boolean hasFont(String name) {
		if(availableFonts == null) {
			getAvailableFonts();
		}
		for (String font : availableFonts) {
			if(font.equals(name) == true) {
				return true;
			}						
		}
		return false;									
	}
	
	private static Image graphicsImage;
	
	public static Graphics2D getGraphics() {
		// A single shared 1x1 volatile image supplies a graphics context for measuring text
		// without any window; callers should dispose the returned graphics.
		Image image = graphicsImage;
		if (image == null) {
			graphicsImage = image = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
					.getDefaultConfiguration().createCompatibleVolatileImage(1, 1);
		}
		Graphics2D g = (Graphics2D)image.getGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		return g;
	}
	
	public static Graphics2D getGraphics(JComponent component) {
		Graphics graphics = component.getGraphics();
		if(graphics instanceof Graphics2D) {
			Graphics2D g = (Graphics2D)graphics;
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			return g;			
		}
		return getGraphics();
	}
	
	public static FontMetrics getFontMetrics(Font font) {
		try {
			Graphics2D g = getGraphics();
			FontMetrics metrics = g.getFontMetrics(font);
			g.dispose();
			return metrics;
		}
		catch (HeadlessException e) {
			return Toolkit.getDefaultToolkit().getFontMetrics(font);
		}
	}
	
	/**
	 * Returns font metrics or a font metrics calculated by the toolkit if no window toolkit is available.
	 * @param comp
	 * @param font
	 * @return The metrics of the given font for the component.
	 */
	public static FontMetrics getFontMetrics(Component comp, Font font) {
		try {
			return comp == null ? getFontMetrics(font) : comp.getFontMetrics(font);
		}
		catch (HeadlessException e) {
			return Toolkit.getDefaultToolkit().getFontMetrics(font);
		}
	}

	/**
	 * Not synchronized; concurrent first calls may each compute the list, and they get the same
	 * result.
	 */
	public static String[] getAvailableMonospacedFonts() {
		if(monospacedFonts == null) {
			String[] fonts = getAvailableFonts();
			int count = fonts.length;
			String[] accepted = new String[count];
			int index = 0;
			for(int i=0;i<count;i++) {
				String s = fonts[i];
				// Skip Gothic and Mincho fonts
				if(s.contains("Gothic") == true || s.contains("Mincho") == true) {
					continue;
				}
				Font font = new Font(s, Font.BOLD, 16);
				// canDisplayUpTo returns -1 when every sample character, including the accented
				// letters, has a glyph.
				if (font.canDisplayUpTo("abcABC123+-*\u00e5\u00e4\u00f6\u00c5\u00c4\u00d6") < 0) {
					FontMetrics metrics = TermUtil.getFontMetrics(font);
					int ll = metrics.charWidth('l');
					// Ten l's measured as a string, since with fractional metrics a rounded
					// character width times ten misses the string width.
					int ll10 = metrics.stringWidth("llllllllll");
					// Monospaced here means 'l' and 'W' have the same width and ten dots or ten
					// W's are exactly as wide as ten l's, which also catches kerning.
					if (ll == metrics.charWidth('W') && metrics.stringWidth("..........") == ll10
							&& metrics.stringWidth("WWWWWWWWWW") == ll10) {
						accepted[index++] = s;
					}
				}
			}
			// Trims the oversized work array to the number of fonts accepted.
			String[] result = new String[index];
			System.arraycopy(accepted, 0, result, 0, index);
			monospacedFonts = result;
		}
		return monospacedFonts;
	}

	/**
	 * Utility to get a font to fit a certain size of rectangle
	 */
	public static Font deriveFont(Graphics g, Font f, int width, int height) {
		Rectangle2D originalSizedStringBounds = f.getStringBounds("W",
			((Graphics2D) g).getFontRenderContext());
		AffineTransform transform = new AffineTransform();
		// Scales each axis on its own so one 'W' fills width by height; for example, a 10x20 'W'
		// scaled to 8x16 uses a factor of 0.8 on both axes.
		transform.setToScale(width / originalSizedStringBounds.getWidth(), height / originalSizedStringBounds.getHeight());
		return f.deriveFont(transform);
	}

	// Set to true for nice look and less performance
	// Set to false for more performance (DEFAULT)
	public static void setTextAntiAlias(Graphics g, boolean antiAlias) {
		try {
			((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, antiAlias ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT);
		}
		catch (Throwable e) {}
	}

}
