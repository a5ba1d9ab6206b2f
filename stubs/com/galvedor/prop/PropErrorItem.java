// Replacement of the missing runtime library's PropErrorItem.
package com.galvedor.prop;

public class PropErrorItem implements IPropErrorItem {
	private final String id, message;
	private final int severity;

	public PropErrorItem(String id, String message, int severity) {
		this.id = id;
		this.message = message;
		this.severity = severity;
	}

	public String getID() {
		return id;
	}

	public String getMessage() {
		return message;
	}

	public int getSeverity() {
		return severity;
	}
}
