/*
 * Fills a logic item with source, key, position and destination, then reads each value back
 * through its designer's columns. Column 0 is styled text, numbers appear as decimal strings, and
 * the unset condition shows as an empty string.
 */
package com.zaltenex.term.recording.prop;

import static org.junit.jupiter.api.Assertions.*;

import com.galvedor.prop.Atom;

import org.junit.jupiter.api.Test;

class RecordingDesignerPropTest {
	/** The logic tree's columns Source, Key, X, Y, Condition, Destination show a statement's values. */
	@Test
	void logicColumnsShowTheStatement() {
		LogicItemProp item = new LogicItemProp(Atom.get("1"));
		item.setString("src", "Login");
		item.setString("key", "Enter");
		item.setInt("x", 28);
		item.setInt("y", 6);
		item.setString("dst", "Menu");
		RecordingDesignerProp d = item.getDesigner();
		assertEquals("Login", d.getCNStyledText(0).getString());
		assertEquals("Enter", d.getCNText(1, 0));
		assertEquals("28", d.getCNText(2, 0));
		assertEquals("6", d.getCNText(3, 0));
		assertEquals("", d.getCNText(4, 0));
		assertEquals("Menu", d.getCNText(5, 0));
	}
}
