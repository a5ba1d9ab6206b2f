// Replacement of the missing IDE framework's ContextMenuItem: a context-menu entry that runs one of DesignerProp's built-in commands.
package com.zaltenex.editor;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

public class ContextMenuItem {
	private final String label;
	private final ImageDescriptor image;
	final Object command;
	private boolean separatorBefore;

	/** label with mnemonic (a letter of label) marked; command is DesignerProp.moveUpProperty or moveDownProperty. */
	public ContextMenuItem(String label, String mnemonic, ImageDescriptor image, Object command) {
		int i = mnemonic == null ? -1 : label.indexOf(mnemonic);
		this.label = i < 0 ? label : label.substring(0, i) + '&' + label.substring(i);
		this.image = image;
		this.command = command;
	}

	public ContextMenuItem setSeparatorBefore() {
		separatorBefore = true;
		return this;
	}

	/** The IzMenu entries of this item, running run when chosen. */
	Object[] getMenuEntries(Runnable run) {
		Action action = new Action(label, image) {
			@Override
			public void run() {
				run.run();
			}
		};
		return separatorBefore ? new Object[] {null, action} : new Object[] {action};
	}
}
