// Replacement of the missing runtime library's PropErrorItem (the message isn't kept: nothing shows it, only the severity counts).
package com.galvedor.prop;

public class PropErrorItem implements IPropErrorItem {
	private final String id;
	private final int severity;

	public PropErrorItem(String id, String message, int severity) {
		this.id = id;
		this.severity = severity;
	}

	public String getID() {
		return id;
	}

	public int getSeverity() {
		return severity;
	}
}
