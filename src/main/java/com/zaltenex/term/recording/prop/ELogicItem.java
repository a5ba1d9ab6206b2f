/*
 * Supplies one shared set of editor properties over the six statement fields src, key, x, y, comp
 * and dst. It is built once from the setup-capture settings and returned whatever container is
 * passed.
 */
package com.zaltenex.term.recording.prop;

import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.zaltenex.term.PluginActivator;
import com.galvedor.prop.PropCnr;

public class ELogicItem implements IPropCnrEditorProperties
{
	private static final Object[] propertyNames = new Object[] { "src", "key", "x", "y", "comp", "dst" };

    private static final PropCnrEditorProperties editProperties =
    		new PropCnrEditorProperties(PluginActivator.setupCapture, propertyNames);
    
	@Override public PropCnrEditorProperties getEditProperties(PropCnr cnr)
	{
		return editProperties;
	}
}
