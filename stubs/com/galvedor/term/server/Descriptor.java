// Replacement of the missing runtime library's server-side descriptor of the terminal screen plug-in (screens are ScreenProp trees).
package com.galvedor.term.server;

import com.galvedor.IPluginDescriptor;
import com.galvedor.term.prop.ScreenProp;

public class Descriptor implements IPluginDescriptor<ScreenProp> {
}
