/*
 * Builds the SSL settings step: createControl derives SSL properties from the session props and
 * hosts an SSLSettingsComposite that holds the settings and their validation. The composite calls
 * back onStatusUpdate, which completes the page only when no validation is pending, and
 * onPerformValidation, which runs the check in the wizard container. Navigation is fixed, going
 * back to the host page and forward to the 3270 or 5250 terminal page.
 */
package com.zaltenex.term.session;

import com.zaltenex.ssl.ISSLSettingsCompositeOwner;
import com.zaltenex.ssl.SSLSettingsComposite;
import com.zaltenex.swt.ValidateWizardDialog;
import com.zaltenex.term.prop.EditorTerminalProps;
import com.galvedor.ILog;
import com.galvedor.prop.PropException;
import com.galvedor.prop.SSLCommProps;
import com.galvedor.term.prop.TerminalProps;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class NewSessionWizardSSLPage extends WizardPage implements ISSLSettingsCompositeOwner {

	static final String PAGE_NAME = NewSessionWizardSSLPage.class.getName();

	private final EditorTerminalProps sessionProps;

	private final boolean editMode;

	private SSLCommProps sslProps;
	
	private SSLSettingsComposite sslSettings;
	
	public NewSessionWizardSSLPage(final EditorTerminalProps sessionProps, boolean editMode) {
		super(PAGE_NAME);

		this.sessionProps = sessionProps;
		this.editMode = editMode;

		setTitle("SSL Settings");
		setDescription("Specify options for secure communication using SSL.");

		setPageComplete(true);
	}

	@Override
	public void createControl(final Composite parent) {
		final Composite container = new Composite(parent, SWT.NONE);
		final FillLayout fillLayout = new FillLayout();
		fillLayout.marginWidth = 5;
		fillLayout.marginHeight = 5;
		container.setLayout(fillLayout);

		try {
			// On PropException the page is left incomplete and returns before setControl.
			sslProps = sessionProps.createSecureProps();
			sslSettings = new SSLSettingsComposite(container, sessionProps, sslProps, this, editMode);
			
			ValidateWizardDialog.setValidate(this, sslSettings.getValidator());

			// Sets the initial completion state and messages before the control is attached.
			onStatusUpdate();
		} catch (PropException e) {
			ILog.SEVERE(this.getClass(), "Failed getting SSL properties", e);
			setPageComplete(false);
			return;
		}

		setControl(container);
	}

	@Override
	public void onStatusUpdate() {
		// Pending validation blocks Next, and only in that case is the wizard told the page
		// changed.
		final boolean valreq = sslSettings.isValidationRequired();

		setPageComplete(!valreq);

		if (valreq) {
			setMessage("Press \"Validate\" to verify the settings for the host session.", INFORMATION);

			((NewSessionWizard) getWizard()).onPageChanged(this);
		} else
			setMessage("Validation successful.", INFORMATION);

		setErrorMessage(sslSettings.getValidationMessage());

		ValidateWizardDialog.setValidate(this, sslSettings.getValidator());
	}

	@Override
	public void onPerformValidation(final IRunnableWithProgress runnable) {
		try {
			// With fork and cancelable both true, the runnable runs off the UI thread and can be
			// cancelled from the progress monitor.
			getWizard().getContainer().run(true, true, runnable);
		} catch (InvocationTargetException | InterruptedException e) {
			ILog.SEVERE(this.getClass(), "Failed onPerformValidation", e);
			// A failed or interrupted run is reported to the composite as an Exception whose
			// message is prefixed with "Error: ".
			sslSettings.onSocketCommDone(new Exception("Error: " + e.getMessage()));
		}
	}

	void markValidationRequired() {
		// Guards against calls made before createControl built the composite or after it failed.
		if (sslSettings != null)
			sslSettings.flagValidationRequired();
	}

	@Override
	public void setVisible(final boolean visible) {
		super.setVisible(visible);

		if (visible && sslSettings != null) {
			ValidateWizardDialog.setValidate(this, sslSettings.getValidator());

			sslSettings.setFocus();
		}
	}

	@Override
	public IWizardPage getNextPage() {
		// Any type other than T3270, including EE, maps to the 5250 terminal page.
		return getWizard().getPage(sessionProps.getTerminalType() == TerminalProps.Type.T3270 ? Terminal3270Page.PAGE_NAME : Terminal5250Page.PAGE_NAME);
	}

	@Override
	public IWizardPage getPreviousPage() {
		return getWizard().getPage(NewSessionWizardHostPage.PAGE_NAME);
	}
}
