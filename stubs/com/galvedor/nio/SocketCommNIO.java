// Replacement of the missing runtime library's SocketCommNIO: non-blocking TCP client served by a Worker's selector,
// TLS through an SSLEngine when one is given (or later through startTLS). Callbacks come on the Worker thread.
package com.galvedor.nio;

import com.galvedor.Worker;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayDeque;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;

public class SocketCommNIO {
	private static final int CONNECT_TIMEOUT = 20000;
	private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

	public int port;
	/** getRemoteHost gives the peer's host name (reverse lookup) instead of its address text. */
	public boolean doResolveHostNames;
	private final String host;
	private final Worker worker;
	private final SocketCommListener listener;
	private final SocketChannel channel;
	private InetSocketAddress address;
	private SelectionKey key;
	private volatile boolean closed;
	private boolean connected, reported, handshaken, pumping;
	private SSLEngine ssl;
	private ByteBuffer netIn = ByteBuffer.allocate(16384), netOut, appIn;
	private final ArrayDeque<ByteBuffer> out = new ArrayDeque<>();
	private int idleTimeout;
	private long lastRead;

	public SocketCommNIO(String host, int port, SocketAddress bindAddress, Worker worker, SocketCommListener listener, boolean doResolveHostNames, SSLEngine ssl) throws IOException {
		this.host = host;
		this.port = port;
		this.worker = worker;
		this.listener = listener;
		this.doResolveHostNames = doResolveHostNames;
		this.ssl = ssl;
		address = InetSocketAddress.createUnresolved(host, port);
		channel = SocketChannel.open();
		channel.configureBlocking(false);
		if (bindAddress != null)
			channel.bind(bindAddress);
	}

	/** Resolves the host (on the caller's thread) and starts connecting; the outcome comes through the listener. */
	public void open() throws IOException {
		address = new InetSocketAddress(host, port);
		if (address.isUnresolved())
			throw new UnknownHostException(host);
		worker.execute(() -> {
			if (closed)
				return;
			listener.onCommOpen(this);
			try {
				key = worker.register(channel, 0, this::onSelect);
				if (channel.connect(address))
					connected();
				else
					key.interestOps(SelectionKey.OP_CONNECT);
			} catch (IOException e) {
				fail(e);
			}
		});
		worker.schedule(() -> {
			if (!connected && !closed) {
				listener.onCommTimeout(this, true);
				close(true);
			}
		}, CONNECT_TIMEOUT);
	}

	/** Queues data for sending; may be called from any thread. */
	public void send(byte[] data, int off, int len) throws IOException {
		if (closed)
			throw new IOException("Connection closed");
		ByteBuffer b = ByteBuffer.allocate(len).put(data, off, len).flip();
		worker.execute(() -> {
			out.add(b);
			if (connected)
				try {
					flush();
				} catch (IOException e) {
					fail(e);
				}
		});
	}

	/** Starts TLS on the open connection (STARTTLS); call on the Worker thread. */
	public void startTLS(SSLEngine engine) throws IOException {
		ssl = engine;
		ssl.setUseClientMode(true);
		netIn = ByteBuffer.allocate(ssl.getSession().getPacketBufferSize());
		netOut = ByteBuffer.allocate(ssl.getSession().getPacketBufferSize());
		appIn = ByteBuffer.allocate(ssl.getSession().getApplicationBufferSize());
		ssl.beginHandshake();
		pump();
	}

	/** Reports onCommTimeout(this, false) whenever nothing was received for millis. */
	public void setTimeout(int millis) {
		idleTimeout = millis;
		if (millis > 0)
			worker.schedule(this::checkIdle, millis);
	}

	/** Closes the connection; with notify the listener gets onCommClosed. Threads waiting on this object are woken. */
	public void close(boolean notify) {
		synchronized (this) {
			if (closed)
				return;
			closed = true;
			notifyAll();
		}
		worker.execute(() -> {
			try {
				channel.close();
			} catch (IOException e) {
			}
			if (notify)
				listener.onCommClosed(this);
		});
	}

	public boolean isClosed() {
		return closed;
	}

	public boolean isSecure() {
		return ssl != null;
	}

	public SocketAddress getSocketAddress() {
		return address;
	}

	public String getRemoteHost() {
		return doResolveHostNames ? address.getHostName() : address.getHostString();
	}

