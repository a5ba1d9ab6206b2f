// Replacement of the missing runtime library's DropdownSelectionListener: the drop-down menu of an SWT.DROP_DOWN tool item.
package com.galvedor.swt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ToolItem;

public class DropdownSelectionListener extends SelectionAdapter {
	private final ToolItem item;
	private final boolean arrowOnly;
	private final IzMenu menu;
	private final List<Map.Entry<Integer, IDropdownMenuInitializer>> initializers = new ArrayList<>();

	/** arrowOnly: only the arrow opens the menu; otherwise a click on the button opens it too. */
	public DropdownSelectionListener(ToolItem item, boolean arrowOnly) {
		this.item = item;
		this.arrowOnly = arrowOnly;
		menu = new IzMenu(item.getParent());
		menu.addMenuListener(this::initialize);
		item.addSelectionListener(this);
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		if (arrowOnly && e.detail != SWT.ARROW)
			return;
		Rectangle b = item.getBounds();
		SWTHelper.showPopupMenu(menu, item.getParent().toDisplay(b.x, b.y + b.height));
	}

	/** Runs the initializers, highest position first so that lower positions stay valid. */
	private void initialize() {
		for (Map.Entry<Integer, IDropdownMenuInitializer> e : initializers) {
			menu.insertAt = Math.min(e.getKey(), menu.items.size());
			try {
				e.getValue().onInitialize(this);
			} finally {
				menu.insertAt = -1;
			}
		}
	}

	/** position: index among the fixed entries where the initializer's entries go, -1 = at the end. */
	public void addInitializer(IDropdownMenuInitializer initializer, int position) {
		initializers.add(Map.entry(position < 0 ? Integer.MAX_VALUE : position, initializer));
		initializers.sort((x, y) -> Integer.compare(y.getKey(), x.getKey()));
	}

	public IzMenu getMenu() {
		return menu;
	}

	public void add(IAction action) {
		menu.add(action);
	}

	public void addSeparator() {
		menu.addSeparator();
	}

	public IzMenuItem add(String text, Listener listener) {
		return add(text, null, SWT.PUSH, listener);
	}

	public IzMenuItem add(String text, int style, Listener listener) {
		return add(text, null, style, listener);
	}

	public IzMenuItem add(String text, Image image, Listener listener) {
		return add(text, image, SWT.PUSH, listener);
	}

	public IzMenuItem add(String text, Image image, int style, Listener listener) {
		IzMenuItem mi = new IzMenuItem(text, image, style, listener);
		menu.addEntry(mi);
		return mi;
	}
}
