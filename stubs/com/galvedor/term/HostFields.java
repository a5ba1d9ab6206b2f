// Replacement of the missing runtime library's HostFields: the fields of a HostScreen, ordered by position.
package com.galvedor.term;

public class HostFields {
	private final HostField[] fields;

	HostFields(HostField[] fields) {
		this.fields = fields;
	}

	public HostField[] getAll() {
		return fields;
	}
}
