/*
 * Calls the export wizard's init with successive selections to show that each call replaces the
 * stored session. The second session replaces the first, and an empty selection resets it to null.
 */
package com.zaltenex.term.session;

import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.jupiter.api.Test;

import com.galvedor.prop.Atom;
import com.zaltenex.term.prop.EditorTerminalProps;

class ExportSessionWizardTest {
	/** The session selected last is exported; selecting no session leaves none to export. */
	@Test
	void exportsTheSessionSelectedLast() {
		EditorTerminalProps first = new EditorTerminalProps(Atom.get("first")), second = new EditorTerminalProps(Atom.get("second"));
		ExportSessionWizard wizard = new ExportSessionWizard();
		wizard.init(null, new StructuredSelection(first));
		wizard.init(null, new StructuredSelection(second));
		assertSame(second, wizard.selectedProps);
		wizard.init(null, StructuredSelection.EMPTY);
		assertNull(wizard.selectedProps);
	}
}
