// Replacement of the missing IDE framework's IEditorActionActor: the editor side of an actor of a VirtualSpace action (S its runtime settings, ES the editor's).
package com.zaltenex.actionactor;

import com.galvedor.actionactor.AbstractSettings;

import org.eclipse.swt.graphics.Image;

public interface IEditorActionActor<S extends AbstractSettings, ES extends S> {
	ES createSettings();

	Image getImage();
}
