// Replacement of the missing IDE framework's IzFilter: the filter text box above a tree (FilteredCommonViewer filters on its text).
package com.zaltenex.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class IzFilter extends Composite {
	private final Text text;

	public IzFilter(Composite parent) {
		super(parent, SWT.NONE);
		setLayout(new FillLayout());
		text = new Text(this, SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
		text.setMessage("type filter text");
	}

	public String getFilterText() {
		return text.getText();
	}

	public void setFilterText(String filter) {
		text.setText(filter);
	}

	public void addModifyListener(ModifyListener listener) {
		text.addModifyListener(listener);
	}
}
