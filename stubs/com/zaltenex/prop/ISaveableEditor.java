// Replacement of the missing IDE framework's ISaveableEditor: an editor with data besides its prop tree that makes it dirty.
package com.zaltenex.prop;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface ISaveableEditor {
	boolean isAdditionalDataDirty();
	void saveAdditionalData(IProgressMonitor monitor) throws CoreException;
}
