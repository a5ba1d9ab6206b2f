// Replacement of the missing IDE framework's ActionActorDesignerProp: the tree node of an actor of a VirtualSpace action (its settings).
package com.zaltenex.actionactor;

import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.PropertyEditorSetup;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.galvedor.actionactor.AbstractSettings;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.ReferenceProp;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

public class ActionActorDesignerProp extends DesignerProp {
	private final PropertyEditorSetup setup;

	public ActionActorDesignerProp(AbstractSettings settings, PropertyEditorSetup setup) {
		super(settings);
		this.setup = setup;
	}

	/** The VirtualSpace of the action whose actor this is, or null. */
	public EditorVirtualSpace getVirtualSpace() {
		PropCnr p = propertyContainer.getParent();
		while (p != null && !(p instanceof EditorVirtualSpace))
			p = p.getParent();
		return (EditorVirtualSpace) p;
	}

	@Override
	protected PropertyEditorSetup getPropertyEditorSetup() {
		return setup;
	}

	private IEditorActionActorSettings settings() {
		return propertyContainer instanceof IEditorActionActorSettings ? (IEditorActionActorSettings) propertyContainer : null;
	}

	@Override
	public Image getCNImage(int column) {
		return settings() != null ? settings().getActorImage() : super.getCNImage(column);
	}

	@Override
	public String getCNText(int column) {
		return settings() != null ? settings().getDetails() : super.getCNText(column);
	}

	/** The references the settings make, e.g. "Execute Screen Action  Login.Login.actions.enter". */
	@Override
	public StyledString appendCNStyledTextAdditions(StyledString string, int column) {
		for (GProp<?> p : propertyContainer.getProps())
			if (p instanceof ReferenceProp && ((ReferenceProp) p).getReference() != null)
				string.append("  " + ((ReferenceProp) p).getReference(), StyledString.DECORATIONS_STYLER);
		return string;
	}

	/** Goes to what the actor refers to, if it can; false if it cannot. */
	public boolean gotoDefinition(Shell shell) {
		if (settings() == null || !settings().canGoto())
			return false;
		settings().gotoActionActorDefinition(shell);
		return true;
	}
}
