// Replacement of the missing IDE framework's VirtualSpace links: the attributes that link a prop to a VirtualSpace or a part of it, as the
// property editor sets them ("virtualSpace": participant, "vs": field, "vsAction" and "vsTable": other parts).
package com.zaltenex.vs.link;

import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.prop.editor.IVSActionActorParticipantProvider;
import com.zaltenex.vs.prop.EditorVSAction;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.ReferenceProp;
import com.galvedor.prop.vs.VSComponentReference;
import com.galvedor.prop.vs.VSFieldReference;
import com.galvedor.prop.vs.VSParticipant;

import org.eclipse.swt.widgets.Shell;

public final class VSLinks {
	private VSLinks() {
	}

	/** The link prop of attribute holding reference, null when attribute is no VirtualSpace link. */
	public static ReferenceProp createLink(String attribute, String reference) {
		switch (attribute) {
		case "virtualSpace":
			return new VSParticipant(Atom.VIRTUALSPACE, reference);
		case "vs":
			return new VSFieldReference(Atom.get(attribute), reference);
		case "vsAction":
		case "vsTable":
			return new VSComponentReference(Atom.get(attribute), reference);
		}
		return null;
	}

	/**
	 * Puts into op the change of prop's link attribute to reference (null: removal) and what follows from it: a screen action
	 * (IVSActionActorParticipantProvider) linked to a VirtualSpace action gets its actor there and loses the one in the action it leaves.
	 * False when attribute is no link.
	 */
	public static boolean setLink(PropCnr prop, String attribute, String reference, ComplexOperation op, Shell shell) {
		ReferenceProp link = createLink(attribute, reference);
		if (link == null)
			return false;
		GProp<?> old = prop.getProp(attribute);
		if (old != null && reference != null && reference.equals(old.getValue()))
			return true;
		if (attribute.equals("vsAction") && prop instanceof IVSActionActorParticipantProvider) {
			GProp<?> action = ReferenceProp.resolve(prop, reference);
			if (action instanceof EditorVSAction)
				((IVSActionActorParticipantProvider) prop).setActionActor(true, (EditorVSAction) action, op);
			else
				((IVSActionActorParticipantProvider) prop).removeActionActor(shell, op);
		}
		if (old != null)
			op.removeProp(old);
		if (reference != null)
			op.addProp(prop, link);
		return true;
	}
}
