// Replacement of the missing IDE framework's New wizard of module data files: the module model of the selection, and the
// creation of the file (XML of the data root) named and placed by the NewWizardPage.
package com.zaltenex.project;

import com.galvedor.prop.PropCnr;
import com.zaltenex.Activator;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

public abstract class NewWizard extends Wizard implements INewWizard {
	protected ModuleModel model;

	public NewWizard(String windowTitle, ImageDescriptor pageImage) {
		setWindowTitle(windowTitle);
		setDefaultPageImageDescriptor(pageImage);
		setNeedsProgressMonitor(true);
		setModel(Activator.getSelectedProject());
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		IProject project = Activator.getSelectedProject(selection);
		if (project != null) {
			setModel(project);
		}
	}

	/** The module of the project, else the first module project; a model without folders if there is none. */
	private void setModel(IProject project) {
		ProjectManager pm = ProjectManager.getInstance();
		model = project != null ? pm.getModuleModel(project) : null;
		for (IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (model == null) {
				model = pm.getModuleModel(p);
			}
		}
		if (model == null) {
			model = new ModuleModel(null);
		}
	}

	/** Writes dataRoot to the file named on the NewWizardPage, calls back and opens its editor; null on failure. */
	protected IFile createNewFile(PropCnr dataRoot, IFileCreated callback, boolean openEditor) {
		NewWizardPage page = null;
		for (IWizardPage p : getPages()) {
			if (p instanceof NewWizardPage) {
				page = (NewWizardPage) p;
			}
		}
		IFile file = page.getFile();
		try {
			byte[] data = Activator.createInputData(dataRoot);
			getContainer().run(true, false, monitor -> {
				try {
					file.create(new ByteArrayInputStream(data), true, monitor);
					if (callback != null) {
						callback.onFileCreated(file);
					}
				}
				catch (CoreException e) {
					throw new InvocationTargetException(e);
				}
			});
			if (openEditor) {
				IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), file);
			}
			return file;
		}
		catch (InterruptedException e) {
			return null;
		}
		catch (Exception e) {
			Activator.openError(getShell(), getWindowTitle(), "Failed creating the file '" + file.getFullPath() + "'.",
					e instanceof InvocationTargetException ? e.getCause() : e);
			return null;
		}
	}
}
