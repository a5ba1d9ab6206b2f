package com.zaltenex.swt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.SWT;
import org.junit.jupiter.api.Test;

class WizardDialogTest {
	/** A wizard that disposes the dialog's shell while adding its pages (NewScreenWizard without a module folder) cancels quietly. */
	@Test
	void wizardDisposingItsShellInAddPagesCancels() {
		// This aborts the test when there is no display; the Display itself is not needed.
		GraphicsGCTest.display();
		Wizard wizard = new Wizard() {
			@Override
			public void addPages() {
				getShell().dispose();
			}

			@Override
			public boolean performFinish() {
				return true;
			}
		};
		// open() answers CANCEL, instead of failing on the shell that addPages disposed.
		assertEquals(SWT.CANCEL, new WizardDialog(null, wizard).open());
	}
}
