// Stand-in for a real mainframe (TN3270/TN3270E) or IBM i (TN5250) host, which can't be had here: a small telnet server
// on a localhost port with a sign-on screen (user, hidden password) and a screen showing what was entered.
package host;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Usage: StandInHost --port N [--tls-port N --keystore FILE --storepass PASSWORD]. 3270 and 5250 clients share a port and
 * are told apart by the terminal type they send. Keys: Enter signs on / submits, Clear and PF3 return to the sign-on.
 */
public class StandInHost implements Runnable {
	private static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250, SE = 240, EOR = 239;
	private static final int BINARY = 0, TIMING_MARK = 6, TTYPE = 24, EOR_OPT = 25, TN3270E = 40;
	// TN3270E (RFC 2355)
	private static final int CONNECT = 1, DEVICE_TYPE = 2, FUNCTIONS = 3, IS = 4, REASON = 5, REJECT = 6, REQUEST = 7, SEND = 8;
	private static final int ENTER = 1, CLEAR = 2, PF3 = 3, WIDTH = 80;
	// text positions (row, column) of the input fields
	private static final int USER = 6 * WIDTH + 28, PASSWORD = 7 * WIDTH + 28, COMMAND = 20 * WIDTH + 15;
	private static final Charset EBCDIC = Charset.forName("Cp037");
	/** 3270 6-bit code table of buffer addresses and field attributes. */
	private static final int[] CODES = { 0x40, 0xC1, 0xC2, 0xC3, 0xC4, 0xC5, 0xC6, 0xC7, 0xC8, 0xC9, 0x4A, 0x4B, 0x4C, 0x4D, 0x4E, 0x4F, 0x50, 0xD1,
			0xD2, 0xD3, 0xD4, 0xD5, 0xD6, 0xD7, 0xD8, 0xD9, 0x5A, 0x5B, 0x5C, 0x5D, 0x5E, 0x5F, 0x60, 0x61, 0xE2, 0xE3, 0xE4, 0xE5, 0xE6, 0xE7, 0xE8,
			0xE9, 0x6A, 0x6B, 0x6C, 0x6D, 0x6E, 0x6F, 0xF0, 0xF1, 0xF2, 0xF3, 0xF4, 0xF5, 0xF6, 0xF7, 0xF8, 0xF9, 0x7A, 0x7B, 0x7C, 0x7D, 0x7E, 0x7F };
	private static final AtomicInteger sessions = new AtomicInteger();

	private final Socket socket;
	private OutputStream out;
	private boolean is3270, tn3270e, signedOn;
	private int confirmed, seq;
	private String terminal = "", user = "", password = "", command = "", message = "";
	private ByteArrayOutputStream screen;

	private StandInHost(Socket socket) {
		this.socket = socket;
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> opts = new HashMap<>();
		for (int i = 0; i + 1 < args.length; i += 2)
			opts.put(args[i], args[i + 1]);
		ServerSocket plain = start(Integer.parseInt(opts.getOrDefault("--port", "0")));
		System.out.println("Stand-in TN3270/TN5250 host on localhost:" + plain.getLocalPort());
		if (opts.containsKey("--tls-port")) {
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			char[] pass = opts.getOrDefault("--storepass", "").toCharArray();
			try (InputStream in = new FileInputStream(opts.get("--keystore"))) {
				ks.load(in, pass);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pass);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			ServerSocket tls = serve(ctx.getServerSocketFactory().createServerSocket(Integer.parseInt(opts.get("--tls-port")), 50, InetAddress.getLoopbackAddress()));
			System.out.println("Stand-in TN3270/TN5250 host (TLS) on localhost:" + tls.getLocalPort());
		}
		Thread.currentThread().join();
	}

	/** Serves on a localhost port (0: any free one, see getLocalPort); closing the socket stops it. */
	public static ServerSocket start(int port) throws IOException {
		return serve(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
	}

	/** Serves on the given (e.g. TLS) server socket. */
	public static ServerSocket serve(ServerSocket server) {
		daemon(() -> {
			try {
				for (;;)
					daemon(new StandInHost(server.accept()));
			} catch (IOException e) {
				// server socket closed
			}
		});
		return server;
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "StandInHost");
		t.setDaemon(true);
		t.start();
	}

