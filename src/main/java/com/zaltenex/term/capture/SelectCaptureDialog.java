/*
 * Shows a modal picker for a recording (extension eem) or screen capture (extension ee) file
 * inside the project of the terminal model bound to a parent shell, and returns the chosen file or
 * null. getCaptureFileName looks up the model, builds the dialog and blocks in open, which runs
 * its own event loop until the shell is disposed. A tree of the project shows folders and matching
 * files. Selecting a file copies its project-relative path into the name field, whose modify
 * listener enables OK only for a valid existing file. OK, or a double-click while OK is enabled,
 * turns the typed name into selectedFile and disposes the shell; Cancel disposes it and leaves
 * selectedFile null.
 */
package com.zaltenex.term.capture;

import com.zaltenex.Activator;
import com.zaltenex.editor.FilteredCommonViewer;
import com.zaltenex.jface.ViewerToolTipSupport;
import com.zaltenex.navigator.ViewerComparator;
import com.zaltenex.swt.IzFilter;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.swt.ViewerToolbar;
import com.zaltenex.term.PluginApplicationUI;
import com.zaltenex.term.project.TerminalManager;
import com.zaltenex.term.project.TerminalModel;
import com.galvedor.swt.SWTHelper;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Registers itself on the file tree so that choosing a file in the tree fills the name field.
 */
public class SelectCaptureDialog extends Dialog implements ISelectionChangedListener {
	private final TerminalModel model;
	private final boolean recording;

	private Shell shell;
	private Button okButton;
	private FilteredCommonViewer fileViewer;
	private Text nameText;

	/**
	 * Stays null unless OK or an enabled double-click closes the dialog, so null from open means
	 * the dialog was cancelled or closed from the window frame.
	 */
	private IFile selectedFile;

	/**
	 * Returns null without showing anything when no terminal model is found for the parent;
	 * otherwise waits until the user closes the dialog.
	 */
	public static IFile getCaptureFileName(Shell parent, boolean recording) {
		IFile selectedCaptureFile = null;
		TerminalModel model = TerminalManager.getInstance().getModel(parent);
		if (model != null) {
			SelectCaptureDialog selectCaptureDlg = new SelectCaptureDialog(parent,model,recording);
			selectedCaptureFile = selectCaptureDlg.open();
		}
		return selectedCaptureFile;
	}

	private SelectCaptureDialog(Shell parent, TerminalModel model, boolean recording) {
		super(parent, SWT.NONE);
		this.model = model;
		this.recording = recording;
		// The title is read back through getText when buildShell creates the shell.
		setText(this.recording ? "Select Recording" : "Select Screen Capture");
	}

	/**
	 * Builds a fresh shell on each call, then pumps events on the parent's display and sleeps
	 * while none are queued, until a handler or the window frame disposes the shell.
	 */
	public IFile open() {
		buildShell();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return selectedFile;
	}

	private void buildShell() {
		// PRIMARY_MODAL blocks input to the parent window while the picker is open.
		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.PRIMARY_MODAL);
		shell.setSize(450, 650);
		shell.setText(getText());
		shell.setImage(recording ? PluginApplicationUI.getInstance().imageRecording : PluginApplicationUI.getInstance().imageCapture);
		Activator.centerDialog(shell);
		GridLayout gridLayout = new GridLayout(1, true);
		gridLayout.marginTop = 0;
		gridLayout.horizontalSpacing = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		shell.setLayout(gridLayout);

		// Three columns: labels sit in the first, the tree spans all three and the name field
		// spans the last two.
		GridLayout gridLayout2 = new GridLayout(3, false);
		gridLayout2.marginWidth = 10;
		gridLayout2.marginHeight = 10;
		Composite propComposite = new Composite(shell, SWT.NONE);
		propComposite.setLayout(gridLayout2);
		propComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Label l;
		l = new Label(propComposite, SWT.NONE);
		l.setText("&Filter:");
		l.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		IzFilter filter = new IzFilter(propComposite);
		filter.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		Composite ltc;
		ltc = new Composite(propComposite, SWT.NONE);
		ltc.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		GridLayout ltcl = new GridLayout(2, false);
		ltcl.marginTop = 0;
		ltcl.horizontalSpacing = 0;
		ltcl.verticalSpacing = 0;
		ltcl.marginWidth = 0;
		ltcl.marginHeight = 0;
		ltc.setLayout(ltcl);

