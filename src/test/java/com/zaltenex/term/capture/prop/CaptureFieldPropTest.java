/*
 * Checks that a capture field given x 5, y 2, length 4 and 3270 type 1 keeps that type and
 * position when converted to an EE field sized by a session screen's width and then read back
 * through that screen.
 */
package com.zaltenex.term.capture.prop;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.galvedor.prop.Atom;
import com.galvedor.term.ee.EEField;
import com.galvedor.term.ee.EEScreen;
import com.zaltenex.term.prop.EditorTerminalProps;

class CaptureFieldPropTest {
	/** A 3270 numeric field saved into the capture reads back as numeric, not hidden. */
	@Test
	void numeric3270FieldRoundTrips() throws Exception {
		EEScreen screen = new EEScreen(new EditorTerminalProps(Atom.get("t")).getDesigner().createHostSession());
		CaptureFieldProp field = new CaptureFieldProp(Atom.get("f"));
		field.setInt("x", 5);
		field.setInt("y", 2);
		field.setInt("length", 4);
		field.setInt("type3270", 1);
		EEField ee = field.createEEField(true, screen.getWidth());
		CaptureFieldProp read = new CaptureFieldProp(Atom.get("g"), screen, ee);
		assertEquals(1, read.getInt("type3270"));
		assertEquals(5, read.getX());
		assertEquals(2, read.getY());
	}
}
