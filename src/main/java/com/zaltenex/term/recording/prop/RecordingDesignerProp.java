/*
 * Decides how recording containers appear in the designer tree, giving per-column images, text and
 * type labels for logic lists, logic statements and captures. Anything else falls back to the
 * superclass, and no recording container reports a tooltip.
 */
package com.zaltenex.term.recording.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.DesignerProp;
import com.galvedor.prop.PropCnr;

import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

public class RecordingDesignerProp extends DesignerProp
{

	public RecordingDesignerProp(PropCnr propertyContainer)
	{
		super(propertyContainer);
	}
	
	@Override
	public Image getCNImage(int columnIndex)
	{
		if (propertyContainer instanceof LogicProp)
		{
			// The logic list's icon reflects the error severity gathered over its property tree.
			int severity = propertyContainer.getPropTreeErrorSeverity(true);
			return ApplicationUI.getInstance().getErrorImageDecoration(severity);
		}

		return super.getCNImage(columnIndex);
	}

	@Override
	public String getCNText(int columnIndex)
	{
		if (propertyContainer instanceof LogicProp)
		{
			// Shows the one-based position right-aligned to four characters, so index 0 gives "
			// 1" and index 41 gives "  42".
			String s = Integer.toString(propertyContainer.getPropIndex() + 1);
			return "     ".substring(0, 4 - s.length()) + s;
		}
		// the tree's first column (Source) of a logic statement
		if (propertyContainer instanceof LogicItemProp)
			return getCNText(columnIndex, 0);

		return super.getCNText(columnIndex);
	}

	public String getCNText(int columnIndex, int width)
	{
		// A logic statement's columns: Source, Key, X, Y, Condition and Destination; the other
		// columns fall back to the superclass.
		if (propertyContainer instanceof LogicItemProp && columnIndex >= 0 && columnIndex < 6)
		{
			// Columns 2 and 3 hold the integer x and y and are formatted as numbers; the other
			// columns are strings, and a missing value is shown as empty text.
			String name = new String[] { "src", "key", "x", "y", "comp", "dst" }[columnIndex];
			if (columnIndex == 2 || columnIndex == 3)
				return Integer.toString(propertyContainer.getInt(name));
			String s = propertyContainer.getString(name);
			return s != null ? s : "";
		}

		return super.getCNText(columnIndex, width);
	}

	public String getCNDescriptionType()
	{
		if (propertyContainer instanceof LogicProp)
			return "Logic";

		if (propertyContainer instanceof LogicItemProp)
			return "Logic statement";

		if (propertyContainer instanceof RecordingScreensProp)
			return "Captures";

		return super.getCNDescriptionType();
	}

	/**
	 * No cell gets a tooltip, so the shift, duration and tooltip-composite methods below return
	 * null or -1.
	 */
	public boolean hasCNToolTip(ViewerCell cell)
	{
		if (propertyContainer.isDisposed())
			return false;
		return false;
	}
	
	public Point getCNToolTipShift(ViewerCell cell)
	{
		return null;
	}
	
	public int getCNToolTipTimeDisplayed(ViewerCell cell)
	{
		return -1;
	}
	
	public Composite createCNToolTip(Event event, ViewerCell cell, Composite parent)
	{
		return null;
	}
}
