/*
 * Root container for terminal session properties in the designer. It resolves root names to
 * itself, owns an undo context and a designer helper, and accepts only EditorTerminalProps as
 * children. The "connected" boolean links two methods: setSessionsConnectedState writes it on each
 * session from the live host state, and onStartup later reads it in a background task to reconnect
 * those sessions, then removes it.
 */
package com.zaltenex.term.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.IPropUndoContext;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropRoot;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropMgr;
import com.galvedor.term.HostSession;
import com.galvedor.term.prop.SessionsProp;
import com.galvedor.virtual.VirtualThreads;

import java.io.IOException;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.UndoContext;
import org.eclipse.core.runtime.MultiStatus;

public class EditorSessionsProp
        extends SessionsProp
        implements IPropDesigner, IPropUndoContext, IPropRoot {
    public static final String NAME = "$*TerminalSessions";
    private TerminalDesignerProp designer = new TerminalDesignerProp(this);

    public final boolean isPropRoot() {
        return true;
    }

    public final PropMgr getPropRootPropMgr() {
        return Activator.designerPropertyManager;
    }

    public final boolean isPropReferenceTreeValid() {
        // Reference lookups through this root only make sense while it is not disposed and the
        // shared designer property manager exists. If either condition fails, the result is false.
        if (isDisposed() || Activator.designerPropertyManager == null) {
            return false;
        }
        return true;
    }

    public EditorSessionsProp() {
    }

    public EditorSessionsProp(Atom propName) {
        super(propName);
    }

    public TerminalDesignerProp getDesigner() {
        return designer;
    }

    @Override
    public String getRootName(GProp<?> targetProp) {
        // The target prop is ignored, so every target gets the same prefix: the constant followed
        // by a colon.
        return NAME + ":";
    }

    public PropCnr getRootFromName(GProp<?> contextProp, String propRootName) {
        // Only the bare constant matches, so the name must be passed without the colon that
        // getRootName appends. Any other name, including null, gives null.
        return NAME.equals(propRootName) ? this : null;
    }

    @Override
    public EditorSessionsProp clone() {
        EditorSessionsProp clone = (EditorSessionsProp) super.clone();
        // The clone gets its own designer bound to itself rather than one tied to the original
        // container.
        clone.designer = new TerminalDesignerProp(clone);
        return clone;
    }

    @Override
    public Class<?>[] getPossibleChildren() {
        return possibleChildren;
    }

    private static final Class<?>[] possibleChildren =
            new Class<?>[] {EditorTerminalProps.class};

    private final UndoContext undoContext = new UndoContext();

    public IUndoContext getUndoContext() {
        return undoContext;
    }

    public void setSessionsConnectedState() {
        for (GProp<?> prop : getProps()) {
            if (prop instanceof EditorTerminalProps) {
                EditorTerminalProps session = (EditorTerminalProps) prop;
                HostSession host = session.getDesigner().getHostSession();
                // A session counts as connected only if its designer has a host session that is
                // not disconnected. A missing host session stores false.
                session.setBool("connected", host != null && !host.isDisconnected());
            }
        }
    }

    public EditorTerminalProps[] getSessions() {
        return getProps(EditorTerminalProps.class);
    }

    @Override
    public void onStartup() {
        // Reconnection runs in a task handed to the virtual-thread helper under the name
        // Reconnect.
        VirtualThreads.getVirtualThreads().startThread(() -> {
            final MultiStatus status =
                    new MultiStatus("com.zaltenex.term", 1,
                            "Reconnection session failed.", null);
            for (GProp<?> prop : getProps()) {
                if (prop instanceof EditorTerminalProps) {
                    EditorTerminalProps sessionProps = (EditorTerminalProps) prop;
                    if (sessionProps.getBool("connected")) {
                        try {
                            sessionProps.getDesigner().createHostSession().connect();
                        } catch (IOException e) {
                            status.add(Activator.createErrorStatus(
                                    "Failed connecting session '" +
                                            sessionProps.getPropName() +
                                            "'", e));
                        }
                    }
                    // The flag is removed from every terminal session, whether or not it was set
                    // and whether or not the connect succeeded, so it is consumed once per
                    // startup.
                    sessionProps.removeProp2("connected");
                }
            }
            // One dialog reports all failures together; if there were none, nothing is shown.
            if (!status.isOK()) {
                Activator.openError("Reconnect Session Error", status);
            }
        }, "Reconnect");
    }
}
