// Replacement of the missing IDE framework's ProjectAndFolderFilter: a viewer filter that passes projects and folders only.
package com.zaltenex.swt;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class ProjectAndFolderFilter extends ViewerFilter {
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		return element instanceof IProject || element instanceof IFolder;
	}
}
