// Replacement of the missing IDE framework's IPropDesigner: a prop that has a viewer adapter.
package com.zaltenex.prop;

public interface IPropDesigner {
	DesignerProp getDesigner();
}
