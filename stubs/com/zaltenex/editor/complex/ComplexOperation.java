// Replacement of the missing IDE framework's ComplexOperation: one undoable operation made of prop steps (add, remove, set value); also the group of an UndoTransaction.
package com.zaltenex.editor.complex;

import com.zaltenex.prop.IPropUndoContext;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.ICompositeOperation;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ComplexOperation extends AbstractOperation implements ICompositeOperation {
	private final List<IUndoableOperation> steps = new ArrayList<>();

	public ComplexOperation(String label, IUndoContext context, IPropUndoContext editor) {
		super(label);
		IUndoContext c = context != null ? context : editor != null ? editor.getUndoContext() : null;
		if (c != null)
			addContext(c);
	}

	public void addProp(PropCnr parent, GProp<?> child) {
		steps.add(new Step(parent, child, null, -1));
	}

	/** Adds child to parent at index (-1: at the end). */
	public void addProp(PropCnr parent, GProp<?> child, int index) {
		steps.add(new Step(parent, child, null, index));
	}

	public void removeProp(GProp<?> prop) {
		steps.add(new Step(null, prop, null, -1));
	}

	public void setPropValue(GProp<?> prop, Object value) {
		steps.add(new Step(prop.getParent(), prop, new Object[] {value}, -1));
	}

	public void renameProp(GProp<?> prop, Atom name) {
		steps.add(new Rename(prop, name));
	}

	public boolean isEmpty() {
		return steps.isEmpty();
	}

	public int size() {
		return steps.size();
	}

	@Override
	public void add(IUndoableOperation operation) {
		steps.add(operation);
		for (IUndoContext c : operation.getContexts())
			addContext(c);
	}

	@Override
	public void remove(IUndoableOperation operation) {
		steps.remove(operation);
	}

	@Override
	public boolean canUndo() {
		return !steps.isEmpty();
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		for (int i = 0; i < steps.size(); i++)
			try {
				steps.get(i).execute(monitor, info);
			}
			catch (ExecutionException | RuntimeException e) {
				undoSteps(0, i);
				throw e;
			}
		return Status.OK_STATUS;
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		return execute(monitor, info);
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		undoSteps(0, steps.size());
		return Status.OK_STATUS;
	}

	private void undoSteps(int from, int to) throws ExecutionException {
		for (int i = to; --i >= from;)
			steps.get(i).undo(null, null);
	}

	/** Undoes the steps from index from on, last first, and forgets them. */
	public void rollbackFrom(int from) throws ExecutionException {
		undoSteps(from, steps.size());
		steps.subList(from, steps.size()).clear();
	}

	/** Adds child to parent at index (-1 or past the end: last). */
	public static void insert(PropCnr parent, GProp<?> child, int index) throws PropException {
		parent.addProp(child);
		GProp<?>[] props = parent.getProps();
		if (index < 0 || index >= props.length - 1)
			return;
		Atom[] order = new Atom[props.length];
		for (int i = 0, j = 0; i < props.length - 1; i++) {
			if (i == index)
				order[j++] = child.getPropAtom();
			order[j++] = props[i].getPropAtom();
		}
		parent.reorderProps(order);
	}

	/** One step: add prop to parent, remove prop, or set prop's value. */
	static class Step extends AbstractOperation {
		private final GProp<?> prop;
		private final Object[] value;
		private final boolean add;
		private PropCnr parent;
		private int index;
		private Object old;

		Step(PropCnr parent, GProp<?> prop, Object[] value, int index) {
			super(prop.getPropName());
			this.add = parent != null && value == null;
			this.parent = parent;
			this.prop = prop;
			this.value = value;
			this.index = index;
		}

		@Override
		@SuppressWarnings("unchecked")
		public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			try {
				if (value != null) {
					old = prop.getValue();
					((GProp<Object>) prop).setValue(value[0]);
				}
				else if (add)
					insert(parent, prop, index);
				else {
					parent = prop.getParent();
					index = prop.getPropIndex();
					if (parent == null)
						throw new PropException(prop.getPropName() + " is not in a container");
					parent.removeProp2(prop);
				}
			}
			catch (PropException e) {
				throw new ExecutionException(e.getMessage(), e);
			}
			return Status.OK_STATUS;
		}

		@Override
		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			return execute(monitor, info);
		}

		@Override
		@SuppressWarnings("unchecked")
		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			try {
				if (value != null)
					((GProp<Object>) prop).setValue(old);
				else if (add)
					parent.removeProp2(prop);
				else {
					GProp<?> now = parent.getProp(prop.getPropAtom()); // one of that name may have been put there since
					if (now != null && now != prop)
						parent.removeProp2(now);
					insert(parent, prop, index);
				}
			}
			catch (PropException e) {
				throw new ExecutionException(e.getMessage(), e);
			}
			return Status.OK_STATUS;
		}
	}

	static class Rename extends AbstractOperation {
		private final GProp<?> prop;
		private Atom name;

		Rename(GProp<?> prop, Atom name) {
			super("Rename");
			this.prop = prop;
			this.name = name;
		}

		/** Swaps the names, so undo and redo are the same. */
		@Override
		public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			Atom old = prop.getPropAtom();
			try {
				prop.renameProp(name);
			}
			catch (PropException e) {
				throw new ExecutionException(e.getMessage(), e);
			}
			name = old;
			return Status.OK_STATUS;
		}

		@Override
		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			return execute(monitor, info);
		}

		@Override
		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			return execute(monitor, info);
		}
	}
}
