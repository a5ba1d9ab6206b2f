// Replacement of the missing IDE framework's PropHelper: undoable prop edits, verification into problem markers, and tree-viewer state.
package com.zaltenex.editor;

import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.IPropUndoContext;
import com.zaltenex.prop.PropMarker;
import com.zaltenex.prop.PropUndoRedoAdapter;
import com.galvedor.ILog;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.PlatformUI;

public class PropHelper {
	/** The group of the UndoTransaction that is open, if any. */
	static ComplexOperation openGroup;

	/** Attachment key of the latest verification errors of a container. */
	private static final String ERRORS = "com.zaltenex.verificationErrors";
	private static final Set<PropCnr> verifyQueue = new LinkedHashSet<>();
	/** Verifies the queued roots on the UI thread, where the trees are edited. */
	private static final Job verifyJob = Job.create("Verify", m -> {
		Runnable verify = () -> {
			PropCnr[] roots;
			synchronized (verifyQueue) {
				roots = verifyQueue.toArray(new PropCnr[0]);
				verifyQueue.clear();
			}
			for (PropCnr r : roots)
				doVerify(r);
		};
		if (PlatformUI.isWorkbenchRunning())
			PlatformUI.getWorkbench().getDisplay().asyncExec(verify);
		else
			verify.run();
	});

	public static IOperationHistory getHistory() {
		return OperationHistoryFactory.getOperationHistory();
	}

	static void log(String message, Throwable t) {
		ILog.SEVERE(PropHelper.class, message, t);
	}

	/** Sets (adds or replaces) the child newValue.getPropAtom() of target, as one undoable operation. */
	public static void setValue(String undoLabel, PropCnr target, GProp<?> newValue, IPropUndoContext editor) throws PropException {
		ComplexOperation op = new ComplexOperation(undoLabel, null, editor);
		GProp<?> old = target.getProp(newValue.getPropAtom());
		if (old != null && old.getClass() == newValue.getClass())
			op.setPropValue(old, newValue.getValue());
		else {
			int index = -1;
			if (old != null) {
				index = old.getPropIndex();
				op.removeProp(old);
			}
			op.addProp(target, newValue, index);
		}
		execute(op);
	}

	/** Sets the value of each prop in targets to the value at the same index, as one undoable operation (a failure is logged). */
	public static void setValue(String undoLabel, GProp<?>[] targets, Object[] values, IPropUndoContext editor) {
		ComplexOperation op = new ComplexOperation(undoLabel, null, editor);
		for (int i = 0; i < targets.length; i++)
			op.setPropValue(targets[i], values[i]);
		try {
			execute(op);
		}
		catch (PropException e) {
			log(undoLabel, e);
		}
	}

	/** Undoable add; returns null on success, else the error message. */
	public static String doAdd(String undoLabel, PropCnr parent, GProp<?> child, IPropUndoContext editor, boolean select) {
		ComplexOperation op = new ComplexOperation(undoLabel, null, editor);
		op.addProp(parent, child);
		try {
			execute(op);
		}
		catch (PropException e) {
			return e.getMessage();
		}
		if (select && editor instanceof PropEditorPart && child instanceof IPropDesigner) {
			TreeViewer v = ((PropEditorPart) editor).getFocusViewer();
			if (v != null) {
				v.refresh();
				setSelection(v, List.of(((IPropDesigner) child).getDesigner()));
			}
		}
		return null;
	}

	/** Undoable delete of props (those whose designer refuses are left out, with a message). */
	public static void doDelete(String undoLabel, GProp<?>[] props, IPropUndoRedo undoRedo, Viewer viewer) {
		IUndoContext context = undoRedo instanceof PropUndoRedoAdapter ? ((PropUndoRedoAdapter) undoRedo).getUndoContext()
				: ((IPropUndoContext) undoRedo).getUndoContext();
		ComplexOperation op = new ComplexOperation(undoLabel, context, null);
		Set<GProp<?>> all = Collections.newSetFromMap(new IdentityHashMap<>());
		all.addAll(List.of(props));
		String refused = null;
		for (GProp<?> p : props) {
			String why = p instanceof IPropDesigner ? ((IPropDesigner) p).getDesigner().canPerform(DesignerProp.OP_DELETE) : null;
			if (why != null)
				refused = p.getPropName() + ": " + why;
			else if (p.getParent() != null && !hasAncestorIn(p, all))
				op.removeProp(p);
		}
		Object shell = undoRedo.getShell();
		try {
			execute(op);
			for (GProp<?> p : props)
				DesignerProp.disposeTree(p);
			if (viewer != null)
				viewer.refresh();
		}
		catch (PropException e) {
			refused = e.getMessage();
		}
		if (refused != null && shell instanceof Shell)
			MessageDialog.openError((Shell) shell, undoLabel, refused);
	}

