/*
 * Captures list that accepts only RecordingScreenProp children. Like the other recording
 * containers, it keeps a designer bound to itself that is recreated on clone.
 */
package com.zaltenex.term.recording.prop;

import com.zaltenex.prop.IPropDesigner;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class RecordingScreensProp extends PropCnr implements IPropDesigner
{
	private RecordingDesignerProp designer = new RecordingDesignerProp(this);
	
    /**
     * One shared array for all instances, returned unchanged by getPossibleChildren.
     */
    private static final Class<?>[] possibleChildren = { RecordingScreenProp.class };
	
	public RecordingScreensProp()
	{
		super();
	}

	public RecordingScreensProp(Atom name)
	{
		super(name);
	}

	@Override
	public RecordingDesignerProp getDesigner()
	{
		return designer;
	}

	@Override
	public RecordingScreensProp clone() throws CloneNotSupportedException
	{
		RecordingScreensProp clone = (RecordingScreensProp) super.clone();
		clone.designer = new RecordingDesignerProp(clone);
		return clone;
	}

	@Override
	public Class<?>[] getPossibleChildren()
	{
		return possibleChildren;
	}
}
