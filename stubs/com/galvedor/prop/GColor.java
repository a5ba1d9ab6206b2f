// Replacement of the missing runtime library's GColor: an ARGB colour value.
package com.galvedor.prop;

public class GColor {
	private final int argb;

	public GColor(int argb) {
		this.argb = argb;
	}

	public int getColor() {
		return argb;
	}
}
