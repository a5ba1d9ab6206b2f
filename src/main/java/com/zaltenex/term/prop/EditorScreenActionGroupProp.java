/*
 * A screen actions container under a distinct type, adding nothing beyond its two constructors.
 */
package com.zaltenex.term.prop;

import com.galvedor.prop.Atom;

public class EditorScreenActionGroupProp extends EditorScreenActionsProp {
	public EditorScreenActionGroupProp() {}
	
	public EditorScreenActionGroupProp(Atom name) {
		super(name);
	}
}
