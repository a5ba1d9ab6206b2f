// Replacement of the missing IDE framework's IActivationListener: told when a part gains or loses activation.
package com.zaltenex.editor;

public interface IActivationListener {
	void onActivated(boolean activated);
}
