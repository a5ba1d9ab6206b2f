/*
 * Gives identifications containers an empty property list and, in its place, a message describing
 * the owning screen plus an image taken from PluginApplicationUI.
 */
package com.zaltenex.term.prop;

import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.zaltenex.term.PluginActivator;
import com.zaltenex.term.PluginApplicationUI;
import com.galvedor.prop.PropCnr;

import org.eclipse.swt.graphics.Image;

public class EScreenIdentifications implements IPropCnrEditorProperties {
	private static final Object []emptyAttributes = {
	};
	private static final PropCnrEditorProperties identificationsEditProperties = new PropCnrEditorProperties(PluginActivator.setupScreen, emptyAttributes) {
		@Override
		public String getEmptySettingsMessage(PropCnr propCnr) {
			// Assumes the container's parent is an EditorScreenProp; any other parent makes this
			// cast throw ClassCastException.
			EditorScreenProp s = (EditorScreenProp)propCnr.getParent();
			// For example, a pop-up screen 80 wide and 24 high gives a second line of "pop-up
			// screen size 80x24".
			return "Identifications do not have properties,\n" + (s.isPopup() ? "pop-up screen" : "screen") + " size " + s.getWidth() + "x" + s.getHeight();
		}
		@Override
		public Image getEmptySettingsImage(PropCnr propCnr) {
			return PluginApplicationUI.getInstance().imageIdentifications;
		}
	};

	@Override
	public PropCnrEditorProperties getEditProperties(PropCnr propCnr) {
		return identificationsEditProperties;
	}
}
