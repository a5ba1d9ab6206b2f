/*
 * A screen fields container under a distinct type, adding nothing beyond its two constructors.
 */
package com.zaltenex.term.prop;

import com.galvedor.prop.Atom;

public class EditorScreenFieldGroupProp extends EditorScreenFieldsProp {
	public EditorScreenFieldGroupProp() {}
	
	public EditorScreenFieldGroupProp(Atom name) {
		super(name);
	}
}
