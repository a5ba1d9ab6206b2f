/*
 * Supplies the editor property list for screen action group containers as one shared instance
 * created at class load.
 */
package com.zaltenex.term.prop;

import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.zaltenex.term.PluginActivator;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class EScreenActionGroup implements IPropCnrEditorProperties {
	/**
	 * Same entries as the screen actions list, with a leading "$" entry added in front.
	 */
	private static final Object []actionGroupAttributes = { "$",
			"%extends", "%extendsPrivate", "%extendsFinal",
			Atom.DESCR
	};
	private static final PropCnrEditorProperties actionGroupEditProperties = new PropCnrEditorProperties(PluginActivator.setupScreen, actionGroupAttributes);

	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr propCnr) {
		return actionGroupEditProperties;
	}
}
