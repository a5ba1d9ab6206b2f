/*
 * Shows two check boxes for session connection preferences, backed by the shared PluginPreference
 * instance. createContents builds the widgets and fills them from that instance. performDefaults
 * refills only the check boxes, from a newly built PluginPreference for P_SESSIONS. performApply
 * copies the check states into the shared instance and saves it for P_SESSIONS; performOk goes
 * through the same path.
 */
package com.zaltenex.term.pref;

import com.zaltenex.term.PluginActivator;
import com.zaltenex.term.PluginPreference;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Session handling preferences.
 */
public class SessionsPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
	private Button connectButton;
	private Button reconnectButton;
	/**
	 * Shared instance read by showPreference and written by performApply; edits stay on the check
	 * boxes until apply.
	 */
	private final PluginPreference preference = PluginPreference.getInstance();

	/**
	 * Uses the plug-in preference store for this page.
	 */
	@Override
	public void init(IWorkbench workbench) {
		setPreferenceStore(PluginActivator.getInstance().getPreferenceStore());
	}

	/**
	 * Create contents of the page.
	 * @param parent the parent composite
	 */
	@Override
	protected Control createContents(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		GridLayout gridLayout = new GridLayout(1, true);
		// A zero margin lines the label and group up with the page edges instead of indenting
		// them.
		gridLayout.marginWidth = 0;
		container.setLayout(gridLayout);

		final Label infoLabel = new Label(container, SWT.NONE);
		infoLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The trailing blank line adds space between the text and the group below it.
		infoLabel.setText("Settings for how sessions are handled.\r\n" + //
				"\r\n" //
		);

		Group connectGroup = new Group(container, SWT.NONE);
		connectGroup.setLayout(new GridLayout(1, false));
		connectGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		connectGroup.setText("Session Connections");

		connectButton = new Button(connectGroup, SWT.CHECK);
		connectButton.setText("&Connect Session when Terminal is opened");

		reconnectButton = new Button(connectGroup, SWT.CHECK);
		reconnectButton.setText("&Reconnect All Sessions at Restart");

		// Both check boxes must exist before this call, since showPreference sets their selection.
		showPreference(preference);

		return container;
	}

	private void showPreference(PluginPreference config) {
		connectButton.setSelection(config.connectOpen);
		reconnectButton.setSelection(config.reconnectAtRestart);
	}

	@Override
	protected void performDefaults() {
		// Neither the shared instance nor the store changes here, so Cancel after Defaults keeps
		// the stored values.
		showPreference(new PluginPreference(PluginPreference.P_SESSIONS));
	}

	@Override
	protected void performApply() {
		// Both states are copied before saving, so saveToStore writes what the page shows.
		preference.connectOpen = connectButton.getSelection();
		preference.reconnectAtRestart = reconnectButton.getSelection();
		preference.saveToStore(PluginPreference.P_SESSIONS);
	}

	@Override
	public boolean performOk() {
		// OK writes the shown values even if Apply was never pressed.
		performApply();
		return true;
	}

	@Override
	public boolean performCancel() {
		// Nothing to undo, because the shared instance is written only in performApply.
		return true;
	}
}
