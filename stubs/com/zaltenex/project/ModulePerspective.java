// Replacement of the missing IDE framework's module perspective: the navigator, the editor area and the folders sideA, sideB
// and bottom, which the registered plug-ins fill (IModulePerspective).
package com.zaltenex.project;

import com.zaltenex.navigator.CommonNavigatorEx;
import com.zaltenex.plugin.PluginManager;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class ModulePerspective implements IPerspectiveFactory {
	@Override
	public void createInitialLayout(IPageLayout layout) {
		String editorArea = layout.getEditorArea();
		IFolderLayout sideA = layout.createFolder("sideA", IPageLayout.LEFT, 0.22f, editorArea);
		sideA.addView(CommonNavigatorEx.ID);
		IFolderLayout bottom = layout.createFolder("bottom", IPageLayout.BOTTOM, 0.7f, editorArea);
		bottom.addView(IPageLayout.ID_PROBLEM_VIEW);
		IFolderLayout sideB = layout.createFolder("sideB", IPageLayout.RIGHT, 0.75f, editorArea);
		sideB.addView(IPageLayout.ID_OUTLINE);
		layout.addShowViewShortcut(CommonNavigatorEx.ID);
		layout.addNewWizardShortcut(NewModuleProjectWizard.ID);
		PluginManager.onInitialLayout(layout, sideA, sideB, bottom);
	}
}
