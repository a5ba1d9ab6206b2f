// Replacement of the missing runtime library's HostSessionProps: the remote terminal channel of an active terminal
// session, as a prop: the terminal adds its messages for the server and gets the server's messages from a queue.
package com.galvedor.term.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

public class HostSessionProps extends PropCnr {
	private final ConcurrentLinkedQueue<ReadTransaction> inbound = new ConcurrentLinkedQueue<>();
	private volatile Consumer<ReadTransaction> server;

	public HostSessionProps(Atom name) {
		super(name);
	}

	/** Terminal side: sends a message to the server end (dropped while no server is attached). */
	public void add(SendTransaction t) {
		Consumer<ReadTransaction> s = server;
		if (s != null)
			s.accept(new ReadTransaction(t.toByteArray()));
	}

	/** Terminal side: the next message from the server, null if none is queued. */
	public ReadTransaction get() {
		return inbound.poll();
	}

	/** Server side: the receiver of the terminal's messages; null detaches. */
	public void setServer(Consumer<ReadTransaction> receiver) {
		server = receiver;
	}

	/** Server side: queues a message for the terminal and tells the listeners with a remote-induced event. */
	public void post(SendTransaction t) {
		inbound.add(new ReadTransaction(t.toByteArray()));
		onEvent(new GEvent(this, GEvent.VALUE_CHANGED, true));
	}
}
