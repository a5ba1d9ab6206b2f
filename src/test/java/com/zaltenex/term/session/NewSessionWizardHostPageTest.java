/*
 * Opens the new-session wizard's host page on props whose reconnect interval and attempts are
 * 10000 and 5. It turns auto reconnect on through the page's button and checks that the values
 * stored are the ones the page shows, 3000 and 20.
 */
package com.zaltenex.term.session;

import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.zaltenex.term.prop.EditorTerminalProps;

class NewSessionWizardHostPageTest {
	/** Turning auto-reconnect on stores the interval and attempts the page shows, not those stored while it was off. */
	@Test
	void autoReconnectStoresTheShownIntervalAndAttempts() {
		Shell shell = new Shell(Display.getDefault());
		try {
			EditorTerminalProps props = new EditorTerminalProps();
			props.setAutoReconnectInterval(10000);
			props.setAutoReconnectAttempts(5);
			new NewSessionWizardHostPage(props, true).createControl(shell);
			Button reconnect = find(shell, "Auto &reconnect session");
			reconnect.setSelection(true);
			// setSelection alone sends no Selection event, so the page's listener is called by
			// hand.
			reconnect.notifyListeners(SWT.Selection, new Event());
			assertTrue(props.doAutoReconnect());
			assertEquals(3000, props.getAutoReconnectInterval());
			assertEquals(20, props.getAutoReconnectAttempts());
		}
		finally {
			shell.dispose();
		}
	}

	/**
	 * Searches the control tree depth-first for the first button whose text equals the label,
	 * ampersand included, and returns null if there is none.
	 */
	private static Button find(Control c, String text) {
		if (c instanceof Button && text.equals(((Button) c).getText()))
			return (Button) c;
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren()) {
				Button b = find(child, text);
				if (b != null)
					return b;
			}
		return null;
	}
}
