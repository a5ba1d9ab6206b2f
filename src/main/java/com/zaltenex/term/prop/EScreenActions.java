/*
 * Supplies the editor property list for screen actions containers as one shared instance, created
 * at class load and returned whatever container is passed in.
 */
package com.zaltenex.term.prop;

import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.zaltenex.term.PluginActivator;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class EScreenActions implements IPropCnrEditorProperties {
	/**
	 * Unlike the action group list, this one has no leading "$" entry.
	 */
	private static final Object []actionsAttributes = {
			"%extends", "%extendsPrivate", "%extendsFinal",
			Atom.DESCR
	};
	private static final PropCnrEditorProperties actionsEditProperties = new PropCnrEditorProperties(PluginActivator.setupScreen, actionsAttributes);

	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr propCnr) {
		return actionsEditProperties;
	}
}