	@Override
	public void run() {
		try (Socket s = socket) {
			InputStream in = s.getInputStream();
			out = s.getOutputStream();
			send(IAC, DO, TN3270E);
			ByteArrayOutputStream record = new ByteArrayOutputStream(), sub = new ByteArrayOutputStream();
			int state = 0, cmd = 0;
			for (int b; (b = in.read()) >= 0;) {
				if (state == 0) {
					if (b == IAC)
						state = 1;
					else
						record.write(b);
				} else if (state == 1) {
					state = 0;
					if (b == IAC) {
						record.write(b);
					} else if (b == EOR) {
						input(record.toByteArray());
						record.reset();
					} else if (b == SB) {
						sub.reset();
						state = 3;
					} else if (b >= WILL && b <= DONT) {
						cmd = b;
						state = 2;
					}
				} else if (state == 2) {
					state = 0;
					option(cmd, b);
				} else if (state == 3) {
					if (b == IAC)
						state = 4;
					else
						sub.write(b);
				} else {
					state = 3;
					if (b == SE) {
						state = 0;
						subnegotiation(sub.toByteArray());
					} else
						sub.write(b);
				}
			}
		} catch (IOException e) {
			// connection ended
		}
	}

	private void option(int cmd, int opt) throws IOException {
		if (opt == TN3270E && cmd == WILL) {
			sub(TN3270E, SEND, DEVICE_TYPE);
		} else if (opt == TN3270E && cmd == WONT) {
			send(IAC, DO, TTYPE);
		} else if (opt == TTYPE && cmd == WILL) {
			sub(TTYPE, 1);
		} else if ((opt == BINARY || opt == EOR_OPT) && (cmd == WILL || cmd == DO)) {
			confirmed |= (opt == BINARY ? 1 : 2) << (cmd == DO ? 2 : 0);
			if (confirmed == 15)
				show();
		} else if (opt == BINARY || opt == EOR_OPT || opt == TTYPE) {
			throw new IOException("client refuses telnet option " + opt);
		} else if (opt == TIMING_MARK && cmd == DO) {
			send(IAC, WILL, TIMING_MARK);
		} else if (cmd == DO) {
			send(IAC, WONT, opt);
		} else if (cmd == WILL) {
			send(IAC, DONT, opt);
		}
	}

	private void subnegotiation(byte[] s) throws IOException {
		if (s.length > 2 && s[0] == TTYPE && s[1] == 0) {
			terminal = new String(s, 2, s.length - 2, StandardCharsets.US_ASCII);
			is3270 = terminal.startsWith("IBM-327");
			send(IAC, DO, EOR_OPT, IAC, WILL, EOR_OPT, IAC, DO, BINARY, IAC, WILL, BINARY);
		} else if (s.length > 3 && s[0] == TN3270E && s[1] == DEVICE_TYPE && s[2] == REQUEST) {
			int end = 3;
			while (end < s.length && s[end] != CONNECT)
				end++;
			String type = new String(s, 3, end - 3, StandardCharsets.US_ASCII);
			if (type.startsWith("IBM-327")) {
				// A device name the client asks for after CONNECT is ignored, and a new LU name is
				// always given. A real TN3270E server connects the named device or rejects the
				// request.
				String lu = String.format("LU%04d", sessions.incrementAndGet());
				terminal = type + " (TN3270E " + lu + ")";
				sub(TN3270E, DEVICE_TYPE, IS, type, CONNECT, lu);
			} else {
				sub(TN3270E, DEVICE_TYPE, REJECT, REASON, 4); // INV-DEVICE-TYPE
			}
		} else if (s.length > 2 && s[0] == TN3270E && s[1] == FUNCTIONS) {
			// this host supports no TN3270E functions: a request for some is answered with an empty counter-request
			if (s[2] == REQUEST && s.length > 3) {
				sub(TN3270E, FUNCTIONS, REQUEST);
			} else {
				if (s[2] == REQUEST)
					sub(TN3270E, FUNCTIONS, IS);
				is3270 = tn3270e = true;
				show();
			}
		}
	}

