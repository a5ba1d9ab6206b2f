/*
 * Drives a HostSession against a host listening on a free local port. The tests sign on as a 3270
 * and a 5250 terminal, type into fields, check automatic reconnection, and feed hand-built data
 * streams straight to the peer to check the screen they build and the bytes of the read answers.
 * connect sets up the host, worker and session and waits for the sign-on screen. Owner counts
 * callbacks into volatile fields that waitFor polls, and stop tears everything down after each
 * test.
 */
package com.galvedor.term;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.util.HexFormat;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.galvedor.SessionInfo;
import com.galvedor.Worker;
import com.galvedor.prop.Atom;
import com.galvedor.term.prop.TerminalProps;

import host.StandInHost;

class HostSessionTest implements TerminalKeys {
	private ServerSocket host;
	private Worker worker;
	private HostSession session;
	/**
	 * Written from Owner callbacks and read by the test thread inside waitFor, hence volatile.
	 */
	private volatile int fieldEvents, endEvents, connects, disconnects;

	@AfterEach
	void stop() throws Exception {
		// Each field is checked for null because connect may have failed before setting it.
		if (session != null)
			session.disconnect();
		if (host != null)
			host.close();
		if (worker != null)
			worker.shutdown();
	}

	/** A session connected to the stand-in host, showing its sign-on screen. */
	private HostSession connect(TerminalProps.Type type) throws Exception {
		return connect(type, false);
	}

	private HostSession connect(TerminalProps.Type type, boolean autoReconnect) throws Exception {
		// Port 0 lets the host pick a free port, which the props then take from getLocalPort.
		host = StandInHost.start(0);
		worker = new Worker("HostSessionTest");
		TerminalProps props = new TerminalProps(Atom.get("test"));
		props.setTerminalType(type);
		props.setHost("localhost");
		props.setPort(host.getLocalPort());
		props.setHostCodepage("Cp037 ");
		props.setAutoReconnect(autoReconnect);
		// A short interval and only two attempts keep the reconnect test quick.
		props.setAutoReconnectInterval(100);
		props.setAutoReconnectAttempts(2);
		session = new HostSession("test", props, new Owner());
		session.connect();
		assertTrue(session.isConnecting() || session.isConnected());
		// connect may return before the screen arrives, so the test waits for the sign-on text and
		// an unlocked keyboard.
		waitFor(() -> screenText().contains("SIGN ON") && session.isKeyboardInputAllowed());
		return session;
	}

