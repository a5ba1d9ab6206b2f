// Replacement of the missing runtime library's ReadTransaction: reads one message of the remote terminal channel,
// in the encoding that SendTransaction writes.
package com.galvedor;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ReadTransaction {
	private final byte[] data;
	private int pos;

	public ReadTransaction(byte[] data) {
		this.data = data;
	}

	public int getRemainingReadSize() {
		return data.length - pos;
	}

	public int readByte() {
		return data[pos++] & 0xff;
	}

	public int readUShort() {
		return readByte() << 8 | readByte();
	}

	/** A non-negative int in 7-bit groups, low group first; the high bit marks a following group. */
	public int readUnsigned() {
		int v = 0;
		for (int shift = 0;; shift += 7) {
			int b = readByte();
			v |= (b & 0x7f) << shift;
			if (b < 0x80)
				return v;
		}
	}

	/** UTF-8 bytes after their count (unsigned). */
	public String readString() {
		int n = readUnsigned();
		String s = new String(data, pos, n, StandardCharsets.UTF_8);
		pos += n;
		return s;
	}

	public byte[] readBytes(int n) {
		pos += n;
		return Arrays.copyOfRange(data, pos - n, pos);
	}

	public void skipBytes(int n) {
		pos += n;
	}
}
