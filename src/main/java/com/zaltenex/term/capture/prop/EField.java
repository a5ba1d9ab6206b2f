/*
 * Chooses which properties the container editor shows for a capture field, depending on whether
 * the field's screen is 3270 or 5250. The 5250 list adds "hidden", which 3270 fields express
 * through their type value instead.
 */
package com.zaltenex.term.capture.prop;

import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.zaltenex.term.PluginActivator;
import com.galvedor.prop.PropCnr;

public class EField implements IPropCnrEditorProperties {

	private static final Object[] propNames3270 = { "x", "y", "length", "type3270", "protected", "underline" };
	private static final Object[] propNames5250 = { "x", "y", "length", "type5250", "protected", "hidden", "underline" };
	private static final PropCnrEditorProperties editProps3270 = new PropCnrEditorProperties(
			PluginActivator.setupCapture, propNames3270);
	private static final PropCnrEditorProperties editProps5250 = new PropCnrEditorProperties(
			PluginActivator.setupCapture, propNames5250);

	public PropCnrEditorProperties getEditProperties(PropCnr p) {
		// p must be a CaptureFieldProp whose parent screen has been set.
		return ((CaptureFieldProp) p).getCapture().getScreen().is3270() ? editProps3270 : editProps5250;
	}
}
