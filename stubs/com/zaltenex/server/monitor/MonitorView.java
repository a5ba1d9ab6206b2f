// Replacement of the missing IDE framework's server monitor view: the active terminal sessions of the (stand-in)
// application server as a tree, the selected node's panel beside it, and actions that start and stop the server.
package com.zaltenex.server.monitor;

import com.zaltenex.Activator;
import com.zaltenex.editor.CommonViewerEx;
import com.zaltenex.jface.ViewerToolTipSupport;
import com.zaltenex.navigator.ViewerComparator;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.term.PluginActivator;
import com.galvedor.prop.PropCnr;

import java.io.IOException;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.part.ViewPart;

import server.StandInServer;

public class MonitorView extends ViewPart {
	public static final String ID = MonitorView.class.getName();

	private StandInServer server;
	private CommonViewerEx viewer;
	private Composite panel;

	private final Action start = new Action("Start Server") {
		@Override
		public void run() {
			try {
				server.start(PluginActivator.getInstance());
			} catch (IOException e) {
				Activator.openError(getSite().getShell(), "Server Monitor", "Failed to start the application server.", e);
			}
			viewer.refresh();
			viewer.expandAll();
			updateActions();
		}
	};

	private final Action stop = new Action("Stop Server") {
		@Override
		public void run() {
			server.stop();
			showPanel(null);
			updateActions();
		}
	};

	@Override
	public void createPartControl(Composite parent) {
		Display display = parent.getDisplay();
		server = new StandInServer(r -> {
			if (!display.isDisposed())
				display.asyncExec(r);
		});
		SashForm sash = new SashForm(parent, SWT.HORIZONTAL);
		viewer = new CommonViewerEx(sash, SWT.SINGLE | SWT.BORDER);
		viewer.setComparator(new ViewerComparator());
		ViewerToolTipSupport.enableFor(viewer);
		viewer.setInput(new Object[] { ((IPropDesigner) server.getSessions()).getDesigner() });
		viewer.addSelectionChangedListener(e -> showPanel(((IStructuredSelection) e.getSelection()).getFirstElement()));
		panel = new Composite(sash, SWT.NONE);
		sash.setWeights(1, 2);
		IToolBarManager toolBar = getViewSite().getActionBars().getToolBarManager();
		toolBar.add(start);
		toolBar.add(stop);
		updateActions();
	}

	/** Fills the panel from the selected node (IVirtualizedMonitorPanelProvider), or leaves it empty. */
	private void showPanel(Object element) {
		for (Control c : panel.getChildren())
			c.dispose();
		PropCnr prop = element instanceof DesignerProp ? ((DesignerProp) element).getPropCnr() : null;
		if (prop instanceof IVirtualizedMonitorPanelProvider && ((IVirtualizedMonitorPanelProvider) prop).canShowPanelPart())
			((IVirtualizedMonitorPanelProvider) prop).showPanelPart(panel);
		panel.layout(true, true);
	}

	private void updateActions() {
		start.setEnabled(!server.isRunning());
		stop.setEnabled(server.isRunning());
	}

	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	@Override
	public void dispose() {
		server.stop();
		super.dispose();
	}
}
