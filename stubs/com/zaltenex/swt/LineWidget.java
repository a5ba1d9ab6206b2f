// Replacement of the missing IDE framework's LineWidget: a thin horizontal or vertical separator line.
package com.zaltenex.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

public class LineWidget extends Canvas {
	private final boolean horizontal;
	private final int thickness;

	/** size: thickness in pixels, SWT.DEFAULT (or -1) for one pixel. */
	public LineWidget(Composite parent, boolean horizontal, int style, int size) {
		super(parent, style);
		this.horizontal = horizontal;
		thickness = size > 0 ? size : 1;
		setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		return horizontal ? new Point(wHint == SWT.DEFAULT ? thickness : wHint, thickness)
			: new Point(thickness, hHint == SWT.DEFAULT ? thickness : hHint);
	}
}
