/*
 * Creates a new terminal session or edits an existing one, always working on a clone so the pages
 * change only the copy. All six pages share that clone. canFinish picks which pages must be
 * complete from the terminal type and the secure flag, and onPageChanged flags the pages that
 * depend on others. performFinish adds the clone to the container or copies it into the original,
 * saves all sessions and keeps a copy as the template for the next new session.
 */
package com.zaltenex.term.session;

import com.zaltenex.Activator;
import com.zaltenex.term.PluginActivator;
import com.zaltenex.term.prop.EditorSessionsProp;
import com.zaltenex.term.prop.EditorTerminalProps;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.term.prop.TerminalProps;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;

public class NewSessionWizard extends Wizard {

    public static final String WIZARD_ID = NewSessionWizard.class.getName();

    /**
     * Static, so it is shared by every wizard instance. It holds the last session saved into an
     * EditorSessionsProp container and seeds the next New Session wizard.
     */
    private static EditorTerminalProps lastSavedProps;

    private final PropCnr propContainer;
    private final EditorTerminalProps props;
    /**
     * Null in new-session mode; otherwise the session being configured, which stays unchanged
     * until performFinish.
     */
    private final EditorTerminalProps originalProps;

    private NewSessionWizardNameTypePage nameTypePage;
    private NewSessionWizardHostPage hostPage;
    private Terminal3270Page t3270Page;
    private Terminal5250Page t5250Page;
    private NewSessionWizardEEPage eePage;
    private NewSessionWizardSSLPage sslPage;

    public NewSessionWizard(final PropCnr propContainer, EditorTerminalProps originalProps) {
        this.propContainer = propContainer;
        this.originalProps = originalProps;
        setDefaultPageImageDescriptor(PluginActivator.getIcon("large/new_session.png"));
        setNeedsProgressMonitor(true);
        if (originalProps == null) {
            setWindowTitle("New Session");
            // A clone, so the edits of a cancelled wizard don't reach lastSavedProps; it is
            // replaced by a fresh clone on the next save.
            props = lastSavedProps != null ? lastSavedProps.clone() : new EditorTerminalProps();
        } else {
            setWindowTitle("Configure Session");
            props = originalProps.clone();
        }
    }

    public EditorTerminalProps getEditorTerminalProps() {
        return props;
    }

    @Override
    public void addPages() {
        // Every page except the name/type page gets the editMode flag; that page gets the original
        // session itself.
        boolean editMode = originalProps != null;
        addPage(nameTypePage = new NewSessionWizardNameTypePage(propContainer, props, originalProps));
        addPage(hostPage = new NewSessionWizardHostPage(props, editMode));
        addPage(t3270Page = new Terminal3270Page(props, editMode));
        addPage(t5250Page = new Terminal5250Page(props, editMode));
        addPage(eePage = new NewSessionWizardEEPage(props, editMode));
        addPage(sslPage = new NewSessionWizardSSLPage(props, editMode));
        Activator.checkEnabledOrStarting(getShell(), this);
    }

    @Override
    public boolean canFinish() {
        if (!nameTypePage.isPageComplete()) {
            return false;
        }
        // For example, an EE session needs only the name/type and recording pages. A secure T3270
        // session needs the name/type, host, SSL and 3270 pages. Other types return true once the
        // host and SSL checks pass.
        if (props.getTerminalType() == TerminalProps.Type.EE) {
            return eePage.isPageComplete();
        } else {
            if (!hostPage.isPageComplete()) {
                return false;
            }
            if (props.isSecure() && !sslPage.isPageComplete()) {
                return false;
            }
            if (props.getTerminalType() == TerminalProps.Type.T3270) {
                return t3270Page.isPageComplete();
            }
            if (props.getTerminalType() == TerminalProps.Type.T5250) {
                return t5250Page.isPageComplete();
            }
        }
        return true;
    }

    /**
     * Only flags the dependent pages here; the flagged pages do the revalidation or refresh
     * themselves.
     */
    void onPageChanged(IWizardPage page) {
        // If the host name or type changed, the SSL page has to be re-validated.
        if ((page == hostPage) || (page == nameTypePage)) {
            sslPage.markValidationRequired();
        }
        // The 3270 and 5250 pages depend on settings from the SSL, host and name/type pages, so a
        // change reported for any of those flags both pages.
        if ((page == sslPage) || (page == hostPage) || (page == nameTypePage)) {
            t3270Page.markRefreshRequired();
            t5250Page.markRefreshRequired();
        }
    }

    @Override
    public boolean performFinish() {

        if (originalProps == null) {
            try {
                // In new mode the session is added only to an EditorSessionsProp container; with
                // any other container nothing is added, but sessions are still saved and true is
                // returned.
                if (propContainer instanceof EditorSessionsProp) {
                    propContainer.addProp(props);
                }
            } catch (PropException ex) {
                Activator.openError(getShell(), "Add session", "Failed adding new session.", ex);
                return false;
            }
        } else {
            try {
                // Contents are copied first and the rename comes second, so the original object
                // keeps its place in the container while taking the new settings and name.
                originalProps.replaceProps(props);
                originalProps.renameProp(props.getPropAtom());
            } catch (PropException | CloneNotSupportedException ex) {
                Activator.openError(getShell(), "Configure session", "Failed saving session configuration.", ex);
                return false;
            }
        }

        PluginActivator.getInstance().saveSessions();
        if (propContainer instanceof EditorSessionsProp) {
            // A new clone is stored so that later changes to props cannot alter the template.
            lastSavedProps = props.clone();
        }
        return true;
    }
}