	private static boolean hasAncestorIn(GProp<?> p, Set<GProp<?>> set) {
		for (PropCnr q = p.getParent(); q != null; q = q.getParent())
			if (set.contains(q))
				return true;
		return false;
	}

	/** Opens (activate: and activates) the editor of the file holding the props and shows them there. */
	public static void doOpen(boolean activate, GProp<?>[] props) {
		if (props.length == 0)
			return;
		PropEditorPart editor = PropEditorPart.openEditorFor(props[0], activate);
		if (editor != null)
			editor.doOpen(props);
	}

	public static void executeOperation(Shell shell, ComplexOperation operation) throws PropException {
		execute(operation);
	}

	/** Runs op through the operation history (into the open UndoTransaction, if any); a failure undoes it. */
	static void execute(ComplexOperation op) throws PropException {
		if (op.isEmpty())
			return;
		try {
			IStatus status = getHistory().execute(op, null, null);
			if (!status.isOK() && status.getException() == null)
				throw new PropException(status.getMessage());
		}
		catch (ExecutionException e) {
			if (e.getCause() instanceof PropException)
				throw (PropException) e.getCause();
			throw new PropException(e.getMessage());
		}
	}

	/** Verifies the tree of root now: keeps the errors on the containers (attachment) and turns them into problem markers on its file. */
	public static void doVerify(PropCnr root) {
		PropVerification pv = new PropVerification();
		root.verify(pv);
		Set<PropCnr> changed = Collections.newSetFromMap(new IdentityHashMap<>());
		clearErrors(root, changed);
		for (PropVerificationError e : pv.getErrors()) {
			PropCnr holder = holderOf(e.getProp());
			if (holder == null)
				continue;
			@SuppressWarnings("unchecked")
			List<PropVerificationError> list = (List<PropVerificationError>) holder.getAttachment(ERRORS);
			if (list == null)
				holder.setAttachment(ERRORS, list = new ArrayList<>());
			list.add(e);
			changed.add(holder);
		}
		for (PropCnr p : changed)
			if (p instanceof IPropDesigner)
				((IPropDesigner) p).getDesigner().firePropertyUpdateViewerEvent();
		IFile file = PropEditorPart.getFileOf(root);
		if (file != null)
			PropMarker.updateProblemMarkers(file, root, pv.getErrors());
	}

	private static void clearErrors(PropCnr p, Set<PropCnr> cleared) {
		if (p.getAttachment(ERRORS) != null) {
			p.setAttachment(ERRORS, null);
			cleared.add(p);
		}
		for (GProp<?> c : p.getProps())
			if (c instanceof PropCnr)
				clearErrors((PropCnr) c, cleared);
	}

	/** A container holds the errors about itself and its leaf attributes (null for a detached leaf). */
	private static PropCnr holderOf(GProp<?> p) {
		return p instanceof PropCnr ? (PropCnr) p : p.getParent();
	}

	/** Verifies root a little later; requests arriving meanwhile are merged. */
	public static void queueVerify(PropCnr root) {
		synchronized (verifyQueue) {
			verifyQueue.add(root);
		}
		verifyJob.schedule(300);
	}

	/** The errors of the latest verification about prop (for a container: also about its attributes). */
	public static List<PropVerificationError> getErrors(GProp<?> prop) {
		PropCnr holder = holderOf(prop);
		@SuppressWarnings("unchecked")
		List<PropVerificationError> list = holder == null ? null : (List<PropVerificationError>) holder.getAttachment(ERRORS);
		ArrayList<PropVerificationError> result = new ArrayList<>();
		if (list != null)
			for (PropVerificationError e : list)
				if (prop == holder || e.getProp() == prop)
					result.add(e);
		return result;
	}

	/** 2 error, 1 warning. */
	public static int severityOf(PropVerificationError e) {
		return e.getSeverity() == PropVerificationError.Severity.ERROR ? 2 : 1;
	}

