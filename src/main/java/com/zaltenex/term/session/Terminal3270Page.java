/*
 * Adds the TN3270E and numeric-field-override options to the 3270 model page and writes each
 * checkbox straight into the shared EditorTerminalProps when it is toggled. tn3270eSelected
 * records the TN3270E value the page last showed or wrote. This lets onNegotiationFinished detect
 * that the props changed after negotiation, bring the checkbox back in line and tell the user to
 * validate again.
 */
package com.zaltenex.term.session;

import com.zaltenex.Activator;
import com.zaltenex.term.prop.EditorTerminalProps;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * Page for selecting 3270 terminal model
 */
class Terminal3270Page extends TerminalModelPage {
	static final String PAGE_NAME = Terminal3270Page.class.getName();
	
	private Button	tn3270eButton;
	private Button	numericOverrideButton;
	/**
	 * Baseline for onNegotiationFinished: it starts from the props value and follows every
	 * checkbox change.
	 */
	private boolean	tn3270eSelected;

	Terminal3270Page(EditorTerminalProps terminalProps, boolean editMode) {
		super(terminalProps, PAGE_NAME, editMode);
		setTitle("3270 Terminal");
		setDescription("Select 3270 terminal model and options.");
	}

	@Override
	void customizeControls(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		group.setText("Options");
		GridLayout groupLayout = new GridLayout(1, false);
		groupLayout.horizontalSpacing = 10;
		group.setLayout(groupLayout);

		this.tn3270eButton = new Button(group, SWT.CHECK);
		this.tn3270eButton.setText("Use &TN3270E");
		this.tn3270eButton.setToolTipText("This option requires validation");
		this.tn3270eButton.setSelection(this.tn3270eSelected = this.terminalProps.doTN3270E());
		this.tn3270eButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				terminalProps.setDoTN3270E(tn3270eSelected = tn3270eButton.getSelection());
				// Only the TN3270E change asks for validation; the numeric override is stored
				// without it.
				requestValidation();
			}
		});

		this.numericOverrideButton = new Button(group, SWT.CHECK);
		this.numericOverrideButton.setText("&Numeric field override");
		this.numericOverrideButton.setSelection(this.terminalProps.do3270NumericFieldOverride());
		this.numericOverrideButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				terminalProps.set3270NumericFieldOverride(numericOverrideButton.getSelection());
			}
		});
	}

	@Override
	void onNegotiationFinished() {
		// Both values are booleans, so when they differ, negating tn3270eSelected gives the props
		// value: page false and props true gives true, and the checkbox follows.
		if (this.tn3270eSelected != this.terminalProps.doTN3270E()) {
			// TN3270E has been selected by host
			this.tn3270eButton.setSelection(this.tn3270eSelected = !tn3270eSelected);
			Activator.messageBox(getShell(), "TN3270E Option",
					"The option TN3270E has been selected because the host requires it."
							+ "\n\nPlease select \"Validate\" again.",
					SWT.OK | SWT.ICON_INFORMATION);
		}
	}

}
