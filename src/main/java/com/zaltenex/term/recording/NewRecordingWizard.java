/*
 * New-file wizard with a single page that creates an empty recording file. performFinish reads the
 * target path from the page. On a worker thread it creates the file through EEMaster and refreshes
 * the project. It then shows the navigator view and selects the new file. A failure during
 * creation opens an error dialog and keeps the wizard open.
 */
package com.zaltenex.term.recording;

import com.zaltenex.Activator;
import com.zaltenex.navigator.CommonNavigatorEx;
import com.zaltenex.term.PluginActivator;
import com.galvedor.term.ee.EEMaster;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class NewRecordingWizard extends Wizard implements INewWizard {

	final static String className = NewRecordingWizard.class.getName();
	private NewRecordingWizardPage page;

	public NewRecordingWizard() {
		super();
		setWindowTitle("New Terminal Recording");
		setDefaultPageImageDescriptor(PluginActivator.getIcon("large/new_recording.png"));
		setNeedsProgressMonitor(true);
	}

	@Override
	public void addPages() {
		page = new NewRecordingWizardPage();
		addPage(page);
		Activator.checkEnabledOrStarting(getShell(), this);
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
	}

	@Override
	public boolean performFinish() {
		// The path is read on the UI thread before forking, because getFilePath reads page
		// widgets, and SWT widgets cannot be read from the worker thread.
		final String fileName = page.getFilePath();
		IRunnableWithProgress op = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException {
				monitor.beginTask("Create Recording", 1);
				try {
					EEMaster.createNewEEMFile(fileName);
					// Refresh project
					page.model.getProject().refreshLocal(IResource.DEPTH_INFINITE, monitor);
				} catch (Exception ex) {
					// The wrapped exception is rethrown by the container's run and reported with
					// its cause in the catch below.
					throw new InvocationTargetException(ex);
				} finally {
					monitor.done();
				}
			}
		};
		
		try {
			// fork=true runs op off the UI thread; cancelable=false gives the user no cancel
			// button.
			getContainer().run(true, false, op);
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			IWorkbenchPage activePage = window.getActivePage();
			IViewPart part = activePage.showView("com.zaltenex.navigator", null, IWorkbenchPage.VIEW_VISIBLE);
			// The file is selected only when the view is the extended navigator; any other view is
			// just shown.
			if (part instanceof CommonNavigatorEx) {
				((CommonNavigatorEx)part).selectReveal(new StructuredSelection(page.getRecordingFile()));
			}
		} catch (InterruptedException e) {
			// Returning false keeps the wizard open.
			return false;
		} catch (InvocationTargetException e) {
			Activator.openError(getShell(), "Create Recording Error", "Failed creation of the Recording '" + fileName + "'.", e.getCause());
			return false;
		}
		catch (PartInitException e) {
		}

		return true;
	}
}
