/*
 * Imports a terminal session from a properties file into the plugin's sessions container. The page
 * supplies the file name, and performFinish loads the file and rejects anything that is not an
 * EditorTerminalProps. When the session's atom already exists in the container, the session is
 * renamed; it is then added and all sessions are saved. Load and add failures show an error dialog
 * and keep the wizard open.
 */
package com.zaltenex.term.session;

import com.zaltenex.Activator;
import com.zaltenex.term.PluginActivator;
import com.zaltenex.term.prop.EditorSessionsProp;
import com.zaltenex.term.prop.EditorTerminalProps;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;

import java.io.File;
import java.io.IOException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;

public class ImportSessionWizard extends Wizard implements IImportWizard {

    private ImportSessionPage importPage;

    public ImportSessionWizard() {
        setWindowTitle("Import Terminal Session");
        setDefaultPageImageDescriptor(PluginActivator.getIcon("large/import_session.png"));
        setNeedsProgressMonitor(false);
    }

    /**
     * The selection is ignored, because the import does not depend on what is selected.
     */
    @Override
    public void init(IWorkbench workbench, IStructuredSelection selection) {
    }

    @Override
    public void addPages() {
        importPage = new ImportSessionPage();
        addPage(importPage);
        Activator.checkEnabledOrStarting(getShell(), this);
    }

    @Override
    public boolean performFinish() {
        // The name is used as typed; problems with it surface through the exceptions caught below.
        File importFile = new File(importPage.fileNameText.getText());
        try {
            importFile = importFile.getCanonicalFile();
            PropCnr importProps = Activator.loadPropertiesFile(importFile);
            if (!(importProps instanceof EditorTerminalProps)) {
                MessageDialog.openError(getShell(), "Import Terminal Session", "The file '" + importFile.getAbsolutePath()
                        + "' is not a the Terminal session properties file.");
                return false;
            }
            EditorSessionsProp sessionsContainer = PluginActivator.getInstance().getSessionsContainer();
            // On a clash the imported session is renamed instead of replacing the existing one,
            // using an atom built from "Imported session - " plus its name, e.g. "Imported session
            // - Host A".
            if (sessionsContainer.containsProp(importProps.getPropAtom())) {
                Atom alternativeAtom = sessionsContainer.createUniqueAtom("Imported session - " + importProps.getPropName());
                importProps.renameProp2(alternativeAtom);
            }
            // saveSessions runs only after the add succeeds; if addProp2 throws, nothing is saved.
            sessionsContainer.addProp2(importProps);
            PluginActivator.getInstance().saveSessions();
        } catch (IOException | PropException ex) {
            Activator.openError(getShell(), "Import Terminal Session", "Failed importing the Terminal session properties file '"
                    + importFile.getAbsolutePath() + "'.", ex);
            return false;
        }
        return true;
    }
}
