/*
 * Checks that Activator.getSelectedGProps takes a prop as it is, takes the prop a DesignerProp
 * wraps, skips any other object and keeps the selection's order.
 */
package com.zaltenex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.zaltenex.prop.DesignerProp;

import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.jupiter.api.Test;

class ActivatorTest {
	@Test
	void selectedPropsComeFromDesignersAndPropsInSelectionOrder() {
		PropCnr a = new PropCnr(Atom.get("a")), b = new PropCnr(Atom.get("b"));
		StructuredSelection selection = new StructuredSelection(new Object[] {b, "not a prop", new DesignerProp(a)});
		assertArrayEquals(new GProp<?>[] {b, a}, Activator.getSelectedGProps(selection));
	}
}
