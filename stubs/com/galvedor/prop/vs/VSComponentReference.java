// Replacement of the missing runtime library's VSComponentReference: reference from a screen element to a component (e.g. a field) of a VirtualSpace.
package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropErrorItem;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;

public class VSComponentReference extends ReferenceProp {
	private static final String UNRESOLVED = "vs.unresolved";

	public VSComponentReference() {
	}

	public VSComponentReference(Atom name) {
		super(name);
	}

	public VSComponentReference(Atom name, String reference) {
		super(name, reference);
	}

	/** The referenced component or null; with markError the prop gets (or loses) an error item accordingly. */
	public Object resolve(boolean markError, Object context) {
		GProp<?> target = getTarget();
		if (markError && target == null) {
			addPropError(new PropErrorItem(UNRESOLVED, "VirtualSpace component '" + getReference() + "' not found", 2));
		} else if (markError) {
			removePropError(UNRESOLVED);
		}
		return target;
	}

	/** A link to nothing, or to a prop outside any VirtualSpace, is an error. */
	@Override
	public boolean verify(PropVerification pv) {
		GProp<?> p = getTarget();
		while (p != null && !(p instanceof VirtualSpace))
			p = p.getParent();
		if (p == null && getReference() != null && !getReference().isEmpty())
			pv.add(new PropVerificationError("vs.ref", PropVerificationError.Severity.ERROR, "VirtualSpace link", this,
					"The VirtualSpace link '" + getReference() + "' names no part of a VirtualSpace", new String[] {"DeleteProperty"}));
		return super.verify(pv);
	}
}
