// Replacement of the missing runtime library's TelnetComm: telnet client for TN3270, TN3270E (RFC 2355) and TN5250
// (RFC 1205/2877) over a SocketCommNIO: option negotiation, records ended by IAC EOR, keep-alive, STARTTLS upgrade.
package com.galvedor.term.comm;

import com.galvedor.SessionInfo;
import com.galvedor.Worker;
import com.galvedor.nio.SocketCommListener;
import com.galvedor.nio.SocketCommNIO;
import com.galvedor.prop.PropException;
import com.galvedor.term.prop.TerminalProps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.net.ssl.SSLEngine;

public class TelnetComm implements SocketCommListener {
	private static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250, NOP = 241, SE = 240, EOR = 239;
	private static final int BINARY = 0, TIMING_MARK = 6, TTYPE = 24, EOR_OPT = 25, TN3270E = 40, START_TLS = 46;
	// TN3270E sub-negotiation codes (RFC 2355); TTYPE and START_TLS use IS = 0, SEND / FOLLOWS = 1
	private static final int DEVICE_TYPE = 2, FUNCTIONS = 3, IS = 4, REJECT = 6, REQUEST = 7, SEND = 8;

	private final SessionInfo sessionInfo;
	private final TerminalProps props;
	private final boolean is3270;
	private final TelnetCommListener listener;
	private final SocketCommNIO comm;
	private final String[] models;
	private int nextModel;
	private String deviceName;
	private final boolean[] local = new boolean[256], remote = new boolean[256];
	private boolean tn3270e, accepted, tmPending;
	private int seq;
	// inbound parser: 0 data, 1 after IAC, 2 option of a WILL/WONT/DO/DONT, 3 sub-negotiation, 4 IAC inside it
	private int state, command;
	private final ByteArrayOutputStream record = new ByteArrayOutputStream(), sub = new ByteArrayOutputStream();

	public TelnetComm(SessionInfo sessionInfo, TerminalProps props, boolean is3270, Worker worker, TelnetCommListener listener, SSLEngine ssl) throws IOException {
		this.sessionInfo = sessionInfo;
		this.props = props;
		this.is3270 = is3270;
		this.listener = listener;
		String[] types = props.getTerminalTypes();
		models = types != null && types.length > 0 ? types : new String[] { is3270 ? "3278-2" : "3179-2" };
		comm = new SocketCommNIO(props.getHost(), props.getPort(), null, worker, this, false, ssl);
	}

	public SocketCommNIO getSocketCommNIO() {
		return comm;
	}

	public void open() throws IOException {
		comm.open();
	}

	public void close() {
		comm.close(true);
		synchronized (this) {
			notifyAll();
		}
	}

	public boolean isClosed() {
		return comm.isClosed();
	}

