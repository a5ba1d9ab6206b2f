// Replacement of the missing IDE framework's callback of NewWizard.createNewFile, called once the new file exists.
package com.zaltenex.project;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

public interface IFileCreated {
	void onFileCreated(IFile file) throws CoreException;
}
