// Replacement of the missing IDE framework's ISSLSettingsCompositeOwner: the page hosting an SSLSettingsComposite.
package com.zaltenex.ssl;

import org.eclipse.jface.operation.IRunnableWithProgress;

public interface ISSLSettingsCompositeOwner {
	/** Validation state or message changed. */
	void onStatusUpdate();

	/** Runs the TLS test connection (forked, cancelable). */
	void onPerformValidation(IRunnableWithProgress runnable);
}
