/*
 * Opens a TerminalComposite on a real shell with an editor terminal and checks that onPopup and
 * onActivateMenu lead to the context menu being shown, observed through a menu listener.
 */
package com.zaltenex.term;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.galvedor.prop.Atom;
import com.galvedor.swt.IzMenu;
import com.galvedor.term.prop.TerminalSettings;
import com.zaltenex.term.prop.EditorTerminalProps;

class TerminalCompositeTest {
	/** A keyboard request for the context menu opens the terminal's menu. */
	@Test
	void keyboardRequestShowsTheContextMenu() throws Exception {
		Shell shell = new Shell(Display.getDefault());
		try {
			// stands in for the images that the plug-in's UI start loads from its bundle
			PluginActivator.awtImageWarning = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
			TerminalComposite composite = new TerminalComposite(null, shell);
			EditorTerminalProps props = new EditorTerminalProps(Atom.get("menuTest"));
			props.addProp2(new TerminalSettings(Atom.SETTINGS));
			// The designer of the props creates the host session the terminal window is built on.
			composite.createTerminalAndWindow(props.getDesigner().createHostSession(), props, null);
			boolean[] shown = { false };
			// The listener sets the flag when the menu on the canvas is shown.
			new IzMenu(composite.getCanvas()).setMenu(composite.getCanvas(), false).addMenuListener(() -> shown[0] = true);
			assertTrue(composite.onPopup(0, 0));
			assertTrue(composite.onActivateMenu(false));
			// Dispatches pending events until none remain, so the menu is shown before the flag is
			// read.
			while (shell.getDisplay().readAndDispatch())
				;
			assertTrue(shown[0]);
		} finally {
			shell.dispose();
		}
	}
}
