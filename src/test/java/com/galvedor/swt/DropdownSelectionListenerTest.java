/*
 * Tests the menus behind a drop-down tool item and IzMenu on a real SWT shell, skipping when no
 * display is available. Menus are filled when they are shown, so open sends SWT.Show to the menu
 * before it reads the items.
 */
package com.galvedor.swt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DropdownSelectionListenerTest {
	private Shell shell;

	@BeforeEach
	void shell() {
		try {
			shell = new Shell(Display.getDefault());
		} catch (SWTError | UnsatisfiedLinkError e) {
			// Without a display, creating the Shell throws, so the test is aborted rather than
			// failed.
			Assumptions.abort("no display");
		}
	}

	/** Opens the menu as SWT does and returns the texts of its items ("-" for separators). */
	static List<String> open(IzMenu menu) {
		Menu m = menu.getSWTMenu();
		m.notifyListeners(SWT.Show, new Event());
		List<String> texts = new ArrayList<>();
		for (MenuItem i : m.getItems())
			texts.add((i.getStyle() & SWT.SEPARATOR) != 0 ? "-" : i.getText());
		return texts;
	}

	@Test
	void initializerEntriesGoToTheirPositionForOneOpeningOnly() {
		ToolItem item = new ToolItem(new ToolBar(shell, SWT.NONE), SWT.DROP_DOWN);
		DropdownSelectionListener dsl = new DropdownSelectionListener(item, false);
		dsl.add("A", null);
		dsl.add("B", null);
		// -1 appends at the end, 1 inserts after the first base item, and 0 inserts before it.
		dsl.addInitializer(l -> l.add("end", null), -1);
		dsl.addInitializer(l -> l.add("second", null), 1);
		dsl.addInitializer(l -> {
			l.addSeparator();
			l.add("first", null);
		}, 0);
		// The separator added by the position-0 initializer does not appear in the menu.
		assertEquals(List.of("first", "A", "second", "B", "end"), open(dsl.getMenu()));
		// A second opening gives the same list, so initializer entries do not pile up from one
		// opening to the next.
		assertEquals(List.of("first", "A", "second", "B", "end"), open(dsl.getMenu()));
		shell.dispose();
	}

	@Test
	void omittedDisabledActionsLeaveNoStraySeparators() {
		Action on = new Action("On") {}, off = new Action("Off") {};
		off.setEnabled(false);
		// Null entries stand for separators, and omitDisabled leaves disabled actions out.
		IzMenu menu = new IzMenu(shell).omitDisabled().addItems(new Object[] { null, on, null, null, off, null });
		// With Off hidden, the leading, doubled and trailing separators are all dropped.
		assertEquals(List.of("On"), open(menu));
		off.setEnabled(true);
		// Enabling Off brings it back with a single separator before it.
		assertEquals(List.of("On", "-", "Off"), open(menu));
		shell.dispose();
	}
}
