// Replacement of the missing runtime library's TelnetCommListener: callbacks of a TelnetComm, called on its Worker thread.
package com.galvedor.term.comm;

import com.galvedor.nio.SocketCommNIO;

import java.io.IOException;

public interface TelnetCommListener {
	void onCommOpen(TelnetComm sender);

	void onCommState(SocketCommNIO comm);

	void onCommConnected(TelnetComm sender);

	/** Negotiation complete: deviceName is the terminal model the host accepted (e.g. "3278-2"). */
	void hostAcceptedDataStream(TelnetComm sender, String deviceName);

	/** One inbound record (3270 data stream, or a whole 5250 GDS record); dataType is the TN3270E data type (0 otherwise). */
	void processInboundDataStream(TelnetComm sender, byte[] data, int length, int dataType);

	void processInboundSCSDataStream(TelnetComm sender, byte[] data, int length);

	void processInboundSSCPLUDataStream(TelnetComm sender, byte[] data, int offset, int length);

	void processPrintEOJ(TelnetComm sender);

	/** A failure; onCommClosed follows. */
	void onCommError(TelnetComm sender, IOException error);

	void onCommClosed(TelnetComm sender);
}
