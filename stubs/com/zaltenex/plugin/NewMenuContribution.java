// Replacement of the missing IDE framework's New menu: the Module Project wizard and the New items of the registered plug-ins.
package com.zaltenex.plugin;

import com.zaltenex.navigator.ActionProvider;
import com.zaltenex.project.NewModuleProjectWizard;

import java.util.ArrayList;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.CompoundContributionItem;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;

public class NewMenuContribution extends CompoundContributionItem {
	@Override
	protected IContributionItem[] getContributionItems() {
		ArrayList<IContributionItem> items = new ArrayList<IContributionItem>();
		CommandContributionItemParameter p = new CommandContributionItemParameter(PlatformUI.getWorkbench(), null, "org.eclipse.ui.newWizard",
				CommandContributionItem.STYLE_PUSH);
		p.label = "Module Project";
		p.parameters = ActionProvider.createMap("newWizardId", NewModuleProjectWizard.ID);
		items.add(new CommandContributionItem(p));
		items.add(new Separator());
		ArrayList<CommandContributionItem> list = new ArrayList<CommandContributionItem>();
		PluginManager.createNewWizards(list);
		items.addAll(list);
		return items.toArray(new IContributionItem[items.size()]);
	}
}
