/*
 * Top-level container for one recording, whose file extension constant is .eem. It holds a logic
 * list and a captures list as predefined children and keeps its own designer and undo context. Its
 * name comes from the attached EEMaster.
 */
package com.zaltenex.term.recording.prop;

import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.IPropUndoContext;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.term.ee.EEMaster;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.UndoContext;

public class RecordingProp extends PropCnr implements IPropDesigner, IPropUndoContext
{
	public static final String FILE_EXTENSION = ".eem";
	
	private EEMaster master;
	private RecordingDesignerProp designer;
	private UndoContext undoContext = new UndoContext();
	
	private LogicProp logic;
	private RecordingScreensProp screens;
	
	/**
	 * Empty, so no child types are offered beyond the predefined logic and captures children.
	 */
	private static final Class<?>[] possibleChildren = new Class<?>[] { };

	public RecordingProp()
	{
		super();
		designer = new RecordingDesignerProp(this);
	}

	public RecordingProp(Atom name)
	{
		super(name);
		designer = new RecordingDesignerProp(this);
	}
	
	@Override
	protected void addPredefinedProps() throws PropException
	{
		super.addPredefinedProps();

		// Keeps typed handles to the two predefined children so that getLogic and getScreens need
		// no lookup.
		logic = maybeAddProp(new LogicProp(Atom.get("logic")));
		screens = maybeAddProp(new RecordingScreensProp(Atom.get("screens")));
	}

	@Override
	protected void getPredefinedProps()
	{
		super.getPredefinedProps();

		logic = getProp("logic", LogicProp.class);
		screens = getProp("screens", RecordingScreensProp.class);
	}
	
	public LogicProp getLogic()
	{
		return logic;
	}

	public RecordingScreensProp getScreens()
	{
		return screens;
	}

	public void setMaster(EEMaster master)
	{
		this.master = master;
		try
		{
			// Attaching a master clears every child property; a PropException here is treated as
			// impossible and rethrown as InternalError.
			removeAllProps();
		}
		catch (PropException e)
		{
			throw new InternalError("Shouldn't be", e);
		}
	}
	
	public EEMaster getMaster()
	{
		return master;
	}
	
	@Override
	public RecordingDesignerProp getDesigner()
	{
		return designer;
	}

	public String getName()
	{
		// Requires setMaster to have been called first, because with no master this dereferences
		// null.
		return master.getFileName();
	}
	
	@Override
	public RecordingProp clone() throws CloneNotSupportedException
	{
		RecordingProp clone = (RecordingProp) super.clone();
		// The clone gets its own designer and a fresh undo context, so its undo history stays
		// apart from the original's.
		clone.designer = new RecordingDesignerProp(clone);
		clone.undoContext = new UndoContext();
		return clone;
	}

	public Class<?>[] getPossibleChildren()
	{
		return possibleChildren;
	}

	@Override
	public IUndoContext getUndoContext()
	{
		return undoContext;
	}
}
