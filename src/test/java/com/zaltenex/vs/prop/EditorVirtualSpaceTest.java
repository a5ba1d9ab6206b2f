/*
 * Loads a virtual-space definition from an XML string and checks that each element becomes its
 * editor prop: the root, its field, its action and that action's terminal actor settings with
 * their screen-action reference.
 */
package com.zaltenex.vs.prop;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.galvedor.XMLUtilities;
import com.galvedor.prop.PropCnr;
import com.zaltenex.term.prop.EditorTerminalActionActor;

class EditorVirtualSpaceTest {
	static {
		// Runs once when the class loads, so the element-to-prop mapping is in place before
		// loadProps reads any test XML.
		XMLUtilities.registerSchema("com/galvedor/term/schema/properties.xml", EditorVirtualSpaceTest.class.getClassLoader());
	}

	/** The form the README gives for a ".vs" file, with an actor as linking a screen action adds it. */
	@Test
	void vsFileLoadsFieldsActionsAndActors() throws Exception {
		String xml = "<virtualSpace name=\"Customer\"><string name=\"descr\">Customer data</string>"
				+ "<vsField name=\"custNo\"/><vsAction name=\"search\"><actionActors name=\"actors\">"
				+ "<terminalActorSettings name=\"settings\"><screenActionReference name=\"reference\">Login.Login.actions.enter"
				+ "</screenActionReference></terminalActorSettings></actionActors></vsAction></virtualSpace>";
		PropCnr root = XMLUtilities.loadProps(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		EditorVirtualSpace vs = assertInstanceOf(EditorVirtualSpace.class, root);
		assertNotNull(vs.getField("custNo"));
		EditorVSAction search = vs.getProp("search", EditorVSAction.class);
		EditorTerminalActionActor.Settings settings = assertInstanceOf(EditorTerminalActionActor.Settings.class, search.getActionActors().getProps()[0]);
		assertEquals("Login.Login.actions.enter", settings.getScreenActionReference().getReference());
		// The settings must point back to the very action instance that holds them.
		assertSame(search, settings.getVSAction());
		// One child node is expected, as the XML holds one actor.
		assertEquals(1, search.getDesigner().getCNChildren(0).length);
	}
}
