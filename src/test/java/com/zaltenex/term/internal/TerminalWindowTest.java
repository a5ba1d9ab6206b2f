/*
 * Sends SWT key events for keypad plus and minus to a terminal window and records, through a proxy
 * listener, the key codes that reach sendKey. The window draws on a canvas inside a scrolled
 * composite in a fresh shell and uses default terminal settings.
 */
package com.zaltenex.term.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.galvedor.prop.Atom;
import com.galvedor.term.HostKeyEvent;
import com.galvedor.term.prop.TerminalSettings;

class TerminalWindowTest {
	/** Keypad + and - (GTK: keyCode KEYPAD_ADD/SUBTRACT) reach the key table as VK_ADD/VK_SUBTRACT, not as characters. */
	@Test
	void keypadPlusAndMinusAreKeys() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		try {
			List<Integer> keys = new ArrayList<>();
			// The proxy records the key of every sendKey call and returns false for methods
			// returning boolean and null for all others, so every other callback does nothing.
			TerminalWindowListener listener = (TerminalWindowListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { TerminalWindowListener.class }, (p, m, a) -> {
					if (m.getName().equals("sendKey"))
						keys.add(((HostKeyEvent) a[0]).getKey());
					return m.getReturnType() == boolean.class ? false : null;
				});
			Canvas canvas = new Canvas(new ScrolledComposite(shell, SWT.NONE), SWT.NONE);
			// An 80 by 24 window with empty character and attribute buffers of 1920 cells each is
			// enough here, because only key handling is exercised.
			TerminalWindow window = new TerminalWindow(canvas, null, null, 80, 24, 0, 0, new char[80 * 24], new int[80 * 24], listener,
				new TerminalSettings(Atom.SETTINGS));
			for (int code : new int[] { SWT.KEYPAD_ADD, SWT.KEYPAD_SUBTRACT }) {
				Event e = new Event();
				e.widget = canvas;
				e.keyCode = code;
				// Each event carries both the keypad keyCode and the printed character, so the
				// assertion shows that the keyCode decides what is sent.
				e.character = code == SWT.KEYPAD_ADD ? '+' : '-';
				e.keyLocation = SWT.KEYPAD;
				window.doKeyPressed(new KeyEvent(e));
			}
			assertEquals(List.of(java.awt.event.KeyEvent.VK_ADD, java.awt.event.KeyEvent.VK_SUBTRACT), keys);
		} finally {
			shell.dispose();
		}
	}
}
