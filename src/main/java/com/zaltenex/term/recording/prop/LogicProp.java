/*
 * Container for the list of logic statements: it offers only LogicItemProp as a child type and,
 * like its children, owns a designer bound to itself that is replaced on clone.
 */
package com.zaltenex.term.recording.prop;

import com.zaltenex.prop.IPropDesigner;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class LogicProp extends PropCnr implements IPropDesigner
{
	private RecordingDesignerProp designer = new RecordingDesignerProp(this);
	
    /**
     * Shared by all instances and returned as is by getPossibleChildren.
     */
    private static final Class<?>[] possibleChildren = { LogicItemProp.class };
	
	public LogicProp()
	{
		super();
	}

	public LogicProp(Atom name)
	{
		super(name);
	}

	@Override
	public RecordingDesignerProp getDesigner()
	{
		return designer;
	}

	@Override
	public LogicProp clone() throws CloneNotSupportedException
	{
		LogicProp clone = (LogicProp) super.clone();
		clone.designer = new RecordingDesignerProp(clone);
		return clone;
	}

	@Override
	public Class<?>[] getPossibleChildren()
	{
		return possibleChildren;
	}
}
