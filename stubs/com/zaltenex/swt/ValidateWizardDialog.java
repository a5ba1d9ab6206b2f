// Replacement of the missing IDE framework's ValidateWizardDialog: a wizard dialog with a "Validate" button that runs
// the IWizardValidator attached to the current page (setValidate); Cancel during validation calls its onCancel().
package com.zaltenex.swt;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class ValidateWizardDialog extends WizardDialog {
	static final int VALIDATE_ID = IDialogConstants.CLIENT_ID + 1;
	private static final Map<IWizardPage, IWizardValidator> validators = Collections.synchronizedMap(new WeakHashMap<>());
	private final Image titleImage;
	private IWizardValidator running;

	public ValidateWizardDialog(Shell parent, IWizard wizard, Image titleImage) {
		super(parent, wizard);
		this.titleImage = titleImage;
	}

	/** Attaches validator to page (null detaches); the Validate button follows it while page is shown. */
	public static void setValidate(IWizardPage page, IWizardValidator validator) {
		if (validator == null)
			validators.remove(page);
		else
			validators.put(page, validator);
		if (page.getWizard() != null && page.getWizard().getContainer() instanceof ValidateWizardDialog)
			((ValidateWizardDialog)page.getWizard().getContainer()).updateValidateButton();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, VALIDATE_ID, "&Validate", false);
		super.createButtonsForButtonBar(parent);
		updateValidateButton();
	}

	@Override
	protected void buttonPressed(int id) {
		if (id != VALIDATE_ID) {
			super.buttonPressed(id);
			return;
		}
		IWizardValidator validator = validators.get(getCurrentPage());
		if (validator == null || running != null)
			return;
		running = validator;
		updateValidateButton();
		try {
			validator.validate();
		} finally {
			running = null;
			updateButtons();
		}
	}

	@Override
	protected void cancelPressed() {
		if (running != null)
			running.onCancel();
		super.cancelPressed();
	}

	@Override
	public void updateButtons() {
		super.updateButtons();
		updateValidateButton();
	}

	@Override
	public void updateTitleBar() {
		super.updateTitleBar();
		if (titleImage != null)
			setTitleImage(titleImage);
	}

	private void updateValidateButton() {
		Button button = getButton(VALIDATE_ID);
		if (button == null || button.isDisposed())
			return;
		IWizardValidator validator = getCurrentPage() == null ? null : validators.get(getCurrentPage());
		button.setEnabled(running == null && validator != null && validator.isValidationRequired());
	}
}
