// Replacement of the missing runtime library's StringProp: a String leaf.
package com.galvedor.prop;

public class StringProp extends GProp<String> {
	public StringProp(Atom atom) {
		super(atom);
	}

	public StringProp(Atom atom, String value) {
		super(atom, value);
	}
}
