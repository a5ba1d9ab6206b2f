/*
 * Signs on to a local host through a terminal whose settings carry a key table in which F5 sends
 * PF3 and Enter sends Enter. The test types "bob", presses Enter and waits for the signed-on text,
 * then presses F5 and waits for the sign-on screen again. waitFor runs between steps, so each key
 * is sent only after the host has answered and the keyboard is unlocked.
 */
package com.zaltenex.term.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyEvent;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import com.galvedor.prop.Atom;
import com.galvedor.prop.ByteArrayProp;
import com.galvedor.term.HostKeyEvent;
import com.galvedor.term.HostScreen;
import com.galvedor.term.HostSession;
import com.galvedor.term.TerminalKeys;
import com.galvedor.term.prop.TerminalSettings;
import com.zaltenex.term.prop.EditorTerminalProps;

import host.StandInHost;

class TerminalTest implements TerminalKeys {
	@Test
	void keyTableOfTheSettingsDecidesWhatAKeySends() throws Exception {
		try (ServerSocket host = StandInHost.start(0)) {
			EditorTerminalProps props = new EditorTerminalProps(Atom.get("keyboardTest"));
			props.setHost("localhost");
			props.setPort(host.getLocalPort());
			// as the keyboard preference page stores it: F5 sends PF3, Enter stays Enter
			TerminalSettings settings = new TerminalSettings(Atom.SETTINGS);
			settings.setInt("kbdKey.0", KeyEvent.VK_F5);
			// Each map entry is an eight-byte array whose first byte is the key to send; KEY_PF1 +
			// 2 counts two keys on from PF1, giving PF3, and -1 fills the other seven slots.
			settings.addProp2(new ByteArrayProp(Atom.get("kbdMap.0"), new byte[] { KEY_PF1 + 2, -1, -1, -1, -1, -1, -1, -1 }));
			settings.setInt("kbdKey.1", KeyEvent.VK_ENTER);
			settings.addProp2(new ByteArrayProp(Atom.get("kbdMap.1"), new byte[] { KEY_ENTER, -1, -1, -1, -1, -1, -1, -1 }));
			props.addProp2(settings);
			HostSession session = props.getDesigner().createHostSession();
			session.connect();
			waitFor(session, "SIGN ON");
			Terminal terminal = new Terminal(session, props);

			// The user name goes to the session as plain characters; only Enter and F5 pass
			// through the terminal's key table.
			session.sendCharacterString("bob");
			terminal.sendKey(new HostKeyEvent(KeyEvent.VK_ENTER, false, false, false));
			waitFor(session, "Signed on as . . : bob");
			terminal.sendKey(new HostKeyEvent(KeyEvent.VK_F5, false, false, false));
			waitFor(session, "SIGN ON");
			session.disconnect();
		}
	}

	/**
	 * Polls up to 100 times at 50 ms, about five seconds, for the text and an unlocked keyboard,
	 * then asserts the text so that a timeout fails the test.
	 */
	private static void waitFor(HostSession session, String text) throws InterruptedException {
		HostScreen s = session.getScreen();
		// Reading width times height characters from offset 0 covers the whole screen, for example
		// 1920 characters for 80 by 24.
		for (int i = 0; i < 100 && !(s.getStringAbsolute(0, 0, s.getWidth() * s.getHeight(), false).contains(text) && session.isKeyboardInputAllowed()); i++)
			Thread.sleep(50);
		assertTrue(s.getStringAbsolute(0, 0, s.getWidth() * s.getHeight(), false).contains(text));
	}
}
