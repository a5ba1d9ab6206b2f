// Replacement of the missing runtime library's TerminalSettings: display and keyboard settings of a terminal (colours, font, cursor, hot spots, key maps).
package com.galvedor.term.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class TerminalSettings extends PropCnr {
	public TerminalSettings() {
	}

	public TerminalSettings(Atom name) {
		super(name);
	}
}
