/*
 * Supplies one shared set of editor properties, built once from the setup-capture settings and the
 * names init, delay and simple, and returns it to every container that asks.
 */
package com.zaltenex.term.recording.prop;

import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.zaltenex.term.PluginActivator;
import com.galvedor.prop.PropCnr;

public class ELogic implements IPropCnrEditorProperties
{
	private static final Object[] propertyNames = new Object[] { "init", "delay", "simple" };
	
    private static final PropCnrEditorProperties editProperties =
    		new PropCnrEditorProperties(PluginActivator.setupCapture, propertyNames);
    
	@Override public PropCnrEditorProperties getEditProperties(PropCnr cnr)
	{
		return editProperties;
	}
}
