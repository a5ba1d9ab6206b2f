// Replacement of the missing runtime library's SWTHelper: small SWT utilities (popup menus, table columns, trees).
package com.galvedor.swt;

import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class SWTHelper {
	/** Opens menu at display coordinates x, y. */
	public static void showPopupMenu(IzMenu menu, int x, int y) {
		showPopupMenu(menu, new Point(x, y));
	}

	static void showPopupMenu(IzMenu menu, Point p) {
		Menu m = menu.getSWTMenu();
		m.setLocation(p);
		m.setVisible(true);
	}

	/** Keeps the columns filling the table's width, each in proportion to the width it had when first laid out. */
	public static void addTableColumnResizer(Table table) {
		table.addListener(SWT.Resize, new Listener() {
			private int[] weights;

			@Override
			public void handleEvent(Event e) {
				TableColumn[] columns = table.getColumns();
				int width = table.getClientArea().width;
				if (columns.length == 0 || width <= 0)
					return;
				if (weights == null || weights.length != columns.length) {
					weights = new int[columns.length];
					for (int i = 0; i < columns.length; i++)
						weights[i] = Math.max(1, columns[i].getWidth());
				}
				int total = 0, used = 0;
				for (int w : weights)
					total += w;
				for (int i = 0; i < columns.length - 1; i++) {
					int w = width * weights[i] / total;
					columns[i].setWidth(w);
					used += w;
				}
				columns[columns.length - 1].setWidth(width - used);
			}
		});
	}

	/** Lets the user edit the cells of column in place (a click opens a text box of at most textLimit characters). */
	public static void addEditableTableColumn(Table table, int column, int textLimit, ModifyListener listener) {
		TableEditor editor = new TableEditor(table);
		editor.grabHorizontal = true;
		table.addListener(SWT.MouseDown, e -> {
			TableItem item = table.getItem(new Point(e.x, e.y));
			if (item == null || !item.getBounds(column).contains(e.x, e.y))
				return;
			if (editor.getEditor() != null)
				editor.getEditor().dispose();
			Text text = new Text(table, SWT.NONE);
			text.setTextLimit(textLimit);
			text.setText(item.getText(column));
			text.addModifyListener(m -> {
				item.setText(column, text.getText());
				listener.modifyText(m);
			});
			text.addListener(SWT.FocusOut, f -> text.dispose());
			text.addListener(SWT.Traverse, t -> {
				if (t.detail == SWT.TRAVERSE_RETURN || t.detail == SWT.TRAVERSE_ESCAPE) {
					t.doit = false;
					text.dispose();
				}
			});
			editor.setEditor(text, item, column);
			text.selectAll();
			text.setFocus();
		});
	}

	public static void expandAll(AbstractTreeViewer viewer) {
		viewer.expandAll();
	}
}
