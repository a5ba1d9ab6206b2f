/*
 * Checks ScreenIdentificationProp.isMatchingLax on screens whose row 0 is filled with given text:
 * the format types 1 to 6 over a 5-cell rectangle, exact and negated matches of a string shifted
 * by an offset, and type 7, which needs a host field of the same start and length.
 */
package com.galvedor.term.prop;

import static com.galvedor.term.prop.ScreenIdentificationProp.isMatchingLax;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.galvedor.term.HostField;
import com.galvedor.term.HostScreen;

class ScreenIdentificationPropTest {
	/**
	 * Only row 0 is filled; the rest of the screen keeps the state of a new HostScreen.
	 */
	private static HostScreen host(String row0) {
		HostScreen host = new HostScreen();
		for (int i = 0; i < row0.length(); i++)
			host.put(i, row0.charAt(i), HostScreen.DEFAULT_ATTR);
		return host;
	}

	/** Which of the format types 1-6 a 5-cell rectangle at column x of row 0 satisfies. */
	private static String formats(HostScreen host, int x) {
		StringBuilder sb = new StringBuilder();
		for (int type = 1; type <= 6; type++)
			if (isMatchingLax(type, null, x, 0, 5, 1, host, 0, 0))
				sb.append(type);
		return sb.toString();
	}

	@Test
	void formatTypesClassifyTheRectangleText() {
		// The rectangles read "12345" at 0, "-1,5 " at 6, "ab c " at 12, "ABCDE" at 17 and five
		// blanks at 22.
		HostScreen host = host("12345 -1,5  ab c ABCDE      ");
		assertEquals("12345", formats(host, 0));
		assertEquals("4", formats(host, 6));
		assertEquals("1", formats(host, 12));
		assertEquals("125", formats(host, 17));
		assertEquals("6", formats(host, 22));
	}

	@Test
	void exactAndNegatedMatchUseTheMatchStringAtTheOffset() {
		HostScreen host = host("   Main Menu");
		// The offset 3,0 moves the rectangle at 0,0 onto cells 3 to 6, which hold "Main"; type 8
		// answers the opposite, so it holds for "Help".
		assertTrue(isMatchingLax(0, "Main", 0, 0, 4, 1, host, 3, 0));
		assertFalse(isMatchingLax(8, "Main", 0, 0, 4, 1, host, 3, 0));
		assertTrue(isMatchingLax(8, "Help", 0, 0, 4, 1, host, 3, 0));
		// A rectangle of height 2 starting at row 23 spans rows 23 and 24 and must fail instead of
		// reading past the screen.
		assertFalse(isMatchingLax(0, "Main", 0, 23, 4, 2, host, 0, 0), "rectangle below the screen");
	}

	@Test
	void fieldTypeNeedsHostFieldOfSamePositionAndLength() {
		HostScreen host = host("");
		// Start 85 on an 80-column screen is row 1, column 5, which is why the rectangle below is
		// at 5,1 with width 10.
		HostField field = new HostField(85, 10, 80);
		host.setFields(new HostField[] { field });
		assertTrue(isMatchingLax(7, null, 5, 1, 10, 1, host, 0, 0));
		assertFalse(isMatchingLax(7, null, 5, 1, 9, 1, host, 0, 0));
	}
}
