/*
 * Builds PropertyEditor on a real shell for a LogicItemProp and drives its controls through SWT
 * events. The first test checks the row labels in order and that an edit confirmed with
 * DefaultSelection changes the prop and can be undone through the editor's context. The second
 * checks that a refused entry keeps its message across a focus change until an accepted entry
 * clears it.
 */
package com.zaltenex.prop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.term.PluginActivator;
import com.zaltenex.term.recording.prop.LogicItemProp;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.operations.UndoContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

class PropertyEditorTest {
	@Test
	void showsTheRowsOfTheAttributeListAndEditsUndoably() throws Exception {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		try {
			LogicItemProp item = new LogicItemProp(Atom.get("i1"));
			item.setInt("x", 3);
			UndoContext context = new UndoContext();
			PropertyEditor editor = new PropertyEditor(() -> context, shell, PluginActivator.setupCapture, true);
			editor.setEditedProperties(new PropCnr[] {item});
			List<Control> controls = new ArrayList<>();
			// collect walks the widget tree in pre-order, so each row's label is followed directly
			// by its editor control, which the lookup below relies on.
			collect(shell, controls);
			List<String> labels = new ArrayList<>();
			Text x = null;
			for (int i = 0; i < controls.size(); i++)
				if (controls.get(i) instanceof Label) {
					labels.add(((Label) controls.get(i)).getText());
					if (((Label) controls.get(i)).getText().equals("X:"))
						x = (Text) controls.get(i + 1);
				}
			assertEquals(List.of("Source screen:", "Key:", "X:", "Y:", "Condition:", "Destination screen:"), labels.subList(0, 6));
			x.setText("7");
			// DefaultSelection, as Enter sends it, is what commits the text to the prop.
			x.notifyListeners(SWT.DefaultSelection, new Event());
			assertEquals(7, item.getInt("x"));
			// The editor records its change under the context returned by its undo-context lambda,
			// so undoing that context reverts x.
			PropHelper.getHistory().undo(context, null, null);
			assertEquals(3, item.getInt("x"));
		}
		finally {
			shell.dispose();
		}
	}

	/** Leaving a refused entry with Tab (focus out, then into the next row) keeps its message; an accepted entry clears it. */
	@Test
	void refusalStaysShownUntilAnEntryIsAccepted() {
		Shell shell = new Shell(Display.getDefault());
		try {
			LogicItemProp item = new LogicItemProp(Atom.get("i1"));
			item.setInt("x", 3);
			// Each request for an undo context answers a new one; this test checks only messages,
			// not undo.
			PropertyEditor editor = new PropertyEditor(UndoContext::new, shell, PluginActivator.setupCapture, true);
			editor.setEditedProperties(new PropCnr[] {item});
			List<Control> controls = new ArrayList<>();
			collect(shell, controls);
			Text x = null, y = null;
			for (int i = 0; i < controls.size(); i++)
				if (controls.get(i) instanceof Label && ((Label) controls.get(i)).getText().matches("[XY]:"))
					if (x == null)
						x = (Text) controls.get(i + 1);
					else
						y = (Text) controls.get(i + 1);
			x.setText("abc");
			// Focus leaves x and enters y, as Tab would.
			x.notifyListeners(SWT.FocusOut, new Event());
			y.notifyListeners(SWT.FocusIn, new Event());
			assertTrue(texts(shell).contains("'abc' is not a number"));
			x.setText("3");
			// Entering a valid number and confirming clears the message left by "abc".
			x.notifyListeners(SWT.DefaultSelection, new Event());
			assertFalse(texts(shell).contains("'abc' is not a number"));
		}
		finally {
			shell.dispose();
		}
	}

	private static List<String> texts(Shell shell) {
		List<Control> controls = new ArrayList<>();
		collect(shell, controls);
		List<String> list = new ArrayList<>();
		for (Control c : controls)
			if (c instanceof Label)
				list.add(((Label) c).getText());
		return list;
	}

	/**
	 * Pre-order: a composite is added before its children.
	 */
	private static void collect(Control c, List<Control> list) {
		list.add(c);
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren())
				collect(child, list);
	}
}
