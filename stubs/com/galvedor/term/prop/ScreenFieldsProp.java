// Replacement of the missing runtime library's ScreenFieldsProp: container (or group) of a screen's fields, optionally linked to a VirtualSpace.
package com.galvedor.term.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.VSParticipant;
import com.galvedor.prop.vs.VirtualSpace;

public class ScreenFieldsProp extends PropCnr {
	public ScreenFieldsProp() {
	}

	public ScreenFieldsProp(Atom name) {
		super(name);
	}

	public ScreenProp getScreen() {
		return ScreenFieldProp.getScreen(this);
	}

	/** The VirtualSpace link of the container named name (this or an enclosing one), else of its nearest linked ancestor up to the screen. */
	public VSParticipant getVSReference(Atom name) {
		boolean found = false;
		for (PropCnr p = this; p != null; p = p.getParent()) {
			found |= p.getPropAtom() == name;
			VSParticipant vs = found ? p.getProp(Atom.VIRTUALSPACE, VSParticipant.class) : null;
			if (vs != null || p instanceof ScreenProp) {
				return vs;
			}
		}
		return null;
	}

	/** The VirtualSpace of this container's link or of its nearest linked ancestor up to the screen. */
	public VirtualSpace getVirtualSpace() {
		VSParticipant vs = getVSReference(getPropAtom());
		return vs != null ? vs.getVirtualSpace() : null;
	}
}
