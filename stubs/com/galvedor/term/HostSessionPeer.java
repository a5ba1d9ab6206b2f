// Replacement of the missing runtime library's HostSessionPeer: the protocol side of a HostSession (3270, 5250, EE replay).
package com.galvedor.term;

import java.io.IOException;

import com.galvedor.nio.SocketCommNIO;

/**
 * A peer fills session.getScreen() and reports through its HostSession (all public):
 * <ul>
 * <li>HostScreen: setSize(w, h), clear(), put(offset, ch, attr), getCharacters()/getAttributes() + markChanged(start, end),
 * setFields(HostField[]), getFields(), getField(offset), setCursor(x, y), setCursorOffset(offset), analyzePopupWindows().</li>
 * <li>HostSession: beginUpdate(fromHost) ... endUpdate() around every change of the screen (fires the screen, size, field
 * and cursor events and, for host data, the owner's and listeners' onHostDataStreamProcessing); peerConnected(secure, info)
 * when the session is up, peerClosed(error) when it is gone (null or EOFException = normal close); setKeyboardLocked,
 * setMessageWaiting, soundAlarm, hostPrintPage; getProps(), getOwner(), getScreen(), isSuspended().</li>
 * </ul>
 * HostSession calls open() from connect() (an EE peer loads its screen synchronously, a telnet peer opens its
 * connection on the owner's worker thread), close() on disconnect, sendAid(key) for keys that go to the host
 * (keyboard already locked; the peer unlocks when the host answers), resume() after a suspension.
 */
public abstract class HostSessionPeer {
	protected final HostSession session;

	protected HostSessionPeer(HostSession session) {
		this.session = session;
	}

	public HostSession getHostSession() {
		return session;
	}

	/** The connection of a telnet session, null otherwise. */
	public SocketCommNIO getComm() {
		return null;
	}

	protected abstract void open() throws IOException;

	protected abstract void close();

	/** Sends an attention key (host key code) with the input; false if this peer has no such key. */
	protected abstract boolean sendAid(int key) throws IOException;

	/** The session was resumed after performSuspend. */
	protected void resume() {
	}

	/** Rebuilds the screen's field list from the peer's own state, if it keeps any. */
	protected void refreshFields() {
	}
}
