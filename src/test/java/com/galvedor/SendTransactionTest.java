/*
 * Checks that SendTransaction and ReadTransaction agree on the width and encoding of each value.
 * Bytes, unsigned values, signed and unsigned shorts, a string with non-ASCII characters and a
 * boolean are written in the order of a terminal field-edits message, then read back in the same
 * order.
 */
package com.galvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SendTransactionTest {
	@Test
	void readsBackTheFieldEditsMessageOfTheTerminal() {
		// Form of TerminalFieldSet.sendChanges / TerminalLine.writeTo: code, sequence, cursor flag and offset, lines, end
		SendTransaction st = new SendTransaction();
		st.appendByte(6);
		st.appendUnsigned(70000);
		st.appendByte(1);
		st.appendUnsigned(1919);
		st.appendUShort(3 | 0x8000);
		st.appendString("Grüße €");
		st.appendShort(4);
		st.appendUShort(0xFFFF);
		st.appendBoolean(true);
		ReadTransaction rt = new ReadTransaction(st.toByteArray());
		assertEquals(6, rt.readByte());
		assertEquals(70000, rt.readUnsigned());
		assertEquals(1, rt.readByte());
		assertEquals(1919, rt.readUnsigned());
		assertEquals(0x8003, rt.readUShort());
		assertEquals("Grüße €", rt.readString());
		assertEquals(4, rt.readUShort());
		assertEquals(0xFFFF, rt.readUShort());
		assertEquals(1, rt.readByte());
		// Zero remaining bytes shows that each append was consumed by exactly its matching read.
		assertEquals(0, rt.getRemainingReadSize());
	}
}
