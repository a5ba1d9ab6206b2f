// Replacement of the missing IDE framework's viewer order: designers by category then text, folders before files.
package com.zaltenex.navigator;

import com.zaltenex.prop.DesignerProp;

import org.eclipse.core.resources.IContainer;
import org.eclipse.jface.viewers.Viewer;

public class ViewerComparator extends org.eclipse.jface.viewers.ViewerComparator {
	@Override
	public int category(Object element) {
		return element instanceof IContainer ? 0 : 1;
	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		if (e1 instanceof DesignerProp && e2 instanceof DesignerProp) {
			DesignerProp d1 = (DesignerProp) e1, d2 = (DesignerProp) e2;
			int c = Integer.compare(d1.getCNCategory(), d2.getCNCategory());
			return c != 0 ? c : getComparator().compare(String.valueOf(d1.getCNText(0)), String.valueOf(d2.getCNText(0)));
		}
		return super.compare(viewer, e1, e2);
	}
}
