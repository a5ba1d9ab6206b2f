// Replacement of the missing runtime library's EmptyHostSession: the peer of a session that has no usable terminal type
// (it fails to open with the reason) or of a recording session without a file yet (an empty screen).
package com.galvedor.term;

import java.io.IOException;

public class EmptyHostSession extends HostSessionPeer {
	private final String reason;

	EmptyHostSession(HostSession session, String reason) {
		super(session);
		this.reason = reason;
	}

	@Override
	protected void open() throws IOException {
		if (reason != null)
			throw new IOException(reason);
		session.peerConnected(false, null);
	}

	@Override
	protected void close() {
	}

	@Override
	protected boolean sendAid(int key) {
		return false;
	}
}
