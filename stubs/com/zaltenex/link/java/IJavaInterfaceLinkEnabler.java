// Replacement of the missing IDE framework's IJavaInterfaceLinkEnabler: a prop whose attributes name Java classes implementing given interfaces.
package com.zaltenex.link.java;

import com.galvedor.prop.Atom;

public interface IJavaInterfaceLinkEnabler {
	InterfaceDefinition[] getInterfaceDefinitions();

	/** The attribute naming the class, the interface it must implement, and how to present it. */
	class InterfaceDefinition {
		public final Atom attribute;
		public final String interfaceClassName, title, description;

		public InterfaceDefinition(Atom attribute, String interfaceClassName, String title, String description) {
			this.attribute = attribute;
			this.interfaceClassName = interfaceClassName;
			this.title = title;
			this.description = description;
		}
	}
}
