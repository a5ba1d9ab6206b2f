/*
 * Quick fix that deletes the screen rectangle referenced by a problem marker. run resolves the
 * marker's property and moves up to its container when needed. It then finds the owning screen
 * from a field or identification property. The deletion goes through PropHelper with an undo
 * adapter bound to that screen's undo context, so it can be undone. getAttributes publishes the
 * reference property name under the "com.zaltenex.propref" key.
 */
package com.zaltenex.term.prop.quickfixer;

import com.zaltenex.Activator;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.prop.PropMarker;
import com.zaltenex.prop.PropUndoRedoAdapter;
import com.zaltenex.quickfix.IQuickFix;
import com.zaltenex.quickfix.QuickFixAdapter;
import com.zaltenex.term.prop.EditorScreenFieldProp;
import com.zaltenex.term.prop.EditorScreenIdentificationProp;
import com.zaltenex.term.prop.EditorScreenProp;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.swt.SWT;

public class DeleteRect extends QuickFixAdapter implements IQuickFix {
	
	public final static String ID = "term.DeleteRect";
	private String referencePropName;
	protected GProp<?> property;

	public DeleteRect() {
	}
	
	/**
	 * Only the reference name is captured here; property stays null until setMarker runs.
	 */
	protected DeleteRect(GProp<?> property) {
		this.referencePropName = property.getReferencePropName();
	}

	@Override
	public Map<String, Object> getAttributes() {
		HashMap<String, Object> table = new HashMap<String, Object>();
		table.put("com.zaltenex.propref", referencePropName);
		return table;
	}

	@Override
	public void run(IMarker marker) {
		GProp<?> prop = PropMarker.getProperty(marker);
		if (prop == null) {
			Activator.messageBox("Property Reference", "Cannot find the Property Reference '" + referencePropName + "'.", SWT.ICON_ERROR | SWT.OK);
			return;
		}
	
		// A property that is not a container is replaced by its parent, so a value inside a
		// rectangle resolves to the rectangle itself.
		if (!(prop instanceof PropCnr)) prop = prop.getParent(); 
		EditorScreenProp screen = null;

		if (prop instanceof EditorScreenFieldProp)
			screen = ((EditorScreenFieldProp)prop).getScreen();
		else if (prop instanceof EditorScreenIdentificationProp)
			screen = (EditorScreenProp) prop.getParent().getParent();
		else {
			Activator.messageBox("Property Reference", "Reference '" + referencePropName + "' is not a screen rectangle.", SWT.ICON_ERROR | SWT.OK);
			return;			
		}

		// The possibly climbed container is deleted, not the exact property from the marker.
		PropHelper.doDelete("Delete rectangle (quick fix)",
			new GProp<?>[] { prop }, new PropUndoRedoAdapter(Activator.getSomeShell(), screen.getUndoContext()), null);
	}
	
	@Override
	public void setMarker(IMarker marker) {
		super.setMarker(marker);
		this.property = PropMarker.getProperty(marker);
	}

	@Override
	public String getID() {
		return ID;
	}

	@Override
	public String getLabel() {
		return "Delete rectangle";
	}
}
