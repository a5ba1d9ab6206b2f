/*
 * Supplies editor property lists for screen field containers, choosing between two shared
 * instances by where the container sits: the full field list, or a shorter position-only list.
 */
package com.zaltenex.term.prop;

import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.zaltenex.term.PluginActivator;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class EScreenField implements IPropCnrEditorProperties {
	private static final Object []fieldAttributes = { "$",
			Atom.DESCR, "vs\tmulti:0", "type=ftype", "stripLead", "stripTrail", "justification", "filler", "fieldExit",	"show", "x", "y", "cx",	"cy", "snap", "xlate", "$class=fldClass"
	};
	/**
	 * Every entry here also appears in fieldAttributes, so this list is a subset of the full one.
	 */
	private static final Object []positionAttributes = {
			"show", "x", "y", "cx",	"cy" 
	};
	private static final PropCnrEditorProperties fieldEditProperties = new PropCnrEditorProperties(PluginActivator.setupScreen, fieldAttributes);
	private static final PropCnrEditorProperties positionEditProperties = new PropCnrEditorProperties(PluginActivator.setupScreen, positionAttributes);

	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr propCnr) {
		// Only the immediate parent's type is checked; any other parent, including null, falls
		// through to the full list.
		if (propCnr.getParent() instanceof EditorScreenFieldProp) {
			return positionEditProperties;
		}
		return fieldEditProperties;
	}
}
