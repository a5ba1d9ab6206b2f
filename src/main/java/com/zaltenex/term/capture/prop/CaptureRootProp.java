/*
 * Acts as the root of a capture property tree, resolving the fixed root name NAME to itself and
 * supplying the designer property manager held by Activator. References into the tree are only
 * usable while this root is not disposed and that manager is set.
 */
package com.zaltenex.term.capture.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropDesigner;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropRoot;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropMgr;

public class CaptureRootProp extends PropCnr implements IPropDesigner, IPropRoot {

	public static final String NAME = "$*CaptureRoot";
	private CaptureDesignerProp designer = new CaptureDesignerProp(this);

	public CaptureRootProp() {
	}

	public CaptureRootProp(Atom propAtom) {
		super(propAtom);
	}

	@Override
	public CaptureDesignerProp getDesigner() {
		return designer;
	}

	@Override
	public final boolean isPropRoot() {
		return true;
	}

	/**
	 * False once the root is disposed or before Activator has a designer property manager.
	 */
	public final boolean isPropReferenceTreeValid() {
		return !isDisposed() && Activator.designerPropertyManager != null;
	}

	public final PropMgr getPropRootPropMgr() {
		return Activator.designerPropertyManager;
	}

	/**
	 * The name includes a trailing colon and does not depend on p.
	 */
	public String getRootName(GProp<?> p) {
		return NAME + ":";
	}

	public PropCnr getRootFromName(GProp<?> p, String name) {
		// Matches NAME exactly, without the colon that getRootName appends; any other name gives
		// null.
		if (NAME.equals(name)) {
			return this;
		}
		return null;
	}

	@Override
	public CaptureRootProp clone() throws CloneNotSupportedException {
		CaptureRootProp clone = (CaptureRootProp) super.clone();
		// Gives the copy its own designer bound to the copy instead of the original.
		clone.designer = new CaptureDesignerProp(clone);
		return clone;
	}

}