	/** An inbound record: 3270 read-modified (AID, cursor, SBA + data per modified field) or 5250 input (row, column, AID, SBA + data). */
	private void input(byte[] r) throws IOException {
		Map<Integer, String> fields = new HashMap<>();
		int i = tn3270e ? 5 : 0, aid;
		if (r.length <= i)
			return;
		if (is3270) {
			aid = r[i] & 0xFF;
			i += 3;
		} else {
			i = 6 + (r[6] & 0xFF);
			// A real IBM i answers Attention with its attention program and System Request with
			// the system request line. Here only the same screen comes back.
			if (r.length < i + 3) { // Attention or System Request: no input; the screen comes again, unlocked
				message = "Key not active.";
				show();
				return;
			}
			aid = r[i + 2] & 0xFF;
			i += 3;
		}
		while (i < r.length && r[i] == 0x11) {
			int pos = is3270 ? address(r[i + 1], r[i + 2]) : (r[i + 1] - 1) * WIDTH + r[i + 2] - 1, start = i += 3;
			while (i < r.length && r[i] != 0x11)
				i++;
			fields.put(pos, new String(r, start, i - start, EBCDIC).replace('\0', ' ').trim());
		}
		int key = aid == (is3270 ? 0x7D : 0xF1) ? ENTER : aid == (is3270 ? 0x6D : 0xBD) ? CLEAR : aid == (is3270 ? 0xF3 : 0x33) ? PF3 : 0;
		message = "";
		if (key == ENTER && !signedOn) {
			user = fields.getOrDefault(USER, user);
			password = fields.getOrDefault(PASSWORD, password);
			// Any non-empty user name signs on here, and the password is only counted, never
			// checked. A real host refuses a sign-on whose user or password it does not accept.
			signedOn = !user.isEmpty();
			if (!signedOn)
				message = "Type a user name, then press Enter.";
		} else if (key == ENTER) {
			// The command is only shown back on the next screen. A real host runs it.
			command = fields.getOrDefault(COMMAND, "");
		} else if (key == CLEAR || key == PF3) {
			signedOn = false;
			user = password = command = "";
		} else {
			message = String.format("Key not active (AID %02X).", aid);
		}
		show();
	}

	private void show() throws IOException {
		screen = new ByteArrayOutputStream();
		if (is3270) {
			screen.write(0xF5); // Erase/Write
			screen.write(0xC3); // WCC: reset, keyboard restore, reset MDT
			sba(0);
			screen.write(0x1D);
			screen.write(CODES[0x20]); // protected up to the first field
		} else {
			screen.writeBytes(new byte[] { 0x04, 0x40, 0x04, 0x11, 0x00, 0x08 }); // Clear Unit, Write To Display (CC: unlock keyboard)
		}
		String system = is3270 ? "mainframe" : "IBM i";
		if (!signedOn) {
			label(1, 28, "STAND-IN HOST - SIGN ON", true);
			label(3, 10, "Stand-in for a real " + system + " host", false);
			label(4, 10, "Terminal " + terminal, false);
			label(6, 10, "User . . . . . :", false);
			field(USER, 10, false, user);
			label(7, 10, "Password . . . :", false);
			field(PASSWORD, 10, true, "");
			label(22, 2, "Enter=Sign on   Clear=Redraw   PF3=Sign on", false);
		} else {
			label(1, 28, "STAND-IN HOST - SESSION", true);
			label(4, 10, "Signed on as . . : " + user, false);
			label(5, 10, "Password . . . . : " + "*".repeat(password.length()) + " (" + password.length() + " characters)", false);
			label(6, 10, "Terminal . . . . : " + terminal, false);
			label(8, 10, "Last command . . : " + command, false);
			label(20, 2, "Command ===>", true);
			field(COMMAND, 40, false, "");
			label(22, 2, "Enter=Submit   Clear=Sign off   PF3=Sign off", false);
		}
		label(23, 2, message, true);
		int cursor = signedOn ? COMMAND : user.isEmpty() ? USER : PASSWORD;
		if (is3270) {
			sba(cursor);
			screen.write(0x13); // IC
		} else {
			screen.writeBytes(new byte[] { 0x13, (byte) (cursor / WIDTH + 1), (byte) (cursor % WIDTH + 1), 0x04, 0x52, 0x00, 0x00 }); // IC, Read MDT Fields
		}
		byte[] data = screen.toByteArray();
		if (!is3270) {
			// GDS record header (RFC 1205): length, type 12A0, reserved, header length 4, flags, opcode 3 = Put/Get
			ByteArrayOutputStream gds = new ByteArrayOutputStream();
			gds.writeBytes(new byte[] { (byte) ((data.length + 10) >> 8), (byte) (data.length + 10), 0x12, (byte) 0xA0, 0, 0, 4, 0, 0, 3 });
			gds.writeBytes(data);
			data = gds.toByteArray();
		}
		record(data);
	}

