// Replacement of the missing IDE framework's ValidatorManager: validates the text fields and spinners of a wizard page
// as they change; the first error becomes the page's error message (else its description shows), and the page is told the outcome.
package com.zaltenex.validator;

import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class ValidatorManager {
	private final IValidationMessage page;
	private final String description;
	private final List<Validator> validators = new ArrayList<>();

	/** page: usually the WizardPage itself; description: the page description shown while there is no error. */
	public ValidatorManager(IValidationMessage page, String description) {
		this.page = page;
		this.description = description;
	}

	public Validator newValidator(Text text, String label, boolean required) {
		Validator v = new Validator(label, required, text::getText);
		validators.add(v);
		text.addModifyListener(e -> validate());
		return v;
	}

	/** Sets the spinner's range and value; its text must be a number within min..max of at most digits digits. */
	public Validator newValidator(Spinner spinner, String label, int min, int max, int initial, int digits) {
		spinner.setValues(initial, min, max, 0, 1, 10);
		spinner.setTextLimit(digits);
		Validator v = new Validator(label, true, spinner::getText);
		v.min = min;
		v.max = max;
		v.numeric = true;
		validators.add(v);
		spinner.addModifyListener(e -> validate());
		return v;
	}

	/** Runs all validators; returns true when all pass. */
	public boolean validate() {
		String error = null;
		for (Validator v : validators)
			if ((error = v.check()) != null)
				break;
		if (page instanceof DialogPage) {
			((DialogPage)page).setErrorMessage(error);
			if (error == null)
				((DialogPage)page).setDescription(description);
		}
		page.onValidate(error == null);
		return error == null;
	}

	public interface IValidatorCallback {
		/** Returns whether text is valid; on failure the callback may call validator.setErrorMessage. */
		boolean validate(Validator validator, String text);
	}

	public static class Validator {
		private final String label;
		private final boolean required;
		private final Supplier<String> value;
		private boolean numeric;
		private int min, max;
		private PropCnr container;
		private GProp<?> current;
		private boolean ignoreCase;
		private IValidatorCallback callback;
		private String errorMessage;

		Validator(String label, boolean required, Supplier<String> value) {
			this.label = label;
			this.required = required;
			this.value = value;
		}

		/** The text must be a valid prop name, unused in container by any prop but current (compared ignoring case when ignoreCase). */
		public Validator setAtomNameValidator(PropCnr container, GProp<?> current, boolean ignoreCase) {
			this.container = container;
			this.current = current;
			this.ignoreCase = ignoreCase;
			return this;
		}

		public Validator setValidatorCallback(IValidatorCallback callback) {
			this.callback = callback;
			return this;
		}

		public void setErrorMessage(String errorMessage) {
			this.errorMessage = errorMessage;
		}

		/** The error message, or null when the value is valid. */
		String check() {
			String text = value.get();
			if (text.isEmpty())
				return required ? label + " must be specified" : null;
			if (numeric) {
				try {
					int n = Integer.parseInt(text.trim());
					if (n < min || n > max)
						return label + " must be between " + min + " and " + max;
				} catch (NumberFormatException e) {
					return label + " must be a number";
				}
			}
			if (container != null) {
				if (!text.trim().equals(text) || text.chars().anyMatch(Character::isISOControl) || "$%".indexOf(text.charAt(0)) >= 0)
					return label + " '" + text + "' is not a valid name";
				for (GProp<?> p : container.getProps())
					if (p != current && (ignoreCase ? p.getPropName().equalsIgnoreCase(text) : p.getPropName().equals(text)))
						return label + " '" + text + "' is already used";
			}
			if (callback != null) {
				errorMessage = null;
				if (!callback.validate(this, text))
					return errorMessage != null ? errorMessage : label + " is not valid";
			}
			return null;
		}
	}
}
