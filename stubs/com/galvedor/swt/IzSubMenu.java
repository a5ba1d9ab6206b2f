// Replacement of the missing runtime library's IzSubMenu: a cascading entry of an IzMenu; its text is asked for each time the menu opens.
package com.galvedor.swt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public class IzSubMenu {
	private final String text;
	final List<Object> items = new ArrayList<>();
	final MenuManager manager;

	public IzSubMenu(String text, Image image) {
		this.text = text;
		manager = new MenuManager(text, image == null ? null : ImageDescriptor.createFromImage(image), null);
	}

	public String getText() {
		return text;
	}

	public void add(Object[] entries) {
		items.addAll(Arrays.asList(entries));
	}

	public void setVisible(boolean visible) {
		manager.setVisible(visible);
	}
}
