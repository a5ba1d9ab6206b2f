// Replacement of the missing IDE framework's page of a New wizard of module data files: the file name and the folder inside the
// module folder.
package com.zaltenex.project;

import java.util.ArrayList;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class NewWizardPage extends WizardPage {
	private final ModuleFolder moduleFolder;
	private final ArrayList<IContainer> folders = new ArrayList<IContainer>();
	private Text nameText;
	private Combo folderCombo;

	public NewWizardPage(NewWizard wizard, String pageName, String title, String description, ModuleFolder moduleFolder,
			ModuleFolderPropCnr initialContainer, boolean flag) {
		super(pageName, title, null);
		setDescription(description);
		setWizard(wizard);
		this.moduleFolder = moduleFolder;
	}

	@Override
	public void createControl(Composite parent) {
		Composite c = new Composite(parent, SWT.NONE);
		c.setLayout(new GridLayout(2, false));
		new Label(c, SWT.NONE).setText("&Name:");
		nameText = new Text(c, SWT.BORDER);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new Label(c, SWT.NONE).setText("&Folder:");
		folderCombo = new Combo(c, SWT.READ_ONLY);
		folderCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		addFolders(moduleFolder.getFolder());
		folderCombo.select(0);
		nameText.addModifyListener(e -> validate());
		folderCombo.addModifyListener(e -> validate());
		setControl(c);
		setPageComplete(false);
		nameText.setFocus();
	}

	private void addFolders(IFolder folder) {
		folders.add(folder);
		folderCombo.add(folder.getProjectRelativePath().toString());
		try {
			for (IResource r : folder.members()) {
				if (r instanceof IFolder) {
					addFolders((IFolder) r);
				}
			}
		}
		catch (CoreException e) {
			setErrorMessage(e.getMessage());
		}
	}

	private void validate() {
		String name = nameText.getText().trim();
		String error = null;
		if (name.isEmpty()) {
			error = "Enter a name.";
		} else {
			IStatus status = ResourcesPlugin.getWorkspace().validateName(name + moduleFolder.getDescriptor().getFileExtension(), IResource.FILE);
			if (!status.isOK()) {
				error = status.getMessage();
			} else if (getFile().exists()) {
				error = "'" + getFile().getFullPath() + "' already exists.";
			}
		}
		setErrorMessage(error);
		setPageComplete(error == null);
	}

	/** The file to create: the name with the plug-in's extension, in the chosen folder. */
	public IFile getFile() {
		IContainer folder = folders.get(Math.max(0, folderCombo.getSelectionIndex()));
		return folder.getFile(new Path(nameText.getText().trim() + moduleFolder.getDescriptor().getFileExtension()));
	}
}
