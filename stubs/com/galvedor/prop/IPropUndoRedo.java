// Replacement of the missing runtime library's IPropUndoRedo: the undo/redo provider of an editor or view.
package com.galvedor.prop;

public interface IPropUndoRedo {
	/** The SWT Shell for undo/redo dialogs. */
	Object getShell();

	/** The viewer whose selection undo/redo acts on, or null. */
	void setTargetViewer(Object viewer);
}
