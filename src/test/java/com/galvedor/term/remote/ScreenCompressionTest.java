/*
 * Packs a 1920-cell screen and its attributes with ScreenCompression, writes both into a
 * SendTransaction, reads them back through a ReadTransaction and checks that unpacking gives every
 * cell again.
 */
package com.galvedor.term.remote;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

class ScreenCompressionTest {
	@Test
	void screenDataOfMessage4UnpacksToEveryCell() {
		char[] chars = new char[1920];
		Arrays.fill(chars, ' ');
		"SIGN ON\uffff  aaaa".getChars(0, 14, chars, 90);
		byte[] attributes = new byte[1920];
		// Attributes are 0 up to cell 600 and 0xF2 after it, with one odd byte at 7, giving three
		// runs around a single cell.
		Arrays.fill(attributes, 600, 1920, (byte) 0xF2);
		attributes[7] = 1;
		ScreenCompression compression = new ScreenCompression();
		// Written as the stand-in server writes it, read as Terminal reads it
		SendTransaction st = new SendTransaction();
		char[] packed = compression.packChars(chars);
		st.appendString(new String(packed));
		byte[] packedAttributes = compression.packBytes(attributes);
		// The byte count goes before the bytes, since readBytes needs the length read first.
		st.appendUnsigned(packedAttributes.length);
		st.appendBytes(packedAttributes);
		ReadTransaction rt = new ReadTransaction(st.toByteArray());
		assertArrayEquals(chars, compression.unpackChars(rt.readString().toCharArray()));
		assertArrayEquals(attributes, compression.unpackBytes(rt.readBytes(rt.readUnsigned())));
		// Long runs of equal cells must shrink the data well below 1920 entries each.
		assertTrue(packed.length < 40 && packedAttributes.length < 30);
	}
}
