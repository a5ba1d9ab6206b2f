// Replacement of the missing IDE framework's IWorkbenchPartIZ: what the framework's handlers ask of a view or editor.
package com.zaltenex.editor;

import com.zaltenex.handler.SelectionEnabler;
import com.galvedor.prop.IPropUndoRedo;

public interface IWorkbenchPartIZ {
	IPartExtensionIZ getExtension();
	boolean isDisposed();
	void onClose();
	IPropUndoRedo getUndoRedo();
	SelectionEnabler getSelectionEnabler();
	void updateStates();
}
