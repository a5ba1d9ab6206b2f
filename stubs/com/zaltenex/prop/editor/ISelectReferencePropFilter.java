// Replacement of the missing IDE framework's ISelectReferencePropFilter: filters the props offered for a reference row.
package com.zaltenex.prop.editor;

import org.eclipse.jface.viewers.ViewerFilter;

public interface ISelectReferencePropFilter {
	ViewerFilter getFilter(Class<?> referenceClass);
}
