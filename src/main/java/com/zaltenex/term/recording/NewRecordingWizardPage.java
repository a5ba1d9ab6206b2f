/*
 * Wizard page that collects a recording name and a target folder. When no terminal model exists,
 * it shows an error and a button. The button asks for the model again and, on success, rebuilds
 * the same panel with the normal fields. Otherwise it shows a name field and a tree of the
 * project's folders. Every text edit or selection change runs validateInput, which enables Finish
 * only for one selected container and a valid name not yet in use. getRecordingFile and
 * getFilePath derive the file from those same widgets for the wizard.
 */
package com.zaltenex.term.recording;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.CommonViewerEx;
import com.zaltenex.swt.ProjectAndFolderFilter;
import com.zaltenex.term.PluginActivator;
import com.zaltenex.term.project.TerminalManager;
import com.zaltenex.term.project.TerminalModel;
import com.zaltenex.term.recording.prop.RecordingProp;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class NewRecordingWizardPage extends WizardPage implements ISelectionChangedListener, ModifyListener {

	final static String className = NewRecordingWizardPage.class.getName();

	/**
	 * Package-visible because the wizard refreshes model.getProject() after creating the file. It
	 * is null while no terminal model exists.
	 */
	TerminalModel model;

	private CommonViewerEx viewer;
	private Text nameText;
	private Composite panel;
	
	public NewRecordingWizardPage() {
		super(className);
		setTitle("Terminal Recording");
		setDescription("Specify Recording name.");
		model = TerminalManager.getInstance().getModel(getShell());
	}

	
	@Override
	public void createControl(Composite parent) {
		
		// On rebuild createControl gets a null parent, so the existing panel is reused and emptied
		// rather than created again.
		if (panel != null) {
			for (Control child : panel.getChildren()) {
				child.dispose();
			}
		} else {
			panel = new Composite(parent, SWT.NONE);
			panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
			GridLayout gridLayout = new GridLayout(2, false);
			gridLayout.horizontalSpacing = 10;
			panel.setLayout(gridLayout);
		}
		
		if (model == null) {
			CLabel label = new CLabel(panel, SWT.NONE);
			label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
			label.setImage(ApplicationUI.getInstance().imageError);
			label.setText("Press Create to create the Terminal Project or Cancel to exit.");
			setErrorMessage("Required Terminal Project for recording does not exist");
			// Finish stays disabled; only the Create button can move the page forward.
			setPageComplete(false);

			Button button = new Button(panel, SWT.PUSH);
			button.setText("&Create Terminal Project");
			button.setImage(PluginActivator.loadIcon("new_terminal_project.png"));
			button.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The model is requested again; the page is rebuilt only if one now exists,
					// and otherwise stays as it is.
					model = TerminalManager.getInstance().getModel(getShell());
					if (model != null) {
						setErrorMessage(null);
						createControl(null);
						// A layout is needed because the new children were added after the panel
						// was first sized.
						panel.layout(true, true);
					}
				}
			});
		} else {
			Label label = new Label(panel, SWT.NONE);
			label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
			label.setText("&Name:");
			nameText = new Text(panel, SWT.BORDER);
			nameText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			nameText.setTextLimit(20);
			nameText.addModifyListener(this);

			label = new Label(panel, SWT.NONE);
			label.setText("&Container:");
			viewer = new CommonViewerEx(panel, SWT.SINGLE | SWT.BORDER);
			viewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
	        viewer.setFilters(new ViewerFilter[] { new ProjectAndFolderFilter() });
	        IProject project = model.getProject();
	        // The only root of the tree is the project, expanded two levels, and the filter keeps
	        // the listed resources to projects and folders.
	        viewer.setInput(new Object[] { project });
	        viewer.expandToLevel(2);
	        viewer.addPostSelectionChangedListener(this);
	        // The project is preselected, so a name alone is enough to complete the page.
	        viewer.setSelection(new StructuredSelection(project), true);
	        
	        // Any message left by validation during setup is cleared, and Finish stays disabled
	        // until the user types a name.
	        setMessage(null);
	        setPageComplete(false);
		}
        
        setControl(panel);
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// nameText is null while the page shows the create-project prompt, so focus is set only in
		// the normal layout.
		if (visible && nameText != null) {
			nameText.setFocus();
		}
	}

	@Override
	public void modifyText(ModifyEvent e) {
		validateInput();
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		validateInput();
	}

	/**
	 * The checks run in order: exactly one resource is selected, it is a container, the name is a
	 * valid file name, and the name plus the extension is not taken. For example, typing "demo"
	 * into a folder that already holds "demo" with the recording extension gives "File name is in
	 * use". An empty name fails the workspace name check.
	 */
	private void validateInput() {
		IResource[] selection = Activator.getSelectedResources(viewer.getSelection());
		if (selection.length != 1) {
			setMessage("No container selected", ERROR);
			setPageComplete(false);
		} else if (!(selection[0] instanceof IContainer)) {
			setMessage("Selection is not a folder", ERROR);
			setPageComplete(false);
		} else {
			IContainer folder = (IContainer) selection[0];
			String fileName = nameText.getText();
			IStatus status = ResourcesPlugin.getWorkspace().validateName(fileName, IResource.FILE);
			// The existence check runs only after the name itself is valid, and it adds
			// RecordingProp.FILE_EXTENSION as the file will be created.
			if (status.isOK() && folder.exists(new Path(fileName + RecordingProp.FILE_EXTENSION))) {
				status = Activator.createErrorStatus("File name is in use");
			}
			
			if (status.isOK()) {
				setMessage(null);
				setPageComplete(true);
			} else {
				setMessage(status.getMessage(), ERROR);
				setPageComplete(false);
			}
		}
	}

	/**
	 * Assumes exactly one selected container. A completed page guarantees this, and performFinish
	 * is the only caller.
	 */
	IFile getRecordingFile() {
		IResource resource = Activator.getSelectedResources(viewer.getSelection())[0];
		return ((IContainer)resource).getFile(new Path(nameText.getText() + RecordingProp.FILE_EXTENSION));
	}
	
	String getFilePath() {
		// The resource's local file system location, as an OS path string for EEMaster.
		return getRecordingFile().getLocation().toOSString();
	}
}
