/*
 * Runs a StandInServer against a local StandInHost and plays the remote terminal through a
 * HostSessionProps channel added to the session: typed input goes in, screen data comes out. read
 * applies screen messages to a local 80x24 buffer and waitFor polls it for the expected host text.
 * The test then requests a capture, parses the returned bytes as an EEScreen and disconnects.
 */
package server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.event.RemoteEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ByteArrayProp;
import com.galvedor.term.ee.EEScreen;
import com.galvedor.server.prop.IServerApplicationSetup;
import com.galvedor.term.prop.HostSessionProps;
import com.galvedor.term.prop.SessionsProp;
import com.galvedor.term.prop.TerminalProps;
import com.galvedor.term.remote.ScreenCompression;
import com.zaltenex.term.prop.EditorTerminalProps;
import com.zaltenex.term.server.EditorActiveTerminalSession;

import host.StandInHost;

class StandInServerTest {
	private final char[] screen = new char[80 * 24];

	/** Applies the screen data messages (4) of the remote channel, as Terminal does. */
	private synchronized void read(HostSessionProps channel) {
		// Drains every queued message on each channel event; messages of other kinds are dropped
		// after their type byte.
		for (ReadTransaction t; (t = channel.get()) != null;)
			if (t.readByte() == 4) {
				// Message 4 holds a start cell, one further unsigned value that is skipped, then
				// the compressed characters.
				int start = t.readUnsigned();
				t.readUnsigned();
				char[] chars = new ScreenCompression().unpackChars(t.readString().toCharArray());
				for (int k = 0; k < chars.length; k++)
					screen[(start + k) % screen.length] = chars[k];
			}
	}

	/**
	 * Locks like read, so the test thread never sees a half-applied message.
	 */
	private synchronized boolean shows(String text) {
		return new String(screen).contains(text);
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 100 tries 50 ms apart, about five seconds; the final assert fails the test if the
		// condition never held.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	@Test
	void runsAConfiguredSessionForTheRemoteTerminalAndCapturesItsScreen() throws Exception {
		StandInServer server = new StandInServer(Runnable::run);
		// Port 0 lets the system pick a free port; the session is pointed at it below.
		try (ServerSocket host = StandInHost.start(0)) {
			EditorTerminalProps props = new EditorTerminalProps(Atom.get("s1"));
			props.setTerminalType(TerminalProps.Type.T3270);
			props.setHost("localhost");
			props.setPort(host.getLocalPort());
			SessionsProp setup = new SessionsProp(Atom.get("default"));
			setup.addProp2(props);
			server.start(container -> new IServerApplicationSetup[] { setup });
			EditorActiveTerminalSession session = server.getSessions().getProps(EditorActiveTerminalSession.class)[0];
			assertEquals("s1", session.getPropName());
			LinkedBlockingQueue<RemoteEvent> replies = new LinkedBlockingQueue<>();
			session.addPropListener(e -> {
				if (e instanceof RemoteEvent)
					replies.add((RemoteEvent) e);
			});
			HostSessionProps channel = new HostSessionProps(Atom.SYSTEM);
			channel.addPropListener(e -> read(channel));
			session.addProp2(channel);

			session.doRemoteConnect();
			waitFor(() -> session.isConnected() && shows("SIGN ON"));
			assertEquals(0x01 | 0x04 | 0x08, session.getInt(Atom.VALUE));
			// Typed characters (message 1) and the Enter key (message 0, VK_ENTER) reach the host session
			SendTransaction chars = new SendTransaction();
			chars.appendByte(1);
			chars.appendString("ALICE");
			channel.add(chars);
			SendTransaction enter = new SendTransaction();
			enter.appendByte(0);
			enter.appendUShort(10);
			channel.add(enter);
			waitFor(() -> shows("Signed on as . . : ALICE"));

			session.doRemoteCapture();
			RemoteEvent reply = replies.poll(5, TimeUnit.SECONDS);
			assertEquals(5, reply.getLocalID());
			Path file = Files.createTempFile("capture", ".ee");
			Files.write(file, reply.getParameters().getProp(Atom.VALUE, ByteArrayProp.class).getByteArray());
			EEScreen capture = new EEScreen(file.toString());
			Files.delete(file);
			assertEquals(80, capture.getWidth());
			assertTrue(capture.is3270() && capture.getFields().length > 0);
			// 20 * 80 + 15 = 1615, the cell at row 20, column 15 when rows of 80 cells are counted
			// from 0.
			assertTrue(Arrays.stream(capture.getFields()).anyMatch(f -> f.position == 20 * 80 + 15));

			// Disconnect reaches the session; the monitor's node shows the new state
			session.doRemoteDisconnect();
			waitFor(() -> !session.isConnected());
			assertEquals("s1  disconnected", session.getDesigner().getCNStyledText(0).getString());
		} finally {
			// The try-with-resources has already closed the host socket when stop runs, and stop
			// runs even after a failed assertion.
			server.stop();
		}
	}
}
