// Replacement of the missing IDE framework's PropUndoRedoAdapter: the IPropUndoRedo of a view, i.e. its shell and undo context.
package com.zaltenex.prop;

import com.zaltenex.editor.IWorkbenchPartIZ;
import com.galvedor.prop.IPropUndoRedo;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;

public class PropUndoRedoAdapter implements IPropUndoRedo {
	private final Shell shell;
	private final IUndoContext context;
	private final IPropUndoContext contextOwner;

	public PropUndoRedoAdapter(Shell shell, IUndoContext context) {
		this.shell = shell;
		this.context = context;
		this.contextOwner = null;
	}

	/** part is an IWorkbenchPart and an IPropUndoContext (whose context is asked each time). */
	public PropUndoRedoAdapter(IWorkbenchPartIZ part) {
		this.shell = ((IWorkbenchPart) part).getSite().getShell();
		this.context = null;
		this.contextOwner = (IPropUndoContext) part;
	}

	@Override
	public Object getShell() {
		return shell;
	}

	/** Undo and redo act on the undo context, whatever the viewer. */
	@Override
	public void setTargetViewer(Object viewer) {
	}

	public IUndoContext getUndoContext() {
		return context != null ? context : contextOwner.getUndoContext();
	}
}
