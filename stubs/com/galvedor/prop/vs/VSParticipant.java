// Replacement of the missing runtime library's VSParticipant: link of a screen (or fields container) to the VirtualSpace it takes part in.
package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;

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

	/** A link that names no VirtualSpace (e.g. its file was deleted, or it names a screen) is an error. */
	@Override
	public boolean verify(PropVerification pv) {
		if (getVirtualSpace() == null && getReference() != null && !getReference().isEmpty())
			pv.add(new PropVerificationError("vs.participant", PropVerificationError.Severity.ERROR, "VirtualSpace", this,
					"'" + getReference() + "' names no VirtualSpace", new String[] {"DeleteProperty"}));
		return super.verify(pv);
	}
}
