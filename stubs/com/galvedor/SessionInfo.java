// Replacement of the missing runtime library's SessionInfo: identity and remote address of one terminal session.
package com.galvedor;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.atomic.AtomicLong;

public class SessionInfo {
	private static final AtomicLong nextID = new AtomicLong(1);

	private final long id;
	private SocketAddress remoteAddress;
	private String remoteHost, host;
	private int port;
	private boolean secure;

	public SessionInfo(long id, SocketAddress remoteAddress, String remoteHost) {
		this.id = id;
		this.remoteAddress = remoteAddress;
		this.remoteHost = remoteHost;
	}

	public SessionInfo(InetSocketAddress address) {
		this(getNextID(), address, address.getHostString());
		host = remoteHost;
		port = address.getPort();
	}

	public static long getNextID() {
		return nextID.getAndIncrement();
	}

	public synchronized void assignRemoteAddress(SocketAddress remoteAddress, String remoteHost, String host, int port, boolean secure) {
		this.remoteAddress = remoteAddress;
		this.remoteHost = remoteHost;
		this.host = host;
		this.port = port;
		this.secure = secure;
	}

	public synchronized SocketAddress getRemoteAddress() {
		return remoteAddress;
	}

	@Override
	public synchronized String toString() {
		return "#" + id + " " + host + ":" + port + " (" + remoteHost + " " + remoteAddress + (secure ? ", TLS)" : ")");
	}
}
