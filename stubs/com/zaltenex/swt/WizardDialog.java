// Replacement of the missing IDE framework's WizardDialog: the JFace wizard dialog whose open() answers in SWT terms
// (SWT.OK when the wizard finished, SWT.CANCEL otherwise), as the framework's callers test.
package com.zaltenex.swt;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

public class WizardDialog extends org.eclipse.jface.wizard.WizardDialog {
	public WizardDialog(Shell parent, IWizard wizard) {
		super(parent, wizard);
	}

	@Override
	public int open() {
		try {
			create();
		} catch (IllegalArgumentException e) { // a wizard that disposes the dialog's shell in addPages (nothing to show)
			if (getShell() != null && !getShell().isDisposed())
				throw e;
			return SWT.CANCEL;
		}
		return super.open() == OK ? SWT.OK : SWT.CANCEL;
	}
}
