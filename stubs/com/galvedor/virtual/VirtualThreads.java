// Replacement of the missing runtime library's VirtualThreads: starts named daemon threads.
package com.galvedor.virtual;

public class VirtualThreads {
	private static final VirtualThreads instance = new VirtualThreads();

	public static VirtualThreads getVirtualThreads() {
		return instance;
	}

	public void startThread(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}
}
