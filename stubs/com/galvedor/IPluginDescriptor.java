// Replacement of the missing runtime library's IPluginDescriptor: marker of a runtime plug-in descriptor.
package com.galvedor;

public interface IPluginDescriptor<T> {
}
