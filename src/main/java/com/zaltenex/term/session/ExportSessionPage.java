/*
 * Builds the export wizard step: a single-selection tree of terminal sessions above one row
 * holding a file-name field and a Browse button. Choosing a tree row passes the selection to the
 * owning wizard and then revalidates. Typing or browsing changes the file name, and a validator
 * checks it for the required extension. ValidatorManager reports the combined result back through
 * onValidate, which completes the page only when validation passes and the wizard also holds an
 * export file.
 */
package com.zaltenex.term.session;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.CommonViewerEx;
import com.zaltenex.jface.ViewerToolTipSupport;
import com.zaltenex.term.PluginActivator;
import com.zaltenex.validator.IValidationMessage;
import com.zaltenex.validator.ValidatorManager;

import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

class ExportSessionPage extends WizardPage implements IValidationMessage {
	static final String PAGE_NAME = ExportSessionPage.class.getName();

	private final ApplicationUI		applicationUI	= ApplicationUI.getInstance();
	/**
	 * Receives every tree selection and is asked for the export file when the page decides whether
	 * it is complete.
	 */
	private final ExportSessionWizard	wizard;

	private ValidatorManager		validatorManager;
	private Tree					sessionTree;
	
	/**
	 * Package-private, unlike the other widget fields, so other classes in this package can read
	 * the chosen name.
	 */
	Text							fileNameText;

	ExportSessionPage(ExportSessionWizard wizard) {
		super(PAGE_NAME);
		this.wizard = wizard;
		setTitle("Export Terminal Session");

		final String description = "Select terminal session to export and file name.";
		// The page itself is passed as the IValidationMessage, so validation results come back to
		// onValidate below.
		this.validatorManager = new ValidatorManager(this, description);
		setDescription(description);
	}

	@Override
	public void createControl(final Composite parent) {
		final GridLayout layout = new GridLayout(3, false);
		layout.horizontalSpacing = 10;
		layout.verticalSpacing = 20;

		final Composite control = new Composite(parent, SWT.NONE);
		control.setLayout(layout);
		setControl(control);

		Composite treeComposite = new Composite(control, SWT.BORDER);
		// Spans all three grid columns, so the label, text field and Browse button share the
		// single row beneath the tree.
		treeComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		final TreeColumnLayout treeColumnLayout = new TreeColumnLayout();
		treeComposite.setLayout(treeColumnLayout);

		CommonViewerEx commonViewer = new CommonViewerEx(treeComposite, SWT.SINGLE | SWT.FULL_SELECTION);
		// Each selection change goes to the wizard first and validation runs after, so onValidate
		// reads the wizard once it has been given the new selection.
		commonViewer.addSelectionChangedListener(event -> {
				wizard.init(null, (IStructuredSelection)event.getSelection());
				validatorManager.validate();
			});
		ViewerToolTipSupport.enableFor(commonViewer);

		//
		// Terminal session tree
		//
		this.sessionTree = commonViewer.getTree();
		
		TreeColumn tc = new TreeColumn(this.sessionTree, SWT.NONE);
		tc.setText("Name");
		treeColumnLayout.setColumnData(tc, new ColumnWeightData(15));
		// Only shows a descending indicator on the Name header; SWT does not reorder the rows on
		// its own.
		this.sessionTree.setSortColumn(tc);
		this.sessionTree.setSortDirection(SWT.DOWN);
		
		tc = new TreeColumn(this.sessionTree, SWT.NONE);
		tc.setText("State");
		treeColumnLayout.setColumnData(tc, new ColumnWeightData(20));

		tc = new TreeColumn(this.sessionTree, SWT.NONE);
		tc.setText("Address");
		treeColumnLayout.setColumnData(tc, new ColumnWeightData(15));

		tc = new TreeColumn(this.sessionTree, SWT.NONE);
		tc.setText("Type");
		// Weights 15, 20, 15 and 10 share the tree width; only the Type column also gets a minimum
		// width.
		treeColumnLayout.setColumnData(tc, new ColumnWeightData(10, applicationUI.cx(130)));

		this.sessionTree.setHeaderVisible(true);
		this.sessionTree.setLinesVisible(true);
		
		// Fill with sessions
		commonViewer.setInput(PluginActivator.getInstance().getSessionsContainer().getDesigner());

		//
		// File name
		//
		Label label = new Label(control, SWT.NONE);
		label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		label.setText("&Export file name:");

		this.fileNameText = new Text(control, SWT.BORDER | SWT.SINGLE);
		this.fileNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		this.validatorManager
			.newValidator(this.fileNameText, "Export file name", true)
				.setValidatorCallback((validator, name) -> {
					int ix = name.lastIndexOf('.');
					// Needs a dot after the first character and an exact, case-sensitive suffix:
					// "a.iiziTerminalProps" passes, while ".iiziTerminalProps" (dot at index 0)
					// and "a.IIZITERMINALPROPS" fail.
					if (ix > 0 && name.substring(ix).equals(".iiziTerminalProps")) {
						validator.setErrorMessage(null);
						return true;
					}
					validator.setErrorMessage("File name must have the extension '.iiziTerminalProps'");
					return false;
				});

		//
		// Browse button
		//
		GridData data = new GridData(SWT.FILL, SWT.CENTER, false, false);
		data.widthHint = applicationUI.cx(90);

		Button browseButton = new Button(control, SWT.PUSH);
		browseButton.setLayoutData(data);
		browseButton.setText("&Browse");
		browseButton.addListener(SWT.Selection, event -> {
			FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
			dialog.setFileName(this.fileNameText.getText());
			// Makes the dialog ask the user to confirm before it returns the path of a file that
			// already exists.
			dialog.setOverwrite(true);
			dialog.setFilterExtensions(new String[] { "*.iiziTerminalProps" });
			String fileName = dialog.open();
			// A null result means the dialog was cancelled, so the current text and validation
			// state stay as they were.
			if (fileName != null) {
				fileNameText.setText(fileName);
				validatorManager.validate();
			}
		});

		// Runs once after every control exists, so the page's initial state comes from the same
		// check as later edits.
		this.validatorManager.validate();
	}

	@Override
	public void setVisible(final boolean visible) {
		super.setVisible(visible);
		// sessionTree is null until createControl has run, so the focus call is skipped before
		// then.
		if (visible && this.sessionTree != null) {
			this.sessionTree.setFocus();
		}
	}

	@Override
	public void onValidate(boolean success) {
		// Valid input alone is not enough; while the wizard has no export file the page stays
		// incomplete.
		setPageComplete(success && wizard.getExportFile() != null);
	}

}
