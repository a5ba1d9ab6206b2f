// Replacement of the missing runtime library's SendTransaction: builds one message of the remote terminal channel
// (read back by ReadTransaction).
package com.galvedor;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class SendTransaction {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	public void appendByte(int b) {
		out.write(b);
	}

	public void appendBoolean(boolean b) {
		out.write(b ? 1 : 0);
	}

	public void appendUShort(int v) {
		out.write(v >> 8);
		out.write(v);
	}

	public void appendShort(int v) {
		appendUShort(v);
	}

	public void appendUnsigned(int v) {
		for (; (v & ~0x7f) != 0; v >>>= 7)
			out.write(v & 0x7f | 0x80);
		out.write(v);
	}

	/** Zigzag coded, so small negative numbers stay short. */
	public void appendSigned(int v) {
		appendUnsigned(v << 1 ^ v >> 31);
	}

	public void appendString(String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		appendUnsigned(b.length);
		out.write(b, 0, b.length);
	}

	public void appendBytes(byte[] b) {
		out.write(b, 0, b.length);
	}

	public byte[] toByteArray() {
		return out.toByteArray();
	}
}
