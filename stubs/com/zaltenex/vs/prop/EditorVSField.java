// Replacement of the missing IDE framework's VirtualSpace field: a named field of an EditorVirtualSpace (screen fields link to it by reference).
package com.zaltenex.vs.prop;

import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class EditorVSField extends PropCnr implements IPropDesigner {
	private final DesignerProp designer = new DesignerProp(this);

	public EditorVSField() {
	}

	public EditorVSField(Atom name) {
		super(name);
	}

	@Override
	public DesignerProp getDesigner() {
		return designer;
	}
}
