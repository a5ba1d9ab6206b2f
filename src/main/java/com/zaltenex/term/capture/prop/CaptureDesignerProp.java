/*
 * Supplies tree labels, images, sort categories and tooltips for capture property containers;
 * field containers (CaptureFieldProp) get their own handling and all others defer to DesignerProp.
 * A field row shows a right-aligned 1-based number with an error decoration, then x, y, a linear
 * screen offset, length and type in columns 1 to 5.
 */
package com.zaltenex.term.capture.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.PropertyEditorSetup;
import com.zaltenex.term.PluginActivator;
import com.galvedor.prop.PropCnr;

import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

public class CaptureDesignerProp extends DesignerProp {

	public CaptureDesignerProp(PropCnr propertyContainer) {
		super(propertyContainer);
	}

	protected PropertyEditorSetup getPropertyEditorSetup() {
		return PluginActivator.setupCapture;
	}

	@Override
	public Image getCNImage(int col) {
		if (propertyContainer instanceof CaptureFieldProp) {
			int severity = propertyContainer.getPropTreeErrorSeverity(true);
			// The image depends only on the error severity the container reports for its property
			// tree.
			return ApplicationUI.getInstance().getErrorImageDecoration(severity);
		} else
			return super.getCNImage(col);
	}

	@Override
	public String getCNText(int col) {
		if (propertyContainer instanceof CaptureFieldProp) {
			String number = Integer.toString(propertyContainer.getPropIndex() + 1);
			// Pads the 1-based index to four characters; index 0 gives "1", so three spaces are
			// taken and the text is "   1".
			return "     ".substring(0, 4 - number.length()) + number;
		} else {
			return super.getCNText(col);
		}
	}

	@Override
	public String getCNText(int col, int width) {
		// Disposed containers yield no text before any value is read.
		if (propertyContainer.isDisposed())
			return null;
		switch (col) {
		case 1:
			return Integer.toString(propertyContainer.getInt("x"));
		case 2:
			return Integer.toString(propertyContainer.getInt("y"));
		case 3:
			// Offset is x plus y times the parent screen's width; x=5, y=2 and width 80 give 165.
			// The parent must be a CaptureScreenProp.
			return Integer.toString(propertyContainer.getInt("x") + (propertyContainer.getInt("y") * ((CaptureScreenProp) propertyContainer.getParent()).getScreen().getWidth()));
		case 4:
			return Integer.toString(propertyContainer.getInt("length"));
		case 5:
			return ((CaptureFieldProp) propertyContainer).getTypeString();
		default:
			return super.getCNText(col, width);
		}
	}

	@Override
	public String getCNDescriptionType() {
		if (propertyContainer instanceof CaptureFieldProp) {
			return "Field";
		}
		return super.getCNDescriptionType();
	}

	@Override
	public int getCNCategory() {
		if (propertyContainer instanceof CaptureFieldProp) {
			// A field's category is its zero-based position, one less than the number shown in its
			// label.
			return propertyContainer.getPropIndex();
		} else
			return super.getCNCategory();
	}

	public boolean hasCNToolTip(ViewerCell cell) {
		if (propertyContainer.isDisposed())
			return false;
		if (propertyContainer instanceof CaptureFieldProp)
			return true;
		else
			return false;
	}

	public Point getCNToolTipShift(ViewerCell cell) {
		return null;
	}

	public int getCNToolTipTimeDisplayed(ViewerCell cell) {
		return -1;
	}

	/**
	 * The field builds its own tooltip; disposed and non-field containers get none, matching
	 * hasCNToolTip.
	 */
	public Composite createCNToolTip(Event event, ViewerCell cell, Composite parent) {
		if (propertyContainer.isDisposed())
			return null;
		if (propertyContainer instanceof CaptureFieldProp) {
			return ((CaptureFieldProp) propertyContainer).createToolTip(parent, null);
		}
		return null;
	}

}
