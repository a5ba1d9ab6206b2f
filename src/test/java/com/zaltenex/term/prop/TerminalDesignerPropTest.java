/*
 * Creates a 5250 session through a terminal designer and connects it to a local host. The test
 * follows the designer's status column through disconnected, connected, suspended and disconnected
 * again, together with the session's connect, disconnect, suspend and resume flags.
 */
package com.zaltenex.term.prop;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import com.galvedor.prop.Atom;
import com.galvedor.term.HostSession;
import com.galvedor.term.prop.TerminalProps;

import host.StandInHost;

class TerminalDesignerPropTest {
	@Test
	void sessionOfTheDesignerConnectsAndReportsItsState() throws Exception {
		try (ServerSocket host = StandInHost.start(0)) {
			EditorTerminalProps props = new EditorTerminalProps(Atom.get("designerTest"));
			props.setTerminalType(TerminalProps.Type.T5250);
			props.setHost("localhost");
			props.setPort(host.getLocalPort());
			TerminalDesignerProp designer = props.getDesigner();
			HostSession session = designer.createHostSession();
			// The designer keeps a single session, so a second call returns the same object.
			assertSame(session, designer.createHostSession());
			assertTrue(designer.isConnectEnabled());
			assertEquals("Disconnected", designer.getCNText(1, 0));
			assertEquals("5250 [] Cp037", designer.getCNText(3, 0));

			session.connect();
			// Waits up to about five seconds, 100 polls of 50 ms each, for the keyboard to unlock
			// before reading the connected status.
			for (int i = 0; i < 100 && !session.isKeyboardInputAllowed(); i++)
				Thread.sleep(50);
			assertEquals("Connected to localhost", designer.getCNText(1, 0));
			assertTrue(session.canDisconnect() && session.canSuspend() && !session.canConnect());
			session.performSuspend();
			assertEquals("Suspended", designer.getCNText(1, 0));
			assertTrue(session.canResume());

			session.disconnect();
			assertEquals("Disconnected", designer.getCNText(1, 0));
			assertTrue(session.canConnect());
		}
	}
}
