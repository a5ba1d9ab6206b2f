// Replacement of the missing runtime library's Utilities: shared collator, canonical files, stack-trace text.
package com.galvedor;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.Collator;

public class Utilities {
	public static final Collator COLLATOR = Collator.getInstance();

	/** The canonical file, or the absolute one when the file system can't tell. */
	public static File getCanonicalFile(File file) {
		try {
			return file.getCanonicalFile();
		} catch (IOException e) {
			return file.getAbsoluteFile();
		}
	}

	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
