// Replacement of the missing runtime library's ScreenActionsProp: container (or group) of a screen's actions.
package com.galvedor.term.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class ScreenActionsProp extends PropCnr {
	public ScreenActionsProp() {
	}

	public ScreenActionsProp(Atom name) {
		super(name);
	}

	public ScreenProp getScreen() {
		return ScreenFieldProp.getScreen(this);
	}
}
