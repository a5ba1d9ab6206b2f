// Replacement of the missing runtime library's SocketCommProps: host and port of a plain TCP connection.
package com.galvedor.prop;

public class SocketCommProps extends PropCnr {
	public SocketCommProps() {
	}

	public SocketCommProps(Atom atom) {
		super(atom);
	}

	public void setHost(String host) {
		setString("host", host);
	}

	public void setPort(int port) {
		setInt("port", port);
	}
}
