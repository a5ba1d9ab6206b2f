// Replacement of the missing IDE framework's SelectPropViewerFilter: shows only props of the given classes and the nodes that lead to them.
package com.zaltenex.prop.editor.dialog;

import com.zaltenex.prop.DesignerProp;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import org.eclipse.core.resources.IContainer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class SelectPropViewerFilter extends ViewerFilter {
	private final Class<?>[] allowed;

	public SelectPropViewerFilter(Class<?>[] allowed) {
		this.allowed = allowed;
	}

	@Override
	public boolean select(Viewer viewer, Object parent, Object element) {
		if (element instanceof IContainer)
			return true;
		return element instanceof DesignerProp && leadsTo(((DesignerProp) element).getPropCnr());
	}

	private boolean leadsTo(PropCnr p) {
		for (Class<?> c : allowed)
			if (c.isInstance(p))
				return true;
		for (GProp<?> child : p.getProps())
			if (child instanceof PropCnr && leadsTo((PropCnr) child))
				return true;
		return false;
	}
}
