/*
 * Exercises undo and redo of prop edits made through PropHelper: single value changes,
 * UndoTransaction grouping and rollback, a ComplexOperation that fails midway, undo of a removal
 * after the prop was put back by other code, and verification errors kept per container.
 */
package com.zaltenex.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.prop.Atom;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.StringProp;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.prop.IPropUndoContext;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.UndoContext;
import org.junit.jupiter.api.Test;

class PropHelperTest {
	/**
	 * JUnit makes a new instance per test, so each test has its own context and root; undo and
	 * redo go through this context and touch only this test's operations.
	 */
	private final IUndoContext context = new UndoContext();
	private final IPropUndoContext editor = () -> context;
	private final IOperationHistory history = PropHelper.getHistory();
	private final PropCnr root = new PropCnr(Atom.get("root"));

	@Test
	void setValueIsUndoableAndRedoable() throws Exception {
		PropHelper.setValue("x", root, new IntProp(Atom.get("x"), 5), editor);
		PropHelper.setValue("x", root, new IntProp(Atom.get("x"), 7), editor);
		assertEquals(7, root.getInt("x"));
		history.undo(context, null, null);
		assertEquals(5, root.getInt("x"));
		history.undo(context, null, null);
		// The second undo reverses the first setValue, which added x, so x is gone rather than
		// reset.
		assertNull(root.getProp("x"));
		history.redo(context, null, null);
		assertEquals(5, root.getInt("x"));
	}

	@Test
	void transactionIsOneUndoStepAndRollbackRestores() throws Exception {
		root.setInt("x", 1);
		UndoTransaction t = new UndoTransaction("move", context);
		PropHelper.setValue("x", root, new IntProp(Atom.get("x"), 2), editor);
		// doAdd answers null when it succeeds; the duplicate add in failedStepUndoesTheStepsBefore
		// answers non-null.
		assertNull(PropHelper.doAdd("add", root, new StringProp(Atom.get("s"), "a"), editor, false));
		t.commit();
		history.undo(context, null, null);
		assertEquals(1, root.getInt("x"));
		assertNull(root.getProp("s"));
		// The committed transaction formed one step, so after undoing it nothing is left to undo.
		assertFalse(history.canUndo(context));

		t = new UndoTransaction("move", context);
		PropHelper.setValue("x", root, new IntProp(Atom.get("x"), 3), editor);
		// Rollback restores x to 1 without leaving any step in the history.
		t.rollback(null, false);
		assertEquals(1, root.getInt("x"));
		assertFalse(history.canUndo(context));
	}

	@Test
	void failedStepUndoesTheStepsBefore() {
		root.setInt("x", 1);
		ComplexOperation op = new ComplexOperation("two", null, editor);
		op.setPropValue(root.getProp("x"), 9);
		// Adding a second prop named x fails after x was already set to 9; the assertions below
		// show that the set is reverted.
		op.addProp(root, new IntProp(Atom.get("x"), 4));
		assertThrows(PropException.class, () -> PropHelper.executeOperation(null, op));
		assertEquals(1, root.getInt("x"));
		assertNotNull(PropHelper.doAdd("dup", root, new IntProp(Atom.get("x"), 4), editor, false));
	}

	/** A verification may put a prop of the removed one's name back outside the history: undo puts the old one back. */
	@Test
	void undoOfARemovalReplacesAPropOfThatNamePutBackSince() throws Exception {
		root.setInt("x", 4);
		ComplexOperation op = new ComplexOperation("clear x", null, editor);
		op.removeProp(root.getProp("x"));
		PropHelper.executeOperation(null, op);
		// Puts a new x back outside the history, as a verification may; undo must replace it with
		// the removed prop holding 4.
		root.setInt("x", 0);
		history.undo(context, null, null);
		assertEquals(4, root.getInt("x"));
	}

	@Test
	void verificationErrorsStayWithTheirContainerUntilTheNextVerification() throws Exception {
		PropCnr field = new PropCnr(Atom.get("f")) {
			@Override
			public boolean verify(PropVerification pv) {
				if (getInt("x") < 0)
					pv.add(new PropVerificationError("x", PropVerificationError.Severity.ERROR, "X", getProp("x"), "negative", null));
				// The error is added for x while verify still returns true.
				return true;
			}
		};
		root.addProp(field);
		field.setInt("x", -1);
		PropHelper.doVerify(root);
		assertEquals("negative", PropHelper.getErrors(field).get(0).getMessage());
		// The error is found both through the container and through the prop it names.
		assertEquals(1, PropHelper.getErrors(field.getProp("x")).size());
		field.setInt("x", 1);
		PropHelper.doVerify(root);
		// Verifying again after x became positive clears the errors kept for the container.
		assertTrue(PropHelper.getErrors(field).isEmpty());
	}
}
