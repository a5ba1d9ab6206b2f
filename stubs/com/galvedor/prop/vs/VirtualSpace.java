// Replacement of the missing runtime library's VirtualSpace: a virtual space container with its participants (references to screens and other participants).
package com.galvedor.prop.vs;

import java.util.ArrayList;
import java.util.Collection;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

public class VirtualSpace extends PropCnr {
	private static final Atom PARTICIPANTS = Atom.get("participants");

	public VirtualSpace() {
	}

	public VirtualSpace(Atom name) {
		super(name);
	}

	/** The props referenced by the "participants" child's references that resolve. */
	public Collection<GProp<?>> getParticipantsHolder() {
		ArrayList<GProp<?>> list = new ArrayList<>();
		PropCnr participants = getProp(PARTICIPANTS, PropCnr.class);
		if (participants != null) {
			for (ReferenceProp ref : participants.getProps(ReferenceProp.class)) {
				GProp<?> target = ref.getTarget();
				if (target != null) {
					list.add(target);
				}
			}
		}
		return list;
	}
}
