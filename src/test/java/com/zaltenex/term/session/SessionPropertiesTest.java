/*
 * Builds the Properties view page that the factory adapts from an undo context and shows a
 * session's designer in it. The field labels are then read from the widget tree in creation order.
 * The test edits the description and commits it with a default-selection event. Finally it undoes
 * the change through the shared history under the sessions container's undo context and checks
 * that the description is gone.
 */
package com.zaltenex.term.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.galvedor.prop.Atom;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.prop.IPropUndoContext;
import com.zaltenex.prop.PropertyEditorPage;
import com.zaltenex.term.prop.EditorSessionsProp;
import com.zaltenex.term.prop.EditorTerminalProps;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.junit.jupiter.api.Test;

/** The Properties view's page for a session selected in the Sessions view, as the adapter factory hands it on. */
class SessionPropertiesTest {
	@Test
	void sessionRowsShowAndEditsGoToTheSessionsUndoContext() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		try {
			EditorSessionsProp sessions = new EditorSessionsProp();
			EditorTerminalProps session = new EditorTerminalProps(Atom.get("Main3270"));
			sessions.addProp(session);
			// The view is an IPropUndoContext made from a method reference, so edits made on the
			// page are recorded in the sessions container's undo context.
			IPropUndoContext view = sessions::getUndoContext;
			IPropertySheetPage page = new PropertyEditorPage.Factory().getAdapter(view, IPropertySheetPage.class);
			page.createControl(shell);
			page.selectionChanged(null, new StructuredSelection(session.getDesigner()));
			List<Control> controls = new ArrayList<>();
			collect(shell, controls);
			List<String> labels = new ArrayList<>();
			Text description = null;
			// A label ending in a colon starts a row; the control that follows the second such
			// label in the list is taken as the Description text.
			for (int i = 0; i < controls.size(); i++)
				if (controls.get(i) instanceof Label && ((Label) controls.get(i)).getText().endsWith(":")) {
					labels.add(((Label) controls.get(i)).getText());
					if (labels.size() == 2)
						description = (Text) controls.get(i + 1);
				}
			assertEquals(List.of("Name:", "Description:", "Session:", "Pre-start session:"), labels);
			description.setText("Main test host");
			// DefaultSelection, the event a text sends on Enter, commits the edit to the descr
			// property.
			description.notifyListeners(SWT.DefaultSelection, new Event());
			assertEquals("Main test host", session.getString("descr", null));
			PropHelper.getHistory().undo(sessions.getUndoContext(), null, null);
			assertNull(session.getString("descr", null));
		}
		finally {
			shell.dispose();
		}
	}

	/**
	 * Adds the control before its children, depth-first, so the list follows creation order within
	 * each parent.
	 */
	private static void collect(Control c, List<Control> list) {
		list.add(c);
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren())
				collect(child, list);
	}
}
