// Replacement of the missing IDE framework's navigator actions: the New submenu (module project and the plug-ins' New items).
package com.zaltenex.navigator;

import com.zaltenex.plugin.NewMenuContribution;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.ui.navigator.CommonActionProvider;
import org.eclipse.ui.navigator.ICommonMenuConstants;

public class ActionProvider extends CommonActionProvider {
	public static Map<String, String> createMap(String key, String value) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(key, value);
		return map;
	}

	@Override
	public void fillContextMenu(IMenuManager menu) {
		MenuManager newMenu = new MenuManager("&New");
		newMenu.add(new NewMenuContribution());
		menu.appendToGroup(ICommonMenuConstants.GROUP_NEW, newMenu);
	}
}
