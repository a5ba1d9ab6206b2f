// Replacement of the missing IDE framework's perspective hook of a plug-in, called from the module perspective's layout.
package com.zaltenex.project;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;

public interface IModulePerspective {
	void onInitialLayout(IPageLayout layout, IFolderLayout sideA, IFolderLayout sideB, IFolderLayout bottom);
}
