// Replacement of the missing IDE framework's ColorDialog: the system colour chooser returning a galvedor GColor (ARGB, alpha kept).
package com.zaltenex.prop.editor.dialog;

import com.galvedor.prop.GColor;

import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Shell;

public class ColorDialog {
	private final org.eclipse.swt.widgets.ColorDialog dialog;
	private int alpha = 0xff000000;

	public ColorDialog(Shell shell) {
		dialog = new org.eclipse.swt.widgets.ColorDialog(shell);
	}

	/** argb: the initial colour; its alpha (none: opaque) is kept. */
	public ColorDialog(Shell shell, int rgb) {
		this(shell);
		if ((rgb & 0xff000000) != 0)
			alpha = rgb & 0xff000000;
		dialog.setRGB(new RGB(rgb >> 16 & 0xff, rgb >> 8 & 0xff, rgb & 0xff));
	}

	/** The chosen colour, or null when cancelled. */
	public GColor open() {
		RGB rgb = dialog.open();
		return rgb == null ? null : new GColor(alpha | rgb.red << 16 | rgb.green << 8 | rgb.blue);
	}
}
