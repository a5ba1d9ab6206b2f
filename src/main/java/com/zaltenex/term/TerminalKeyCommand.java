/*
 * Routes key-down events that reach the command framework to the terminal widget that owns the
 * pressed canvas. execute walks up the widget tree from the Canvas to a ScrolledComposite and then
 * to a TerminalComposite, and forwards the SWT event to handleKeyEvent only when all three match.
 * Any other trigger is ignored.
 */
package com.zaltenex.term;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;

/**
 * Command handle Terminal Keys
 *
 */
public class TerminalKeyCommand extends AbstractHandler {

	private static TerminalKeyCommand instance;
	
	/**
	 * Creates the shared handler on the first call and returns that same object afterwards.
	 */
	public static TerminalKeyCommand getInstance() {
		if (instance == null) {
			instance = new TerminalKeyCommand();
		}
		return instance;
	}
	
	@Override
	public Object execute(final ExecutionEvent event) throws ExecutionException {
		final Object trigger = event.getTrigger();
		if (trigger instanceof Event) {
			Event e = (Event) trigger;
			// Only key presses on a Canvas qualify, and the canvas must sit inside a
			// ScrolledComposite whose parent is the TerminalComposite; any other nesting drops the
			// key.
			if (e.type == SWT.KeyDown
			&&	e.widget instanceof Canvas) {
				final Composite terminalScrolledComposite = ((Control) e.widget).getParent();
				if (terminalScrolledComposite instanceof ScrolledComposite) {
					final Composite terminalComposite = terminalScrolledComposite.getParent();
					if (terminalComposite instanceof TerminalComposite) {
						((TerminalComposite)terminalComposite).handleKeyEvent(e);
					}
				}	
			}
		}
		// Returns null on every path, since the handler has no result value.
		return null;
	}
}
