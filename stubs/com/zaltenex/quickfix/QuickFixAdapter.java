// Replacement of the missing IDE framework's QuickFixAdapter: base of the quick fixes (marker resolutions) registered with QuickFixer.
package com.zaltenex.quickfix;

import org.eclipse.core.resources.IMarker;
import org.eclipse.ui.IMarkerResolution;

public abstract class QuickFixAdapter implements IMarkerResolution {
	/** The marker this fix was offered for. */
	protected IMarker marker;

	public void setMarker(IMarker marker) {
		this.marker = marker;
	}
}
