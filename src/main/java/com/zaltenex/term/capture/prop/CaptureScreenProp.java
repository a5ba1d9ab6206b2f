/*
 * Holds the capture definition for one EEScreen, keeping one CaptureFieldProp child per field.
 * setScreen rebuilds the children from the screen's fields, createField adds a user-drawn field,
 * and reorder sorts the children by linear screen position. Each screen also carries its own undo
 * context, so edits to different screens are kept in separate undo histories.
 */
package com.zaltenex.term.capture.prop;

import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.IPropUndoContext;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.term.ee.EEField;
import com.galvedor.term.ee.EEScreen;

import java.util.Arrays;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.UndoContext;

/**
 * Contains the definitions of all the defined fields, using {@link CaptureFieldProp} props to store them.
 *
 */
public class CaptureScreenProp extends PropCnr implements IPropDesigner, IPropUndoContext {

	/**
	 * Filename, screen size and so on are defined in the Host Editor Screen Data (EE-screen). 
	 */
	private EEScreen screen;
	/**
	 * Bound to this instance in both constructors and rebound to the copy by clone.
	 */
	private CaptureDesignerProp designer;
	/**
	 * One undo context per screen prop, returned by getUndoContext.
	 */
	private final UndoContext undoContext = new UndoContext();
	/**
	 * Only capture fields may be added as children.
	 */
	private static final Class<?>[] possibleChildren = { CaptureFieldProp.class };

	public CaptureScreenProp() {
		designer = new CaptureDesignerProp(this);
	}

	public CaptureScreenProp(Atom propAtom) {
		super(propAtom);
		designer = new CaptureDesignerProp(this);
	}
	
	public final boolean usesPropIndex() {
		return true;
	}
	
	/**
	 * Replaces every existing child field, so any fields added or edited earlier are discarded
	 * when a screen is set.
	 */
	public void setScreen(EEScreen screen) {
		this.screen = screen;
		
		try {
			removeAllProps();
		} catch (PropException e) {
			throw new InternalError("Should't be", e);
		}
		
		for (EEField field : screen.getFields()) {
			// Each field gets a fresh unique atom, and its geometry and flags come from the
			// EEField via the converting constructor.
			addProp2(new CaptureFieldProp(createUniqueAtom(""), screen, field));
		}
	}

	public EEScreen getScreen() {
		return screen;
	}

	@Override
	public CaptureDesignerProp getDesigner() {
		return designer;
	}

	/**
	 * Requires setScreen to have been called first, since the name comes from the screen.
	 */
	public String getName() {
		return screen.getFileName();
	}
	
	@Override
	public CaptureScreenProp clone() throws CloneNotSupportedException {
		CaptureScreenProp clone = (CaptureScreenProp) super.clone();
		clone.designer = new CaptureDesignerProp(clone);
		return clone;
	}

	public Class<?>[] getPossibleChildren() {
		return possibleChildren;
	}
	
	@Override
	public IUndoContext getUndoContext() {
		return undoContext;
	}

	public CaptureFieldProp[] getFields() {
		return getProps(CaptureFieldProp.class);
	}
	
	/**
	 * The field's type and flag props are left unset here; only its geometry is written before it
	 * is added.
	 */
	public CaptureDesignerProp createField(int x, int y, int length) {
		CaptureFieldProp field = new CaptureFieldProp(createUniqueAtom(""));
		field.setInt("x", x);
		field.setInt("y", y);
		field.setInt("length", length);
		addProp2(field);
		return field.getDesigner();
	}
	
	/**
	 * Orders the fields from top to bottom by screen position, then by length.
	 */
	public void reorder() {
		final int screenWidth = getScreen().getWidth();
		CaptureFieldProp[] fields = getFields();

		Arrays.sort(fields, (fld1, fld2) -> {
			// Same linear position as EEField uses, e.g. with width 80, (x 10, y 0) is 10 and
			// sorts before (x 0, y 1), which is 80.
			int pos1 = fld1.getInt("x") + fld1.getInt("y")*screenWidth;
			int pos2 = fld2.getInt("x") + fld2.getInt("y")*screenWidth;
			int diff = pos1 - pos2;
			if (diff != 0) {
				return diff;
			}
			// Fields that start at the same position are ordered shorter first.
			pos1 = fld1.getInt("length");
			pos2 = fld2.getInt("length");
			return pos1 - pos2;
		});
		
		// Collects the atoms in sorted order so reorderProps can rearrange the children to match.
		int iMax = fields.length;
		Atom[] replaceOrder = new Atom[iMax];
		while (--iMax >= 0) {
			replaceOrder[iMax] = fields[iMax].getPropAtom();
		}
		try {
			reorderProps(replaceOrder);
		} catch (PropException e) {
			throw new InternalError("Shouldn't be", e);
		}
	}
}
