// Replacement of the missing IDE framework's ContextMenuContributorAdapter: hooks of a viewer's context menu.
package com.zaltenex.editor;

import com.zaltenex.prop.DesignerProp;
import com.galvedor.swt.IzMenu;

import org.eclipse.jface.viewers.Viewer;

public class ContextMenuContributorAdapter {
	public void prependMenuItems(Viewer viewer, IzMenu menu, DesignerProp prop) {
	}

	public void appendMenuItems(Viewer viewer, IzMenu menu, DesignerProp prop) {
	}

	public boolean doAddExpandCollapseAll(Viewer viewer, IzMenu menu, DesignerProp prop) {
		return true;
	}
}
