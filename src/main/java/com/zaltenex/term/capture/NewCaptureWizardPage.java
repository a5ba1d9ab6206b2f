/*
 * Wizard page that collects a capture name and a target folder inside the terminal project. With
 * no TerminalModel it shows an error and a button that creates the project; once that succeeds,
 * the same container is rebuilt in place with the input layout. That layout has a name field
 * seeded from getNextCaptureIndex and a tree limited to projects and folders. Edits to the name
 * and changes to the selection both run updateValidation, which sets page completion, and
 * NewCaptureWizard reads model and the getCapture methods in performFinish.
 */
package com.zaltenex.term.capture;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.CommonViewerEx;
import com.zaltenex.swt.ProjectAndFolderFilter;
import com.zaltenex.term.PluginActivator;
import com.zaltenex.term.project.TerminalManager;
import com.zaltenex.term.project.TerminalModel;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IMessageProvider;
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

public class NewCaptureWizardPage extends WizardPage implements ISelectionChangedListener, ModifyListener {
	
	static final String className = NewCaptureWizardPage.class.getName();
	
	/**
	 * Package-private so the wizard can refresh the model's project after writing the file.
	 */
	TerminalModel model;
	private CommonViewerEx viewer;
	private Text nameText;
	private Composite container;
	private IFile captureFile;
	
	/**
	 * Constructor
	 */
	public NewCaptureWizardPage() {
		super(className);
		setTitle("Capture Terminal Screen");
		setDescription("Specify Screen Capture name.");
		// A null model here makes createControl show the create-project layout instead of the
		// inputs.
		model = TerminalManager.getInstance().getModel(getShell());
	}

	@Override
	public void createControl(Composite parent) {
		// Create composite to use as container for the page controls
		if (container != null) {
			for (Control c : container.getChildren()) {
				c.dispose();
			}
		}
		else {
			container = new Composite(parent, SWT.NONE);
			container.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false, 2, 1));
			GridLayout layout = new GridLayout(2, false);
			layout.horizontalSpacing = 10;
			container.setLayout(layout);
		}
		
		if (model == null) {
			final CLabel imageLabel = new CLabel(container, SWT.NONE);
			imageLabel.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 2, 1 ));
			imageLabel.setImage(ApplicationUI.getInstance().imageError);
			imageLabel.setText("Press Create to create the Terminal Project or Cancel to exit.");
			setErrorMessage("Required Terminal Project for capture does not exist");
			setPageComplete(false);
			final Button createButton = new Button(container, SWT.PUSH);
			createButton.setText("&Create Terminal Project");
			createButton.setImage(PluginActivator.loadIcon("new_terminal_project.png"));
			createButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(final SelectionEvent event) {
					model = TerminalManager.getInstance().getModel(getShell());
					if (model != null) {
						setErrorMessage(null);
						// Rebuilds the page with the input layout now that a model exists, then
						// lays the new children out.
						createControl(null);
						container.layout(true, true);
					}
				}
			});
		}
		else {
			// Container Input Field
			Label label = new Label(container, SWT.NONE );
			label.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false ));
			label.setText("&Name:");
			nameText = new Text(container, SWT.BORDER);
			nameText.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, false ));
			// Names are limited to 20 characters.
			nameText.setTextLimit(20);
			nameText.addModifyListener(this);
				
			// Container Label and selection Field
			new Label(container, SWT.NONE).setText("&Container:");
			viewer = new CommonViewerEx(container, SWT.SINGLE | SWT.BORDER);
			viewer.getTree().setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 2, 1 ));
			viewer.setFilters(new ViewerFilter[] { new ProjectAndFolderFilter() });
			IProject project = model.getProject();
			viewer.setInput(new Object[] { project });
			viewer.expandToLevel(2);
			// The suggested name set last fires modifyText, so the first validation runs with both
			// fields filled.
			viewer.addPostSelectionChangedListener(this);
			viewer.setSelection(new StructuredSelection(project), true);
			// Suggested File Name
			nameText.setText(Integer.toString(model.getNextCaptureIndex()));
		}
		// Required to avoid an error in the system
		setControl(container);
	}
	
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// nameText is null in the create-project layout, so focus is only moved when the inputs
		// exist.
		if (visible && nameText != null) {
			nameText.setFocus();
		}
	}
	
	/**
	 * Activated when text in the Name Field is modified<br>
	 * @param e Modify Event
	 */
	@Override
	public void modifyText(final ModifyEvent e) {
		updateValidation();
	}
	
	/**
	 * Activated when Container Viewer selection is modified<br>
	 * @param event Selection Changed Event
	 */
	@Override
	public void selectionChanged(final SelectionChangedEvent event) {
		updateValidation();
	}
	
	/**
	 * Update Page validation after selected Container or Name field update
	 */
	private void updateValidation() {
		// Exactly one selected resource, which must be a folder or project, is required before the
		// name is checked.
		IResource[] selection = Activator.getSelectedResources(viewer.getSelection());
		if (selection.length != 1) {
			setMessage("No container selected", IMessageProvider.ERROR);
			setPageComplete(false);
		}
		else if (!(selection[0] instanceof IContainer)) {
			setMessage("Selection is not a folder", IMessageProvider.ERROR);
			setPageComplete(false);
		}
		else {
			IContainer container = (IContainer) selection[0];
			// Validate capture name
			String name = model.getCaptureFileName(nameText.getText());
			IStatus status = ResourcesPlugin.getWorkspace().validateName(name, IResource.FILE);
			if (status.isOK()) {
				if (container.exists(new Path(name))) {
					status = Activator.createErrorStatus("File name is in use");
				}
			}
			if (status.isOK()) {
				setMessage(null);
				setPageComplete(true);
			}
			else {
				setMessage(status.getMessage(), IMessageProvider.ERROR);
				setPageComplete(false);
			}
		}
	}

	/**
	 * Computed on the first call and cached, so later edits do not change it; it needs a selected
	 * resource, which updateValidation ensures before the page can finish.
	 */
	IFile getCaptureFile() {
		if (captureFile == null) {
			IContainer container = (IContainer) Activator.getSelectedResources(viewer.getSelection())[0];
			captureFile = container.getFile(new Path(model.getCaptureFileName(nameText.getText())));
		}
		return captureFile;
	}

	String getCapturePath() {
		// Converts the file's workspace location to a platform path string for the capture writer.
		return getCaptureFile().getLocation().toOSString();
	}
	
	String getCaptureName() {
		return nameText.getText();
	}
}