	/** Text at row/column; the cell before it holds the (protected) field attribute. */
	private void label(int row, int col, String text, boolean bright) {
		if (is3270) {
			sba(row * WIDTH + col - 1);
			screen.write(0x1D);
			screen.write(CODES[bright ? 0x28 : 0x20]);
			screen.writeBytes(text.getBytes(EBCDIC));
		} else {
			screen.writeBytes(new byte[] { 0x11, (byte) (row + 1), (byte) col, (byte) (bright ? 0x22 : 0x20) });
			screen.writeBytes(text.getBytes(EBCDIC));
			screen.write(0x20);
		}
	}

	/** Input field whose text starts at pos, with its attribute in the cell before and a protected one after it. */
	private void field(int pos, int length, boolean hidden, String value) {
		int row = pos / WIDTH, col = pos % WIDTH;
		if (is3270) {
			sba(pos - 1);
			screen.write(0x1D);
			screen.write(CODES[hidden ? 0x0C : 0x00]);
			screen.writeBytes(value.getBytes(EBCDIC));
			sba(pos + length);
			screen.write(0x1D);
			screen.write(CODES[0x20]);
		} else {
			// SF: field format word (input, alphanumeric shift), attribute (underline or nondisplay), length
			screen.writeBytes(new byte[] { 0x11, (byte) (row + 1), (byte) col, 0x1D, 0x40, 0x00, (byte) (hidden ? 0x27 : 0x24), 0, (byte) length });
			screen.writeBytes(value.getBytes(EBCDIC));
			screen.writeBytes(new byte[] { 0x11, (byte) (row + 1), (byte) (col + length + 1), 0x20 });
		}
	}

	private void sba(int address) {
		screen.write(0x11);
		screen.write(CODES[address >> 6 & 0x3F]);
		screen.write(CODES[address & 0x3F]);
	}

	private static int address(byte b1, byte b2) {
		return (b1 & 0xC0) == 0 ? (b1 & 0x3F) << 8 | b2 & 0xFF : (b1 & 0x3F) << 6 | b2 & 0x3F;
	}

	/** Sends a record: TN3270E header when negotiated, IAC doubled, IAC EOR appended. */
	private void record(byte[] data) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		byte[] header = { 0, 0, 0, (byte) (seq >> 8), (byte) seq++ };
		for (byte[] part : tn3270e ? new byte[][] { header, data } : new byte[][] { data })
			for (byte b : part) {
				if (b == (byte) IAC)
					o.write(IAC);
				o.write(b);
			}
		o.write(IAC);
		o.write(EOR);
		out.write(o.toByteArray());
		out.flush();
	}

	/** Sends IAC SB opt parts IAC SE; parts are byte values or ASCII strings. */
	private void sub(int opt, Object... parts) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.writeBytes(new byte[] { (byte) IAC, (byte) SB, (byte) opt });
		for (Object p : parts) {
			if (p instanceof String)
				o.writeBytes(((String) p).getBytes(StandardCharsets.US_ASCII));
			else
				o.write((Integer) p);
		}
		o.writeBytes(new byte[] { (byte) IAC, (byte) SE });
		out.write(o.toByteArray());
		out.flush();
	}

	private void send(int... bytes) throws IOException {
		for (int b : bytes)
			out.write(b);
		out.flush();
	}
}
