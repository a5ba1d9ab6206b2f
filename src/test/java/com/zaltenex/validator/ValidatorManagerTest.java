/*
 * Drives a ValidatorManager over real SWT Text widgets and checks what it reports to a wizard
 * page: each setText on the name field must update the page's error message and onValidate result
 * at once, and an accepted name must clear the error and restore the description.
 */
package com.zaltenex.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

class ValidatorManagerTest {
	static class Page extends WizardPage implements IValidationMessage {
		/**
		 * Null until the first onValidate call; assertFalse or assertTrue on it would then throw
		 * on unboxing.
		 */
		Boolean valid;

		Page() {
			super("page");
		}

		@Override
		public void createControl(Composite parent) {
		}

		@Override
		public void onValidate(boolean success) {
			valid = success;
		}
	}

	@Test
	void nameFieldReportsTheFirstErrorAndAcceptsItsOwnName() {
		Shell shell;
		try {
			shell = new Shell(Display.getDefault());
		} catch (SWTError | UnsatisfiedLinkError e) {
			// Without a display the test is aborted, not failed; the return is there only so that
			// shell is definitely assigned below.
			Assumptions.abort("no display");
			return;
		}
		PropCnr sessions = new PropCnr(Atom.get("sessions"));
		PropCnr own = new PropCnr(Atom.get("own"));
		sessions.addProp2(own);
		sessions.addProp2(new PropCnr(Atom.get("other")));
		Page page = new Page();
		ValidatorManager manager = new ValidatorManager(page, "Name the session.");
		Text name = new Text(shell, SWT.NONE);
		manager.newValidator(name, "Name", true).setAtomNameValidator(sessions, own, false);
		// This callback always fails, yet the last assertions expect no error and a true
		// validate(); the test never sets this field's text.
		manager.newValidator(new Text(shell, SWT.NONE), "File", false).setValidatorCallback((v, text) -> {
			v.setErrorMessage("bad file");
			return false;
		});

		name.setText("other");
		assertEquals("Name 'other' is already used", page.getErrorMessage());
		assertFalse(page.valid);
		name.setText("");
		assertEquals("Name must be specified", page.getErrorMessage());
		name.setText("own");
		assertNull(page.getErrorMessage());
		assertEquals("Name the session.", page.getDescription());
		assertTrue(manager.validate());
		assertTrue(page.valid);
		shell.dispose();
	}
}
