// Replacement of the missing IDE framework's project property page base: checks the element, then builds and saves the page.
package com.zaltenex.project;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.dialogs.PropertyPage;

public abstract class StandardPropertyPage extends PropertyPage {
	private boolean changed;

	/** Null accepts the element; otherwise the message is shown instead of the page. */
	protected abstract String checkSelectedElement(Object element);

	protected abstract void createContents(Composite parent, int width, int height);

	/** True when saved (the dialog may close). */
	protected abstract boolean saveSettings();

	@Override
	protected Control createContents(Composite parent) {
		Composite c = new Composite(parent, SWT.NONE);
		String message = checkSelectedElement(getElement());
		if (message != null) {
			c.setLayout(new FillLayout());
			new Label(c, SWT.WRAP).setText(message);
			noDefaultAndApplyButton();
		} else {
			createContents(c, convertWidthInCharsToPixels(70), convertHeightInCharsToPixels(12));
		}
		return c;
	}

	protected void setChanged() {
		changed = true;
	}

	@Override
	public boolean performOk() {
		if (changed && !saveSettings()) {
			return false;
		}
		changed = false;
		return true;
	}
}