	private String screenText() {
		HostScreen s = session.getScreen();
		// Reads every cell as one string of width times height characters. false keeps the text of
		// hidden fields in the result.
		return s.getStringAbsolute(0, 0, s.getWidth() * s.getHeight(), false);
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Checks up to 100 times at 50 ms intervals, about five seconds, then asserts once more so
		// that a timeout fails the test.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	@Test
	void signsOnToA3270HostAndSubmitsTheTypedFields() throws Exception {
		connect(TerminalProps.Type.T3270);
		HostScreen screen = session.getScreen();
		HostField user = screen.getFieldAbsolute(28, 6), password = screen.getFieldAbsolute(28, 7);
		// Row 6, column 28 of an 80-column screen is offset 6*80+28 = 508.
		assertEquals(6 * 80 + 28, user.position);
		assertEquals(10, user.length);
		assertFalse(user.isProtected);
		assertTrue(password.isHidden);
		assertTrue(screen.getFieldAbsolute(10, 6).isProtected);
		assertEquals(28, session.getCursor().x);
		assertEquals(6, session.getCursor().y);
		// endEvents counts calls that end data stream processing with bit 2 set in the event mask.
		assertTrue(fieldEvents > 0 && endEvents > 0);

		session.sendCharacterString("alice");
		// The right tab moves the cursor from the user field to the password field.
		session.sendKey(KEY_RIGHT_TAB, false);
		session.sendCharacterString("pw");
		session.sendKey(KEY_ENTER, false);
		waitFor(() -> screenText().contains("Signed on as . . : alice") && session.isKeyboardInputAllowed());
		// Two characters is the length of the typed password "pw".
		assertTrue(screenText().contains("(2 characters)"));
	}

	@Test
	void reconnectsAutomaticallyWhenTheConnectionDrops() throws Exception {
		connect(TerminalProps.Type.T3270, true);
		session.sendCharacterString("carol");
		session.getPeer().close(); // as if the host dropped the connection
		// the new connection's sign-on screen no longer holds the typed text
		waitFor(() -> connects == 2 && screenText().contains("SIGN ON") && !screenText().contains("carol"));
		// One disconnect and two connects show that the drop was followed by exactly one
		// reconnect.
		assertEquals(1, disconnects);
		assertTrue(session.isConnected());

		session.disconnect();
		assertTrue(session.isDisconnected());
		assertNull(session.getLastError(false), "a dropped connection is a normal close");
	}

	@Test
	void signsOnToA5250Host() throws Exception {
		connect(TerminalProps.Type.T5250);
		HostField user = session.getScreen().getFieldAbsolute(28, 6);
		assertEquals(10, user.length);
		assertEquals(1, user.type);
		session.sendCharacterString("bob");
		session.sendKey(KEY_ENTER, false);
		waitFor(() -> screenText().contains("Signed on as . . : bob"));
	}

	@Test
	void eraseWriteOrdersAndReadModifiedAfterTyping() throws Exception {
		connect(TerminalProps.Type.T3270);
		HostSession3270 peer = (HostSession3270) session.getPeer();
		// Erase/Write, WCC restore; SBA(0) SF(protected) "AB"; SBA(10) SF(unprotected numeric) IC; SBA(15) SF(protected)
		session.beginUpdate(true);
		// The stream bypasses the socket and goes straight to the peer's parser, bracketed by
		// beginUpdate and endUpdate.
		peer.process(HexFormat.of().parseHex("f5c2" + "114040" + "1d60" + "c1c2" + "11404a" + "1d50" + "13" + "11404f" + "1d60"));
		session.endUpdate();
		HostScreen screen = session.getScreen();
		// The field attribute takes position 0, so the text starts at column 1.
		assertEquals("AB", screen.getStringAbsolute(1, 0, 2, false));
		HostField number = screen.getFieldAbsolute(11, 0);
		assertEquals(11, number.position);
		// The field starts after its attribute at 10 and ends before the next attribute at 15, so
		// it spans 15 - 11 = 4 cells.
		assertEquals(4, number.length);
		assertEquals(6, number.type);
		assertEquals(11, screen.getCursorOffset());

		session.sendCharacterString("x");
		assertEquals(11, screen.getCursorOffset(), "a numeric field refuses letters");
		session.sendCharacterString("42");
		session.sendKey(KEY_ERASE_EOF, false);
		// AID Enter, cursor 13, SBA 11, "42" (the nulls left by Erase EOF are not sent)
		ByteArrayOutputStream answer = peer.readModified(0x7D, false);
		assertEquals("7d404d11404bf4f2", HexFormat.of().formatHex(answer.toByteArray()));
		assertEquals("6d", HexFormat.of().formatHex(peer.readModified(0x6D, false).toByteArray()), "Clear is a short read");
	}

	@Test
	void writeToDisplayAndReadMdtFieldsAfterTyping() throws Exception {
		connect(TerminalProps.Type.T5250);
		HostSession5250 peer = (HostSession5250) session.getPeer();
		// GDS header; Clear Unit; WTD CC2 unlock: SBA(1,1) "HI", SBA(2,10) SF(FFW signed numeric, attr underline, length 5), IC(2,10); Read MDT Fields
		String data = "0440" + "04110008" + "110101c8c9" + "11020a" + "1d4700" + "24" + "0005" + "13020b" + "04520000";
		// The length prefix counts the whole record. data.length()/2 turns hex digits into bytes,
		// and 10 covers the two length bytes plus the eight header bytes that follow them.
		String record = String.format("%04x", data.length() / 2 + 10) + "12a0000004000003" + data;
		session.beginUpdate(true);
		peer.process(HexFormat.of().parseHex(record));
		session.endUpdate();
		HostScreen screen = session.getScreen();
		assertEquals("HI", screen.getStringAbsolute(0, 0, 2, false));
		HostField amount = screen.getFieldAbsolute(10, 1);
		assertEquals(5, amount.type);
		assertEquals(5, amount.length);
		// Row 1, column 10 with 80 columns gives offset 1*80+10 = 90.
		assertEquals(90, screen.getCursorOffset());

		session.sendCharacterString("12");
		session.sendKey(KEY_FIELD_MINUS, false);
		// The two digits are right-adjusted with leading zeros, and the minus sign fills the last
		// of the five cells.
		assertEquals("0012-", screen.getStringAbsolute(10, 1, 5, false));
		// header, cursor row 2 column 11 (field exit wrapped to the only input field), AID Enter,
		// SBA row 2 column 11, the digits with the sign in the zone of the last one
		String answer = HexFormat.of().formatHex(peer.response(0xF1).toByteArray());
		// The length 0x0014 = 20 is the 10 header bytes plus 3 cursor and AID bytes, 3 address
		// bytes and 4 data bytes.
		assertEquals("001412a0000004000003" + "020bf1" + "11020b" + "f0f0f1d2", answer);
	}

	/**
	 * Session owner for these tests. It counts connect changes, field changes and the ends of data
	 * stream processing, supplies the test's worker, and allows every connect, suspend, resume and
	 * disconnect request.
	 */
	private class Owner implements HostSessionOwner {
		public void onScreenChange(HostSessionPeer peer, int start, int end) {
		}

		public void onScreenSizeChange(HostSessionPeer peer, int width, int height) {
		}

		public void onCursorPositionChange(HostSessionPeer peer, int x, int y) {
		}

		public void onConnectChange(HostSessionPeer peer, boolean connected) {
			if (connected)
				connects++;
			else
				disconnects++;
		}

		public void onStateChange(HostSessionPeer peer) {
		}

		public void onFieldChange(HostSessionPeer peer) {
			fieldEvents++;
		}

		public void onHostDataStreamProcessing(HostSessionPeer peer, boolean started, int events) {
			if (!started && (events & 2) != 0)
				endEvents++;
		}

		public void onSessionFailure(HostSessionPeer peer, Throwable error) {
		}

		public void soundAlarm(HostSessionPeer peer) {
		}

		public int onHostDataStreamProcessing(HostSessionPeer peer, boolean started) {
			return 0;
		}

		public Worker getWorker() {
			return worker;
		}

		public SessionInfo getSessionInfo() {
			return new SessionInfo(SessionInfo.getNextID(), null, null);
		}

		public boolean printSession(HostSessionPeer peer) {
			return true;
		}

		public void onHostPrintPage(HostSessionPeer peer) {
		}

		public boolean isConnectEnabled() {
			return true;
		}

		public boolean isSuspendEnabled() {
			return true;
		}

		public boolean isResumeEnabled() {
			return true;
		}

		public boolean isDisconnectEnabled() {
			return true;
		}
	}
}
