// Replacement of the missing IDE framework's IPropUndoContext: the undo context that edits of a prop tree are recorded in.
package com.zaltenex.prop;

import org.eclipse.core.commands.operations.IUndoContext;

public interface IPropUndoContext {
	IUndoContext getUndoContext();
}
