/*
 * Single wizard page with a project name field that is checked on every edit. modifyText validates
 * the text as a project name and rejects a name already present in the workspace root. It then
 * sets an error message and the page completion. The wizard reads the name through getProjectName
 * when it finishes.
 */
package com.zaltenex.term.project;

import com.zaltenex.Activator;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Page to specify the project name.
 */
public class NewProjectWizardPage extends WizardPage implements ModifyListener {
	static final String className = NewProjectWizardPage.class.getName();

	private Text nameText;

	/**
	 * Create the wizard page.
	 */
	public NewProjectWizardPage() {
		// The class name doubles as the page name.
		super(className);
		setTitle("Create Terminal Project");
		setDescription("Specify Terminal Project name.");
	}

	/**
	 * Create contents of the wizard page.
	 * @param parent the parent composite
	 */
	@Override
	public void createControl(final Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		{
			container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));

			GridLayout layout = new GridLayout(2, false);
			layout.horizontalSpacing = 10;
			container.setLayout(layout);

			{
				final Label l1 = new Label(container, SWT.NONE);
				l1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
				l1.setText("&Name:");
			}
			{
				nameText = new Text(container, SWT.BORDER);
				nameText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
				// The listener is added before setText, so the default name is checked at once.
				// Otherwise the page would start complete even if that name were taken.
				nameText.addModifyListener(this);
				nameText.setText("IIZI Terminal");
			}
		}

		setControl(container);
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// nameText is null until createControl has run.
		if (visible && nameText != null) {
			nameText.setFocus();
		}
	}

	@Override
	public void modifyText(ModifyEvent e) {
		String name = nameText.getText();

		IStatus check = ResourcesPlugin.getWorkspace().validateName(name, IResource.PROJECT);
		// The existence check runs only for a valid name. For example, if a project named "IIZI
		// Terminal" exists, the page shows "Project name is in use" and Finish stays disabled.
		if (check.isOK() && ResourcesPlugin.getWorkspace().getRoot().exists(new Path(name))) {
			check = Activator.createErrorStatus("Project name is in use");
		}

		// The page can finish only with a valid, unused name; otherwise the status message is
		// shown as an error.
		if (check.isOK()) {
			setMessage(null);
			setPageComplete(true);
		} else {
			setMessage(check.getMessage(), ERROR);
			setPageComplete(false);
		}
	}

	/**
	 * Get the project name.
	 * @return the project name
	 */
	String getProjectName() {
		// Called by performFinish on the UI thread, before the work is forked.
		return nameText.getText();
	}
}
