// Replacement of the missing IDE framework's IEditorActionActorSettings: the settings of an actor as a VirtualSpace action shows them.
package com.zaltenex.actionactor;

import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.PropertyEditorSetup;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

public interface IEditorActionActorSettings extends IPropDesigner {
	PropertyEditorSetup getPropertyEditorSetup();

	@Override
	ActionActorDesignerProp getDesigner();

	boolean canGoto();

	String getGotoText();

	void gotoActionActorDefinition(Shell shell);

	Image getActorImage();

	String getDetails();

	boolean doEditActorSettings();
}
