/*
 * Supplies the editor property list for screen containers: one attribute list and one
 * PropCnrEditorProperties instance, both built once at class load and returned for every
 * container.
 */
package com.zaltenex.term.prop;

import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.zaltenex.term.PluginActivator;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class EScreen implements IPropCnrEditorProperties {
	private static final Object []screenAttributes = { "$",
			Atom.DESCR, "$width", "$height", "$popup", Atom.VIRTUALSPACE
	};
	private static final PropCnrEditorProperties screenEditProperties = new PropCnrEditorProperties(PluginActivator.setupScreen, screenAttributes);

	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr propCnr) {
		// The container argument is ignored.
		return screenEditProperties;
	}
}
