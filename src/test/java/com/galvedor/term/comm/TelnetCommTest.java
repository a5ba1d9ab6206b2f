/*
 * Opens TelnetComm connections to a host listening on a free local port. The tests check TN3270
 * and TN3270E negotiation of the device name, the records delivered for a 3270 and a 5250 session,
 * and the TN3270E framing of outbound data. The listener turns callbacks into queue entries:
 * strings for acceptance, errors and closing, and byte arrays for data records. next takes these
 * entries one at a time, in order.
 */
package com.galvedor.term.comm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.galvedor.SessionInfo;
import com.galvedor.Worker;
import com.galvedor.nio.SocketCommNIO;
import com.galvedor.term.prop.TerminalProps;

import host.StandInHost;

class TelnetCommTest {
	/**
	 * Charset used to encode the typed text and to decode the host's screen record.
	 */
	private static final Charset EBCDIC = Charset.forName("Cp037");
	private ServerSocket host;
	private Worker worker;
	private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

	private final TelnetCommListener listener = new TelnetCommListener() {
		public void hostAcceptedDataStream(TelnetComm sender, String deviceName) {
			events.add("accepted " + deviceName);
		}

		public void processInboundDataStream(TelnetComm sender, byte[] data, int length, int dataType) {
			// A copy is queued, so the bytes the test reads are the ones delivered in this call.
			events.add(data.clone());
		}

		public void onCommError(TelnetComm sender, IOException error) {
			events.add("error " + error.getMessage());
		}

		public void onCommClosed(TelnetComm sender) {
			events.add("closed");
		}

		public void onCommOpen(TelnetComm sender) {
		}

		public void onCommState(SocketCommNIO comm) {
		}

		public void onCommConnected(TelnetComm sender) {
		}

		public void processInboundSCSDataStream(TelnetComm sender, byte[] data, int length) {
		}

		public void processInboundSSCPLUDataStream(TelnetComm sender, byte[] data, int offset, int length) {
		}

		public void processPrintEOJ(TelnetComm sender) {
		}
	};

	@BeforeEach
	void start() throws IOException {
		host = StandInHost.start(0);
		worker = new Worker("TelnetCommTest");
	}

	@AfterEach
	void stop() throws IOException {
		host.close();
		worker.shutdown();
	}

	private Object next() throws InterruptedException {
		Object e = events.poll(10, TimeUnit.SECONDS);
		// A null from the ten-second poll means no callback arrived, which fails the test here.
		assertNotNull(e, "no callback");
		return e;
	}

	/**
	 * is3270 picks 3270 or 5250 handling, tn3270e switches the TN3270E option, and model becomes
	 * the only terminal type in the props.
	 */
	private TelnetComm open(boolean is3270, boolean tn3270e, String model) throws IOException {
		TerminalProps props = new TerminalProps();
		props.setHost("localhost");
		props.setPort(host.getLocalPort());
		props.setDoTN3270E(tn3270e);
		props.setTerminalTypes(new String[] { model });
		TelnetComm comm = new TelnetComm(new SessionInfo(new InetSocketAddress("localhost", host.getLocalPort())), props, is3270, worker, listener, null);
		comm.open();
		return comm;
	}

	@Test
	void tn3270NegotiatesTheModelAndDeliversRecords() throws Exception {
		TelnetComm comm = open(true, false, "3278-2");
		assertEquals("accepted 3278-2", next());
		assertEquals((byte) 0xF5, ((byte[]) next())[0]); // Erase/Write
		comm.close();
		// Closing from the client side still reports closed through the listener.
		assertEquals("closed", next());
		assertTrue(comm.isClosed());
	}

	@Test
	void tn3270eStripsAndAddsTheHeaderAndDoublesIAC() throws Exception {
		TelnetComm comm = open(true, true, "3279-2");
		assertEquals("accepted 3279-2", next());
		assertEquals((byte) 0xF5, ((byte[]) next())[0]);
		// Enter with user (row 6, column 28) and a password (row 7) holding an 0xFF byte, 14-bit addresses
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		// In 14-bit form the addresses are plain binary: 0x01FC = 508 = 6*80+28, and 0x024C = 588
		// = 7*80+28.
		in.writeBytes(new byte[] { 0x7D, 0x01, (byte) 0xFC, 0x11, 0x01, (byte) 0xFC });
		in.writeBytes("ALICE".getBytes(EBCDIC));
		in.writeBytes(new byte[] { 0x11, 0x02, 0x4C, (byte) 0xC1, (byte) 0xFF, (byte) 0xC2 });
		comm.send(in.toByteArray(), 0, in.size());
		String screen = new String((byte[]) next(), EBCDIC);
		assertTrue(screen.contains("Signed on as . . : ALICE"), screen);
		// The password bytes are C1, FF and C2, so the host's count of 3 characters shows that the
		// 0xFF arrived as a single byte.
		assertTrue(screen.contains("(3 characters)"), screen);
		// The host's answer names TN3270E, which shows that option was in use.
		assertTrue(screen.contains("TN3270E"), screen);
		comm.close();
	}

	@Test
	void tn5250NegotiatesByTerminalTypeAndDeliversWholeRecords() throws Exception {
		TelnetComm comm = open(false, true, "3477-FC");
		assertEquals("accepted 3477-FC", next());
		byte[] record = (byte[]) next();
		// Bytes 2 and 3 are read as a big-endian 16-bit value.
		assertEquals(0x12A0, (record[2] & 0xFF) << 8 | record[3] & 0xFF); // GDS header kept for the 5250 peer
		comm.close();
	}
}
