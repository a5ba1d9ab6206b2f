/*
 * Checks when a screen definition matches a host screen, using text written straight into the host
 * buffer and identifications whose match strings are read from that buffer. A full screen matches
 * on its identification text, and a clone owns its identifications. A pop-up screen is matched
 * inside a detected window. A zero-width field verifies to an error whose only quick fix deletes
 * the rectangle.
 */
package com.zaltenex.term.prop;

import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.swt.graphics.Rectangle;
import org.junit.jupiter.api.Test;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.term.HostScreen;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.term.prop.quickfixer.DeleteRect;

class EditorScreenPropTest {
	/**
	 * Writes text starting at column x of row y into the linear buffer at offset y times width
	 * plus x; for example, (2, 1) on an 80-column screen starts at offset 82.
	 */
	private static void write(HostScreen host, int x, int y, String text) {
		for (int i = 0; i < text.length(); i++)
			host.put(y * host.getWidth() + x + i, text.charAt(i), HostScreen.DEFAULT_ATTR);
	}

	private static EditorScreenProp screen(int width, int height, boolean popup) {
		EditorScreenProp screen = new EditorScreenProp(Atom.get("s"));
		screen.setInt(Atom.WIDTH, width);
		screen.setInt(Atom.HEIGHT, height);
		screen.setBool(Atom.POPUP, popup);
		return screen;
	}

	/** Exact identification taken from the host, as the Screen editor does. */
	private static void identify(EditorScreenProp screen, HostScreen host, Rectangle r, int xOffset, int yOffset) throws Exception {
		EditorScreenIdentificationProp id = new EditorScreenIdentificationProp(Atom.get("id" + r.x));
		id.setRectangle(r);
		// The match string is read from the host at the given offsets, so it equals whatever the
		// rectangle covers at that moment.
		id.setMatchString(id.getMatchString(host, xOffset, yOffset));
		screen.getIdentifications().addProp(id);
	}

	@Test
	void fullScreenMatchesWhileIdentificationTextIsShown() throws Exception {
		HostScreen host = new HostScreen();
		write(host, 2, 1, "Sign On");
		EditorScreenProp screen = screen(80, 24, false);
		assertFalse(screen.isMatching(host), "a screen without identifications matches nothing");
		identify(screen, host, new Rectangle(2, 1, 7, 1), 0, 0);
		assertTrue(screen.isMatching(host));
		EditorScreenProp copy = screen.clone();
		assertSame(copy, copy.getIdentifications().getParent());
		write(host, 2, 1, "Sign Off");
		assertFalse(screen.isMatching(host));
		assertFalse(copy.isMatching(host));
		assertFalse(screen(132, 27, false).isMatching(host));
	}

	@Test
	void popupScreenMatchesItsWindowWherever() throws Exception {
		HostScreen host = new HostScreen();
		// The box spans columns 10 to 21 and rows 5 to 9, which is 12 by 5, the same size as the
		// pop-up screen defined below.
		write(host, 10, 5, "+----------+");
		for (int y = 6; y < 9; y++)
			write(host, 10, y, "|          |");
		write(host, 10, 9, "+----------+");
		write(host, 12, 6, "Menu");
		host.analyzePopupWindows();
		EditorScreenProp screen = screen(12, 5, true);
		// The rectangle is relative to the window, so offsets 10 and 5 turn column 2, row 1 into
		// column 12, row 6, where "Menu" was written.
		identify(screen, host, new Rectangle(2, 1, 4, 1), 10, 5);
		assertEquals(0, screen.getMatchingPopup(host));
		assertTrue(screen.isMatching(host));
		write(host, 12, 6, "Exit");
		// Once "Menu" is overwritten, -1 reports that no detected window matches.
		assertEquals(-1, screen.getMatchingPopup(host));
	}

	@Test
	void zeroWidthFieldIsAnErrorFixedByDeletingItsRectangle() throws Exception {
		EditorScreenProp screen = screen(80, 24, false);
		EditorScreenFieldProp field = new EditorScreenFieldProp(Atom.get("F_1"));
		field.setRectangle(new Rectangle(28, 7, 0, 1));
		screen.getFields().addProp(field);
		PropHelper.doVerify(screen);
		PropVerificationError error = PropHelper.getErrors(field).get(0);
		assertEquals("term.fld.zeroCX", error.getId());
		assertArrayEquals(new String[] {DeleteRect.ID}, error.getQuickFixIds());
	}
}
