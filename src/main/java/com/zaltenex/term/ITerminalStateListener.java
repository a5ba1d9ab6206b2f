/*
 * Declares two callbacks, each passed a host session and its terminal window: one for state
 * updates and one for field changes.
 */
package com.zaltenex.term;

import com.zaltenex.term.internal.TerminalWindow;
import com.galvedor.term.HostSession;

public interface ITerminalStateListener {
	
	void onTerminalStateUpdate(HostSession session, TerminalWindow window);
	
	void onTerminalFieldChanged(HostSession session, TerminalWindow window);
}
