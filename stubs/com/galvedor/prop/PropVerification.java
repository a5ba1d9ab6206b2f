// Replacement of the missing runtime library's PropVerification: collects the findings of verify() over a tree.
package com.galvedor.prop;

import java.util.ArrayList;
import java.util.List;

public class PropVerification {
	private final List<PropVerificationError> errors = new ArrayList<>();

	public void add(PropVerificationError error) {
		errors.add(error);
	}

	public List<PropVerificationError> getErrors() {
		return errors;
	}
}
