/*
 * Wizard dialog that creates a project, opens it and adds the Terminal nature, with one page
 * supplying the name. createProject opens the dialog and reports success through the static
 * created flag. The constructor resets that flag and a successful performFinish sets it. The
 * workspace steps run in the container's forked, non-cancelable runnable; a CoreException is
 * wrapped, shown as an error, and leaves the dialog open.
 */
package com.zaltenex.term.project;

import com.zaltenex.Activator;
import com.zaltenex.term.PluginActivator;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Wizard to create a new project.
 */
public class NewProjectWizard extends Wizard implements INewWizard {
	static final String className = NewProjectWizard.class.getName();

	/**
	 * Reset by each new wizard and set only when performFinish succeeds; createProject returns it
	 * after the dialog closes.
	 */
	private static boolean created;

	static public boolean createProject(final Shell parent) {
		NewProjectWizard wiz = new NewProjectWizard();
		WizardDialog wDialog = new WizardDialog(parent, wiz);
		wDialog.open();
		// open blocks until the dialog closes, so created reflects this dialog's outcome.
		return created;
	}

	/**
	 * Create the wizard.
	 */
	NewProjectWizard() {
		setWindowTitle("Create Terminal Project");
		setDefaultPageImageDescriptor(PluginActivator.getIcon("large/new_project.png"));
		setNeedsProgressMonitor(true);
		created = false;
	}

	@Override
	public void addPages() {
		addPage(new NewProjectWizardPage());
		Activator.checkEnabledOrStarting(getShell(), this);
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
	}

	@Override
	public boolean performFinish() {
		// addPages adds only this page, so index 0 is the name page.
		NewProjectWizardPage pwp = (NewProjectWizardPage) getPages()[0];

		// Read on the UI thread before forking, because the runnable runs on another thread where
		// the widget can't be accessed.
		final String name = pwp.getProjectName();
		try {
			// The first argument forks the work to another thread; the second makes it
			// non-cancelable.
			getContainer().run(true, false, monitor -> {
				monitor.beginTask("Create Terminal Project", 1);
				try {
					IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
					project.create(monitor);
					project.open(monitor);
					TerminalNature.addNature(project, monitor);
				} catch (CoreException e) {
					// Wrapped so the container rethrows it as InvocationTargetException, handled
					// below.
					throw new InvocationTargetException(e);
				} finally {
					monitor.done();
				}
			});
		} catch (InterruptedException e) {
			// Returning false keeps the wizard open and leaves created false.
			return false;
		} catch (InvocationTargetException e) {
			Activator.openError(getShell(), "Create Terminal Project Error", //
					"Failed creation of the Terminal Project '" + name + "'.", //
					e.getCause());
			// e.getCause() passes the original CoreException to the error dialog.
			return false;
		}

		created = true;
		return true;
	}
}
