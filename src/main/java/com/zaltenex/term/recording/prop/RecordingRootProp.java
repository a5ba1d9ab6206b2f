/*
 * Root of the recording property tree in the designer. It declares itself a root, hands out the
 * application's designer property manager and names itself with the fixed string NAME.
 */
package com.zaltenex.term.recording.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropDesigner;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropRoot;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropMgr;

public class RecordingRootProp extends PropCnr implements IPropDesigner, IPropRoot
{
	public static final String NAME = "$*RecordingRoot";

	private RecordingDesignerProp designer = new RecordingDesignerProp(this);

	public RecordingRootProp()
	{
		super();
	}

	public RecordingRootProp(Atom name)
	{
		super(name);
	}
	
	@Override
	public RecordingDesignerProp getDesigner()
	{
		return designer;
	}
	
	@Override
	public final boolean isPropRoot()
	{
		return true;
	}

	@Override
	public final boolean isPropReferenceTreeValid()
	{
		// The reference tree counts as valid only while this root is not disposed and the designer
		// property manager has been set.
		if (isDisposed())
			return false;
		if (Activator.designerPropertyManager == null)
			return false;
		return true;
	}

	@Override
	public final PropMgr getPropRootPropMgr()
	{
		return Activator.designerPropertyManager;
	}

	public String getRootName(GProp<?> prop)
	{
		// Ignores prop, so every property under this root gets the same prefix: NAME followed by a
		// colon.
		return NAME + ':';
	}

	public PropCnr getRootFromName(GProp<?> prop, String name)
	{
		return NAME.equals(name) ? this : null;
	}

	@Override
	public RecordingRootProp clone() throws CloneNotSupportedException
	{
		RecordingRootProp clone = (RecordingRootProp) super.clone();
		clone.designer = new RecordingDesignerProp(clone);
		return clone;
	}
}
