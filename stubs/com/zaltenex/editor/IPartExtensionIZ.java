// Replacement of the missing IDE framework's IPartExtensionIZ: the handle of a part that actions bind their global handlers to.
package com.zaltenex.editor;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IWorkbenchPart;

public interface IPartExtensionIZ {
	IWorkbenchPart getPart();
	/** Installs action as the part's handler of a global action id (e.g. ActionFactory.COPY.getId()). */
	void setGlobalActionHandler(String actionId, IAction action);
}
