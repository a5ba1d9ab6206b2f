// Replacement of the missing runtime library's ActionActors: the container of a VSAction's actor settings.
package com.galvedor.prop.vs.actor;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class ActionActors extends PropCnr {
	public ActionActors() {
	}

	public ActionActors(Atom name) {
		super(name);
	}
}
