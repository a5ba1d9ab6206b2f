// Replacement of the missing IDE framework's ViewerToolbar: a small tool bar with Expand All / Collapse All buttons for a tree viewer.
package com.zaltenex.swt;

import com.zaltenex.ImageRegistry;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class ViewerToolbar {
	private final ToolBarManager manager;
	public final ToolBar toolBar;

	public ViewerToolbar(Composite parent, int style) {
		manager = new ToolBarManager(style);
		toolBar = manager.createControl(parent);
	}

	public void createExpandAll(AbstractTreeViewer viewer) {
		add("Expand All", ImageRegistry.getInstance().get("org.eclipse.ui", "full/elcl16/expandall.png"), viewer::expandAll);
	}

	public void createCollapseAll(AbstractTreeViewer viewer) {
		add("Collapse All", PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_ELCL_COLLAPSEALL),
			viewer::collapseAll);
	}

	private void add(String text, ImageDescriptor image, Runnable run) {
		Action action = new Action(text) {
			@Override
			public void run() {
				run.run();
			}
		};
		action.setToolTipText(text);
		action.setImageDescriptor(image);
		manager.add(action);
		manager.update(true);
	}
}
