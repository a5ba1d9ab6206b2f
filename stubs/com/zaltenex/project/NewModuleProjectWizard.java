// Stand-in for the IDE's own New Module Project wizard: makes a project with the module nature and the module folders of
// the registered plug-ins.
package com.zaltenex.project;

import com.zaltenex.Activator;
import com.zaltenex.plugin.PluginDescriptor;
import com.zaltenex.plugin.PluginManager;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

public class NewModuleProjectWizard extends Wizard implements INewWizard {
	public static final String ID = NewModuleProjectWizard.class.getName();
	private WizardNewProjectCreationPage page;

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		setWindowTitle("New Module Project");
		setNeedsProgressMonitor(true);
	}

	@Override
	public void addPages() {
		page = new WizardNewProjectCreationPage("moduleProject");
		page.setTitle("Module Project");
		page.setDescription("Create a module project with the module folders of the installed plug-ins.");
		addPage(page);
	}

	@Override
	public boolean performFinish() {
		IProject project = page.getProjectHandle();
		IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription(project.getName());
		description.setLocationURI(page.useDefaults() ? null : page.getLocationURI());
		description.setNatureIds(new String[] {ModuleNature.NATURE_ID});
		IWorkspaceRunnable create = monitor -> {
			project.create(description, monitor);
			project.open(monitor);
			for (PluginDescriptor d : PluginManager.getDescriptors()) {
				IFolder folder = project.getFolder(d.getFolderName());
				if (!folder.exists()) {
					folder.create(true, true, monitor);
				}
			}
		};
		try {
			getContainer().run(true, false, monitor -> {
				try {
					ResourcesPlugin.getWorkspace().run(create, monitor);
				}
				catch (CoreException e) {
					throw new InvocationTargetException(e);
				}
			});
			return true;
		}
		catch (InvocationTargetException e) {
			Activator.openError(getShell(), "New Module Project", "Failed creating the project '" + project.getName() + "'.", e.getCause());
		}
		catch (InterruptedException e) {
		}
		return false;
	}
}
