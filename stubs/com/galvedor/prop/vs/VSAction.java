// Replacement of the missing runtime library's VSAction: an action of a VirtualSpace with the actors it runs.
package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.vs.actor.ActionActors;

public class VSAction extends PropCnr {
	private static final Atom ACTORS = Atom.get("actors");

	public VSAction() {
	}

	public VSAction(Atom name) {
		super(name);
	}

	@Override
	protected void addPredefinedProps() throws PropException {
		maybeAddProp(new ActionActors(ACTORS));
	}

	public ActionActors getActionActors() {
		return getProp(ACTORS, ActionActors.class);
	}

	/** The VirtualSpace the action belongs to, null if it is in none. */
	public VirtualSpace getVirtualSpace() {
		PropCnr p = getParent();
		while (p != null && !(p instanceof VirtualSpace)) {
			p = p.getParent();
		}
		return (VirtualSpace) p;
	}
}
