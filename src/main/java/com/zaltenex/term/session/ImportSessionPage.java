/*
 * Builds the import wizard step: a file-name field with a Browse button that opens a file-open
 * dialog filtered to *.iiziTerminalProps. The page counts as complete whenever the field is
 * non-empty, with no extension check made here.
 */
package com.zaltenex.term.session;

import com.zaltenex.ApplicationUI;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Page for selecting iiziTerminalProps file
 */
class ImportSessionPage extends WizardPage {
	static final String PAGE_NAME = ImportSessionPage.class.getName();

	/**
	 * Package-private so classes in the same package can read the entered name.
	 */
	Text	fileNameText;

	ImportSessionPage() {
		super(PAGE_NAME);
		setTitle("Import Terminal Session");
		setDescription("Select terminal session properties file to import.");
	}

	@Override
	public void createControl(final Composite parent) {
		final GridLayout layout = new GridLayout(3, false);
		layout.horizontalSpacing = 10;

		final Composite control = new Composite(parent, SWT.NONE);
		control.setLayout(layout);
		setControl(control);

		//
		// File name
		//
		Label label = new Label(control, SWT.NONE);
		label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		label.setText("&File name:");

		this.fileNameText = new Text(control, SWT.BORDER | SWT.SINGLE);
		this.fileNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Fires for typed text and also for setText from Browse, so both paths set or clear
		// completion the same way.
		fileNameText.addModifyListener(e -> setPageComplete(!fileNameText.getText().isEmpty()));

		//
		// Browse button
		//
		ApplicationUI applicationUI = ApplicationUI.getInstance();
		GridData data = new GridData(SWT.FILL, SWT.CENTER, false, false);
		data.widthHint = applicationUI.cx(90);

		Button browseButton = new Button(control, SWT.PUSH);
		browseButton.setLayoutData(data);
		browseButton.setText("&Browse");
		browseButton.addListener(SWT.Selection, event -> {
			FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
			dialog.setFileName(this.fileNameText.getText());
			dialog.setFilterExtensions(new String[] { "*.iiziTerminalProps" });
			String fileName = dialog.open();
			// Cancelling returns null and keeps the existing text.
			if (fileName != null) {
				fileNameText.setText(fileName);
			}
		});
	}

	@Override
	public void setVisible(final boolean visible) {
		super.setVisible(visible);
		// Guards against the page being shown before createControl has built the field.
		if (visible && this.fileNameText != null) {
			this.fileNameText.setFocus();
		}
	}

}
