/*
 * Container for one capture screen that owns a recording designer bound to itself.
 */
package com.zaltenex.term.recording.prop;

import com.zaltenex.prop.IPropDesigner;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class RecordingScreenProp extends PropCnr implements IPropDesigner
{
	private RecordingDesignerProp designer = new RecordingDesignerProp(this);
	
	public RecordingScreenProp()
	{
		super();
	}

	public RecordingScreenProp(Atom name)
	{
		super(name);
	}
	
	@Override
	public RecordingDesignerProp getDesigner()
	{
		return designer;
	}

	@Override
	public RecordingScreenProp clone() throws CloneNotSupportedException
	{
		RecordingScreenProp clone = (RecordingScreenProp) super.clone();
		// Replaces the designer taken over by super.clone, so the copy's designer refers to the
		// copy and not to the original.
		clone.designer = new RecordingDesignerProp(clone);
		return clone;
	}
}
