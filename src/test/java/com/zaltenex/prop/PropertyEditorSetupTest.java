/*
 * Checks that PropertyEditorSetup finds the attribute-list class that belongs to each prop class,
 * and null for a class with none, and that its resource bundle lookups give the stored text, or
 * null when the key is absent.
 */
package com.zaltenex.prop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zaltenex.term.capture.prop.CaptureFieldProp;
import com.zaltenex.term.capture.prop.EField;
import com.zaltenex.term.prop.EScreenFieldGroup;
import com.zaltenex.term.prop.EditorScreenFieldGroupProp;
import com.zaltenex.term.prop.EditorSessionsProp;
import com.zaltenex.term.prop.EditorSessionsProp0;
import com.zaltenex.term.prop.EditorTerminalActionActor;
import com.zaltenex.term.recording.prop.RecordingProp;

import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

class PropertyEditorSetupTest {
	/**
	 * No bundle is given, since only class lookups are made through this instance.
	 */
	private final PropertyEditorSetup setup = new PropertyEditorSetup(null, getClass().getClassLoader());

	@Test
	void findsTheAttributeListsOfTheProjectsPropClasses() {
		assertEquals(EditorSessionsProp0.class, setup.findEditProperties(EditorSessionsProp.class));
		assertEquals(EditorTerminalActionActor.Setup.class, setup.findEditProperties(EditorTerminalActionActor.Settings.class));
		assertEquals(EScreenFieldGroup.class, setup.findEditProperties(EditorScreenFieldGroupProp.class));
		assertEquals(EField.class, setup.findEditProperties(CaptureFieldProp.class));
		assertNull(setup.findEditProperties(RecordingProp.class));
	}

	@Test
	void bundlesHoldTheKeysOfTheAttributeLists() {
		PropertyEditorSetup screen = new PropertyEditorSetup(ResourceBundle.getBundle("com.zaltenex.term.screen.ScreenEditor"), null);
		assertEquals("Field type", screen.getString("ftype"));
		assertEquals("com.zaltenex.term.prop.editor.SessionConfigPropEditor", screen.getString("sessionConfig.editor"));
		// A missing key answers null instead of throwing.
		assertNull(screen.getString("nothing"));
	}
}
