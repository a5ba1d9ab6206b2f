// Replacement of the missing runtime library's VSFieldReference: reference from a screen field to a VirtualSpace field.
package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;

public class VSFieldReference extends VSComponentReference {
	public VSFieldReference() {
	}

	public VSFieldReference(Atom name) {
		super(name);
	}

	public VSFieldReference(Atom name, String reference) {
		super(name, reference);
	}
}
