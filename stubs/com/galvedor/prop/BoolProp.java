// Stand-in leaf for boolean attributes (setBool/getBool) of the replacement prop model.
package com.galvedor.prop;

public class BoolProp extends GProp<Boolean> {
	public BoolProp(Atom atom) {
		super(atom, false);
	}

	public BoolProp(Atom atom, boolean value) {
		super(atom, value);
	}

	@Override
	void decode(String text) {
		value = Boolean.valueOf(text.trim());
	}
}
