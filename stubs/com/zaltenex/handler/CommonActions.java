// Replacement of the missing IDE framework's common edit actions of a prop viewer: undo, redo, cut, copy, paste, delete
// (get(0..5)), bound as the part's global action handlers.
package com.zaltenex.handler;

import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.PropCnr;
import com.zaltenex.Activator;
import com.zaltenex.editor.CommonViewerEx;
import com.zaltenex.editor.IWorkbenchPartIZ;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.IPropUndoContext;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.operations.RedoActionHandler;
import org.eclipse.ui.operations.UndoActionHandler;

public class CommonActions {
	/** Copied or cut props (clones), shared by all prop viewers. */
	private static GProp<?>[] clipboard = new GProp<?>[0];

	private final IWorkbenchPartIZ part;
	private final Composite parent;
	private final IPropUndoRedo undoRedo;
	private final CommonViewerEx viewer;
	private final Runnable refresh;
	private final SelectionEnabler selectionEnabler = new SelectionEnabler();
	private final UndoActionHandler undo;
	private final RedoActionHandler redo;
	private final IAction[] actions;

	public CommonActions(IWorkbenchPartIZ part, Composite parent, IPropUndoRedo undoRedo, IUndoContext context, CommonViewerEx viewer, Object unused,
			Runnable refresh, int flags) {
		this.part = part;
		this.parent = parent;
		this.undoRedo = undoRedo;
		this.viewer = viewer;
		this.refresh = refresh;
		IWorkbenchPartSite site = ((IWorkbenchPart) part).getSite();
		undo = new UndoActionHandler(site, context);
		redo = new RedoActionHandler(site, context);
		ISharedImages images = PlatformUI.getWorkbench().getSharedImages();
		IAction cut = action("Cu&t", ISharedImages.IMG_TOOL_CUT, images, () -> {
			copy();
			delete("Cut");
		});
		IAction copy = action("&Copy", ISharedImages.IMG_TOOL_COPY, images, this::copy);
		IAction paste = action("&Paste", ISharedImages.IMG_TOOL_PASTE, images, this::paste);
		IAction delete = action("&Delete", ISharedImages.IMG_TOOL_DELETE, images, () -> delete("Delete"));
		actions = new IAction[] {undo, redo, cut, copy, paste, delete};
		String[] ids = {ActionFactory.UNDO.getId(), ActionFactory.REDO.getId(), ActionFactory.CUT.getId(), ActionFactory.COPY.getId(),
				ActionFactory.PASTE.getId(), ActionFactory.DELETE.getId()};
		IActionBars bars = ((IViewSite) site).getActionBars();
		for (int i = 0; i < ids.length; i++) {
			bars.setGlobalActionHandler(ids[i], actions[i]);
		}
		// The part puts the actions into its tool bar and menu after this constructor, so the bars are refreshed once it has.
		parent.getDisplay().asyncExec(() -> {
			if (!parent.isDisposed()) {
				bars.updateActionBars();
			}
		});
		viewer.addSelectionChangedListener(e -> updateStates());
		updateStates();
	}

	private static IAction action(String text, String image, ISharedImages images, Runnable run) {
		IAction a = new Action(text) {
			@Override
			public void run() {
				run.run();
			}
		};
		a.setImageDescriptor(images.getImageDescriptor(image));
		a.setDisabledImageDescriptor(images.getImageDescriptor(image + "_DISABLED"));
		return a;
	}

	public IAction get(int index) {
		return actions[index];
	}

	public SelectionEnabler getSelectionEnabler() {
		return selectionEnabler;
	}

	private GProp<?>[] selected() {
		return Activator.getSelectedGProps(viewer.getSelection());
	}

	private static boolean allowed(GProp<?> p, int operation) {
		return !(p instanceof IPropDesigner) || ((IPropDesigner) p).getDesigner().canPerform(operation) == null;
	}

	public void updateStates() {
		selectionEnabler.setSelection(viewer.getSelection());
		GProp<?>[] props = selected();
		boolean copy = props.length > 0, delete = props.length > 0;
		for (GProp<?> p : props) {
			copy &= allowed(p, DesignerProp.OP_COPY);
			delete &= p.getParent() != null && allowed(p, DesignerProp.OP_DELETE);
		}
		actions[2].setEnabled(copy && delete);
		actions[3].setEnabled(copy);
		actions[4].setEnabled(clipboard.length > 0 && target() != null);
		actions[5].setEnabled(delete);
	}

	private void copy() {
		ArrayList<GProp<?>> list = new ArrayList<GProp<?>>();
		for (GProp<?> p : selected()) {
			try {
				list.add(p.clone());
			}
			catch (CloneNotSupportedException e) {
				Activator.openError(parent.getShell(), "Copy", "'" + p.getPropName() + "' cannot be copied.", e);
				return;
			}
		}
		clipboard = list.toArray(new GProp<?>[list.size()]);
		updateStates();
	}

	private void delete(String label) {
		PropHelper.doDelete(label, selected(), undoRedo, viewer);
		refresh.run();
	}

	/** The container that takes the clipboard: the selected prop if it accepts the props as children, else its parent. */
	private PropCnr target() {
		GProp<?>[] props = selected();
		PropCnr cnr = props.length > 0 ? (props[0] instanceof PropCnr ? (PropCnr) props[0] : props[0].getParent())
				: viewer.getInput() instanceof DesignerProp ? ((DesignerProp) viewer.getInput()).getPropCnr() : null;
		while (cnr != null && !accepts(cnr)) {
			cnr = cnr.getParent();
		}
		return cnr;
	}

	private static boolean accepts(PropCnr cnr) {
		Class<?>[] possible = cnr.getPossibleChildren();
		for (GProp<?> p : clipboard) {
			if (possible == null || Arrays.stream(possible).noneMatch(c -> c.isInstance(p))) {
				return false;
			}
		}
		return true;
	}

	private void paste() {
		PropCnr target = target();
		IPropUndoContext editor = part instanceof IPropUndoContext ? (IPropUndoContext) part : null;
		for (GProp<?> p : clipboard) {
			try {
				GProp<?> copy = p.clone();
				if (target.getProp(copy.getPropName()) != null) {
					copy.renameProp(target.createCopyOfAtom(copy.getPropAtom()));
				}
				String error = PropHelper.doAdd("Paste", target, copy, editor, true);
				if (error != null) {
					Activator.openError(parent.getShell(), "Paste", error);
					break;
				}
			}
			catch (Exception e) {
				Activator.openError(parent.getShell(), "Paste", "Failed pasting '" + p.getPropName() + "'.", e);
				break;
			}
		}
		refresh.run();
	}

	public void dispose() {
		undo.dispose();
		redo.dispose();
	}
}
