// Replacement of the missing runtime library's IntProp: an int leaf.
package com.galvedor.prop;

public class IntProp extends GProp<Integer> {
	public IntProp(Atom atom) {
		super(atom, 0);
	}

	public IntProp(Atom atom, int value) {
		super(atom, value);
	}

	@Override
	void decode(String text) {
		value = Integer.valueOf(text.trim());
	}
}
