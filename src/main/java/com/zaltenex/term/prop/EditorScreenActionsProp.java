/*
 * Editor-side screen actions container: it owns a designer, allows only actions and action groups
 * as children, and supplies the classes, dialog title and viewer filter used when choosing what it
 * extends.
 */
package com.zaltenex.term.prop;

import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.editor.IExtendsSelection;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.galvedor.prop.Atom;
import com.galvedor.term.prop.ScreenActionsProp;

import org.eclipse.jface.viewers.ViewerFilter;

public class EditorScreenActionsProp extends ScreenActionsProp implements IPropDesigner, IExtendsSelection {
	private ScreenDesignerProp designer = new ScreenDesignerProp(this);
	
	public EditorScreenActionsProp() {}
	
	public EditorScreenActionsProp(Atom name) {
		super(name);
	}
	
	public ScreenDesignerProp getDesigner() {
		return designer;
	}
	
	@Override
	public EditorScreenActionsProp clone() throws CloneNotSupportedException {
		EditorScreenActionsProp obj = (EditorScreenActionsProp)super.clone();
		// Rebinds the designer to the copy, since a shallow clone would carry over the original's.
		obj.designer = new ScreenDesignerProp(obj);
		return obj;
	}

	@Override
	public EditorScreenProp getScreen() {
		return (EditorScreenProp)super.getScreen();
	}

	@Override
	public Class<?>[] getPossibleChildren() {
		return new Class<?>[] { EditorScreenActionProp.class, EditorScreenActionGroupProp.class };
	}
	
	/**
	 * One shared array serves both getExtendsPossibleClasses and the selection dialog's filter, so
	 * the two stay identical; EditorScreenActionGroupProp is itself a subclass of this class.
	 */
	private static final Class<?>[] extendsClasses = 
		new Class<?>[] { EditorScreenActionsProp.class, EditorScreenActionGroupProp.class };

	@Override
	public Class<?>[] getExtendsPossibleClasses() {
		return extendsClasses;
	}
	
	@Override
	public String getSelectPropDialogTitle() {
		return "Select Extends Screen Actions";
	}

	@Override
	public ViewerFilter getSelectPropViewerFilter() {
		return new SelectPropViewerFilter(extendsClasses);
	}
}