	/** Sends one record: TN3270E header when negotiated, IAC doubled, IAC EOR appended. */
	public synchronized void send(byte[] data, int off, int len) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream(len + 16);
		if (tn3270e)
			escape(o, new byte[] { 0, 0, 0, (byte) (seq >> 8), (byte) seq++ }, 0, 5);
		escape(o, data, off, len);
		o.write(IAC);
		o.write(EOR);
		comm.send(o.toByteArray(), 0, o.size());
	}

	private static void escape(ByteArrayOutputStream o, byte[] data, int off, int len) {
		for (int i = off; i < off + len; i++) {
			if (data[i] == (byte) IAC)
				o.write(IAC);
			o.write(data[i]);
		}
	}

	@Override
	public void onCommOpen(SocketCommNIO c) {
		listener.onCommOpen(this);
	}

	@Override
	public void onCommState(SocketCommNIO c) {
		listener.onCommState(c);
	}

	@Override
	public void onCommConnected(SocketCommNIO c) {
		sessionInfo.assignRemoteAddress(c.getSocketAddress(), c.getRemoteHost(), props.getHost(), c.port, c.isSecure());
		c.setTimeout(props.getKeepAliveTimeout());
		listener.onCommConnected(this);
	}

	@Override
	public void onCommData(SocketCommNIO c, ByteBuffer buf) {
		try {
			while (buf.hasRemaining() && !c.isClosed()) {
				int b = buf.get() & 0xFF;
				switch (state) {
				case 0:
					if (b == IAC)
						state = 1;
					else
						record.write(b);
					break;
				case 1:
					state = 0;
					if (b == IAC)
						record.write(b);
					else if (b == EOR)
						record();
					else if (b == SB) {
						sub.reset();
						state = 3;
					} else if (b >= WILL && b <= DONT) {
						command = b;
						state = 2;
					}
					break;
				case 2:
					state = 0;
					option(command, b);
					break;
				case 3:
					if (b == IAC)
						state = 4;
					else
						sub.write(b);
					break;
				default:
					state = 3;
					if (b == SE) {
						state = 0;
						subnegotiation(sub.toByteArray());
					} else
						sub.write(b);
				}
			}
		} catch (IOException e) {
			listener.onCommError(this, e);
			c.close(true);
		}
	}

	@Override
	public void onCommError(SocketCommNIO c, IOException e) {
		listener.onCommError(this, e);
	}

	@Override
	public void onCommTimeout(SocketCommNIO c, boolean closed) {
		try {
			if (closed || tmPending) {
				listener.onCommError(this, new SocketTimeoutException(closed ? "Connect timed out" : "Peer timeout: unresponsive"));
				c.close(true);
			} else if (props.useKeepAliveNOP()) {
				c.send(new byte[] { (byte) IAC, (byte) NOP }, 0, 2);
			} else {
				tmPending = true;
				c.send(new byte[] { (byte) IAC, (byte) DO, TIMING_MARK }, 0, 3);
			}
		} catch (IOException e) {
			listener.onCommError(this, e);
		}
	}

	@Override
	public void onCommClosed(SocketCommNIO c) {
		listener.onCommClosed(this);
		synchronized (this) {
			notifyAll();
		}
	}

	private void option(int cmd, int opt) throws IOException {
		if (opt == TIMING_MARK) {
			if (cmd == DO)
				reply(WILL, opt);
			tmPending = false;
			return;
		}
		switch (cmd) {
		case DO:
			boolean ok = opt == BINARY || opt == EOR_OPT || opt == TTYPE || opt == TN3270E && is3270 && props.doTN3270E() || opt == START_TLS && !comm.isSecure();
			if (!ok)
				reply(WONT, opt);
			else if (!local[opt]) {
				local[opt] = true;
				reply(WILL, opt);
			}
			break;
		case DONT:
			if (local[opt]) {
				local[opt] = false;
				reply(WONT, opt);
			}
			if (opt == TN3270E)
				tn3270e = false;
			break;
		case WILL:
			if (opt != BINARY && opt != EOR_OPT)
				reply(DONT, opt);
			else if (!remote[opt]) {
				remote[opt] = true;
				reply(DO, opt);
			}
			break;
		default:
			if (remote[opt]) {
				remote[opt] = false;
				reply(DONT, opt);
			}
		}
		if (!tn3270e && deviceName != null && local[BINARY] && remote[BINARY] && local[EOR_OPT] && remote[EOR_OPT])
			accepted();
	}

	private void subnegotiation(byte[] s) throws IOException {
		if (s.length < 2)
			return;
		if (s[0] == TTYPE && s[1] == 1) {
			// RFC 1091: each SEND gets the next type of the list, the last one repeats
			deviceName = models[Math.min(nextModel++, models.length - 1)];
			subnegotiation(TTYPE, new byte[] { 0 }, terminalType(deviceName));
		} else if (s[0] == START_TLS && s[1] == 1) {
			subnegotiation(START_TLS, new byte[] { 1 }, "");
			try {
				SSLEngine engine = props.createSecureProps().createClientSSLEngine(props.getHost());
				props.setSecure(true);
				Arrays.fill(local, false);
				Arrays.fill(remote, false);
				comm.startTLS(engine);
			} catch (GeneralSecurityException | PropException e) {
				throw new IOException("TLS upgrade failed: " + e.getMessage(), e);
			}
		} else if (s[0] == (byte) TN3270E && s.length > 2) {
			if (s[1] == SEND && s[2] == DEVICE_TYPE) {
				requestDeviceType();
			} else if (s[1] == DEVICE_TYPE && s[2] == IS) {
				// DEVICE-TYPE IS <type> [CONNECT <device name>]: the host took our type, functions come next (none requested)
				deviceName = models[nextModel - 1];
				subnegotiation(TN3270E, new byte[] { FUNCTIONS, REQUEST }, "");
			} else if (s[1] == DEVICE_TYPE && s[2] == REJECT) {
				if (nextModel < models.length) {
					requestDeviceType();
				} else {
					nextModel = 0;
					local[TN3270E] = false;
					reply(WONT, TN3270E);
				}
			} else if (s[1] == FUNCTIONS && s[2] == REQUEST) {
				// the host proposes functions: this client supports none of them
				subnegotiation(TN3270E, new byte[] { FUNCTIONS, s.length == 3 ? (byte) IS : (byte) REQUEST }, "");
			} else if (s[1] == FUNCTIONS && s[2] == IS) {
				tn3270e = true;
				accepted();
			}
		}
	}

	private void requestDeviceType() throws IOException {
		subnegotiation(TN3270E, new byte[] { DEVICE_TYPE, REQUEST }, terminalType(models[Math.min(nextModel++, models.length - 1)]));
	}

	/** Telnet terminal type of a model: "IBM-3278-2", colour 3279 models with extended attributes "IBM-3279-2-E". */
	private String terminalType(String model) {
		return "IBM-" + model + (is3270 && model.startsWith("3279") ? "-E" : "");
	}

	private void accepted() {
		if (accepted)
			return;
		accepted = true;
		listener.hostAcceptedDataStream(this, deviceName);
	}

	private void record() {
		byte[] d = record.toByteArray();
		record.reset();
		if (!tn3270e) {
			listener.processInboundDataStream(this, d, d.length, 0);
			return;
		}
		if (d.length < 5)
			return;
		byte[] data = Arrays.copyOfRange(d, 5, d.length);
		switch (d[0]) {
		case 0: // 3270-DATA
			listener.processInboundDataStream(this, data, data.length, 0);
			break;
		case 1: // SCS-DATA
			listener.processInboundSCSDataStream(this, data, data.length);
			break;
		case 7: // SSCP-LU-DATA
			listener.processInboundSSCPLUDataStream(this, d, 5, data.length);
			break;
		case 8: // PRINT-EOJ
			listener.processPrintEOJ(this);
		}
	}

	private void reply(int cmd, int opt) throws IOException {
		comm.send(new byte[] { (byte) IAC, (byte) cmd, (byte) opt }, 0, 3);
	}

	private void subnegotiation(int opt, byte[] head, String text) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(IAC);
		o.write(SB);
		o.write(opt);
		o.writeBytes(head);
		o.writeBytes(text.getBytes(StandardCharsets.US_ASCII));
		o.write(IAC);
		o.write(SE);
		comm.send(o.toByteArray(), 0, o.size());
	}
}
