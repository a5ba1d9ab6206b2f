package com.zaltenex.term.prop;

import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.IPropRenameable;
import com.zaltenex.term.PluginActivator;
import com.zaltenex.term.project.EESession;
import com.zaltenex.term.project.TerminalManager;
import com.zaltenex.term.project.TerminalModel;
import com.galvedor.prop.Atom;
import com.galvedor.term.prop.TerminalProps;

import java.io.IOException;

import org.eclipse.swt.widgets.Shell;

/**
 * EditorTerminalProps wrapper for TerminalProps.
 */
public class EditorTerminalProps extends TerminalProps implements IPropDesigner, IPropRenameable {
	/**
	 * Each instance owns a designer bound to itself. clone() replaces it for the copy.
	 */
	private TerminalDesignerProp designer = new TerminalDesignerProp(this);

	private EESession eeSession;

	/**
	 * Returns the TerminalProps for the given String, which can contain either a TerminalSession
	 * Editor session as well as a capture file.
	 * 
	 * @param shell the shell used to find the terminal model
	 * @param nameAndType a string in the form type:name
	 * @return the terminal props, or null if not found
	 * @throws IOException if loading a capture fails
	 */

	public static EditorTerminalProps getTerminalProps(Shell shell, String nameAndType)
			throws IOException {
		TerminalModel model = TerminalManager.getInstance().getModel(shell);
		if (model == null) {
			return null;
		}
		// Splits at the first colon, so the name may itself contain colons. For example,
		// "session:a:b" gives type "session" and name "a:b".
		int firstColon = nameAndType.indexOf(':');
		if (firstColon < 0) {
			return null; // the format is type:name
		}
		String type = nameAndType.substring(0, firstColon);
		String name = nameAndType.substring(firstColon + 1);
		if (type.equals("capture")) { // capture:xxx
			return model.loadCapture(name);
		} else if (type.equals("session")) { // session:xxx
			return PluginActivator.getInstance().getSessionsContainer()
					.getProp(Atom.get(name), EditorTerminalProps.class);
		}
		// Any type other than "capture" or "session" gives null.
		return null;
	}

	public EditorTerminalProps() {
		super();
	}

	public EditorTerminalProps(Atom propName) {
		super(propName);
	}

	public TerminalDesignerProp getDesigner() {
		return designer;
	}

	@Override
	public EditorTerminalProps clone() {
		EditorTerminalProps clone = (EditorTerminalProps) super.clone();
		clone.designer = new TerminalDesignerProp(clone);
		return clone;
	}

	/**
	 * An EE terminal that uses a capture file is not configurable.
	 *
	 * @return true if the session can be configured
	 */

	public boolean isSessionConfigurable() {
		// Only the EE type with a capture file is locked. Every other combination stays
		// configurable.
		if (getTerminalType() == Type.EE && getCaptureFileName() != null) {
			return false;
		}
		return true;
	}


	public void setEESession(EESession session) {
		eeSession = session;
	}

	public String getSessionName() {
		// Builds the "type:name" string that getTerminalProps parses. An attached EE session uses
		// its file name, otherwise the prop name is used.
		if (eeSession != null) {
			return "capture:" + eeSession.getFileName();
		}
		return "session:" + getPropName();
	}

	public EESession getEESession() {
		return eeSession;
	}
}
