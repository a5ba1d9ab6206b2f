// Replacement of the missing IDE framework's CreateVSFieldAction: creates fields in the editor's VirtualSpace for the selected parts that
// have none and links the parts to them, as one undo step; the names come from the parts or, unless prefKey is set, from the user.
package com.zaltenex.vs;

import com.zaltenex.Activator;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.UndoTransaction;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.prop.IPropUndoContext;
import com.zaltenex.vs.prop.EditorVSField;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.PropException;

import java.util.HashSet;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class CreateVSFieldAction extends Action {
	private final IPreferenceStore store;
	private final String prefKey, kindLabel;
	private final ICreateVSField creator;
	private final IPropUndoContext editor;

	public CreateVSFieldAction(IPreferenceStore store, String prefKey, String kindLabel, Image image, ICreateVSField creator, IPropUndoContext editor) {
		super("Create VirtualSpace Field", image != null ? ImageDescriptor.createFromImage(image) : null);
		this.store = store;
		this.prefKey = prefKey;
		this.kindLabel = kindLabel;
		this.creator = creator;
		this.editor = editor;
		setEnabled(false);
	}

	/** count: how many selected parts have no VirtualSpace field (0, 1, or 2 for more). */
	public void update(int count) {
		setEnabled(count > 0);
		setText(count > 1 ? "Create VirtualSpace Fields" : "Create VirtualSpace Field");
	}

	@Override
	public void run() {
		Shell shell = Display.getCurrent().getActiveShell();
		if (!(creator.getVirtualSpace() instanceof EditorVirtualSpace)) {
			Activator.openError(shell, getText(), "The VirtualSpace of the screen is not found.");
			return;
		}
		EditorVirtualSpace vs = (EditorVirtualSpace) creator.getVirtualSpace();
		VSConnection[] connections = creator.getConnections();
		if (!store.getBoolean(prefKey))
			for (VSConnection c : connections) {
				InputDialog d = new InputDialog(shell, getText(), kindLabel + ": " + c.fieldName + "\nName of the VirtualSpace field in "
						+ vs.getPropName() + ":", c.fieldName, v -> v.trim().isEmpty() || v.contains(".") ? "Enter a name without '.'" : null);
				if (d.open() != Window.OK)
					return;
				c.fieldName = d.getValue().trim();
			}
		try {
			createFields(vs, connections, shell);
		}
		catch (PropException e) {
			Activator.openError(shell, getText(), e.getMessage(), e);
		}
	}

	/** Adds the missing fields (an existing field of the name is linked as it is), then the links. */
	void createFields(EditorVirtualSpace vs, VSConnection[] connections, Shell shell) throws PropException {
		UndoTransaction transaction = new UndoTransaction(getText(), editor.getUndoContext());
		try {
			ComplexOperation op = new ComplexOperation(getText(), null, editor);
			HashSet<String> added = new HashSet<>();
			for (VSConnection c : connections)
				if (vs.getField(c.fieldName) == null && added.add(c.fieldName))
					op.addProp(vs, new EditorVSField(Atom.get(c.fieldName)));
			PropHelper.executeOperation(shell, op);
			creator.createConnections(shell, connections, editor instanceof IPropUndoRedo ? (IPropUndoRedo) editor : null);
			transaction.commit();
		}
		catch (PropException | RuntimeException e) {
			transaction.rollback(shell, false);
			throw e;
		}
	}
}
