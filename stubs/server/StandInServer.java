// Stand-in for the application server that runs the designed terminal application: runs the configured terminal
// sessions in-process on real HostSessions and serves the server monitor's active sessions and their remote channels.
package server;

import com.zaltenex.term.server.EditorActiveTerminalSession;
import com.zaltenex.term.server.EditorActiveTerminalSessions;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.SessionInfo;
import com.galvedor.Worker;
import com.galvedor.event.GEvent;
import com.galvedor.event.RemoteEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ByteArrayProp;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.server.prop.IServerApplicationSetup;
import com.galvedor.server.prop.IServerApplicationSetupProvider;
import com.galvedor.term.HostField;
import com.galvedor.term.HostScreen;
import com.galvedor.term.HostSession;
import com.galvedor.term.HostSessionOwner;
import com.galvedor.term.HostSessionPeer;
import com.galvedor.term.ee.EEScreen;
import com.galvedor.term.prop.HostSessionProps;
import com.galvedor.term.prop.TerminalProps;
import com.galvedor.term.prop.TerminalSettings;
import com.galvedor.term.remote.ScreenCompression;
import com.galvedor.term.server.ActiveTerminalSession;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executor;

/**
 * The monitor's side of each session (an EditorActiveTerminalSession under getSessions()) is changed only through the
 * ui executor (the display thread in the IDE), as the terminal of a RemoteTerminalView expects.
 */
public class StandInServer {
	private final EditorActiveTerminalSessions sessions = new EditorActiveTerminalSessions();
	private final Executor ui;
	private final ArrayList<Session> running = new ArrayList<>();
	private Worker worker;

	public StandInServer(Executor ui) {
		this.ui = ui;
		sessions.renameProp2("activeTerminalSessions");
	}

	/** The root of the monitor's active terminal sessions. */
	public PropCnr getSessions() {
		return sessions;
	}

	public synchronized boolean isRunning() {
		return worker != null;
	}

	/** Runs the sessions of the setup that the plug-in (PluginActivator) provides; pre-start sessions connect at once. */
	public synchronized void start(IServerApplicationSetupProvider provider) throws IOException {
		if (worker != null)
			return;
		worker = new Worker("Stand-in application server");
		for (IServerApplicationSetup setup : provider.getServerApplicationSetupInstances(sessions))
			for (TerminalProps props : ((PropCnr) setup).getProps(TerminalProps.class))
				running.add(new Session(props));
	}

	public synchronized void stop() {
		if (worker == null)
			return;
		for (Session s : running) {
			s.hostSession.disconnect();
			s.mirror.dispose();
		}
		running.clear();
		worker.shutdown();
		worker = null;
	}

	/** One running terminal session: owner of its HostSession and server end of its monitor mirror. */
	private class Session implements HostSessionOwner {
		final EditorActiveTerminalSession mirror = new EditorActiveTerminalSession();
		final HostSession hostSession;
		private final Worker worker = StandInServer.this.worker;
		private final SessionInfo info = new SessionInfo(SessionInfo.getNextID(), null, null);
		private final ScreenCompression compression = new ScreenCompression();
		private volatile HostSessionProps channel;

		Session(TerminalProps props) {
			mirror.renameProp2(props.getPropAtom());
			TerminalSettings settings = props.getProp(Atom.SETTINGS, TerminalSettings.class);
			for (String name : ActiveTerminalSession.NAMES) {
				GProp<?> p = props.containsProp(name) || settings == null ? props.getProp(name) : settings.getProp(name);
				try {
					if (p != null)
						mirror.addProp2(p.clone());
				} catch (CloneNotSupportedException e) {
					throw new InternalError(e);
				}
			}
			mirror.setString("terminalType", props.getTerminalType().toString());
			hostSession = new HostSession(props.getPropName(), props, this);
			mirror.setServer(id -> worker.execute(() -> onCommand(id)));
			mirror.addPropListener(this::onMirrorEvent);
			sessions.addProp2(mirror);
			publishState();
			if (props.getBool("preStart"))
				hostSession.connect();
		}

