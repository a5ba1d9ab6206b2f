/*
 * Tests how HostScreen finds framed pop-up windows, and the field and text lookups that work
 * relative to the current window. window draws a box ten columns wide and three rows high at
 * column 10, row 5.
 */
package com.galvedor.term;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.galvedor.Rect;

class HostScreenTest {
	private static void text(HostScreen screen, int x, int y, String s) {
		// Offsets are row-major, so with 80 columns, column 10 of row 5 is 5*80+10 = 410.
		for (int i = 0; i < s.length(); i++)
			screen.put(y * screen.getWidth() + x + i, s.charAt(i), HostScreen.DEFAULT_ATTR);
	}

	private static HostScreen window() {
		HostScreen screen = new HostScreen();
		text(screen, 10, 5, "+- Menu -+");
		text(screen, 10, 6, "| 1. Go  |");
		text(screen, 10, 7, "+--------+");
		return screen;
	}

	@Test
	void framedWindowIsFoundWithAStableRect() {
		HostScreen screen = window();
		screen.analyzePopupWindows();
		assertEquals(1, screen.getPopupWindowCount());
		Rect r = screen.getPopupWindow(0);
		assertArrayEquals(new int[] { 10, 5, 10, 3 }, new int[] { r.x, r.y, r.cx, r.cy });
		assertSame(r, screen.getCurrentPopupWindow());

		text(screen, 12, 6, "2");
		screen.analyzePopupWindows();
		// Changing text inside the frame keeps the same Rect instance.
		assertSame(r, screen.getPopupWindow(0), "an unchanged window keeps its instance");

		// Column 19 is the right border of row 6, so a blank there breaks the frame.
		text(screen, 19, 6, " ");
		screen.analyzePopupWindows();
		assertEquals(0, screen.getPopupWindowCount(), "a broken frame is no window");
		assertNull(screen.getCurrentPopupWindow());
	}

	@Test
	void relativeLookupsUseTheCurrentWindowAndHiddenTextReadsBlank() {
		HostScreen screen = window();
		screen.analyzePopupWindows();
		HostField field = new HostField(6 * 80 + 13, 3, 80);
		field.isHidden = true;
		screen.setFields(new HostField[] { field });
		// Relative (4,1) from the window corner is absolute (14,6), which lies inside the field at
		// offsets 493 to 495. The absolute point (4,1) holds no field.
		assertSame(field, screen.getFieldRelative(4, 1));
		assertSame(field, screen.getFirstFieldRelative(0, 1));
		assertNull(screen.getFieldAbsolute(4, 1));

		screen.getAttributes()[6 * 80 + 13] = 0x22;
		// Column 12 holds "1", and the hidden field's cells read as blanks when the flag is true
		// and as the text underneath when it is false.
		assertEquals("1  ", screen.getStringAbsolute(12, 6, 3, true));
		assertEquals("1. ", screen.getStringAbsolute(12, 6, 3, false));
		assertEquals("", screen.getStringAbsolute(0, 24, 3, true));
	}
}
