// Replacement of the missing runtime library's HostSessionOwner: the object a HostSession belongs to (also its first listener).
package com.galvedor.term;

import java.io.IOException;

import com.galvedor.SessionInfo;
import com.galvedor.Worker;

public interface HostSessionOwner extends HostSessionListener {
	/** Called before (started true) and after applying a host data stream; after, returns the events seen (1 screen, 2 fields). */
	int onHostDataStreamProcessing(HostSessionPeer peer, boolean started);
	Worker getWorker() throws IOException;
	SessionInfo getSessionInfo();
	boolean printSession(HostSessionPeer peer);
	void onHostPrintPage(HostSessionPeer peer);
	boolean isConnectEnabled();
	boolean isSuspendEnabled();
	boolean isResumeEnabled();
	boolean isDisconnectEnabled();
}
