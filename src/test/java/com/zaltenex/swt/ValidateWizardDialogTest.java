/*
 * Checks that ValidateWizardDialog's Validate button follows the validator set on the current
 * page, runs validate when pressed, and that Finish makes open() return SWT.OK.
 */
package com.zaltenex.swt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

class ValidateWizardDialogTest {
	/**
	 * Searches the widget tree depth-first for the button labelled "&Validate"; null when none.
	 */
	static Button validateButton(Composite c) {
		for (Control child : c.getChildren()) {
			Button b = child instanceof Button && "&Validate".equals(((Button)child).getText()) ? (Button)child
				: child instanceof Composite ? validateButton((Composite)child) : null;
			if (b != null)
				return b;
		}
		return null;
	}

	/** The Validate button follows the page's validator and runs it; Finish makes open() answer SWT.OK (as SessionsView tests). */
	@Test
	void validateButtonRunsThePageValidatorAndFinishAnswersSwtOk() {
		Display display = GraphicsGCTest.display();
		WizardPage page = new WizardPage("page") {
			@Override
			public void createControl(Composite parent) {
				setControl(new Composite(parent, SWT.NONE));
			}
		};
		Wizard wizard = new Wizard() {
			@Override
			public boolean performFinish() {
				return true;
			}
		};
		wizard.addPage(page);
		ValidateWizardDialog dialog = new ValidateWizardDialog(null, wizard, null);
		List<Object> seen = new ArrayList<>();
		// Runs once open() has started the event loop, so the shell and its buttons exist.
		display.asyncExec(() -> {
			try {
				seen.add(validateButton(dialog.getShell()).isEnabled());
				ValidateWizardDialog.setValidate(page, new IWizardValidator() {
					@Override
					public boolean isValidationRequired() {
						return !seen.contains("validated");
					}

					@Override
					public void validate() {
						seen.add("validated");
					}

					@Override
					public void onCancel() {
					}
				});
				// Enabled now, since the validator asks for validation.
				seen.add(validateButton(dialog.getShell()).isEnabled());
				dialog.buttonPressed(ValidateWizardDialog.VALIDATE_ID);
				// After validate, isValidationRequired answers false, which disables the button
				// again.
				seen.add(validateButton(dialog.getShell()).isEnabled());
			} finally {
				// Finish is pressed in finally, so open() returns even when a check above throws.
				dialog.buttonPressed(IDialogConstants.FINISH_ID);
			}
		});
		assertEquals(SWT.OK, dialog.open());
		assertEquals(List.of(false, true, "validated", false), seen);
	}
}
