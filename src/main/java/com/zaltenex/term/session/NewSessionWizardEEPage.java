/*
 * Wizard page for the EE terminal type that asks for a recording file ending in ".eem". Each edit
 * of the text field is written straight into the shared session props and then checked. The page
 * is complete only when the file exists, is not a directory, is readable and has that extension.
 * The page ends the flow: it has no next page, and Back always leads to the name/type page.
 */
package com.zaltenex.term.session;

import com.zaltenex.term.prop.EditorTerminalProps;

import java.io.File;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class NewSessionWizardEEPage extends WizardPage implements ModifyListener {

    static final String PAGE_ID = NewSessionWizardEEPage.class.getName();

    private final EditorTerminalProps props;
    private Text fileNameText;

    public NewSessionWizardEEPage(EditorTerminalProps props, boolean editMode) {
        super(PAGE_ID);
        this.props = props;
        setTitle("Recording");
        setDescription("Specify the file name of the recording.");
        // Starts complete; createControl sets the real state once the field is filled or left
        // empty.
        setPageComplete(true);
    }

    @Override
    public void createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(3, false);
        layout.horizontalSpacing = 10;
        composite.setLayout(layout);

        // File name
        Label fileNameLabel = new Label(composite, SWT.NONE);
        fileNameLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        fileNameLabel.setText("&File name:");
        fileNameText = new Text(composite, SWT.BORDER);
        fileNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        fileNameText.addModifyListener(this);

        Button browseButton = new Button(composite, SWT.PUSH);
        browseButton.setText("  &Browse...  ");
        browseButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        browseButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
                dialog.setText("Select recording");
                // The current text is the dialog's starting path. Cancelling returns null and
                // leaves the text unchanged, and a chosen file goes through the same checks as
                // typed input.
                dialog.setFilterPath(fileNameText.getText());
                dialog.setFilterExtensions(new String[]{"*.eem"});
                String res = dialog.open();
                if (res != null) {
                    fileNameText.setText(res);
                }
            }
        });

        String eemFileName = props.getEEMFileName();
        // modifyText never reads its event, so passing null validates a stored recording name at
        // once. With no stored name the page starts incomplete.
        if (eemFileName != null) {
            fileNameText.setText(eemFileName);
            modifyText(null);
        } else {
            setPageComplete(false);
        }
        setControl(composite);
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible && (fileNameText != null)) {
            fileNameText.setFocus();
        }
    }

    @Override
    public void modifyText(ModifyEvent e) {
        String name = fileNameText.getText();
        String error = null;
        // The props are updated before the checks, so an invalid name is stored as well.
        props.setEEMFileName(name);
        File file = new File(name);
        // Checks run in order and only the first failure is reported. An existing, readable
        // "demo.EEM" passes because the extension check lowercases the name, while a missing
        // "demo.txt" reports only that the file does not exist.
        if (!file.exists()) {
            error = "File does not exist";
        } else if (file.isDirectory()) {
            error = "File name refers to a directory";
        } else if (!name.toLowerCase().endsWith(".eem")) {
            error = "File name must end with '.eem'";
        } else if (!file.canRead()) {
            error = "File is not readable";
        }
        if (error != null) {
            // The reason is prefixed with "Name ", giving for example "Name File is not readable".
            setErrorMessage("Name " + error);
            setPageComplete(false);
        } else {
            setErrorMessage(null);
            setPageComplete(true);
        }
    }

    @Override
    public IWizardPage getNextPage() {
        // Returning null means there is no next page, so Next stays disabled and Finish is the
        // only way forward.
        return null;
    }

    @Override
    public IWizardPage getPreviousPage() {
        // Back always goes to the name/type page, skipping the host, terminal and SSL pages that
        // sit between them in the wizard's page order.
        return getWizard().getPage(NewSessionWizardNameTypePage.PAGE_NAME);
    }
}
