/*
 * Exports one terminal session to a properties file chosen on a single page. init takes the
 * session from the workbench selection, and the page supplies a path through its fileNameText.
 * getExportFile checks that path, and performFinish writes the bytes from
 * Activator.createInputData for the selected session into the file. A failed write is shown in an
 * error dialog and keeps the wizard open.
 */
package com.zaltenex.term.session;

import com.zaltenex.Activator;
import com.zaltenex.term.PluginActivator;
import com.zaltenex.term.prop.EditorTerminalProps;
import com.galvedor.prop.GProp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.transform.TransformerException;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;

public class ExportSessionWizard extends Wizard implements IExportWizard {

    private ExportSessionPage exportPage;
    /**
     * Package-visible and set only by init; stays null when the selection holds no
     * EditorTerminalProps.
     */
    EditorTerminalProps selectedProps;

    public ExportSessionWizard() {
        setWindowTitle("Export Terminal Session");
        setDefaultPageImageDescriptor(PluginActivator.getIcon("large/export_session.png"));
        setNeedsProgressMonitor(false);
    }

    @Override
    public void init(IWorkbench workbench, IStructuredSelection selection) {
        // Only the first EditorTerminalProps in the selection is kept; if none is selected,
        // selectedProps is null and finishing fails.
        selectedProps = null;
        for (GProp selectedProp : Activator.getSelectedGProps(selection)) {
            if (selectedProp instanceof EditorTerminalProps) {
                selectedProps = (EditorTerminalProps) selectedProp;
                break;
            }
        }
    }

    @Override
    public void addPages() {
        exportPage = new ExportSessionPage(this);
        addPage(exportPage);
        Activator.checkEnabledOrStarting(getShell(), this);
    }

    /**
     * Returns the target file, or null when no session was selected or the name lacks the required
     * extension; performFinish treats null as "cannot finish".
     */
    File getExportFile() {
        if (selectedProps == null) {
            return null;
        }
        File exportFile = new File(exportPage.fileNameText.getText());
        String fileName = exportFile.getName();
        int fileExtensionIndex = fileName.lastIndexOf('.');
        // The extension starts at the last dot, and an index of 0 counts as no extension:
        // "a.b.iiziTerminalProps" passes, while ".iiziTerminalProps" and "session.xml" give null.
        // The comparison is case-sensitive.
        if (fileExtensionIndex <= 0
                || !fileName.substring(fileExtensionIndex).equals(".iiziTerminalProps")) {
            return null;
        }
        return exportFile;

    }

    @Override
    public boolean performFinish() {
        File exportFile = getExportFile();
        if (exportFile == null) {
            return false;
        }
        try {
            // getCanonicalFile resolves relative parts and can itself throw IOException, which the
            // catch below reports like a failed write.
            exportFile = exportFile.getCanonicalFile();

            // try-with-resources closes the stream even when the write throws; the stream is
            // opened without append, so an existing file is overwritten.
            try (FileOutputStream outputFileStream = new FileOutputStream(exportFile)) {
                outputFileStream.write(Activator.createInputData(selectedProps));
            }
            return true;
        } catch (IOException | TransformerException ex) {
            Activator.openError(getShell(), "Export Terminal Session", "Failed creating the Terminal session properties file '"
                    + exportFile.getAbsolutePath() + "'.", ex);
            return false;
        }
    }
}
