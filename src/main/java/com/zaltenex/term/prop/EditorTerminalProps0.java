/*
 * Supplies the property-editor layout for a terminal session under the screen setup. It lists a
 * leading entry, the description, the session configuration and a pre-start entry, in that order.
 */
package com.zaltenex.term.prop;

import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.zaltenex.term.PluginActivator;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class EditorTerminalProps0 implements IPropCnrEditorProperties {

	private static final Object[] properties =
		new Object[] {"$", Atom.DESCR, "sessionConfig", "preStart=sessionPreStart"};

	private static final PropCnrEditorProperties editProperties =
		new PropCnrEditorProperties(PluginActivator.setupScreen, properties);

	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr terminalProps) {
		// Every terminal session shares this one static instance, and the argument is unused.
		return editProperties;
	}

}
