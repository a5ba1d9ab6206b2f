// Replacement of the missing IDE framework's IWizardValidator: the external check (e.g. a test connection) behind a wizard page's Validate button.
package com.zaltenex.swt;

public interface IWizardValidator {
	boolean isValidationRequired();
	void validate();
	/** The user cancelled while validate() was running. */
	void onCancel();
}
