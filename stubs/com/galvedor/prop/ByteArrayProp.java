// Replacement of the missing runtime library's ByteArrayProp: a byte[] leaf (Base64 in XML).
package com.galvedor.prop;

import java.util.Base64;

public class ByteArrayProp extends GProp<byte[]> {
	public ByteArrayProp(Atom atom) {
		super(atom);
	}

	public ByteArrayProp(Atom atom, byte[] value) {
		super(atom, value);
	}

	public byte[] getByteArray() {
		return value;
	}

	@Override
	String encode() {
		return value == null ? null : Base64.getEncoder().encodeToString(value);
	}

	@Override
	void decode(String text) {
		value = Base64.getDecoder().decode(text.trim());
	}
}
