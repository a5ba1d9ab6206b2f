package com.zaltenex.term.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.galvedor.term.HostScreen;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class PopupWindowSelectDialogTest {
	private static void text(HostScreen screen, int x, int y, String s) {
		for (int i = 0; i < s.length(); i++)
			screen.put(y * screen.getWidth() + x + i, s.charAt(i), HostScreen.DEFAULT_ATTR);
	}

	/** Closing the dialog without a choice leaves the pop-up window that was current before it opened. */
	@Test
	void closingRestoresThePopupWindowCurrentBeforeOpening() {
		HostScreen host = new HostScreen();
		// Two equal 10 by 3 windows at x 10 and x 40; neither has the 20 by 8 size the dialog asks
		// for.
		for (int x : new int[] { 10, 40 }) {
			text(host, x, 5, "+--------+");
			text(host, x, 6, "| 1. Go  |");
			text(host, x, 7, "+--------+");
		}
		host.analyzePopupWindows();
		host.setCurrentPopupWindow(0);
		Shell parent = new Shell(Display.getDefault());
		try {
			// No window has the requested size, so none is preselected while the dialog is open.
			PopupWindowSelectDialog dialog = new PopupWindowSelectDialog(parent, host, 20, 8, () -> {});
			// Runs once the dialog's event loop is going; the dialog is the parent's first child
			// shell.
			parent.getDisplay().asyncExec(() -> parent.getShells()[0].close());
			// Closing without a choice returns null.
			assertNull(dialog.showDialog());
			// The window current before the dialog opened, index 0, is current again.
			assertEquals(0, host.getCurrentPopupWindowIndex());
		}
		finally {
			parent.dispose();
		}
	}
}
