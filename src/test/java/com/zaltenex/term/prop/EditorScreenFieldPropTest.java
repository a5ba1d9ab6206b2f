/*
 * Verifies a field rectangle against an 80 by 24 screen. A field starting at row 20 and 10 rows
 * high ends at row 30, past the screen's 24 rows, so verifyRectangle returns false and its first
 * error is the height error, pointing at the field's cy property.
 */
package com.zaltenex.term.prop;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;

class EditorScreenFieldPropTest {
	/** A rectangle reaching below the screen is reported on its height. */
	@Test
	void rectangleBelowTheScreenIsAHeightError() {
		EditorScreenProp screen = new EditorScreenProp(Atom.get("s"));
		screen.setInt(Atom.WIDTH, 80);
		screen.setInt(Atom.HEIGHT, 24);
		EditorScreenFieldProp field = new EditorScreenFieldProp(Atom.get("f"));
		field.setInt("x", 0);
		field.setInt("y", 20);
		field.setInt("cx", 5);
		field.setInt("cy", 10);
		PropVerification verification = new PropVerification();
		assertFalse(EditorScreenFieldProp.verifyRectangle(verification, "Field", screen, field));
		PropVerificationError error = verification.getErrors().get(0);
		assertEquals("term.fld.outCY", error.getId());
		assertEquals("Height", error.getFeature());
		assertSame(field.getProp("cy"), error.getProp());
	}
}