	/** Selects the designers (or the designers of the props) in the viewer and reveals them. */
	public static void setSelection(TreeViewer viewer, Collection<?> propsOrDesigners) {
		ArrayList<Object> list = new ArrayList<>();
		for (Object o : propsOrDesigners)
			list.add(o instanceof IPropDesigner ? ((IPropDesigner) o).getDesigner() : o);
		for (Object o : list)
			if (o instanceof DesignerProp)
				reveal(viewer, (DesignerProp) o);
		viewer.setSelection(new StructuredSelection(list), true);
	}

	/** Expands the ancestors of d so that it can be selected. */
	private static void reveal(TreeViewer viewer, DesignerProp d) {
		ArrayList<Object> path = new ArrayList<>();
		for (PropCnr p = d.getPropCnr().getParent(); p != null; p = p.getParent())
			if (p instanceof IPropDesigner)
				path.add(0, ((IPropDesigner) p).getDesigner());
		for (Object o : path)
			viewer.setExpandedState(o, true);
	}

	public static void selectPropsAndFocusTreeViewer(GProp<?>[] props, TreeViewer viewer) {
		setSelection(viewer, getDesignerProps(props));
		viewer.getControl().setFocus();
	}

	/** The designers of the props, or of their nearest ancestors that have one. */
	public static ArrayList<DesignerProp> getDesignerProps(GProp<?>[] props) {
		ArrayList<DesignerProp> list = new ArrayList<>();
		for (GProp<?> p : props)
			for (GProp<?> q = p; q != null; q = q.getParent())
				if (q instanceof IPropDesigner) {
					DesignerProp d = ((IPropDesigner) q).getDesigner();
					if (!list.contains(d))
						list.add(d);
					break;
				}
		return list;
	}

	private static final QualifiedName TREE_STATE = new QualifiedName("com.zaltenex.editor", "treeState");

	/** Stores the expansion and selection of the viewer as a persistent property of file. */
	public static void saveViewer(IFile file, TreeViewer viewer) {
		if (viewer.getControl().isDisposed() || !file.exists())
			return;
		try {
			String state = treeState(viewer);
			// a persistent property holds at most 2 KB
			if (state.length() > 2000)
				state = state.substring(0, state.lastIndexOf('\n', 2000) + 1);
			file.setPersistentProperty(TREE_STATE, state);
		}
		catch (CoreException e) {
			log("Saving the tree state of " + file, e);
		}
	}

	/** Stores the expansion and selection of the viewer (as reference names) under key. */
	public static void saveViewer(IMemento memento, String key, TreeViewer viewer) {
		if (!viewer.getControl().isDisposed())
			memento.createChild(key).putTextData(treeState(viewer));
	}

	private static String treeState(TreeViewer viewer) {
		StringBuilder sb = new StringBuilder();
		for (Object o : viewer.getExpandedElements())
			if (o instanceof DesignerProp)
				sb.append('+').append(((DesignerProp) o).getPropCnr().getReferencePropName()).append('\n');
		for (Object o : ((IStructuredSelection) viewer.getSelection()).toList())
			if (o instanceof DesignerProp)
				sb.append('*').append(((DesignerProp) o).getPropCnr().getReferencePropName()).append('\n');
		return sb.toString();
	}

	/** Restores what saveViewer stored, from the memento if it has key, else from the file's persistent property. */
	public static void restoreTree(IFile file, IMemento memento, String key, TreeViewer viewer, PropCnr root) {
		String state = null;
		IMemento child = memento != null ? memento.getChild(key) : null;
		if (child != null)
			state = child.getTextData();
		else if (file != null)
			try {
				state = file.getPersistentProperty(TREE_STATE);
			}
			catch (CoreException e) {
			}
		if (state == null)
			return;
		Map<String, DesignerProp> byName = new java.util.HashMap<>();
		collect(root, byName);
		ArrayList<Object> selection = new ArrayList<>();
		for (String line : state.split("\n")) {
			DesignerProp d = line.isEmpty() ? null : byName.get(line.substring(1));
			if (d == null)
				continue;
			if (line.charAt(0) == '+') {
				reveal(viewer, d);
				viewer.setExpandedState(d, true);
			}
			else
				selection.add(d);
		}
		if (!selection.isEmpty())
			setSelection(viewer, selection);
	}

	private static void collect(PropCnr p, Map<String, DesignerProp> map) {
		if (p instanceof IPropDesigner)
			map.put(p.getReferencePropName(), ((IPropDesigner) p).getDesigner());
		for (GProp<?> c : p.getProps())
			if (c instanceof PropCnr)
				collect((PropCnr) c, map);
	}
}
