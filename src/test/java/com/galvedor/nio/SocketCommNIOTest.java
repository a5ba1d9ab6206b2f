/*
 * Opens a SocketCommNIO connection to a local port with nothing listening and checks that the
 * listener sees an error followed by a close, with no connected event. Binding a ServerSocket to
 * port 0 and closing it at once yields a free port, so the connection attempt is refused.
 */
package com.galvedor.nio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.galvedor.Worker;

class SocketCommNIOTest {
	@Test
	void refusedConnectionReportsErrorThenCloseAtOnce() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// Callbacks add to this thread-safe queue, and the test polls it with a two-second limit
		// per event, so a missing event fails the test instead of hanging it.
		BlockingQueue<String> events = new LinkedBlockingQueue<>();
		Worker worker = new Worker("SocketCommNIOTest");
		SocketCommNIO comm = new SocketCommNIO("localhost", port, null, worker, new SocketCommListener() {
			public void onCommOpen(SocketCommNIO c) {
			}

			public void onCommState(SocketCommNIO c) {
			}

			public void onCommConnected(SocketCommNIO c) {
				events.add("connected");
			}

			public void onCommData(SocketCommNIO c, ByteBuffer buffer) {
			}

			public void onCommError(SocketCommNIO c, IOException e) {
				events.add("error");
			}

			public void onCommTimeout(SocketCommNIO c, boolean closed) {
				events.add("timeout");
			}

			public void onCommClosed(SocketCommNIO c) {
				events.add("closed");
			}
		}, false, null);
		comm.open();
		assertEquals("error", events.poll(2, TimeUnit.SECONDS));
		assertEquals("closed", events.poll(2, TimeUnit.SECONDS));
		assertTrue(comm.isClosed());
		worker.shutdown();
	}
}
