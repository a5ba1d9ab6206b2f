// Replacement of the missing runtime library's ScreenCompression: run-length packing of the screen data of remote
// message 4 (chars: a run of 4 or more is RUN, length, char; attribute bytes: count, value pairs).
package com.galvedor.term.remote;

import java.io.ByteArrayOutputStream;

public class ScreenCompression {
	private static final char RUN = '\uffff';

	public char[] packChars(char[] c) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0, n; i < c.length; i += n) {
			for (n = 1; i + n < c.length && c[i + n] == c[i] && n < 0xd7ff; n++)
				;
			if (n >= 4 || c[i] == RUN)
				sb.append(RUN).append((char) n).append(c[i]);
			else
				sb.append(c, i, n);
		}
		return sb.toString().toCharArray();
	}

	public char[] unpackChars(char[] c) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == RUN) {
				for (int n = c[++i]; n > 0; n--)
					sb.append(c[i + 1]);
				i++;
			} else
				sb.append(c[i]);
		}
		return sb.toString().toCharArray();
	}

	public byte[] packBytes(byte[] b) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0, n; i < b.length; i += n) {
			for (n = 1; i + n < b.length && b[i + n] == b[i] && n < 255; n++)
				;
			out.write(n);
			out.write(b[i]);
		}
		return out.toByteArray();
	}

	public byte[] unpackBytes(byte[] b) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < b.length; i += 2)
			for (int n = b[i] & 0xff; n > 0; n--)
				out.write(b[i + 1]);
		return out.toByteArray();
	}
}
