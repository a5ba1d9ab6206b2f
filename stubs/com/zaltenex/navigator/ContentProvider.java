// Replacement of the missing IDE framework's navigator content: workspace resources, and below a module data file or a
// capture (.ee/.eem) the designers of its prop tree; refreshed on workspace changes.
package com.zaltenex.navigator;

import com.galvedor.prop.PropCnr;
import com.zaltenex.ApplicationUI;
import com.zaltenex.project.ModuleFolder;
import com.zaltenex.project.ModuleFolderPropCnr;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;

import java.util.ArrayList;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class ContentProvider implements ITreeContentProvider, ILabelProvider, IStyledLabelProvider, IResourceChangeListener {
	private final WorkbenchLabelProvider workbenchLabels = new WorkbenchLabelProvider();
	private StructuredViewer viewer;

	@Override
	public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		if (viewer == null) {
			ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);
		}
		viewer = (StructuredViewer) v;
	}

	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		StructuredViewer v = viewer;
		if (v != null && !v.getControl().isDisposed()) {
			v.getControl().getDisplay().asyncExec(() -> {
				if (!v.getControl().isDisposed()) {
					v.refresh();
				}
			});
		}
	}

	@Override
	public Object[] getElements(Object input) {
		return getChildren(input);
	}

	@Override
	public Object[] getChildren(Object element) {
		if (element instanceof IContainer) {
			try {
				ArrayList<IResource> list = new ArrayList<IResource>();
				for (IResource r : ((IContainer) element).members()) {
					if (!r.getName().startsWith(".")) {
						list.add(r);
					}
				}
				return list.toArray();
			}
			catch (CoreException e) {
				return new Object[0];
			}
		}
		DesignerProp d = element instanceof IFile ? fileDesigner((IFile) element) : element instanceof DesignerProp ? (DesignerProp) element : null;
		return d != null ? d.getCNChildren(0) : new Object[0];
	}

	/** The designer of a module data file's root, or of a capture (through its adapter); null for other files. */
	private static DesignerProp fileDesigner(IFile file) {
		PropCnr data = ModuleFolderPropCnr.getDataRoot(file);
		if (data instanceof IPropDesigner) {
			return ((IPropDesigner) data).getDesigner();
		}
		return "ee".equalsIgnoreCase(file.getFileExtension()) || "eem".equalsIgnoreCase(file.getFileExtension()) ? Adapters.adapt(file, DesignerProp.class) : null;
	}

	@Override
	public Object getParent(Object element) {
		if (element instanceof IResource) {
			return ((IResource) element).getParent();
		}
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		if (element instanceof IContainer) {
			return ((IContainer) element).isAccessible();
		}
		return getChildren(element).length > 0;
	}

	/** Module folders and their data files show the images of their plug-in. */
	@Override
	public Image getImage(Object element) {
		if (element instanceof DesignerProp) {
			return ((DesignerProp) element).getCNImage(0);
		}
		ModuleModel model = element instanceof IResource ? ProjectManager.getInstance().getModuleModel(((IResource) element).getProject()) : null;
		ModuleFolder mf = model != null ? model.findModuleFolder((IResource) element) : null;
		ImageDescriptor id = mf == null ? null : element instanceof IFile ? mf.getDescriptor().getFileImage() : mf.getDescriptor().getFolderImage();
		return id != null ? ApplicationUI.getInstance().getImage(id) : workbenchLabels.getImage(element);
	}

	@Override
	public String getText(Object element) {
		return element instanceof DesignerProp ? ((DesignerProp) element).getCNText(0) : workbenchLabels.getText(element);
	}

	/** Designers add what they refer to (e.g. an action actor its screen action). */
	@Override
	public StyledString getStyledText(Object element) {
		return element instanceof DesignerProp ? ((DesignerProp) element).getCNStyledText(0) : new StyledString(getText(element));
	}

	@Override
	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	@Override
	public void addListener(ILabelProviderListener listener) {
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {
	}

	@Override
	public void dispose() {
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		viewer = null;
		workbenchLabels.dispose();
	}
}
