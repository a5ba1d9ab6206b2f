// Replacement of the missing runtime library's TerminalModelSettings: the terminal settings kept in a module project's settings container.
package com.galvedor.term.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

public class TerminalModelSettings {
	private static final Atom TERMINAL = Atom.get("terminal");

	private final PropCnr settings;

	/** Binds to the "terminal" child of the module settings, adding it when missing. */
	public TerminalModelSettings(PropCnr moduleSettings) throws PropException {
		PropCnr cnr = moduleSettings.getProp(TERMINAL, PropCnr.class);
		if (cnr == null) {
			moduleSettings.addProp(cnr = new PropCnr(TERMINAL));
		}
		settings = cnr;
	}

	public boolean usePopupWindowRecognition() {
		return settings.getBool("popupRecognition", true);
	}

	public void setPopupWindowRecognition(boolean on) {
		settings.setBool("popupRecognition", on);
	}
}
