// Replacement of the missing IDE framework's EditorInfoPropCnr: an informational node of the server monitor's tree
// (a container of other nodes, no panel).
package com.zaltenex.server.monitor;

import com.zaltenex.prop.PropertyEditorSetup;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.prop.PropCnr;

import java.util.Collections;
import java.util.List;

import org.eclipse.swt.graphics.Image;

public class EditorInfoPropCnr extends PropCnr implements IVirtualizedMonitorProp {
	private final VirtualizedMonitorDesignerProp designer = new VirtualizedMonitorDesignerProp(this);

	@Override
	public VirtualizedMonitorDesignerProp getDesigner() {
		return designer;
	}

	@Override
	public PropertyEditorSetup getPropertyEditorSetup() {
		return null;
	}

	@Override
	public List<TooltipItem> getTooltipPropertyList() {
		return Collections.emptyList();
	}

	@Override
	public int getCNCategory() {
		return 0;
	}

	@Override
	public Image getCNImage() {
		return null;
	}

	@Override
	public String getCNText() {
		return getPropName();
	}

	@Override
	public String getCNDescriptionType() {
		return null;
	}

	/** Whether the node's properties may be edited (info nodes only show them). */
	public boolean canEditProperties() {
		return false;
	}
}
