/*
 * Supplies the editor property list for screen field group containers as one shared instance built
 * at class load.
 */
package com.zaltenex.term.prop;

import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.zaltenex.term.PluginActivator;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class EScreenFieldGroup implements IPropCnrEditorProperties {
	/**
	 * Matches the action group list entry for entry: "$", the three extends entries, then
	 * Atom.DESCR.
	 */
	private static final Object []fieldGroupAttributes = { "$",
			"%extends", "%extendsPrivate", "%extendsFinal",
			Atom.DESCR
	};
	private static final PropCnrEditorProperties fieldGroupEditProperties = new PropCnrEditorProperties(PluginActivator.setupScreen, fieldGroupAttributes);

	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr propCnr) {
		return fieldGroupEditProperties;
	}
}
