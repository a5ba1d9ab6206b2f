// Replacement of the missing runtime library's IzMenu: a popup menu rebuilt from its entries (IAction, IzSubMenu,
// IzMenuItem, null = separator) each time it opens; entries that menu listeners add while it opens last for that opening only.
package com.galvedor.swt;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

public class IzMenu {
	private static final String KEY = IzMenu.class.getName();
	private final MenuManager manager = new MenuManager();
	private final Control control;
	final List<Object> items = new ArrayList<>();
	private final List<Runnable> listeners = new ArrayList<>();
	private boolean omitDisabled;
	/** Where add puts the next entry; -1 appends (DropdownSelectionListener moves it for its initializers). */
	int insertAt = -1;

	public IzMenu(Control control) {
		this.control = control;
		manager.setRemoveAllWhenShown(true);
		manager.addMenuListener(m -> {
			List<Object> fixed = new ArrayList<>(items);
			try {
				for (Runnable r : new ArrayList<>(listeners))
					r.run();
				fill(m, items);
			} finally {
				items.clear();
				items.addAll(fixed);
			}
		});
		control.addDisposeListener(e -> manager.dispose());
	}

	public static IzMenu fromControl(Control control) {
		return (IzMenu)control.getData(KEY);
	}

	/** Installs this menu as the context menu of control (and of its children when withChildren). */
	public IzMenu setMenu(Control control, boolean withChildren) {
		control.setData(KEY, this);
		control.setMenu(getSWTMenu());
		if (withChildren && control instanceof Composite)
			for (Control c : ((Composite)control).getChildren())
				setMenu(c, true);
		return this;
	}

	Menu getSWTMenu() {
		return manager.createContextMenu(control);
	}

	/** Disabled actions and items are left out when the menu opens. */
	public IzMenu omitDisabled() {
		omitDisabled = true;
		return this;
	}

	/** The listener runs each time the menu opens, before the entries are shown. */
	public IzMenu addMenuListener(Runnable listener) {
		listeners.add(listener);
		return this;
	}

	public IzMenu addItems(Object[] entries) {
		for (Object o : entries)
			addEntry(o);
		return this;
	}

	public IzMenu add(IAction action) {
		addEntry(action);
		return this;
	}

	public IzMenu addSeparator() {
		addEntry(null);
		return this;
	}

	void addEntry(Object entry) {
		if (insertAt < 0)
			items.add(entry);
		else
			items.add(insertAt++, entry);
	}

	private void fill(IMenuManager mgr, List<Object> entries) {
		for (Object o : entries) {
			if (o == null)
				mgr.add(new Separator());
			else if (o instanceof IAction) {
				if (!omitDisabled || ((IAction)o).isEnabled())
					mgr.add((IAction)o);
			}
			else if (o instanceof IzSubMenu) {
				IzSubMenu sub = (IzSubMenu)o;
				sub.manager.removeAll();
				sub.manager.setMenuText(sub.getText());
				sub.manager.update(IAction.TEXT);
				fill(sub.manager, sub.items);
				mgr.add(sub.manager);
			}
			else if (!omitDisabled || ((IzMenuItem)o).isEnabled())
				mgr.add((IzMenuItem)o);
		}
	}
}
