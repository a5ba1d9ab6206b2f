// Replacement of the missing IDE framework's static facade: XML prop files, root props, shared worker and
// clipboard, selection helpers and dialogs (safe off the UI thread).
package com.zaltenex;

import com.galvedor.ILog;
import com.galvedor.Worker;
import com.galvedor.XMLUtilities;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropMgr;
import com.zaltenex.project.ModuleFolderPropCnr;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.transform.TransformerException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Document;

public class Activator {
	public static final String PLUGIN_ID = "com.zaltenex.term";

	public static class DesignerFactory {
		public Document createDocument(PropCnr root) {
			return XMLUtilities.createDocument(root);
		}
	}

	public static final DesignerFactory designerFactory = new DesignerFactory();

	public static PropMgr designerPropertyManager = new PropMgr();

	private static Worker worker;
	private static Clipboard clipboard;

	public static PropCnr loadPropertiesFile(File file) throws IOException, PropException {
		try (InputStream in = new FileInputStream(file)) {
			return XMLUtilities.loadProps(in);
		}
	}

	public static byte[] createInputData(PropCnr root) throws IOException, TransformerException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		XMLUtilities.saveXMLDocument(XMLUtilities.createDocument(root), os);
		return os.toByteArray();
	}

	/** The designer of the data root of a file node of a module folder, or the node itself. */
	public static DesignerProp fileToData(DesignerProp fileNode) {
		PropCnr data = ModuleFolderPropCnr.getDataRoot(fileNode.getPropCnr());
		return data instanceof IPropDesigner ? ((IPropDesigner) data).getDesigner() : fileNode;
	}

	public static void registerRootProperty(String name, PropCnr root) {
		designerPropertyManager.registerRoot(name, root);
	}

	public static void unregisterRootProperty(String name, PropCnr root) {
		designerPropertyManager.unregisterRoot(name, root);
	}

	public static synchronized Worker getWorker() throws IOException {
		if (worker == null) {
			worker = new Worker("Terminal I/O");
		}
		return worker;
	}

	public static Clipboard getClipboard() {
		if (clipboard == null) {
			clipboard = new Clipboard(Display.getDefault());
		}
		return clipboard;
	}

	public static GProp<?>[] getSelectedGProps(ISelection selection) {
		ArrayList<GProp<?>> list = new ArrayList<GProp<?>>();
		for (Object o : elements(selection)) {
			GProp<?> p = o instanceof DesignerProp ? ((DesignerProp) o).getPropCnr() : Adapters.adapt(o, GProp.class);
			if (p != null) {
				list.add(p);
			}
		}
		return list.toArray(new GProp<?>[list.size()]);
	}

	public static ArrayList<DesignerProp> getSelectedProps(ISelection selection) {
		ArrayList<DesignerProp> list = new ArrayList<DesignerProp>();
		for (Object o : elements(selection)) {
			if (o instanceof DesignerProp) {
				list.add((DesignerProp) o);
			}
		}
		return list;
	}

	public static IResource[] getSelectedResources(ISelection selection) {
		ArrayList<IResource> list = new ArrayList<IResource>();
		for (Object o : elements(selection)) {
			IResource r = Adapters.adapt(o, IResource.class);
			if (r != null) {
				list.add(r);
			}
		}
		return list.toArray(new IResource[list.size()]);
	}

	/** The project of the workbench selection, else of the active editor's input; null if none. */
	public static IProject getSelectedProject() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null) {
			return null;
		}
		IProject project = getSelectedProject(window.getSelectionService().getSelection());
		IEditorPart editor = window.getActivePage() != null ? window.getActivePage().getActiveEditor() : null;
		if (project == null && editor != null) {
			project = getSelectedProject(editor.getEditorInput());
		}
		return project;
	}

	public static IProject getSelectedProject(Object selection) {
		Object o = selection;
		if (selection instanceof ISelection) {
			Object[] e = elements((ISelection) selection);
			o = e.length > 0 ? e[0] : null;
		}
		IResource r = Adapters.adapt(o, IResource.class);
		return r != null ? r.getProject() : null;
	}

	private static Object[] elements(ISelection selection) {
		return selection instanceof IStructuredSelection ? ((IStructuredSelection) selection).toArray() : new Object[0];
	}

	public static Shell getSomeShell() {
		Display display = Display.getDefault();
		Shell shell = display.getActiveShell();
		if (shell == null && PlatformUI.isWorkbenchRunning()) {
			IWorkbenchWindow w = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			if (w == null && PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0) {
				w = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
			}
			shell = w != null ? w.getShell() : null;
		}
		return shell;
	}

	public static void centerDialog(Shell shell) {
		Rectangle area = shell.getParent() != null ? shell.getParent().getBounds() : shell.getDisplay().getPrimaryMonitor().getClientArea();
		Rectangle b = shell.getBounds();
		shell.setLocation(area.x + (area.width - b.width) / 2, area.y + (area.height - b.height) / 2);
	}

	/** Wizards opened while the workbench is still starting are told so; the user may retry. */
	public static void checkEnabledOrStarting(Shell shell, IWizard wizard) {
		if (Startup.isStarting()) {
			messageBox(shell, wizard.getWindowTitle(), "The IDE is still starting up. Please wait until start-up has completed.", SWT.OK | SWT.ICON_INFORMATION);
		}
	}

	public static int messageBox(String title, String message, int style) {
		return messageBox(null, title, message, style);
	}

	public static int messageBox(Shell shell, String title, String message, int style) {
		AtomicInteger result = new AtomicInteger(SWT.CANCEL);
		Display.getDefault().syncExec(() -> {
			MessageBox mb = new MessageBox(shell != null && !shell.isDisposed() ? shell : getSomeShell(), style);
			mb.setText(title);
			mb.setMessage(message);
			result.set(mb.open());
		});
		return result.get();
	}

	public static void openError(String title, String message) {
		openError(null, title, message, (Throwable) null);
	}

	public static void openError(Shell shell, String title, String message) {
		openError(shell, title, message, (Throwable) null);
	}

	public static void openError(String title, String message, Throwable t) {
		openError(null, title, message, t);
	}

	public static void errorMessageBox(Shell shell, String title, String message, Throwable t) {
		openError(shell, title, message, t);
	}

	public static void openError(Shell shell, String title, String message, Throwable t) {
		if (t == null) {
			ui(() -> MessageDialog.openError(shell != null && !shell.isDisposed() ? shell : getSomeShell(), title, message));
			return;
		}
		ILog.SEVERE(Activator.class, message, t);
		MultiStatus status = new MultiStatus(PLUGIN_ID, IStatus.ERROR, message, t);
		status.add(t instanceof CoreException ? ((CoreException) t).getStatus() : createErrorStatus(t.toString(), t));
		showError(shell, title, message, status);
	}

	public static void openError(String title, IStatus status) {
		showError(null, title, null, status);
	}

	private static void showError(Shell shell, String title, String message, IStatus status) {
		ui(() -> ErrorDialog.openError(shell != null && !shell.isDisposed() ? shell : getSomeShell(), title, message, status));
	}

	private static void ui(Runnable r) {
		if (Display.getCurrent() != null) {
			r.run();
		} else {
			Display.getDefault().asyncExec(r);
		}
	}

	public static IStatus createErrorStatus(String message) {
		return createErrorStatus(message, null);
	}

	public static IStatus createErrorStatus(String message, Throwable t) {
		return new Status(IStatus.ERROR, PLUGIN_ID, message, t);
	}
}
