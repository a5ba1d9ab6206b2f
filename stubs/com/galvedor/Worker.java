// Replacement of the missing runtime library's Worker: one named thread that runs queued tasks, timers and the
// NIO selector of the connections (SocketCommNIO) handed to it.
package com.galvedor;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;

public class Worker {
	private record Timer(long due, FutureTask<?> task) {
	}

	private final Selector selector;
	private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
	private final PriorityQueue<Timer> timers = new PriorityQueue<>((a, b) -> Long.compare(a.due, b.due));
	private final Thread thread;
	private volatile boolean shutdown;

	public Worker(String name) throws IOException {
		selector = Selector.open();
		thread = new Thread(this::run, name);
		thread.setDaemon(true);
		thread.start();
	}

	public void execute(Runnable task) {
		if (Thread.currentThread() == thread) {
			task.run();
			return;
		}
		tasks.add(task);
		selector.wakeup();
	}

	public Future<?> schedule(Runnable task, long delayMillis) {
		FutureTask<?> t = new FutureTask<>(() -> runTask(task), null);
		synchronized (timers) {
			timers.add(new Timer(System.currentTimeMillis() + delayMillis, t));
		}
		selector.wakeup();
		return t;
	}

	/** Registers a channel with this worker's selector; call on the worker thread (inside execute). */
	public SelectionKey register(SelectableChannel channel, int ops, Consumer<SelectionKey> handler) throws ClosedChannelException {
		return channel.register(selector, ops, handler);
	}

	public void shutdown() {
		shutdown = true;
		selector.wakeup();
	}

	@SuppressWarnings("unchecked")
	private void run() {
		while (!shutdown) {
			try {
				long wait = 0;
				for (;;) {
					Timer t;
					synchronized (timers) {
						t = timers.peek();
						if (t != null && (wait = t.due - System.currentTimeMillis()) <= 0)
							timers.poll();
						else
							t = null;
					}
					if (t == null)
						break;
					t.task.run();
				}
				for (Runnable r; (r = tasks.poll()) != null;)
					runTask(r);
				if (tasks.isEmpty())
					selector.select(Math.max(wait, 0));
				for (SelectionKey key : selector.selectedKeys())
					if (key.isValid())
						runTask(() -> ((Consumer<SelectionKey>) key.attachment()).accept(key));
				selector.selectedKeys().clear();
			} catch (IOException e) {
				ILog.SEVERE(getClass(), "Worker selector failed", e);
			}
		}
		for (SelectionKey key : selector.keys())
			try {
				key.channel().close();
			} catch (IOException e) {
			}
		try {
			selector.close();
		} catch (IOException e) {
		}
	}

	private void runTask(Runnable r) {
		try {
			r.run();
		} catch (Throwable t) {
			ILog.SEVERE(getClass(), "Worker task failed", t);
		}
	}
}
