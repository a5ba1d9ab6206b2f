// Replacement of the missing IDE framework's action actor provider: a plug-in's kind of VirtualSpace action actor (PluginDescriptor.registerActionActorProvider).
package com.zaltenex.actionactor;

import com.zaltenex.vs.prop.EditorVSAction;

public interface IEditorActionActorProvider {
	IEditorActionActor<?, ?> createEditorActionActor(EditorVSAction action);
}
