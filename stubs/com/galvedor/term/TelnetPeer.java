// Replacement of the missing runtime library's telnet host-session peer: the TelnetComm connection and EBCDIC code page shared by 3270 and 5250.
package com.galvedor.term;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.Arrays;

import javax.net.ssl.SSLEngine;

import com.galvedor.ILog;
import com.galvedor.nio.SocketCommNIO;
import com.galvedor.term.comm.TelnetComm;
import com.galvedor.term.comm.TelnetCommListener;
import com.galvedor.term.prop.TerminalProps;

abstract class TelnetPeer extends HostSessionPeer implements TelnetCommListener {
	private final boolean is3270;
	private final char[] toChar = new char[256];
	private final byte[] toHost = new byte[65536];
	// Host records received while the session is suspended
	private final ArrayDeque<byte[]> held = new ArrayDeque<>();
	private volatile TelnetComm comm;
	private IOException error;

	TelnetPeer(HostSession session, boolean is3270) {
		super(session);
		this.is3270 = is3270;
		String cp = session.getProps().getHostCodepage();
		cp = cp == null || cp.isBlank() ? "Cp037" : cp.trim();
		if (cp.matches("\\d+"))
			cp = "Cp" + "00".substring(Math.min(2, cp.length() - 1)) + cp;
		Charset charset = Charset.isSupported(cp) ? Charset.forName(cp) : Charset.forName("Cp037");
		Arrays.fill(toHost, (byte) 0x40);
		for (int b = 255; b >= 0; b--) {
			char c = new String(new byte[] { (byte) b }, charset).charAt(0);
			toChar[b] = b == 0 ? 0 : b < 0x40 ? ' ' : c;
			toHost[c] = (byte) b;
		}
		toChar[0x1C] = '*';
		toChar[0x1E] = ';';
	}

	char toChar(int b) {
		return toChar[b & 0xFF];
	}

	byte toHost(char c) {
		return toHost[c];
	}

	@Override
	public SocketCommNIO getComm() {
		TelnetComm c = comm;
		return c != null ? c.getSocketCommNIO() : null;
	}

	@Override
	protected void open() throws IOException {
		TerminalProps props = session.getProps();
		SSLEngine ssl = null;
		if (props.isSecure())
			try {
				ssl = props.getSecureProps().createClientSSLEngine(props.getHost());
			}
			catch (Exception e) {
				throw new IOException("TLS initialization failed: " + e.getMessage(), e);
			}
		error = null;
		held.clear();
		comm = new TelnetComm(session.getOwner().getSessionInfo(), props, is3270, session.getOwner().getWorker(), this, ssl);
		try {
			comm.open();
		}
		catch (IOException e) {
			comm = null; // failure reported by the caller, not by late callbacks
			throw e;
		}
	}

	@Override
	protected void close() {
		TelnetComm c = comm;
		if (c != null)
			c.close();
	}

	/** Sends one record to the host. */
	void send(byte[] data, int length) throws IOException {
		TelnetComm c = comm;
		if (c == null || c.isClosed())
			throw new EOFException("Not connected");
		c.send(data, 0, length);
	}

	/** Applies one inbound record to the screen. */
	abstract void process(byte[] record) throws IOException;

	private void apply(byte[] record) {
		session.beginUpdate(true);
		try {
			process(record);
		}
		catch (IOException e) {
			session.peerClosed(e);
		}
		catch (RuntimeException e) {
			ILog.WARNING(getClass(), "Malformed host data stream: " + e);
		}
		finally {
			session.endUpdate();
		}
	}

	@Override
	protected void resume() {
		for (;;) {
			byte[] record;
			synchronized (held) {
				if ((record = held.poll()) == null)
					return;
			}
			apply(record);
		}
	}

	@Override
	public void processInboundDataStream(TelnetComm sender, byte[] data, int length, int dataType) {
		if (sender != comm || dataType != 0)
			return;
		byte[] record = Arrays.copyOf(data, length);
		synchronized (held) {
			if (session.isSuspended() || !held.isEmpty()) {
				held.add(record);
				return;
			}
		}
		apply(record);
	}

	@Override
	public void hostAcceptedDataStream(TelnetComm sender, String deviceName) {
		if (sender == comm)
			session.peerConnected(sender.getSocketCommNIO().isSecure(), deviceName);
	}

	@Override
	public void onCommError(TelnetComm sender, IOException e) {
		if (sender == comm)
			error = e;
	}

	@Override
	public void onCommClosed(TelnetComm sender) {
		if (sender == comm)
			session.peerClosed(error != null ? error : new EOFException("Connection closed by the host"));
	}

	@Override
	public void onCommOpen(TelnetComm sender) {
	}

	@Override
	public void onCommState(SocketCommNIO c) {
	}

	@Override
	public void onCommConnected(TelnetComm sender) {
	}

	@Override
	public void processInboundSCSDataStream(TelnetComm sender, byte[] data, int length) {
	}

	@Override
	public void processInboundSSCPLUDataStream(TelnetComm sender, byte[] data, int offset, int length) {
	}

	@Override
	public void processPrintEOJ(TelnetComm sender) {
	}
}
