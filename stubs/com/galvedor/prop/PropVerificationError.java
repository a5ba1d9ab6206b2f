// Replacement of the missing runtime library's PropVerificationError: one finding of verify(), with quick-fix ids.
package com.galvedor.prop;

public class PropVerificationError {
	public enum Severity {
		ERROR, WARNING
	}

	private final String id, feature, message;
	private final Severity severity;
	private final GProp<?> prop;
	private final String[] quickFixIds;

	public PropVerificationError(String id, Severity severity, String feature, GProp<?> prop, String message, String[] quickFixIds) {
		this.id = id;
		this.severity = severity;
		this.feature = feature;
		this.prop = prop;
		this.message = message;
		this.quickFixIds = quickFixIds;
	}

	public String getId() {
		return id;
	}

	public Severity getSeverity() {
		return severity;
	}

	public String getFeature() {
		return feature;
	}

	public GProp<?> getProp() {
		return prop;
	}

	public String getMessage() {
		return message;
	}

	public String[] getQuickFixIds() {
		return quickFixIds;
	}
}
