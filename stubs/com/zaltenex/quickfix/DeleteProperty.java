// Replacement of the missing IDE framework's built-in "DeleteProperty" quick fix: deletes the prop a marker points to,
// as an undoable edit in the undo context of the nearest container that has one.
package com.zaltenex.quickfix;

import com.zaltenex.Activator;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.prop.IPropUndoContext;
import com.zaltenex.prop.PropMarker;
import com.zaltenex.prop.PropUndoRedoAdapter;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import org.eclipse.core.resources.IMarker;
import org.eclipse.swt.SWT;

public class DeleteProperty extends QuickFixAdapter {
	public static final String ID = "DeleteProperty";

	@Override
	public String getLabel() {
		return "Delete the property";
	}

	@Override
	public void run(IMarker marker) {
		GProp<?> prop = PropMarker.getProperty(marker);
		PropCnr owner = prop == null ? null : prop.getParent();
		while (owner != null && !(owner instanceof IPropUndoContext))
			owner = owner.getParent();
		if (owner == null) {
			Activator.messageBox("Delete Property", "Cannot find the property of this problem.", SWT.ICON_ERROR | SWT.OK);
			return;
		}
		PropHelper.doDelete("Delete property (quick fix)", new GProp<?>[] { prop },
			new PropUndoRedoAdapter(Activator.getSomeShell(), ((IPropUndoContext)owner).getUndoContext()), null);
	}
}