	private void onSelect(SelectionKey k) {
		try {
			if (k.isConnectable() && channel.finishConnect())
				connected();
			if (k.isValid() && k.isReadable())
				read();
			if (k.isValid() && k.isWritable())
				flush();
		} catch (IOException e) {
			fail(e);
		}
	}

	private void connected() throws IOException {
		connected = true;
		lastRead = System.currentTimeMillis();
		key.interestOps(SelectionKey.OP_READ);
		listener.onCommState(this);
		if (ssl != null) {
			startTLS(ssl);
		} else {
			reported = true;
			listener.onCommConnected(this);
			flush();
		}
	}

	private void read() throws IOException {
		ByteBuffer b = netIn;
		if (channel.read(b) < 0) {
			close(true);
			return;
		}
		lastRead = System.currentTimeMillis();
		if (ssl != null) {
			pump();
		} else {
			b.flip();
			listener.onCommData(this, b);
			b.clear();
		}
	}

	private void flush() throws IOException {
		if (ssl != null) {
			pump();
			return;
		}
		while (!out.isEmpty() && !closed) {
			channel.write(out.peek());
			if (out.peek().hasRemaining())
				break;
			out.poll();
		}
		if (key.isValid())
			key.interestOps(out.isEmpty() ? SelectionKey.OP_READ : SelectionKey.OP_READ | SelectionKey.OP_WRITE);
	}

	/** Drives the TLS engine as far as the data at hand allows: handshake, decrypting netIn, encrypting the queue. */
	private void pump() throws IOException {
		if (pumping)
			return;
		pumping = true;
		try {
			pumpTLS();
		} finally {
			pumping = false;
		}
	}

	private void pumpTLS() throws IOException {
		for (boolean progress = true; progress && !closed;) {
			progress = false;
			HandshakeStatus hs = ssl.getHandshakeStatus();
			if (hs == HandshakeStatus.NEED_TASK) {
				for (Runnable t; (t = ssl.getDelegatedTask()) != null;)
					t.run();
				progress = true;
			} else if (hs == HandshakeStatus.NEED_WRAP || hs == HandshakeStatus.NOT_HANDSHAKING && !out.isEmpty()) {
				ByteBuffer src = hs == HandshakeStatus.NEED_WRAP ? EMPTY : out.peek();
				SSLEngineResult r = ssl.wrap(src, netOut);
				if (!src.hasRemaining() && src != EMPTY)
					out.poll();
				if (r.getStatus() == Status.CLOSED) {
					close(true);
					return;
				}
				progress = r.getStatus() == Status.OK || write();
			} else if (netIn.position() > 0) {
				netIn.flip();
				SSLEngineResult r = ssl.unwrap(netIn, appIn);
				netIn.compact();
				if (r.getStatus() == Status.CLOSED) {
					close(true);
					return;
				}
				if (appIn.position() > 0) {
					appIn.flip();
					listener.onCommData(this, appIn);
					appIn.clear();
				}
				progress = r.getStatus() != Status.BUFFER_UNDERFLOW || handshaken && !out.isEmpty();
			}
			if (!handshaken && ssl.getHandshakeStatus() == HandshakeStatus.NOT_HANDSHAKING) {
				handshaken = progress = true;
				if (reported) {
					listener.onCommState(this);
				} else {
					reported = true;
					listener.onCommConnected(this);
				}
			}
		}
		if (!closed)
			write();
	}

	/** Writes the encrypted output; false when the socket could not take it all (OP_WRITE then resumes). */
	private boolean write() throws IOException {
		netOut.flip();
		channel.write(netOut);
		boolean done = !netOut.hasRemaining();
		netOut.compact();
		key.interestOps(done ? SelectionKey.OP_READ : SelectionKey.OP_READ | SelectionKey.OP_WRITE);
		return done;
	}

	private void checkIdle() {
		if (closed || idleTimeout <= 0)
			return;
		long idle = System.currentTimeMillis() - lastRead;
		if (idle >= idleTimeout) {
			lastRead += idle;
			idle = 0;
			listener.onCommTimeout(this, false);
		}
		worker.schedule(this::checkIdle, idleTimeout - idle);
	}

	private void fail(IOException e) {
		if (closed)
			return;
		listener.onCommError(this, e);
		close(true);
	}
}
