// Replacement of the missing runtime library's SystemConfig: host system constants.
package com.galvedor;

public class SystemConfig {
	public static final String LINE_SEPARATOR = System.lineSeparator();
}
