/*
 * Round-trips host screens through capture files and recordings. A 3270 session is painted by hand
 * and written to a temp file by EEMaster, then a session of type EE connects to that file and must
 * show the same cells, attributes and fields. The edit test changes the replayed screen, saves it
 * back and reconnects to read the change from disk. The recording test writes a small XML
 * recording over two captures and drives it with keys.
 */
package com.galvedor.term.ee;

import static org.junit.jupiter.api.Assertions.*;

import com.galvedor.prop.Atom;
import com.galvedor.term.HostField;
import com.galvedor.term.HostScreen;
import com.galvedor.term.HostSession;
import com.galvedor.term.HostSessionOwner;
import com.galvedor.term.prop.TerminalProps;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HostSessionEETest {
	/**
	 * JUnit gives each test a fresh directory, so capture and recording files never leak between
	 * tests.
	 */
	@TempDir
	Path dir;

	static HostSession session(TerminalProps.Type type, String capture, String recording) {
		TerminalProps props = new TerminalProps(Atom.get("test"));
		props.setTerminalType(type);
		props.setCaptureFileName(capture);
		props.setEEMFileName(recording);
		// The owner is a dynamic proxy: int methods answer 0 and boolean methods answer true, so
		// the session runs without a real owner.
		HostSessionOwner owner = (HostSessionOwner) Proxy.newProxyInstance(HostSessionOwner.class.getClassLoader(),
			new Class<?>[] { HostSessionOwner.class }, (p, m, a) -> m.getReturnType() == int.class ? 0 : m.getReturnType() == boolean.class);
		return new HostSession("test", props, owner);
	}

	/** Captures a 3270 screen showing c in its first cell, with a numeric field at 81 and a hidden one at 161. */
	String capture(String name, char c) throws Exception {
		HostSession live = session(TerminalProps.Type.T3270, null, null);
		live.getScreen().put(0, c, 0x412);
		HostField numeric = new HostField(81, 5, 80), hidden = new HostField(161, 8, 80);
		numeric.attribute = 0x10;
		hidden.attribute = 0x2C;
		hidden.isProtected = hidden.isHidden = true;
		live.getScreen().setFields(new HostField[] { numeric, hidden });
		// The cursor is kept in the capture; text typed after connecting, as "42" and "9" below,
		// lands at 1,1.
		live.getScreen().setCursor(1, 1);
		String file = dir.resolve(name).toString();
		EEMaster.catchScreenAsEE(live, file, name, false);
		return file;
	}

	static HostSession connect(String capture, String recording) {
		HostSession ee = session(TerminalProps.Type.EE, capture, recording);
		ee.connect();
		// The session's last error becomes the failure message, so a file that cannot be read
		// shows why.
		assertTrue(ee.isConnected(), ee.getLastError(false));
		return ee;
	}

	@Test
	void captureReplaysCharsAttributesAndFields() throws Exception {
		HostSession ee = connect(capture("a.ee", 'A'), null);
		assertEquals('A', ee.getScreen().getCharacters()[0]);
		assertEquals(0x412, ee.getScreen().getAttributes()[0]);
		EEField[] fields = ((HostSessionEE) ee.getPeer()).getCaptureEditScreen().getFields();
		// Each expected value is the attribute set in capture with 0xC0 added: 0x10 | 0xC0 = 0xD0
		// and 0x2C | 0xC0 = 0xEC.
		assertEquals(0xD0, fields[0].attribute); // numeric
		assertEquals(0xEC, fields[1].attribute); // protected, hidden
		HostField[] hostFields = ee.getScreen().getFields().getAll();
		assertEquals(6, hostFields[0].type);
		assertFalse(hostFields[0].isHidden || hostFields[0].isProtected);
		assertTrue(hostFields[1].isHidden && hostFields[1].isProtected);
	}

	@Test
	void editedCaptureIsSavedBack() throws Exception {
		String file = capture("a.ee", 'A');
		HostSession ee = connect(file, null);
		HostSessionEE peer = (HostSessionEE) ee.getPeer();
		assertTrue(peer.canEdit());
		peer.setEditMode(true);
		ee.sendCharacterString("42");
		peer.setBackground(0, 0, 1, 4);
		// Replaces both captured fields with one at 81 of length 5, so the saved screen holds a
		// single field, whose last cell, 81 + 5 - 1 = 85, is checked for underline below.
		peer.setRefreshedFields(new EEField[] { new EEField(81, 5, 0xD0, true) }, ee.getScreen().getAttributes());
		peer.saveEditedCapture();

		// A second connection reads the file again, so the checks see what saveEditedCapture wrote
		// and not the edited session in memory.
		HostScreen saved = connect(file, null).getScreen();
		assertEquals("42", saved.getStringAbsolute(1, 1, 2, false));
		assertEquals(0x442, saved.getAttributes()[0]);
		assertEquals(1, saved.getFields().getAll().length);
		assertEquals(HostScreen.UNDERLINE, saved.getAttributes()[85] & HostScreen.UNDERLINE);
	}

	@Test
	void recordingMovesToTheScreenItsLogicNames() throws Exception {
		capture("a.ee", 'A');
		capture("b.ee", 'B');
		// The logic item moves from First to Second on PF3 when comp '9' stands at x 1, y 1; the
		// screen files are named relative to the recording, which lies beside them.
		Path eem = Files.writeString(dir.resolve("r.eem"), "<recording><screen name='First' file='a.ee'/><screen name='Second' file='b.ee'/>"
			+ "<logic src='First' key='PF3' x='1' y='1' comp='9' dst='Second'/></recording>");
		HostSession ee = session(TerminalProps.Type.EE, null, eem.toString());
		HostSessionEE peer = (HostSessionEE) ee.getPeer();
		assertEquals(2, peer.getCanonicalScreenFileNames().length, "known before connecting (the Sessions view's tooltip)");
		ee.connect();
		// Typed at the captured cursor 1,1, so the logic's condition holds once PF3 is sent.
		ee.sendCharacterString("9");
		ee.sendKey(3, false); // Enter: no logic item
		assertEquals('A', ee.getScreen().getCharacters()[0]);
		ee.sendKey(22, false); // PF3 with "9" at 1,1
		assertEquals('B', ee.getScreen().getCharacters()[0]);
		assertEquals("Second", peer.getCurrentScreenName());
		assertTrue(peer.getCurrentCanonicalScreenFileName().endsWith("b.ee"));
	}
}
