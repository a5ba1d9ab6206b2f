// Replacement of the missing runtime library's TerminalProps: configuration of one terminal session (3270, 5250 or EE capture/recording replay).
package com.galvedor.term.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.SSLCommProps;

public class TerminalProps extends PropCnr {
	public enum Type {
		T3270("3270"), T5250("5250"), EE("EE");

		private final String text;

		Type(String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	private static final Atom SSL = Atom.get("ssl");

	public TerminalProps() {
	}

	public TerminalProps(Atom name) {
		super(name);
	}

	@Override
	public TerminalProps clone() {
		try {
			return (TerminalProps) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}

	public Type getTerminalType() {
		return Type.valueOf(getString("terminalType", Type.T3270.name()));
	}

	public void setTerminalType(Type type) {
		setString("terminalType", type.name());
	}

	/** Terminal model names offered to the host in order, e.g. "3278-2" or "3179-2". */
	public String[] getTerminalTypes() {
		String s = getString("terminalTypes");
		return s == null || s.isEmpty() ? new String[0] : s.split(",");
	}

	public void setTerminalTypes(String[] types) {
		setString("terminalTypes", String.join(",", types));
	}

	/** The host address, null when unset or empty (a Recording session has none). */
	public String getHost() {
		String host = getString("host");
		return host == null || host.isEmpty() ? null : host;
	}

	public void setHost(String host) {
		setString("host", host);
	}

	public int getPort() {
		return getInt("port", 23);
	}

	public void setPort(int port) {
		setInt("port", port);
	}

	/** Java charset name of the host's EBCDIC code page, e.g. "Cp037". */
	public String getHostCodepage() {
		return getString("codepage", "Cp037");
	}

	public void setHostCodepage(String codepage) {
		setString("codepage", codepage);
	}

	public boolean doAutoReconnect() {
		return getBool("autoReconnect");
	}

	public void setAutoReconnect(boolean on) {
		setBool("autoReconnect", on);
	}

	/** Milliseconds between reconnection attempts. */
	public int getAutoReconnectInterval() {
		return getInt("reconnectInterval", 3000);
	}

	public void setAutoReconnectInterval(int millis) {
		setInt("reconnectInterval", millis);
	}

	public int getAutoReconnectAttempts() {
		return getInt("reconnectAttempts", 20);
	}

	public void setAutoReconnectAttempts(int attempts) {
		setInt("reconnectAttempts", attempts);
	}

	/** Idle milliseconds before a keep-alive is sent, 0 = off. */
	public int getKeepAliveTimeout() {
		return getInt("keepAlive");
	}

	public void setKeepAliveTimeout(int millis) {
		setInt("keepAlive", millis);
	}

	/** Keep-alive by telnet NOP, otherwise by Timing-Mark. */
	public boolean useKeepAliveNOP() {
		return getBool("keepAliveNOP", true);
	}

	public void setKeepAliveNOP(boolean nop) {
		setBool("keepAliveNOP", nop);
	}

	public boolean doTN3270E() {
		return getBool("tn3270e");
	}

	public void setDoTN3270E(boolean on) {
		setBool("tn3270e", on);
	}

	public boolean do3270NumericFieldOverride() {
		return getBool("numericOverride");
	}

	public void set3270NumericFieldOverride(boolean on) {
		setBool("numericOverride", on);
	}

	/** 5250 keyboard type (e.g. "USB"), null = host default. */
	public String get5250KbdType() {
		return getString("kbdType");
	}

	public void set5250KbdType(String kbdType) {
		if (kbdType == null) {
			removeProp2("kbdType");
		} else {
			setString("kbdType", kbdType);
		}
	}

	public boolean isSecure() {
		return getBool("secure");
	}

	public void setSecure(boolean secure) {
		setBool("secure", secure);
	}

	/** The TLS settings, created when the session is secure but has none yet; null for a plain session without. */
	public SSLCommProps getSecureProps() throws PropException {
		SSLCommProps ssl = getProp(SSL, SSLCommProps.class);
		return ssl != null || !isSecure() ? ssl : createSecureProps();
	}

	/** The TLS settings, added first if missing. */
	public SSLCommProps createSecureProps() throws PropException {
		SSLCommProps ssl = getProp(SSL, SSLCommProps.class);
		if (ssl == null) {
			addProp(ssl = new SSLCommProps(SSL));
		}
		return ssl;
	}

	/** Canonical path of the single capture (.ee) replayed by an EE session. */
	public String getCaptureFileName() {
		return getString("captureFileName");
	}

	public void setCaptureFileName(String fileName) {
		setString("captureFileName", fileName);
	}

	/** Path of the recording (.eem) replayed by an EE session. */
	public String getEEMFileName() {
		return getString("EEMFileName");
	}

	public void setEEMFileName(String fileName) {
		setString("EEMFileName", fileName);
	}
}
