// Replacement of the missing runtime library's HostSessionListener: callbacks of a HostSession, called on the session's I/O or caller thread.
package com.galvedor.term;

public interface HostSessionListener {
	/** Cells startOffset..endOffset (inclusive, end < start when wrapping) changed. */
	void onScreenChange(HostSessionPeer peer, int startOffset, int endOffset);
	void onScreenSizeChange(HostSessionPeer peer, int width, int height);
	void onCursorPositionChange(HostSessionPeer peer, int x, int y);
	void onConnectChange(HostSessionPeer peer, boolean connected);
	void onStateChange(HostSessionPeer peer);
	void onFieldChange(HostSessionPeer peer);
	/** Before (started true, events 0) and after applying a host data stream; events bit 1 screen, 2 fields changed. */
	void onHostDataStreamProcessing(HostSessionPeer peer, boolean started, int events);
	/** The connection failed or closed; EOFException = normal close by the host. */
	void onSessionFailure(HostSessionPeer peer, Throwable error);
	void soundAlarm(HostSessionPeer peer);
}
