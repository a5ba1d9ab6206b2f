// Replacement of the missing IDE framework's ViewerToolTipSupport: custom tooltips of a viewer's cells, built by the
// hovered element's DesignerProp (hasCNToolTip / createCNToolTip / getCNToolTipShift / getCNToolTipTimeDisplayed).
package com.zaltenex.jface;

import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

public class ViewerToolTipSupport extends ToolTip {
	private static final Point DEFAULT_SHIFT = new Point(3, 0);
	private final ColumnViewer viewer;
	private ViewerCell cell;
	private DesignerProp designer;

	private ViewerToolTipSupport(ColumnViewer viewer) {
		super(viewer.getControl(), NO_RECREATE, false);
		this.viewer = viewer;
	}

	public static void enableFor(ColumnViewer viewer) {
		new ViewerToolTipSupport(viewer);
	}

	static DesignerProp designerOf(Object element) {
		if (element instanceof DesignerProp)
			return (DesignerProp)element;
		return element instanceof IPropDesigner ? ((IPropDesigner)element).getDesigner() : null;
	}

	@Override
	protected Object getToolTipArea(Event event) {
		return viewer.getCell(new Point(event.x, event.y));
	}

	@Override
	protected boolean shouldCreateToolTip(Event event) {
		cell = viewer.getCell(new Point(event.x, event.y));
		designer = cell == null ? null : designerOf(cell.getElement());
		if (designer == null || !designer.hasCNToolTip(cell))
			return false;
		Point shift = designer.getCNToolTipShift(cell);
		setShift(shift != null ? shift : DEFAULT_SHIFT);
		int time = designer.getCNToolTipTimeDisplayed(cell);
		setHideDelay(time < 0 ? 0 : time);
		return super.shouldCreateToolTip(event);
	}

	@Override
	protected Composite createToolTipContentArea(Event event, Composite parent) {
		Composite content = designer.createCNToolTip(event, cell, parent);
		return content != null ? content : new Composite(parent, SWT.NONE);
	}
}
