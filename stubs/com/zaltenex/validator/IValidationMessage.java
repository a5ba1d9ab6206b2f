// Replacement of the missing IDE framework's IValidationMessage: a wizard page told the outcome of its field validation.
package com.zaltenex.validator;

public interface IValidationMessage {
	void onValidate(boolean success);
}
