// Replacement base of the runtime library's reference props: a String leaf holding another prop's reference (GProp.getReferencePropName), resolved through the PropMgr of the tree's root.
package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropRoot;
import com.galvedor.prop.PropMgr;

public class ReferenceProp extends GProp<String> {
	public ReferenceProp() {
	}

	public ReferenceProp(Atom name) {
		super(name);
	}

	public ReferenceProp(Atom name, String reference) {
		super(name, reference);
	}

	public String getReference() {
		return getValue();
	}

	/** The referenced prop, null when unset or not found. */
	public GProp<?> getTarget() {
		return resolve(this, getValue());
	}

	/** Resolves a reference seen from context, with the PropMgr of context's IPropRoot (or only its own tree). */
	public static GProp<?> resolve(GProp<?> context, String reference) {
		if (reference == null || reference.isEmpty()) {
			return null;
		}
		PropMgr mgr = null;
		for (GProp<?> p = context; mgr == null && p != null; p = p.getParent()) {
			if (p instanceof IPropRoot && ((IPropRoot) p).isPropRoot()) {
				mgr = ((IPropRoot) p).getPropRootPropMgr();
			}
		}
		return (mgr != null ? mgr : new PropMgr()).resolve(context, reference);
	}
}
