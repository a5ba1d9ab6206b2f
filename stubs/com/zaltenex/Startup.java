// Replacement of the missing IDE framework's start-up hook: runs queued work on the UI thread once the workbench has started.
package com.zaltenex;

import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class Startup {
	private static final ArrayList<Runnable> queue = new ArrayList<Runnable>();

	private static final Job waiter = new Job("Waiting for the workbench to start") {
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			if (isStarting()) {
				schedule(200);
			} else {
				Display.getDefault().asyncExec(Startup::runQueued);
			}
			return Status.OK_STATUS;
		}
	};

	static {
		waiter.setSystem(true);
	}

	static boolean isStarting() {
		return !PlatformUI.isWorkbenchRunning() || PlatformUI.getWorkbench().isStarting();
	}

	public static void callOnStart(Runnable r) {
		if (!isStartingUp(r)) {
			r.run();
		}
	}

	/** Queues r and returns true while the workbench is starting; otherwise the caller runs it. */
	public static synchronized boolean isStartingUp(Runnable r) {
		if (!isStarting() && queue.isEmpty()) {
			return false;
		}
		queue.add(r);
		waiter.schedule();
		return true;
	}

	private static void runQueued() {
		Runnable[] list;
		synchronized (Startup.class) {
			list = queue.toArray(new Runnable[queue.size()]);
			queue.clear();
		}
		for (Runnable r : list) {
			r.run();
		}
	}
}
