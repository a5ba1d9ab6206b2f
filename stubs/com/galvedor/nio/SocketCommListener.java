// Replacement of the missing runtime library's SocketCommListener: callbacks of a SocketCommNIO, called on its Worker thread.
package com.galvedor.nio;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface SocketCommListener {
	void onCommOpen(SocketCommNIO comm);

	void onCommState(SocketCommNIO comm);

	/** Connected (after the TLS handshake when secure). */
	void onCommConnected(SocketCommNIO comm);

	/** Received data (decrypted), the buffer is ready for reading and is reused after the call. */
	void onCommData(SocketCommNIO comm, ByteBuffer buffer);

	/** A failure; onCommClosed follows. */
	void onCommError(SocketCommNIO comm, IOException e);

	/** No connection within the connect timeout (closed = true, onCommClosed follows) or nothing received for the idle timeout. */
	void onCommTimeout(SocketCommNIO comm, boolean closed);

	void onCommClosed(SocketCommNIO comm);
}
