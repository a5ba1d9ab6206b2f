// Replacement of the missing IDE framework's IVirtualizedMonitorProp: a node of the server monitor's tree; its
// designer (VirtualizedMonitorDesignerProp) shows what these methods give.
package com.zaltenex.server.monitor;

import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.PropertyEditorSetup;
import com.zaltenex.prop.tooltip.TooltipItem;

import java.util.List;

import org.eclipse.swt.graphics.Image;

public interface IVirtualizedMonitorProp extends IPropDesigner {
	@Override
	VirtualizedMonitorDesignerProp getDesigner();

	PropertyEditorSetup getPropertyEditorSetup();

	/** The lines of the node's tooltip (empty: no tooltip). */
	List<TooltipItem> getTooltipPropertyList();

	int getCNCategory();

	Image getCNImage();

	String getCNText();

	String getCNDescriptionType();
}
