// Replacement of the missing runtime library's ScreenIdentificationsProp: container of a screen's identification rectangles.
package com.galvedor.term.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class ScreenIdentificationsProp extends PropCnr {
	public ScreenIdentificationsProp() {
	}

	public ScreenIdentificationsProp(Atom name) {
		super(name);
	}
}
