// Replacement of the missing runtime library's logging facade: to the Eclipse log when the platform runs, else stderr.
package com.galvedor;

import java.util.Arrays;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

public interface ILog {
	static void FINE(Class<?> cls, String msg) {
		if (!Platform.isRunning() || Platform.inDebugMode())
			log(IStatus.OK, cls, msg, null);
	}

	static void INFO(Class<?> cls, String msg) {
		log(IStatus.INFO, cls, msg, null);
	}

	static void WARNING(Class<?> cls, String msg) {
		log(IStatus.WARNING, cls, msg, null);
	}

	static void WARNING(Class<?> cls, String msg, Throwable t) {
		log(IStatus.WARNING, cls, msg, t);
	}

	static void SEVERE(Class<?> cls, String msg) {
		log(IStatus.ERROR, cls, msg, null);
	}

	static void SEVERE(Class<?> cls, String msg, Throwable t) {
		log(IStatus.ERROR, cls, msg, t);
	}

	/** Details are appended to the message; a Throwable among them becomes the logged exception. */
	static void SEVERE(Class<?> cls, String msg, Object... details) {
		Throwable t = null;
		for (Object o : details)
			if (o instanceof Throwable)
				t = (Throwable) o;
		log(IStatus.ERROR, cls, msg + ' ' + Arrays.toString(details), t);
	}

	private static void log(int severity, Class<?> cls, String msg, Throwable t) {
		if (Platform.isRunning()) {
			try {
				Platform.getLog(cls).log(new Status(severity, cls, msg, t));
				return;
			} catch (RuntimeException e) {
				// class not loaded by a bundle: fall back to stderr
			}
		}
		String[] level = { "FINE", "INFO", "WARNING", "", "SEVERE" };
		System.err.println(level[severity == IStatus.ERROR ? 4 : severity] + ' ' + cls.getName() + ": " + msg);
		if (t != null)
			t.printStackTrace();
	}
}
