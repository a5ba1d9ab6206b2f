// Replacement of the missing IDE framework's navigator view (com.zaltenex.navigator): projects, folders, files, and the prop
// trees inside module data files and captures; double-click opens files and props in their editors.
package com.zaltenex.navigator;

import com.galvedor.prop.GProp;
import com.zaltenex.Activator;
import com.zaltenex.actionactor.ActionActorDesignerProp;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.prop.DesignerProp;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.navigator.CommonNavigator;

public class CommonNavigatorEx extends CommonNavigator {
	public static final String ID = "com.zaltenex.navigator";

	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		getCommonViewer().setComparator(new ViewerComparator());
	}

	@Override
	protected void handleDoubleClick(DoubleClickEvent event) {
		Object o = ((IStructuredSelection) event.getSelection()).getFirstElement();
		if (o instanceof IFile) {
			try {
				IDE.openEditor(getSite().getPage(), (IFile) o);
			}
			catch (PartInitException e) {
				Activator.openError(getSite().getShell(), "Open Editor", "Failed opening '" + ((IFile) o).getFullPath() + "'.", e);
			}
		} else if (o instanceof ActionActorDesignerProp && ((ActionActorDesignerProp) o).gotoDefinition(getSite().getShell())) {
			return;
		} else if (o instanceof DesignerProp) {
			PropHelper.doOpen(true, new GProp<?>[] {((DesignerProp) o).getPropCnr()});
		} else {
			super.handleDoubleClick(event);
		}
	}
}
