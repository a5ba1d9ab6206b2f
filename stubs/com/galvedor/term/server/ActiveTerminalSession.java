// Replacement of the missing runtime library's ActiveTerminalSession: the monitor-side mirror of a terminal session
// that runs on the application server; remote commands go to the server, its replies come back as RemoteEvents.
package com.galvedor.term.server;

import com.galvedor.event.GEvent;
import com.galvedor.event.RemoteEvent;
import com.galvedor.prop.PropCnr;
import com.galvedor.term.prop.HostSessionProps;

import java.util.function.IntConsumer;

public abstract class ActiveTerminalSession extends PropCnr {
	/** Names of the session's properties (those of TerminalProps and its settings), in the order of the monitor's headers. */
	public static final String[] NAMES = { "descr", "terminalType", "printer", "preStart", "EEMFileName",
			"captureFileName", "terminalTypes", "codepage", "tn3270e", "numericOverride", "kbdType", "luName",
			"autoReconnect", "reconnectInterval", "reconnectAttempts", "keepAlive", "keepAliveNOP", "secure", "host",
			"port", "bindAddress", "proxyHost", "proxyPort", "proxyUser", "smartInsert", "boxDrawing", "pcInsertMode",
			"typeAhead" };

	/** Remote state flags in the int child VALUE. */
	public static final int CONNECTED = 0x01, CAN_CONNECT = 0x02, CAN_DISCONNECT = 0x04, CAN_SUSPEND = 0x08, CAN_RESUME = 0x10;
	/** Remote commands (triggerRemoteEvent) and the local ids of the replies (onRemoteEvent: ERROR, CAPTURE). */
	public static final int ERROR = 1, CONNECT = 1, DISCONNECT = 2, SUSPEND = 3, RESUME = 4, CAPTURE = 5;

	/** The channel of an open remote terminal, a child of this prop. */
	protected HostSessionProps hostSessionProps;

	private volatile IntConsumer server;

	/** The server end that carries out the remote commands. */
	public void setServer(IntConsumer server) {
		this.server = server;
	}

	protected void triggerRemoteEvent(int id) {
		IntConsumer s = server;
		if (s != null)
			s.accept(id);
	}

	/** A reply of the server (ERROR with the string "error", CAPTURE with the .ee bytes in the ByteArrayProp VALUE). */
	public void onRemoteEvent(RemoteEvent ev) {
	}

	/** The server delivers its replies as RemoteEvents raised at this prop (so its listeners see them too). */
	@Override
	public void onEventSelf(GEvent ev) {
		if (ev instanceof RemoteEvent)
			onRemoteEvent((RemoteEvent) ev);
	}

	public abstract boolean isConnected();

	public abstract void doRemoteConnect();

	public abstract void doRemoteDisconnect();

	public abstract void doRemoteSuspend();

	public abstract void doRemoteResume();

	public abstract void doRemoteCapture();

	@Override
	public ActiveTerminalSession clone() throws CloneNotSupportedException {
		return (ActiveTerminalSession) super.clone();
	}
}
