/*
 * Shows the 3270 or 5250 terminal models in a table and checks the chosen one against the host
 * before the wizard can finish. Picking a row stores it in the terminal props and marks validation
 * pending, which keeps the page incomplete until the validator runs. The validator builds a
 * TelnetComm, opens it inside the wizard container's progress runner and waits on the comm's lock
 * until it is closed. The listener callbacks, the cancel hook and the run errors all go through
 * reportFailure, which acts once per attempt, closes and wakes the comm, then updates the page on
 * the UI thread.
 */
package com.zaltenex.term.session;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.swt.IWizardValidator;
import com.zaltenex.swt.ValidateWizardDialog;
import com.zaltenex.term.prop.EditorTerminalProps;
import com.galvedor.ILog;
import com.galvedor.SessionInfo;
import com.galvedor.nio.SocketCommNIO;
import com.galvedor.term.comm.TelnetComm;
import com.galvedor.term.comm.TelnetCommListener;
import com.galvedor.term.prop.TerminalProps;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import javax.net.ssl.SSLEngine;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;

/**
 * Wizard page for selecting a terminal model type and negotiating a connection
 * with a host to verify the host accepts the selected terminal model.
 * 
 */
 class TerminalModelPage extends WizardPage {
    /**
     * Each entry is split at its first space by createControl: "3278-2 Default, 24*80" becomes the
     * model "3278-2" and the type "Default, 24*80".
     */
    private final static String[] models3270 = new String[] { //
            "3278-2 Default, 24*80", //
            "3278-3 Default, 32*80", //
            "3278-4 Default, 43*80", //
            "3278-5 Default, 27*132", //

            "3279-2 Extended attributes, 24*80", //
            "3279-3 Extended attributes, 32*80", //
            "3279-4 Extended attributes, 43*80", //
            "3279-5 Extended attributes, 27*132" //
    };
    /**
     * The double spaces are removed by the trim in createControl: "3179-2  24*80 color (suggested
     * type)" gives "3179-2" and "24*80 color (suggested type)".
     */
    private final static String[] models5250 = new String[] { //
            "3179-2  24*80 color (suggested type)", //
            "3196-A1 24*80 monochrome", //
            "5292-2  24*80 color", //
            "5291-1  24*80 monochrome", //
            "5251-11 24*80 monochrome", //

            "3477-FC 27*132 color (suggested type)", //
            "3477-FG 27*132 monochrome", //
            "3180-2  27*132 monochrome" //
    };

    private final ApplicationUI applicationUI = ApplicationUI.getInstance();
    final EditorTerminalProps terminalProps;
    /**
     * When true, createControl does not request validation on its own.
     */
    final  boolean deferValidation;
    private Table modelTable;

    /**
     * True while the selected model has not been confirmed by the host; while it is set the page
     * cannot complete.
     */
    private boolean validationPending;
    /**
     * The current connection attempt; reportFailure sets it to null, which ends the wait loop in
     * validate.
     */
    private  TelnetComm telnetComm;
    /**
     * After reportFailure, null means the host accepted the model.
     */
    private String errorMessage;
    private String negotiatedModel;
    /**
     * Holds isSecure as it was when validation started, so reportFailure can tell whether the
     * connection was switched to TLS along the way.
     */
    private boolean secureConnection;
    /**
     * Set only while the runnable runs and cleared in its finally block, so readers copy it to a
     * local first.
     */
    private IProgressMonitor progressMonitor;
    /**
     * Lets only the first report of an attempt take effect; validate resets it before each run.
     */
    private boolean failureReported;

    final IWizardValidator validator = new IWizardValidator() {

        public void validate() {
            SSLEngine sslEngine = null;
            secureConnection = terminalProps.isSecure();
            if (secureConnection) {
                try {
                    // If the SSL engine cannot be created, an error dialog is shown and validation
                    // stops without changing the page state.
                    sslEngine = terminalProps.getSecureProps().createClientSSLEngine("Terminal Host");
                } catch (Exception e) {
                    Activator.openError(getShell(), "SSL initialization error", "Failed initiating the SSL engine.", e);
                    return;
                }
            }
            final String host = terminalProps.getHost();
            final SessionInfo sessionInfo = new SessionInfo(new InetSocketAddress(host, terminalProps.getPort()));

            try {
                // initiate communication logic, but do not yet open the connection
                telnetComm = new TelnetComm(sessionInfo, terminalProps, terminalProps.getTerminalType() == TerminalProps.Type.T3270, Activator.getWorker(), commListener, sslEngine);
                final SocketCommNIO conn = telnetComm.getSocketCommNIO();
                sessionInfo.assignRemoteAddress(conn.getSocketAddress(), conn.getRemoteHost(), host, conn.port, conn.isSecure());

            } catch (IOException e) {
                Activator.openError(getShell(), "Host Communication Error", "Failed initiating the Host communication.", e);
                return;
            }

            // These are reset only after the comm was built, so earlier setup errors leave the
            // previous result untouched.
            errorMessage = null;
            failureReported = false;

            ValidateWizardDialog.setValidate(TerminalModelPage.this, validator);
            try {
                // fork=true runs the lambda off the UI thread and cancelable=true shows a cancel
                // button, so the dialog stays responsive while the wait loop blocks.
                getWizard().getContainer().run(true, true, monitor -> {
                    progressMonitor = monitor;
                    // Two units of work; onCommConnected adds the first one.
                    monitor.beginTask("Attempting connection to host", 2);
                    try {
                        // try to resolve the host name; this should throw an exception
                        // if it is an unknown host, we pick it up below
                        InetAddress.getByName(host).getHostName();

                        // fire up the connection attempt
                        telnetComm.open();

                        // wait for the outcome of the connection attempt
                        for (;;) {
                            // Read into a local because reportFailure can null the field from
                            // another thread; the loop ends once the comm is null or closed.
                            final TelnetComm comm = telnetComm;
                            if (comm == null || comm.isClosed())
                                break;
                            // The closed check is repeated under the comm's lock because
                            // reportFailure closes and calls notifyAll under that same lock, so a
                            // close cannot slip in between the check and wait.
                            synchronized (comm) {
                                if (!comm.isClosed())
                                    comm.wait();
                            }
                        }

                    } catch (UnknownHostException e) {
                        // Replaced so the page reads, for example, "Failed connection to host:
                        // unknown host 'myhost'".
                        reportFailure(new UnknownHostException("unknown host '" + host + "'"));

                    } catch (Throwable e) {
                        reportFailure(e);

                    } finally {
                        progressMonitor = null;
                        monitor.done();
                    }
                });

            } catch (InvocationTargetException | InterruptedException e) {
                // Errors from the runner itself, such as an interrupt, are logged and reported
                // like connection failures.
                ILog.SEVERE(getClass(), "Failed validation", e);
                reportFailure(new Exception("Failed validation: " + e.getMessage()));
            }
        }

        public void onCancel() {
            reportFailure(new Exception("Verification operation aborted, please retry."));
        }

        @Override
        public boolean isValidationRequired() {
            // Validation is offered only when a model is selected and it has not been confirmed
            // yet.
            if (validationPending && modelTable.getSelectionCount() > 0)
                return true;
            return false;
        }
    };

    private final TelnetCommListener commListener = new TelnetCommListener() {

        public void onCommConnected(TelnetComm sender) {
            // Local copy, since the validation thread may clear progressMonitor at any moment.
            final IProgressMonitor monitor = progressMonitor;
            if (monitor != null) {
                monitor.worked(1);
                monitor.subTask("Connected to host, negotiating terminal model...");
            }
        }

        public void hostAcceptedDataStream(TelnetComm sender, String deviceName) {
            // The model must be stored before reportFailure(null), which puts it in the success
            // message on the UI thread.
            negotiatedModel = deviceName;
            reportFailure(null);
        }

        public void onCommClosed(TelnetComm sender) {
            // A close before the host accepted a model is a failure; after it, reportFailure has
            // already reported the success.
            reportFailure(new IOException("the host closed the connection without accepting the terminal model"));
        }

        public void onCommError(TelnetComm sender, IOException error) {
            reportFailure(error);
        }

        // The remaining callbacks do nothing; only connect, accept, close and error matter for
        // validation.
        public void processInboundDataStream(TelnetComm sender, byte[] data, int length, int deviceId) {
        }

        public void processInboundSCSDataStream(TelnetComm sender, byte[] data, int length) {
        }

        public void onCommOpen(TelnetComm sender) {
        }

        public void onCommState(SocketCommNIO comm) {
        }

        public void processPrintEOJ(TelnetComm sender) {
        }

        public void processInboundSSCPLUDataStream(TelnetComm sender, byte[] data, int offset, int length) {

        }
    };

    TerminalModelPage(final EditorTerminalProps terminalProps, final String name, final boolean deferValidation) {
        super(name);
        this.terminalProps = terminalProps;
        this.deferValidation = deferValidation;
    }

    public void createControl(final Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        final GridLayout layout = new GridLayout(2, false);
        layout.verticalSpacing = 10;
        container.setLayout(layout);

        final Composite tableWrapper = new Composite(container, SWT.NONE);
        tableWrapper.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        final TableColumnLayout tableColumnLayout = new TableColumnLayout();
        tableWrapper.setLayout(tableColumnLayout);

        modelTable = new Table(tableWrapper, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER);

        final TableColumn nameColumn = new TableColumn(modelTable, SWT.NONE);
        nameColumn.setText("Model");
        nameColumn.setAlignment(SWT.LEFT);
        // Weight 10 with a minimum width of cx(80) and no resizing; the type column takes the
        // other 90 weight.
        tableColumnLayout.setColumnData(nameColumn, new ColumnWeightData(10, applicationUI.cx(80), false));

        final TableColumn descriptionColumn = new TableColumn(modelTable, SWT.NONE);
        descriptionColumn.setText("Type");
        descriptionColumn.setAlignment(SWT.LEFT);
        tableColumnLayout.setColumnData(descriptionColumn, new ColumnWeightData(90));

        modelTable.setHeaderVisible(true);
        modelTable.setLinesVisible(true);

        int i = 0;
        int selectedIndex = -1;
        // The subclass decides which model list is shown.
        final String[] models = this instanceof Terminal3270Page ? models3270 : models5250;
        for (final String model : models) {

            final int ix = model.indexOf(' ');
            final TableItem item = new TableItem(modelTable, SWT.NONE);
            final String modelName = model.substring(0, ix);
            // Selects the row whose name is among the props' current terminal types; if several
            // rows match, the last one wins, since the break only leaves the inner loop.
            for (final String t : terminalProps.getTerminalTypes()) {
                if (modelName.equals(t)) {
                    selectedIndex = i;
                    break;
                }
            }
            item.setText(0, modelName);
            item.setText(1, model.substring(ix + 1).trim());
            i++;
        }
        if (selectedIndex >= 0) {
            // A preselected stored model is treated as already confirmed; setSelection does not
            // fire the listener, so the props are not written back.
            validationPending = false;
            modelTable.setSelection(selectedIndex); // not selected by default event
        }

        modelTable.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                // The table is single-select, so the props end up with exactly one terminal type,
                // the chosen row's model name.
                terminalProps.setTerminalTypes(new String[] { modelTable.getItem(modelTable.getSelectionIndex()).getText(0) });
                requestValidation();
            }
        });

        customizeControls(container);

        if (!deferValidation)
            requestValidation();
        // Sets the page's completeness even when validation was deferred.
        updatePageComplete();
        setControl(container);
    }

    /** Host, type or SSL settings changed: the model has to be validated again. */
    void markRefreshRequired() {
        validationPending = true;
        // Before createControl runs, the table does not exist yet and updatePageComplete would
        // fail on it.
        if (modelTable != null)
            updatePageComplete();
    }

    void requestValidation() {
        setValidationPending(true);
    }

    /**
     * Besides the flag, this registers the validator with the dialog again and, when validation is
     * needed, tells the wizard the page changed.
     */
    void setValidationPending(final boolean validationRequired) {
        this.validationPending = validationRequired;
        updatePageComplete();
        ValidateWizardDialog.setValidate(this, validator);
        if (validationRequired)
            ((NewSessionWizard) getWizard()).onPageChanged(this);
    }

    private void updatePageComplete() {
        // Complete only when the host has confirmed the model and a row is selected.
        setPageComplete(!validationPending && modelTable.getSelectionCount() > 0);
        if (validationPending)
            setMessage("Press \"Validate model\" to verify the selected model with the host.", IMessageProvider.INFORMATION);
    }

    /**
     * For extensions; override and add additional components in the page.
     */
    void customizeControls(final Composite container) {
    }

    @Override
    public void setVisible(final boolean visible) {
        super.setVisible(visible);
        if (visible && modelTable != null) {
            // The validator is registered again each time the page is shown, since other pages may
            // register their own.
            ValidateWizardDialog.setValidate(this, validator);
            modelTable.setFocus();
        }
    }

    public IWizardPage getNextPage() {
        // No next page: this is the last page of the wizard.
        return null;
    }

    public IWizardPage getPreviousPage() {
        // Going back leads to the SSL page for secure sessions and to the host page otherwise.
        return getWizard().getPage(terminalProps.isSecure() ? NewSessionWizardSSLPage.PAGE_NAME : NewSessionWizardHostPage.PAGE_NAME);
    }

    /**
     * Override to act on completion of a negotiation. Called in UI thread.
     */
    void onNegotiationFinished() {
    }

    /**
     * A null error means success; any other value is shown as the failure reason.
     */
    private void reportFailure(final Throwable error) {
        // Tested and set under the page lock, as the reports come from several threads.
        synchronized (this) {
            if (failureReported)
                return;
            failureReported = true;
        }

        // An IOException with message "Connection refused" gives "Failed connection to host:
        // Connection refused"; a null message gives "Failed connection to host.".
        if (error != null) {
            final String msg = error.getMessage();
            errorMessage = "Failed connection to host";
            if (msg == null) {
                errorMessage += ".";
            } else {
                errorMessage += ": " + msg;
            }
        }

        // The field is cleared before closing, and notifyAll under the comm's lock wakes the wait
        // loop in validate.
        final TelnetComm comm = telnetComm;
        telnetComm = null;
        if (comm != null) {
            synchronized (comm) {
                comm.close();
                comm.notifyAll();
            }
        }

        // syncExec blocks the reporting thread until the page is updated; onCancel and the run
        // errors call this on the UI thread itself.
        PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
            // A failure keeps validation pending so the user can retry; success clears it and lets
            // the page complete.
            setValidationPending(errorMessage != null);
            setMessage(null);
            setErrorMessage(errorMessage);
            if (errorMessage == null)
                setMessage("Successful, negotiated terminal model '" + negotiatedModel + "'", IMessageProvider.INFORMATION);

            // The props became secure during negotiation although the attempt started without TLS,
            // so the SSL option is ticked on the name and type page.
            if (!secureConnection && terminalProps.isSecure()) {
                // upgraded to secure
                ((NewSessionWizardNameTypePage) getWizard().getPage(NewSessionWizardNameTypePage.PAGE_NAME)).selectSsl();
                Activator.messageBox(getShell(), "Host TLS Connection", //
                        "The Host has upgraded the connection to secure TLS (SSL). The \"Secure\" options has therefore been selected.", //
                        SWT.OK | SWT.ICON_INFORMATION);
            }

            onNegotiationFinished();
        });
    }
}
