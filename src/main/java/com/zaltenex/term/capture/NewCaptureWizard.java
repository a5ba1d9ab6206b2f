package com.zaltenex.term.capture;

import com.zaltenex.Activator;
import com.zaltenex.navigator.CommonNavigatorEx;
import com.zaltenex.term.PluginActivator;
import com.galvedor.term.HostSession;
import com.galvedor.term.ee.EEMaster;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Screen Capture File Wizard
 *
 */
public class NewCaptureWizard extends Wizard implements INewWizard {
	
	static final String className = NewCaptureWizard.class.getName();
	
	/**
	 * Static, so it is shared by every wizard; it is reset in the constructor and read after the
	 * modal dialog closes.
	 */
	private static boolean captureCreated;
	private final HostSession session;
	private final byte[] data;
	
	/**
	 * Create a Capture named using the Wizard
	 * @param shell Shell
	 * @param session Host Session for Screen Capture
	 * @return true if Screen Capture was creatd, otherwise false (cancelled or failure)
	 */
	public static boolean createCapture(Shell shell, HostSession session) {
		// Capture from a live session: the file is written by EEMaster from the current screen.
		final NewCaptureWizard wizard = new NewCaptureWizard(session, null);
		final WizardDialog dlg = new WizardDialog(shell, wizard);
		dlg.open();
		return captureCreated;
	}
	
	public static boolean createCapture(Shell shell, byte[] data) {
		// Capture from raw bytes that are written to the chosen file.
		final NewCaptureWizard wizard = new NewCaptureWizard(null, data);
		final WizardDialog dlg = new WizardDialog(shell, wizard);
		dlg.open();
		return captureCreated;
	}
	
	/**
	 * Constructor<br>
	 * Use helper method {@link #createCapture(Shell, HostSession)}.
	 * @param session Host Session for Screen Capture
	 */
	private NewCaptureWizard(HostSession session, byte[] data) {
		this.session = session;
		this.data = data;
		// Wizard title
		setWindowTitle("New Screen Capture");
		// Set image for Top Right of Page
		setDefaultPageImageDescriptor(PluginActivator.getIcon("large/new_capture.png"));
		setNeedsProgressMonitor(true);
		captureCreated = false;
	}
	
	@Override
	public void addPages() {
		addPage(new NewCaptureWizardPage());
		// Called after the page is added so the check runs with the page in place.
		Activator.checkEnabledOrStarting(getShell(), this);
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
	}
	
	@Override
	public boolean performFinish() {
		final NewCaptureWizardPage page = ((NewCaptureWizardPage)getPages()[0]);
		final IFile file = page.getCaptureFile();
		final String path = page.getCapturePath();
		final String name = page.getCaptureName();

		try {
			// Runs forked and not cancelable; an exception in the task comes back as
			// InvocationTargetException.
			getContainer().run(true, false, monitor -> {
				monitor.beginTask("Create Screen Capture", 1);
				try {
					if (session != null) {
						// Create and Save Terminal (Editor) Capture File
						EEMaster.catchScreenAsEE(session, path, name, false);
					}
					else {
						InputStream contents = new ByteArrayInputStream(data);
						if (file.exists()) {
							// An existing file is overwritten; FORCE is the update flag
							// passed through to the workspace.
							file.setContents(contents, IResource.FORCE, monitor);
						} else {
							file.create(contents, IResource.FORCE, monitor);
						}
					}
					// Refresh Local Project
					page.model.getProject().refreshLocal(IResource.DEPTH_INFINITE, monitor);
				} catch (Exception e) {
					throw new InvocationTargetException(e);
				} finally {
					monitor.done();
				}
			});
			// Reveal the new Screen Capture, open the navigator view
			IViewPart navigator = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
					.showView("com.zaltenex.navigator", null, IWorkbenchPage.VIEW_VISIBLE);
			// Check if we have a Navigator View
			if (navigator instanceof CommonNavigatorEx) {
				((CommonNavigatorEx) navigator).selectReveal(new StructuredSelection(file));
			}
		}
		catch (InterruptedException e) {
			// Not expected, since the task cannot be cancelled; it still leaves captureCreated
			// false.
			return false;
		} catch (InvocationTargetException e) {
			// Shows the cause, since the wrapper holds no message of its own.
			Activator.openError(getShell(), "Create Screen Capture Error", "Failed creation of the Screen Capture '"+name+"'.", e.getCause());
			return false;
		} catch (PartInitException e) {
			// Don't care, do nothing
		}
		
		// Screen Capture Created
		captureCreated = true;
		
		return true;
	}
}
