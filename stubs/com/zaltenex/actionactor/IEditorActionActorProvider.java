// Replacement of the missing IDE framework's action actor provider (VS action actors); its member comes with the actionactor work.
// lead: added by E (PluginDescriptor.registerActionActorProvider names this type)
package com.zaltenex.actionactor;

public interface IEditorActionActorProvider {
}
