/*
 * Supplies the editor property list for a single screen identification as one shared instance
 * built at class load.
 */
package com.zaltenex.term.prop;

import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.zaltenex.term.PluginActivator;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class EScreenIdentification implements IPropCnrEditorProperties {
	/**
	 * The position entries "show", "x", "y", "cx" and "cy" are the same ones the screen field list
	 * uses.
	 */
	private static final Object []identificationAttributes = {
			Atom.DESCR, "type", "match\tmulti:0", "show", "x", "y", "cx", "cy"
	};
	private static final PropCnrEditorProperties identificationEditProperties = new PropCnrEditorProperties(PluginActivator.setupScreen, identificationAttributes);

	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr propCnr) {
		return identificationEditProperties;
	}
}
