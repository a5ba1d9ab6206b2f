/*
 * Supplies the editor property list for screen fields containers as one shared instance, returned
 * for every container.
 */
package com.zaltenex.term.prop;

import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.zaltenex.term.PluginActivator;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class EScreenFields implements IPropCnrEditorProperties {
	/**
	 * Compared with the field group list, there is no leading "$" and Atom.VIRTUALSPACE is
	 * appended.
	 */
	private static final Object []fieldsAttributes = {
			"%extends", "%extendsPrivate", "%extendsFinal", Atom.DESCR, Atom.VIRTUALSPACE
	};
	private static final PropCnrEditorProperties fieldsEditProperties = new PropCnrEditorProperties(PluginActivator.setupScreen, fieldsAttributes);

	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr propCnr) {
		return fieldsEditProperties;
	}
}
