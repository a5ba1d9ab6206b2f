// Replacement of the missing runtime library's IzMenuItem: a text entry of an IzMenu (push or check) that keeps its state while the menu is closed.
package com.galvedor.swt;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class IzMenuItem extends ContributionItem {
	private final String text;
	private final Image image;
	private final int style;
	private final Listener listener;
	private boolean enabled = true, selection;

	IzMenuItem(String text, Image image, int style, Listener listener) {
		this.text = text;
		this.image = image;
		this.style = style;
		this.listener = listener;
	}

	/** The item whose selection sent event (to a Listener given to DropdownSelectionListener.add). */
	public static IzMenuItem fromEvent(Event event) {
		return (IzMenuItem)event.widget.getData();
	}

	/** Dynamic, so that the menu fills it afresh (with its current state) each time it opens. */
	@Override
	public boolean isDynamic() {
		return true;
	}

	@Override
	public void fill(Menu menu, int index) {
		MenuItem item = new MenuItem(menu, (style & (SWT.CHECK | SWT.RADIO)) != 0 ? style & (SWT.CHECK | SWT.RADIO) : SWT.PUSH, index);
		item.setText(text);
		item.setImage(image);
		item.setEnabled(enabled);
		item.setSelection(selection);
		item.setData(this);
		item.addListener(SWT.Selection, e -> {
			selection = item.getSelection();
			if (listener != null)
				listener.handleEvent(e);
		});
	}

	public String getText() {
		return text;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean getSelection() {
		return selection;
	}

	public void setSelection(boolean selection) {
		this.selection = selection;
	}
}
