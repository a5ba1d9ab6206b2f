// Replacement of the missing IDE framework's IVirtualizedMonitorPanelProvider: a server monitor node that fills the
// monitor's panel when selected.
package com.zaltenex.server.monitor;

import org.eclipse.swt.widgets.Composite;

public interface IVirtualizedMonitorPanelProvider {
	boolean canShowPanelPart();

	void showPanelPart(Composite parent);
}
