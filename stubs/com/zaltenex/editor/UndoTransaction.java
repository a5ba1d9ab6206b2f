// Replacement of the missing IDE framework's UndoTransaction: groups the following undoable prop edits into one undo step of an undo context.
package com.zaltenex.editor;

import com.zaltenex.editor.complex.ComplexOperation;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class UndoTransaction {
	private final ComplexOperation group;
	/** Index of the first own step in the group; > 0 or an outer group when nested in another transaction. */
	private final int start;
	private final boolean nested;
	private boolean closed;

	public UndoTransaction(String label, IUndoContext context) {
		IOperationHistory history = PropHelper.getHistory();
		ComplexOperation open = PropHelper.openGroup;
		nested = open != null;
		if (nested) {
			group = open;
			start = open.size();
		}
		else {
			group = new ComplexOperation(label, context, null);
			start = 0;
			PropHelper.openGroup = group;
			history.openOperation(group, IOperationHistory.EXECUTE);
		}
	}

	public void commit() {
		if (closed || nested)
			return;
		closed = true;
		PropHelper.openGroup = null;
		PropHelper.getHistory().closeOperation(true, true, IOperationHistory.EXECUTE);
	}

	/** Undoes everything done since the transaction began. */
	public void rollback(Shell shell, boolean showError) {
		if (closed)
			return;
		try {
			group.rollbackFrom(start);
		}
		catch (ExecutionException e) {
			PropHelper.log("Rollback of " + group.getLabel() + " failed", e);
		}
		if (!nested) {
			closed = true;
			PropHelper.openGroup = null;
			PropHelper.getHistory().closeOperation(false, false, IOperationHistory.EXECUTE);
		}
		if (showError && shell != null)
			MessageDialog.openError(shell, group.getLabel(), "The operation failed and was undone.");
	}
}
