/*
 * Logic-statement container that owns a recording designer bound to itself and gets a fresh
 * designer when cloned.
 */
package com.zaltenex.term.recording.prop;

import com.zaltenex.prop.IPropDesigner;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * Property container for one logic statement, drawn in the designer through a recording designer.
 */
public class LogicItemProp extends PropCnr implements IPropDesigner
{
	private RecordingDesignerProp designer = new RecordingDesignerProp(this);

	public LogicItemProp()
	{
		super();
	}
	
	public LogicItemProp(Atom name)
	{
		super(name);
	}

	@Override
	public RecordingDesignerProp getDesigner()
	{
		return designer;
	}

	@Override
	public LogicItemProp clone() throws CloneNotSupportedException
	{
		// The copy made by super.clone would otherwise keep the original's designer, whose
		// container is the original, so a new designer is made for the clone.
		LogicItemProp clone = (LogicItemProp) super.clone();
		clone.designer = new RecordingDesignerProp(clone);
		return clone;
	}
}
