// Replacement of the missing runtime library's ScreenActionReference: reference from a terminal action actor's settings to a screen action.
package com.galvedor.term.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.vs.ReferenceProp;

public class ScreenActionReference extends ReferenceProp {
	public ScreenActionReference() {
	}

	public ScreenActionReference(Atom name) {
		super(name);
	}

	public ScreenActionReference(Atom name, String reference) {
		super(name, reference);
	}

	public ScreenActionProp getTargetReference() {
		GProp<?> target = getTarget();
		return target instanceof ScreenActionProp ? (ScreenActionProp) target : null;
	}
}
