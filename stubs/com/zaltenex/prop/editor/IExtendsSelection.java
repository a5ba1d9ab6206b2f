// Replacement of the missing IDE framework's IExtendsSelection: what the "%extends" rows of a container may reference.
package com.zaltenex.prop.editor;

import org.eclipse.jface.viewers.ViewerFilter;

public interface IExtendsSelection {
	Class<?>[] getExtendsPossibleClasses();
	String getSelectPropDialogTitle();
	ViewerFilter getSelectPropViewerFilter();
}