		l = new Label(ltc, SWT.NONE);
		l.setText("&Select screen capture:");
		l.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, false, false));

		ViewerToolbar scvb;
		scvb = new ViewerToolbar(ltc, SWT.FLAT | SWT.RIGHT);
		scvb.toolBar.setLayoutData(new GridData(SWT.END, SWT.FILL, true, false));

		fileViewer = new FilteredCommonViewer(propComposite, SWT.BORDER | SWT.SINGLE, filter);
		fileViewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		// Show projects, folders and only the capture or recording files
		ViewerFilter captures = new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				if (element instanceof IProject) {
					return true;
				}
				if (element instanceof IFolder) {
					return true;
				}
				// Extensions are compared ignoring case, so in recording mode "a.EEM" is listed,
				// while a file with no extension is never listed.
				if (element instanceof IFile) {
					String fe = ((IFile) element).getFileExtension();
					if (fe != null) {
						if ((recording && fe.equalsIgnoreCase("eem")) || (!recording && fe.equalsIgnoreCase("ee")))
							return true;
					}
					return false;
				}
				return false;
			}
		};
		fileViewer.setFilters(new ViewerFilter[] { captures });
		fileViewer.setComparator(new ViewerComparator());
		// A one-element array makes the model's project the only root of the tree.
		fileViewer.setInput(new Object[] { model.getProject() });
		// Expanding everything makes every matching file visible without the user opening folders.
		SWTHelper.expandAll(fileViewer);
		scvb.createExpandAll(fileViewer);
		scvb.createCollapseAll(fileViewer);
		fileViewer.setSelection(new StructuredSelection(model.getProject()), true);

		// Added after the initial project selection, so that selection never reaches
		// selectionChanged; the name starts empty and OK starts disabled.
		fileViewer.addSelectionChangedListener(this);

		fileViewer.getTree().setFocus();
		ViewerToolTipSupport.enableFor(fileViewer);

		l = new Label(propComposite, SWT.NONE);
		l.setText("&Name:");
		l.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		nameText = new Text(propComposite, SWT.BORDER);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		// OK is enabled only when the typed project-relative path names an existing file with
		// extension "eem" for a recording or "ee" for a screen capture that resolves to a regular
		// file on disk. A name that is no file path (empty, or above the project) makes getFile
		// fail, and a file with no local location makes getLocation fail; the exception is caught
		// and the name counts as invalid.
		nameText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				String fn = nameText.getText();
				boolean validFile;
				try {
					IFile file = model.getProject().getFile(new Path(fn));
					String fe = file.getFileExtension();
					validFile = file.exists() && (fe != null) && (recording ? fe.equalsIgnoreCase("eem") : fe.equalsIgnoreCase("ee"));
					if (validFile) {
						validFile = (file.getLocation().toFile().getCanonicalFile().isFile());
					}
				} catch (Exception ex1) {
					validFile = false;
				}
				okButton.setEnabled(validFile);
			}
		});
		LineWidget sep;
		sep = new LineWidget(shell, true, SWT.NONE, 1);
		sep.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Composite btnComposite;
		btnComposite = new Composite(shell, SWT.NONE);
		btnComposite.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false));
		GridLayout buttonsLayout = new GridLayout(2, true);
		buttonsLayout.marginTop = 10;
		buttonsLayout.marginBottom = 10;
		buttonsLayout.marginHeight = 0;
		buttonsLayout.verticalSpacing = 0;
		buttonsLayout.marginRight = 5;
		btnComposite.setLayout(buttonsLayout);

		okButton = new Button(btnComposite, SWT.PUSH);
		// OK stays disabled until the name listener validates a name; being the default button,
		// Enter activates it only when it is enabled.
		okButton.setEnabled(false);
		shell.setDefaultButton(okButton);
		GridData btnGD = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		btnGD.widthHint = 80;
		okButton.setLayoutData(btnGD);
		okButton.setText("OK");
		okButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Rebuilds the file from the text the modify listener last accepted, so
				// selectedFile always names an existing file of the right extension.
				selectedFile = model.getProject().getFile(new Path(nameText.getText()));
				shell.dispose();
			}
		});
		fileViewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				// Closes only when the current name is valid; double-clicking a folder or the
				// project leaves the dialog open unless a valid name was already typed.
				if (okButton.isEnabled()) {
					selectedFile = model.getProject().getFile(new Path(nameText.getText()));
					shell.dispose();
				}
			}

		});

		Button cancelButton;
		cancelButton = new Button(btnComposite, SWT.PUSH);
		GridData btnCGD = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		cancelButton.setLayoutData(btnCGD);
		cancelButton.setText("Cancel");
		cancelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// selectedFile is not set here, so open returns null.
				shell.dispose();
			}
		});

	}

	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		// Only a single selected file updates the name; selecting a folder, the project, several
		// items or nothing keeps the previous text.
		IResource[] selectedRes = Activator.getSelectedResources(event.getSelection());
		if ((selectedRes.length == 1) && (selectedRes[0].getType() == IResource.FILE)) {
			// Setting the text fires the modify listener, which revalidates OK; for example a file
			// caps/login.ee in the project yields the name "caps/login.ee".
			nameText.setText(selectedRes[0].getProjectRelativePath().toString());
		}

	}

}
