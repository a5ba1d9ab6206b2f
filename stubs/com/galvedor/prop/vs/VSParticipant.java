// Replacement of the missing runtime library's VSParticipant: link of a screen (or fields container) to the VirtualSpace it takes part in.
package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;

public class VSParticipant extends ReferenceProp {
	public VSParticipant() {
	}

	public VSParticipant(Atom name) {
		super(name);
	}

	public VSParticipant(Atom name, String reference) {
		super(name, reference);
	}

	public VirtualSpace getVirtualSpace() {
		GProp<?> target = getTarget();
		return target instanceof VirtualSpace ? (VirtualSpace) target : null;
	}
}
