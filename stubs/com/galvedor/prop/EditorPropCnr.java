// Replacement of the missing runtime library's EditorPropCnr: a plain container for editor settings.
package com.galvedor.prop;

public class EditorPropCnr extends PropCnr {
	public EditorPropCnr() {
	}

	public EditorPropCnr(Atom atom) {
		super(atom);
	}
}
