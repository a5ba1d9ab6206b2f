// Replacement of the missing IDE framework's VirtualizedMonitorDesignerProp: the viewer adapter of a server monitor
// node (IVirtualizedMonitorProp): its text, image, order and a tooltip of its property lines.
package com.zaltenex.server.monitor;

import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.PropertyEditorSetup;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.PropCnr;
import com.galvedor.term.server.ActiveTerminalSession;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

public class VirtualizedMonitorDesignerProp extends DesignerProp {
	public VirtualizedMonitorDesignerProp(PropCnr prop) {
		super(prop);
	}

	private IVirtualizedMonitorProp prop() {
		return (IVirtualizedMonitorProp) propertyContainer;
	}

	@Override
	public String getCNText(int column) {
		return prop().getCNText();
	}

	/** An active terminal session shows its remote state beside its name. */
	@Override
	public StyledString appendCNStyledTextAdditions(StyledString string, int column) {
		if (propertyContainer instanceof ActiveTerminalSession)
			string.append(((ActiveTerminalSession) propertyContainer).isConnected() ? "  connected" : "  disconnected",
					StyledString.DECORATIONS_STYLER);
		return string;
	}

	@Override
	public Image getCNImage(int column) {
		return prop().getCNImage();
	}

	@Override
	public String getCNDescriptionType() {
		return prop().getCNDescriptionType();
	}

	@Override
	public int getCNCategory() {
		return prop().getCNCategory();
	}

	@Override
	protected PropertyEditorSetup getPropertyEditorSetup() {
		return prop().getPropertyEditorSetup();
	}

	@Override
	public boolean hasCNToolTip(ViewerCell cell) {
		return !prop().getTooltipPropertyList().isEmpty();
	}

	@Override
	public Composite createCNToolTip(Event event, ViewerCell cell, Composite parent) {
		Composite c = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.verticalSpacing = 2;
		c.setLayout(layout);
		int line = 0;
		for (TooltipItem item : prop().getTooltipPropertyList())
			line = item.createLine(c, propertyContainer, line);
		return c;
	}
}
