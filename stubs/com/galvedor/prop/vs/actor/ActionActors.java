// Replacement of the missing runtime library's ActionActors: the container of a VSAction's actor settings.
package com.galvedor.prop.vs.actor;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

public class ActionActors extends PropCnr {
	public ActionActors() {
	}

	public ActionActors(Atom name) {
		super(name);
	}

	/** An actor's settings come named alike (e.g. "settings"): a taken name gets a number. */
	@Override
	public void addProp(IGProp<?> prop) throws PropException {
		GProp<?> p = (GProp<?>) prop;
		if (p.getParent() == null && containsProp(p.getPropAtom()))
			p.renameProp(createUniqueAtom(p.getPropName()));
		super.addProp(prop);
	}
}
