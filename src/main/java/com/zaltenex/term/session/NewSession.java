/*
 * Command handler that opens session configuration in the sessions view, passing null as the
 * session, and stays disabled while getSessionsView(false) finds no view.
 */
package com.zaltenex.term.session;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.ui.handlers.HandlerUtil;

public class NewSession extends AbstractHandler {

    @Override
    public Object execute(final ExecutionEvent event) throws ExecutionException {
        SessionsView sessionsView = SessionsView.getSessionsView(false);
        // The view can disappear between the enablement check and execution, so execute checks
        // again and does nothing without it.
        if (sessionsView != null) {
            sessionsView.performConfigureSession(HandlerUtil.getActiveShell(event), null);
        }
        return null;
    }

    @Override
    public boolean isEnabled() {
        if (SessionsView.getSessionsView(false) != null) {
            return true;
        }
        return false;
    }
}
