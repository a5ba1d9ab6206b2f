// Replacement of the missing runtime library's HostState: the bits of HostSession.getSessionState() and their display text.
package com.galvedor.term;

import com.galvedor.prop.PropCnr;
import com.galvedor.term.prop.TerminalProps;

public class HostState {
	public static final int CONNECTING = 0x01, RECONNECTING = 0x02, LOCKED = 0x04, INSERT = 0x08, WAITING = 0x10,
		SECURE = 0x40, CONNECTED = 0x80, SUSPENDED = 0x100, MESSAGE_WAITING = 0x1000;

	public static String getStateString(int state, String errorText) {
		if (errorText != null && errorText.isEmpty())
			errorText = null;
		if ((state & CONNECTING) != 0)
			return "Connecting...";
		if ((state & RECONNECTING) != 0)
			return "Reconnecting...";
		if ((state & CONNECTED) == 0)
			return errorText != null ? "Disconnected: " + errorText : "Disconnected";
		if ((state & SUSPENDED) != 0)
			return "Suspended";
		if ((state & WAITING) != 0)
			return "Connected, waiting for the host";
		if (errorText != null)
			return "Connected: " + errorText;
		return (state & LOCKED) != 0 ? "Connected, input inhibited" : "Connected";
	}

	public static String getStateString(int state, String errorText, PropCnr sessionProps) {
		String text = getStateString(state, errorText);
		String host = sessionProps instanceof TerminalProps && ((TerminalProps) sessionProps).getTerminalType() != TerminalProps.Type.EE
				? ((TerminalProps) sessionProps).getHost() : null;
		return text.startsWith("Connected") && host != null ? "Connected to " + host + text.substring(9) : text;
	}
}
