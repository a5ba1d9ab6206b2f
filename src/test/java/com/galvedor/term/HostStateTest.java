/*
 * Checks the text HostState gives for the connected state: the host name is added only when one is
 * set and the terminal type is not EE.
 */
package com.galvedor.term;

import static org.junit.jupiter.api.Assertions.*;

import com.galvedor.prop.Atom;
import com.galvedor.term.prop.TerminalProps;

import org.junit.jupiter.api.Test;

class HostStateTest {
	/** A Recording session connects without a host, whatever its host setting holds. */
	@Test
	void connectedStateNamesTheHostOnlyWhenThereIsOne() {
		TerminalProps props = new TerminalProps(Atom.get("s"));
		props.setHost("");
		assertEquals("Connected", HostState.getStateString(HostState.CONNECTED, null, props));
		props.setHost("localhost");
		assertEquals("Connected to localhost", HostState.getStateString(HostState.CONNECTED, null, props));
		// With the EE type, the host setting is ignored even though it is still set.
		props.setTerminalType(TerminalProps.Type.EE);
		assertEquals("Connected", HostState.getStateString(HostState.CONNECTED, null, props));
	}
}
