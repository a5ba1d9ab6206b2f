/*
 * Holds the list of screen identifications in the designer. It accepts only
 * EditorScreenIdentificationProp children, owns its own designer, and after the superclass checks
 * it warns when the list is empty.
 */
package com.zaltenex.term.prop;

import com.zaltenex.prop.IPropDesigner;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.term.prop.ScreenIdentificationsProp;

public class EditorScreenIdentificationsProp extends ScreenIdentificationsProp
		implements IPropDesigner {

	private ScreenDesignerProp designer = new ScreenDesignerProp(this);

	public EditorScreenIdentificationsProp() {
		super();
	}

	public EditorScreenIdentificationsProp(Atom name) {
		super(name);
	}

	@Override
	public ScreenDesignerProp getDesigner() {
		return designer;
	}

	@Override
	public EditorScreenIdentificationsProp clone() throws CloneNotSupportedException {
		EditorScreenIdentificationsProp cl = (EditorScreenIdentificationsProp) super.clone();
		// Rebinds the designer to the clone so the two objects share no designer state.
		cl.designer = new ScreenDesignerProp(cl);
		return cl;
	}

	public Class<?>[] getPossibleChildren() {
		return new Class<?>[] { EditorScreenIdentificationProp.class };
	}

	@Override
	public boolean verify(PropVerification pv) {
		if (!super.verify(pv)) {
			return false;
		}
		// An empty list is only a warning, so verification still returns true.
		if (getPropCount() == 0) {
			pv.add(new PropVerificationError (
					"term.noIDs",
					PropVerificationError.Severity.WARNING,
					"Screen size",
					this,
					"Missing screen identifications",
					new String[0]
			));
		}
		return true;
	}
}