		private void onCommand(int id) {
			switch (id) {
			case ActiveTerminalSession.CONNECT:
				hostSession.connect();
				break;
			case ActiveTerminalSession.DISCONNECT:
				hostSession.disconnect();
				break;
			case ActiveTerminalSession.SUSPEND:
				hostSession.performSuspend();
				break;
			case ActiveTerminalSession.RESUME:
				hostSession.performResume();
				break;
			case ActiveTerminalSession.CAPTURE:
				if (!hostSession.isConnected()) {
					reply(ActiveTerminalSession.ERROR, "error", "The session is not connected; there is no screen to capture.");
					break;
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try {
					new EEScreen(hostSession).write(out);
					reply(ActiveTerminalSession.CAPTURE, null, out.toByteArray());
				} catch (IOException e) {
					reply(ActiveTerminalSession.ERROR, "error", "Capture failed: " + e);
				}
				break;
			}
		}

		private void reply(int localID, String name, Object value) {
			PropCnr parameters = new PropCnr();
			if (value instanceof byte[])
				parameters.addProp2(new ByteArrayProp(Atom.VALUE, (byte[]) value));
			else
				parameters.setString(name, (String) value);
			ui.execute(() -> mirror.onEvent(new RemoteEvent(mirror, localID, parameters)));
		}

		/** A remote terminal opens (its channel is added to the mirror) or closes. */
		private void onMirrorEvent(GEvent e) {
			if (e.getEventID() == GEvent.PROP_ADDED && e.getSource() instanceof HostSessionProps) {
				HostSessionProps ch = (HostSessionProps) e.getSource();
				ch.setServer(t -> worker.execute(() -> onTerminalMessage(t)));
				channel = ch;
				worker.execute(() -> {
					sendScreen();
					publishState();
				});
			} else if (e.getEventID() == GEvent.PROP_REMOVED && e.getSource() == channel) {
				channel.setServer(null);
				channel = null;
			}
		}

		/** Keys, characters and cursor moves of the remote terminal (Terminal's messages 0, 1, 2, 5). */
		private void onTerminalMessage(ReadTransaction t) {
			switch (t.readByte()) {
			case 0:
				// Mapped as Terminal.mapKey does: bits 13-15 (shift, ctrl, alt) index the codes; right Ctrl and keypad
				// Enter (0x1000) fall back to the plain key
				int key = t.readUShort(), modifiers = key >> 13 & 7;
				HashMap<Integer, byte[]> map = hostSession.getKeyboardRemapper().getTerminalMap();
				byte[] codes = map.get(key & 0x1fff);
				if (codes == null)
					codes = map.get(key & 0xfff);
				if (codes != null && (codes[modifiers] & 0xff) != 0xff)
					hostSession.sendKey(codes[modifiers] & 0xff, true);
				break;
			case 1:
				hostSession.sendCharacterString(t.readString());
				break;
			case 2:
				if (t.getRemainingReadSize() >= 2)
					hostSession.setCursor(t.readByte(), t.readByte());
				else
					hostSession.sendKey(12, true); // Reset
				break;
			case 5:
				hostSession.sendKey(t.readByte(), true);
				break;
			}
		}

		private void post(SendTransaction t) {
			HostSessionProps ch = channel;
			if (ch != null)
				ui.execute(() -> ch.post(t));
		}

		private SendTransaction message(int code) {
			SendTransaction t = new SendTransaction();
			t.appendByte(code);
			return t;
		}

		/** The whole screen: size, cells, fields and cursor. */
		private void sendScreen() {
			HostScreen screen = hostSession.getScreen();
			SendTransaction size = message(1);
			size.appendByte(screen.getWidth());
			size.appendByte(screen.getHeight());
			post(size);
			sendCells(0, screen.getCharacters().length - 1);
			sendFields();
			sendCursor(screen.getCursorOffset() % screen.getWidth(), screen.getCursorOffset() / screen.getWidth());
		}

		/** Message 4: cells start..end (inclusive, wrapping past the last cell when end < start). */
		private void sendCells(int start, int end) {
			HostScreen screen = hostSession.getScreen();
			char[] chars = screen.getCharacters();
			int[] attributes = screen.getAttributes();
			int n = (end + chars.length - start) % chars.length + 1;
			char[] c = new char[n];
			byte[] a1 = new byte[n], a2 = new byte[n];
			for (int k = 0, i = start; k < n; k++, i = (i + 1) % chars.length) {
				c[k] = chars[i];
				a1[k] = (byte) attributes[i];
				a2[k] = (byte) (attributes[i] >> 8);
			}
			SendTransaction t = message(4);
			t.appendUnsigned(start);
			t.appendUnsigned(end);
			t.appendString(new String(compression.packChars(c)));
			for (byte[] a : new byte[][] { compression.packBytes(a1), compression.packBytes(a2) }) {
				t.appendUnsigned(a.length);
				t.appendBytes(a);
			}
			post(t);
		}

		/** Message 96, as HostScreen.initialize reads it. */
		private void sendFields() {
			HostScreen screen = hostSession.getScreen();
			HostField[] fields = screen.getFields().getAll();
			SendTransaction t = message(96);
			t.appendUnsigned(screen.getWidth());
			t.appendUnsigned(screen.getHeight());
			t.appendUnsigned(screen.getCursorOffset());
			t.appendUnsigned(fields.length);
			for (HostField f : fields) {
				t.appendUnsigned(f.position);
				t.appendUnsigned(f.length);
				t.appendUnsigned(f.type);
				t.appendUnsigned((f.isProtected ? 1 : 0) | (f.isHidden ? 2 : 0) | (f.isFieldExitRequired ? 4 : 0)
						| (f.isLowerTranslatedToUpper ? 8 : 0) | (f.isModified ? 16 : 0));
			}
			post(t);
		}

		private void sendCursor(int x, int y) {
			SendTransaction t = message(2);
			t.appendByte(x);
			t.appendByte(y);
			post(t);
		}

		/** The remote state flags on the mirror and the status line (message 99) on the terminal. */
		private void publishState() {
			int flags = (hostSession.isConnected() ? ActiveTerminalSession.CONNECTED : 0)
					| (hostSession.canConnect() ? ActiveTerminalSession.CAN_CONNECT : 0)
					| (hostSession.canDisconnect() ? ActiveTerminalSession.CAN_DISCONNECT : 0)
					| (hostSession.canSuspend() ? ActiveTerminalSession.CAN_SUSPEND : 0)
					| (hostSession.canResume() ? ActiveTerminalSession.CAN_RESUME : 0);
			ui.execute(() -> mirror.setInt(Atom.VALUE, flags));
			SendTransaction t = message(99);
			t.appendUnsigned(hostSession.getSessionState());
			String error = hostSession.getLastError(false), indicator = hostSession.getInfo();
			t.appendString(error != null ? error : "");
			t.appendString(indicator != null ? indicator : "");
			post(t);
		}

		// HostSessionOwner

		@Override
		public void onScreenChange(HostSessionPeer peer, int startOffset, int endOffset) {
			sendCells(startOffset, endOffset);
		}

		@Override
		public void onScreenSizeChange(HostSessionPeer peer, int width, int height) {
			sendScreen();
		}

		@Override
		public void onCursorPositionChange(HostSessionPeer peer, int x, int y) {
			sendCursor(x, y);
		}

		@Override
		public void onConnectChange(HostSessionPeer peer, boolean connected) {
			publishState();
		}

		@Override
		public void onStateChange(HostSessionPeer peer) {
			publishState();
		}

		@Override
		public void onFieldChange(HostSessionPeer peer) {
			sendFields();
		}

		@Override
		public void onHostDataStreamProcessing(HostSessionPeer peer, boolean started, int events) {
		}

		@Override
		public int onHostDataStreamProcessing(HostSessionPeer peer, boolean started) {
			return 0;
		}

		@Override
		public void onSessionFailure(HostSessionPeer peer, Throwable error) {
			if (!(error instanceof EOFException))
				reply(ActiveTerminalSession.ERROR, "error", "Session " + mirror.getPropName() + ": " + error);
		}

		@Override
		public void soundAlarm(HostSessionPeer peer) {
			post(message(97));
		}

		@Override
		public Worker getWorker() {
			return worker;
		}

		@Override
		public SessionInfo getSessionInfo() {
			return info;
		}

		@Override
		public boolean printSession(HostSessionPeer peer) {
			return false;
		}

		@Override
		public void onHostPrintPage(HostSessionPeer peer) {
		}

		@Override
		public boolean isConnectEnabled() {
			return hostSession.isDisconnected();
		}

		@Override
		public boolean isSuspendEnabled() {
			return hostSession.isConnected() && !hostSession.isSuspended();
		}

		@Override
		public boolean isResumeEnabled() {
			return hostSession.isSuspended();
		}

		@Override
		public boolean isDisconnectEnabled() {
			return !hostSession.isDisconnected();
		}
	}
}
