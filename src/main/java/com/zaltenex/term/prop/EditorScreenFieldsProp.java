/*
 * Holds the fields of a screen, either directly or nested in field groups, with a designer that is
 * rebuilt on clone. collectFields and hasFields walk the children the same way: any screen
 * rectangle counts as a field and groups are searched recursively. The same pair of classes limits
 * both the extends candidates and the filter of the selection dialog.
 */
package com.zaltenex.term.prop;

import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.editor.IExtendsSelection;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.term.prop.ScreenFieldsProp;

import java.util.ArrayList;

import org.eclipse.jface.viewers.ViewerFilter;

public class EditorScreenFieldsProp extends ScreenFieldsProp implements IPropDesigner, IExtendsSelection {
	private ScreenDesignerProp designer = new ScreenDesignerProp(this);
	/**
	 * Shared by getExtendsPossibleClasses and the viewer filter so both allow the same targets.
	 */
	private static final Class<?>[] possibleExtendsClasses = new Class<?>[] { EditorScreenFieldsProp.class, EditorScreenFieldGroupProp.class };

	public EditorScreenFieldsProp() {
	}

	public EditorScreenFieldsProp(Atom name) {
		super(name);
	}
	
	/* (non-Javadoc)
	 * @see com.zaltenex.prop.IPropDesigner#getDesigner()
	 */
	@Override
	public ScreenDesignerProp getDesigner() {
		return designer;
	}
	
	@Override
	public EditorScreenFieldsProp clone() throws CloneNotSupportedException {
		EditorScreenFieldsProp clone = (EditorScreenFieldsProp) super.clone();
		// Rebuilt so the clone's designer refers to the clone, not to the original.
		clone.designer = new ScreenDesignerProp(clone);
		return clone;
	}

	@Override
	public EditorScreenProp getScreen() {
		return (EditorScreenProp) super.getScreen();
	}

	public Class<?>[] getPossibleChildren() {
		return new Class<?>[] { EditorScreenFieldProp.class, EditorScreenFieldGroupProp.class };
	}

	/**
	 * Collect the fields defined to this fields prop.
	 * 
	 * @param rectangles
	 *            list of the fields collected so far.
	 */
	void collectFields(ArrayList<IScreenRectangle> rectangles) {
		// Depth-first in child order; props that are neither rectangles nor groups are skipped,
		// and results go into the caller's list.
		for (GProp p: getProps()) {
			if (p instanceof IScreenRectangle) {
				rectangles.add((IScreenRectangle) p);
			} else if (p instanceof EditorScreenFieldGroupProp) {
				((EditorScreenFieldGroupProp) p).collectFields(rectangles);
			}
		}
	}
	
	/**
	 * Check if there are fields defined in this fields prop.
	 * 
	 * @return <code>true</code> if there are fields defined
	 */
	public boolean hasFields() {
		// Walks the same way as collectFields but stops at the first rectangle found, searching
		// groups recursively.
		for (GProp p: getProps()) {
			if (p instanceof IScreenRectangle) {
				return true;
			} else if (p instanceof EditorScreenFieldGroupProp) {
				if (((EditorScreenFieldGroupProp) p).hasFields())
					return true;
			}
		}
		return false;
	}

	public Class<?>[] getExtendsPossibleClasses() {
		return possibleExtendsClasses;
	}

	public String getSelectPropDialogTitle() {
		return "Select Extends Screen Fields";
	}

	public ViewerFilter getSelectPropViewerFilter() {
		// A new filter is built on each call over the same shared class array.
		return new SelectPropViewerFilter(possibleExtendsClasses);
	}
}
