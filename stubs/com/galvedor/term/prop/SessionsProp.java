// Replacement of the missing runtime library's SessionsProp: root container of the TerminalProps sessions, also the setup an application server runs.
package com.galvedor.term.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.server.prop.IServerApplicationSetup;

public class SessionsProp extends PropCnr implements IServerApplicationSetup {
	public SessionsProp() {
	}

	public SessionsProp(Atom name) {
		super(name);
	}

	@Override
	public SessionsProp clone() {
		try {
			return (SessionsProp) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e);
		}
	}

	/** Called once the sessions are loaded at start-up; subclasses (re)connect their sessions here. */
	public void onStartup() {
	}
}
