package com.zaltenex.prop;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
			x.notifyListeners(SWT.DefaultSelection, new Event());
			assertEquals(7, item.getInt("x"));
			PropHelper.getHistory().undo(context, null, null);
			assertEquals(3, item.getInt("x"));
		}
		finally {
			shell.dispose();
		}
	}

	private static void collect(Control c, List<Control> list) {
		list.add(c);
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren())
				collect(child, list);
	}
}
