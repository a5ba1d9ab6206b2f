// Replacement of the missing IDE framework's plug-in initialisation callback: per module model, and New menu items.
package com.zaltenex.plugin;

import com.zaltenex.project.ModuleModel;

import java.util.ArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.menus.CommandContributionItem;

public interface IPluginInitialize {
	void initializeModule(ModuleModel model) throws CoreException;

	void createNewWizards(ArrayList<CommandContributionItem> list);
}
