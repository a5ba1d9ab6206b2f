/*
 * Checks that making a session secure creates TLS settings once and that a clone gets its own
 * copy, parented to the clone. It also checks that an EE session stops being configurable once a
 * capture file name is set.
 */
package com.zaltenex.term.prop;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.galvedor.prop.Atom;
import com.galvedor.prop.SSLCommProps;
import com.galvedor.term.prop.TerminalProps.Type;

class EditorTerminalPropsTest {
	@Test
	void secureSessionGetsItsOwnTlsSettingsAndKeepsThemInACopy() throws Exception {
		EditorTerminalProps props = new EditorTerminalProps(Atom.get("host1"));
		assertNull(props.getSecureProps());
		props.setSecure(true);
		SSLCommProps ssl = props.getSecureProps();
		assertNotNull(ssl);
		// createSecureProps hands back the settings that already exist instead of making new ones.
		assertSame(ssl, props.createSecureProps());
		EditorTerminalProps copy = props.clone();
		assertNotSame(ssl, copy.getSecureProps());
		assertSame(copy, copy.getSecureProps().getParent());
	}

	@Test
	void eeSessionWithCaptureIsNotConfigurable() {
		EditorTerminalProps props = new EditorTerminalProps(Atom.get("cap"));
		assertEquals(Type.T3270, props.getTerminalType());
		props.setTerminalType(Type.EE);
		assertTrue(props.isSessionConfigurable());
		props.setCaptureFileName("/tmp/Capture 1.ee");
		assertFalse(props.isSessionConfigurable());
		assertEquals("EE terminal session", props.getTerminalType() + " terminal session");
	}
}
