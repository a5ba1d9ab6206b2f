/*
 * Saves property trees to XML through XMLUtilities and loads them back, checking that values
 * survive, that the loader rebuilds the editor container classes, and that an unknown element is
 * refused. The static initializer registers the properties schema before any test runs. roundTrip
 * writes the document into a byte buffer and loads a new tree from those bytes, so each test
 * compares a fresh tree with the one it built.
 */
package com.galvedor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

import com.galvedor.prop.Atom;
import com.galvedor.prop.ByteArrayProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.zaltenex.term.prop.EditorScreenFieldProp;
import com.zaltenex.term.prop.EditorScreenProp;
import com.zaltenex.term.prop.EditorSessionsProp;
import com.zaltenex.term.prop.EditorTerminalProps;

class XMLUtilitiesTest {
	static {
		XMLUtilities.registerSchema("com/galvedor/term/schema/properties.xml", XMLUtilitiesTest.class.getClassLoader());
	}

	private static PropCnr roundTrip(PropCnr root) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XMLUtilities.saveXMLDocument(XMLUtilities.createDocument(root), out);
		return XMLUtilities.loadProps(new ByteArrayInputStream(out.toByteArray()));
	}

	@Test
	void sessionsRoundTripAsEditorClasses() throws Exception {
		EditorSessionsProp sessions = new EditorSessionsProp(Atom.SYSTEM);
		EditorTerminalProps s1 = new EditorTerminalProps(Atom.get("s1"));
		sessions.addProp(s1);
		// Angle brackets, an ampersand and a trailing space check that the text is escaped and
		// kept exactly as it was.
		s1.setString("descr", "a <b> & c ");
		s1.setInt("port", 2323);
		s1.setBool("connected", true);
		// The -1 byte checks that a byte outside 0 to 127 survives the round trip.
		s1.addProp(new ByteArrayProp(Atom.get("kbdMap.1"), new byte[] { 0, -1, 7 }));
		PropCnr loaded = roundTrip(sessions);
		EditorTerminalProps t = ((EditorSessionsProp) loaded).getProp("s1", EditorTerminalProps.class);
		assertEquals("a <b> & c ", t.getString("descr"));
		assertEquals(2323, t.getInt("port"));
		assertTrue(t.getBool("connected"));
		assertArrayEquals(new byte[] { 0, -1, 7 }, t.getProp("kbdMap.1", ByteArrayProp.class).getByteArray());
	}

	@Test
	void loadedScreenKeepsOnePredefinedChildEachAndRebindsFields() throws Exception {
		EditorScreenProp screen = new EditorScreenProp(Atom.DATA_CONTAINER);
		screen.getFields().addProp(new EditorScreenFieldProp(Atom.get("name")));
		EditorScreenProp loaded = (EditorScreenProp) roundTrip(screen);
		// Equal counts show that the load adds no second copy of the screen's predefined children.
		// assertSame shows that getFields returns the loaded FIELDS child itself.
		assertEquals(screen.getPropCount(), loaded.getPropCount());
		assertSame(loaded.getProp(Atom.FIELDS), loaded.getFields());
		assertNotNull(loaded.getFields().getProp("name", EditorScreenFieldProp.class));
	}

	@Test
	void unknownElementIsRejected() {
		String xml = "<nosuch name=\"x\"/>";
		assertThrows(PropException.class, () -> XMLUtilities.loadProps(new ByteArrayInputStream(xml.getBytes())));
	}
}
