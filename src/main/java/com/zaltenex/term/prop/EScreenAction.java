/*
 * Supplies the editor property list for screen action containers, built once from the attribute
 * array below together with PluginActivator.setupScreen.
 */
package com.zaltenex.term.prop;

import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.zaltenex.term.PluginActivator;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class EScreenAction implements IPropCnrEditorProperties {
	private static final Object []actionAttributes = { "$",
			Atom.DESCR,	"vsAction\tmulti:0", "single", "selReq", "vsTable", "selFld", "selStr", "unselStr", "sendKey", "$class"
	};
	private static final PropCnrEditorProperties actionEditProperties = new PropCnrEditorProperties(PluginActivator.setupScreen, actionAttributes);

	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr propCnr) {
		// Every container gets the same shared instance; the argument is not consulted, so the
		// list cannot vary per action.
		return actionEditProperties;
	}
}
