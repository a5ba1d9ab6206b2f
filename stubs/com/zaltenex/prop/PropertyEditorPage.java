// Replacement of the missing IDE framework's property sheet page: the PropertyEditor in the Properties view, for the selection
// of a view that is an IPropUndoContext (its edits go to the view's undo context). The Factory hands it to the Properties view.
package com.zaltenex.prop;

import com.zaltenex.Activator;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import java.util.ArrayList;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.Page;
import org.eclipse.ui.views.properties.IPropertySheetPage;

public class PropertyEditorPage extends Page implements IPropertySheetPage, IPropertyEditorController {
	private final IPropUndoContext context;
	private Composite composite;
	private PropertyEditor editor;

	public PropertyEditorPage(IPropUndoContext context) {
		this.context = context;
	}

	@Override
	public IUndoContext getUndoContext() {
		return context.getUndoContext();
	}

	@Override
	public void createControl(Composite parent) {
		composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new FillLayout());
		editor = new PropertyEditor(this, composite, null, true);
	}

	@Override
	public Control getControl() {
		return composite;
	}

	@Override
	public void setFocus() {
		composite.setFocus();
	}

	/** Edits the selected props whose designer names a property editor setup. */
	@Override
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		ArrayList<PropCnr> list = new ArrayList<>();
		for (GProp<?> p : Activator.getSelectedGProps(selection))
			if (p instanceof IPropDesigner && ((IPropDesigner) p).getDesigner().findPropertyEditorSetup() != null)
				list.add((PropCnr) p);
		editor.setEditedProperties(list.toArray(new PropCnr[0]));
	}

	/** Adapts a view that is an IPropUndoContext to its property sheet page. */
	public static class Factory implements IAdapterFactory {
		@Override
		public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
			return adaptableObject instanceof IPropUndoContext && adapterType == IPropertySheetPage.class
					? adapterType.cast(new PropertyEditorPage((IPropUndoContext) adaptableObject)) : null;
		}

		@Override
		public Class<?>[] getAdapterList() {
			return new Class<?>[] {IPropertySheetPage.class};
		}
	}
}
