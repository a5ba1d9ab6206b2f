/*
 * Wizard page that edits a session's host address, port, EBCDIC codepage, auto-reconnect and
 * keep-alive settings, writing each change straight into the shared EditorTerminalProps instead of
 * copying values at finish. Widget listeners funnel into modifyText, which pushes all values into
 * the props, decides whether a live connection test is needed and asks the ValidatorManager to
 * check ranges. The test runs through hostValidator inside the wizard container. It opens a
 * SocketCommNIO and blocks on it until a commListener callback ends the attempt through
 * onConnectionFailed, which closes the socket, wakes the waiting thread and updates messages and
 * page completion on the UI thread. Next and previous pages are picked from the security flag and
 * the terminal type.
 */
package com.zaltenex.term.session;

import com.zaltenex.Activator;
import com.zaltenex.swt.IWizardValidator;
import com.zaltenex.swt.ValidateWizardDialog;
import com.zaltenex.term.prop.EditorTerminalProps;
import com.zaltenex.validator.IValidationMessage;
import com.zaltenex.validator.ValidatorManager;
import com.galvedor.ILog;
import com.galvedor.nio.SocketCommListener;
import com.galvedor.nio.SocketCommNIO;
import com.galvedor.prop.SocketCommProps;
import com.galvedor.term.prop.TerminalProps;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * New session wizard host settings.
 * <p/>
 * The following information is captured:
 * <ul>
 * <li>Address (host)</li>
 * <li>Port</li>
 * <li>Host codepage</li>
 * <li>Auto reconnect information</li>
 * <li>Keep alive settings</li>
 * </ul>
 * <p/>
 * Provides next control flow to the following page (pending terminal properties attributes):
 * <ul>
 * <li>{@link Terminal3270Page}</li>
 * <li>{@link Terminal5250Page}</li>
 * <li>{@link NewSessionWizardSSLPage}</li>
 * </ul>
 * <p/>
 * Provides previous control flow to the following page:
 * <ul>
 * <li>{@link NewSessionWizardNameTypePage}</li>
 * </ul>
 */
public class NewSessionWizardHostPage extends WizardPage implements IValidationMessage, ModifyListener {

    /**
     * The wizard finds pages by name, so the other pages reach this one through this value, and
     * this page looks them up through their own PAGE_NAME constants.
     */
    static final String PAGE_NAME = NewSessionWizardHostPage.class.getName();

    /**
     * Host codepages arrays, presented and implemented in same order.
     *
     * @see NewSessionWizardHostPage#codepageCombo
     */
    private static final String[] CODEPAGES = {
            "Cp037 .037  - USA/Canada(Bilingual/French)/Netherlands/Portugal/Brazil/Australia",
            "Cp1140.1140 - USA/Canada(Bilingual/French)/Netherlands/Portugal/Brazil/Australia + Euro",
            "Cp1046.1046 - Open Edition US EBCDIC", "Cp273 .273  - Austria/Germany",
            "Cp1141.1141 - Austria/Germany + Euro", "Cp277 .277  - Denmark/Norway",
            "Cp1142.1142 - Denmark/Norway + Euro", "Cp278 .278  - Finland/Sweden",
            "Cp1143.1143 - Finland/Sweden + Euro", "Cp280 .280  - Italy",
            "Cp1144.1144 - Italy + Euro", "Cp284 .284  - Spain/Catalan/Latin America (Spanish)",
            "Cp1145.1145 - Spain/Catalan/Latin America (Spanish) + Euro",
            "Cp285 .285  - United Kingdom/Ireland", "Cp1146.1146 - United Kingdom/Ireland + Euro",
            "Cp297 .297  - France", "Cp1147.1147 - France + Euro",
            "Cp420 .420  - Arabic", "Cp424 .424  - Hebrew",
            "Cp500 .500  - EBCDIC 500V1 (Belgium/Canada/Switzerland)",
            "Cp1148.1148 - EBCDIC 500V1 (Belgium/Canada/Switzerland) + Euro",
            "Cp838 .838  - Thailand extended SBCS", "Cp855 .855  - Cyrillic",
            "Cp857 .857  - Turkish", "Cp869 .869  - Modern Greek",
            "Cp870 .870  - Multilingual Latin-2 (Serbia)",
            "Cp1153.1153 - Multilingual Latin-2 (Serbia) + Euro",
            "Cp871 .871  - Iceland", "Cp1149.1149 - Iceland + Euro",
            "Cp874 .874  - Thai", "Cp875 .875  - Greek (New)",
            "Cp918 .918  - Pakistan (Urdu)",
            "Cp1025.1025 - Multilingual Cyrillic (Bulgaria/Bosnia/Herzegovina/Macedonia-FYR)",
            "Cp1154.1154 - Multilingual Cyrillic (Bulgaria/Bosnia/Herzegovina/Macedonia-FYR) + Euro",
            "Cp1026.1026 - Latin-5 (Turkey)", "Cp1155.1155 - Latin-5 (Turkey) + Euro",
            "Cp1097.1097 - Iran(Farsi)/Persian",
            "Cp1112.1112 - Latvia/Lithuania", "Cp1156.1156 - Latvia/Lithuania + Euro",
            "Cp1122.1122 - Estonia", "Cp1157.1157 - Estonia + Euro",
            "Cp1123.1123 - Ukraine", "Cp1158.1158 - Ukraine + Euro"
    };

    /**
     * Peer communications properties
     */
    private final EditorTerminalProps terminalProps;
    /**
     * Validator manager
     */
    private final ValidatorManager validatorManager;
    /**
     * Fully configure mode requires a valid host (server name) address
     */
    private final boolean addressRequired;
    /**
     * Host (server name) address text control
     */
    private Text addressText;
    /**
     * Port spinner control
     */
    private Spinner portSpinner;
    /**
     * Auto-reconnect interval (seconds) spinner control
     */
    private Spinner intervalSpinner;
    /**
     * Auto-reconnect attempts spinner control
     */
    private Spinner attemptsSpinner;
    /**
     * Keep alive interval (seconds) spinner control
     */
    private Spinner keepAliveSpinner;
    /**
     * Host codepage
     */
    private CCombo codepageCombo;
    /**
     * Auto-reconnect check box
     */
    private Button reconnectButton;
    /**
     * Keep alive check box
     */
    private Button keepAliveButton;
    /**
     * Keep alive one way NOP radio button
     */
    private Button nopButton;
    /**
     * Keep alive duplex timing mark radio button
     */
    private Button timingMarkButton;
    /**
     * Auto-reconnect interval label (depend)
     */
    private Label intervalLabel;
    /**
     * Auto-reconnect attempts label (depend)
     */
    private Label attemptsLabel;
    /**
     * Keep alive method label (depend)
     */
    private Label methodLabel;
    /**
     * Keep alive interval label (depend)
     */
    private Label keepAliveIntervalLabel;
    /**
     * Validation requested state
     */
    private boolean validationRequested;
    /**
     * Socket communications implementation
     */
    private SocketCommNIO socketComm;
    /**
     * Connection failure message
     */
    private String errorText;
    /**
     * Flag indicating the connection result has been signaled to the GUI
     */
    private boolean failureReported;
    /**
     * Host page validation implementation
     */
    private final IWizardValidator hostValidator = new IWizardValidator() {
        /**
         * Prompts connection to server
         */
        @Override
        public void validate() {
            // Runs on the UI thread when the dialog's validate action fires; the widget values are
            // read here because the forked runnable below must not touch SWT controls.
            final String aHost = addressText.getText();
            final SocketCommProps clProps = new SocketCommProps();
            clProps.setHost(aHost);
            clProps.setPort(portSpinner.getSelection());
            try {
                // Both are reset before each attempt, so the first report of this attempt gets
                // past the once-only guard in onConnectionFailed and a success leaves errorText
                // null.
                errorText = null;
                failureReported = false;
                // The constructor can throw IOException, which is why the outer catch lists it
                // next to the two exceptions of run.
                socketComm = new SocketCommNIO(addressText.getText(), portSpinner.getSelection(), null, Activator.getWorker(), commListener, false, null);
                // Forked and cancelable, so the dialog shows progress with a cancel button while
                // this lambda runs on a non-UI thread.
                getWizard().getContainer().run(true, true, monitor -> {
                    monitor.beginTask("Attempting connection to host", 1);
                    try {
                        // Resolving the name first turns a bad address into an
                        // UnknownHostException, which is caught below and reworded with the host,
                        // e.g. "unknown host 'hostx'".
                        InetAddress.getByName(aHost).getHostName();
                        socketComm.open();
                        SocketCommNIO sc;
                        // socketComm is read into a local each pass; onConnectionFailed sets the
                        // field to null and then calls notifyAll on the same object, so after a
                        // wake-up the next pass sees null and the loop ends, and a wake-up with
                        // the field unchanged just waits again.
                        while ((sc = socketComm) != null) {
                            synchronized (sc) {
                                // Checked under the monitor before waiting, so a close that
                                // happened before this thread took the lock does not leave it
                                // waiting forever.
                                if (sc.isClosed())
                                    return;
                                sc.wait();
                            }
                        }
                    } catch (UnknownHostException e) {
                        onConnectionFailed(new UnknownHostException("unknown host '" + aHost + "'"));
                    } catch (Throwable t) {
                        // Any other failure in resolving, opening or waiting ends the attempt as a
                        // failure with the throwable's own message.
                        onConnectionFailed(t);
                    } finally {
                        monitor.done();
                    }
                });
            } catch (InvocationTargetException | InterruptedException | IOException e) {
                // Reached when the connection object cannot be built or run itself fails; it is
                // logged and then reported through the same path as connection errors.
                ILog.SEVERE(getClass(), "Failed validation", e);
                onConnectionFailed(new Exception("Failed validation: " + e.getMessage()));
            }
        }

        /**
         * Abort verification
         */
        @Override
        public void onCancel() {
            // Cancelling counts as a failed attempt, so the validation request stays set and the
            // page stays incomplete; if a result was already reported, the guard in
            // onConnectionFailed drops this one.
            onConnectionFailed(new Exception("Verification operation aborted, please retry."));
        }

        /**
         * Validation requested state
         *
         * @return Validation requested state
         */
        @Override
        public boolean isValidationRequired() {
            // Gives the dialog the flag that setValidationRequired last set from modifyText or
            // onConnectionFailed.
            return validationRequested;
        }
    };
    /**
     * Communications listener
     */
    private final SocketCommListener commListener = new SocketCommListener() {
        /**
         * Communications open
         *
         * @param aSocketComm Communications
         */
        @Override
        public void onCommOpen(final SocketCommNIO aSocketComm) {
        }

        /**
         * Communications state changed
         *
         * @param aSocketComm Communications
         */
        @Override
        public void onCommState(final SocketCommNIO aSocketComm) {
        }

        /**
         * Communications connected
         *
         * @param aSocketComm Communications
         */
        @Override
        public void onCommConnected(final SocketCommNIO aSocketComm) {
            // A null throwable means success: errorText stays null, so the page is completed and
            // shows the success message.
            onConnectionFailed(null);
        }

        /**
         * Communications data
         *
         * @param aSocketComm Communications
         * @param buffer      Buffer of data
         */
        @Override
        public void onCommData(final SocketCommNIO aSocketComm, final ByteBuffer buffer) {
        }

        /**
         * Communications error
         *
         * @param aSocketComm Communications
         * @param e           Exception
         */
        @Override
        public void onCommError(final SocketCommNIO aSocketComm, final IOException e) {
            // Passes the I/O error through, so its message ends up after "Failed connection to
            // host: ".
            onConnectionFailed(e);
        }

        /**
         * Communications timeout
         *
         * @param aSocketComm Communications
         * @param closed      Closed flag
         */
        @Override
        public void onCommTimeout(SocketCommNIO aSocketComm, boolean closed) {
            // The closed flag is not read; every timeout is reported with the same message.
            onConnectionFailed(new IOException("Peer timeout: unresponsive"));
        }

        /**
         * Communications closed
         *
         * @param aSocketComm Communications
         */
        @Override
        public void onCommClosed(final SocketCommNIO aSocketComm) {
            // onConnectionFailed closes the connection itself after the first report, so this
            // callback then finds the once-only flag set and does nothing.
            onConnectionFailed(null);
        }
    };

    /**
     * New session wizard host target
     *
     * @param aTerminalProps Terminal properties
     * @param aMode          Creates a fully configure terminal, otherwise limited (only required) configuration
     */
    public NewSessionWizardHostPage(final EditorTerminalProps aTerminalProps, final boolean aMode) {
        // Registers under PAGE_NAME so getPage lookups by name resolve to this page.
        super(PAGE_NAME);
        terminalProps = aTerminalProps;
        addressRequired = aMode;
        setTitle("Host Destination");
        setDescription("Specify destination host, codepage and session options.");
        // The manager is given this page as its IValidationMessage, so range results reach
        // onValidate, and the text passed is the same as the page description.
        validatorManager = new ValidatorManager(this, "Specify destination host, codepage and session options.");
        // The page starts complete; modifyText(null) at the end of createControl sets the real
        // state.
        setPageComplete(true);
    }

    /**
     * Create the dialog control
     *
     * @param parent Parent composite control
     */
    public void createControl(final Composite parent) {
        final Composite container = new Composite(parent, SWT.NONE);
        GridLayout gridLayout = new GridLayout(2, false);
        gridLayout.verticalSpacing = 10;
        gridLayout.horizontalSpacing = 10;
        container.setLayout(gridLayout);

        Group group = new Group(container, SWT.NONE);
        group.setText("Destination host and codepage");
        group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
        gridLayout = new GridLayout(2, false);
        gridLayout.horizontalSpacing = 10;
        group.setLayout(gridLayout);

        Label label = new Label(group, SWT.NONE);
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        label.setText("&Address:");

        // Filled from the props when a host is already set, e.g. when the wizard edits an existing
        // session.
        addressText = new Text(group, SWT.BORDER);
        addressText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        final String aAddress = terminalProps.getHost();
        if (aAddress != null)
            addressText.setText(aAddress);
        validatorManager.newValidator(addressText, "Address", true);

        label = new Label(group, SWT.NONE);
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        label.setText("&Port:");

        portSpinner = new Spinner(group, SWT.BORDER);
        portSpinner.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        int port = terminalProps.getPort();
        // Range 1 to 65535; a stored port of 0 counts as unset and shows 23 instead.
        validatorManager.newValidator(portSpinner, "Port", 1, 65535, port == 0 ? 23 : port, 5);

        label = new Label(group, SWT.NONE);
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        label.setText("&Codepage:");

        codepageCombo = new CCombo(group, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
        codepageCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Read-only CCombo is given an explicit white background.
        codepageCombo.setBackground(new Color(group.getBackground().getDevice(), 255, 255, 255));
        String codepage = terminalProps.getHostCodepage();
        int idx = 0;
        // Each entry splits at its first '.': in "Cp037 .037  - USA/..." sep is 5, so the list
        // shows "037  - USA/..." and the name compared is "Cp037" after trimming the padding. An
        // unknown stored codepage leaves the combo with no selection.
        for (String element : CODEPAGES) {
            int sep = element.indexOf('.');
            codepageCombo.add(element.substring(sep + 1));
            if (element.substring(0, sep).trim().equals(codepage))
                codepageCombo.select(idx);
            idx++;
        }
        codepageCombo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                // Only a user selection saves, so the selection index is never -1 when
                // saveCodepage reads it.
                saveCodepage();
            }
        });

        Group reconnectGroup = new Group(container, SWT.NONE);
        reconnectGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        reconnectGroup.setText("Reconnect");
        gridLayout = new GridLayout(3, false);
        gridLayout.horizontalSpacing = 10;
        reconnectGroup.setLayout(gridLayout);

        reconnectButton = new Button(reconnectGroup, SWT.CHECK);
        reconnectButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 3, 1));
        reconnectButton.setText("Auto &reconnect session");
        // The checkbox starts from the stored flag; enabling of the dependent controls waits for
        // updateReconnectControls(false) at the end of createControl, once they exist.
        reconnectButton.setSelection(terminalProps.doAutoReconnect());
        reconnectButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                updateReconnectControls(true);
            }
        });

        intervalLabel = new Label(reconnectGroup, SWT.NONE);
        intervalLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        intervalLabel.setText("&Interval:");

        intervalSpinner = new Spinner(reconnectGroup, SWT.BORDER);
        intervalSpinner.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        // With auto-reconnect on, the stored milliseconds are shown as seconds, e.g. 5000 shows 5;
        // otherwise the spinner offers 3. Range is 1 to 60.
        validatorManager.newValidator(intervalSpinner, "Reconnect Interval", 1, 60, terminalProps.doAutoReconnect() ? terminalProps.getAutoReconnectInterval() / 1000 : 3, 2);

        label = new Label(reconnectGroup, SWT.NONE);
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        label.setText("(seconds)");
        label.setEnabled(false);

        attemptsLabel = new Label(reconnectGroup, SWT.NONE);
        attemptsLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        attemptsLabel.setText("&Attempts:");

        attemptsSpinner = new Spinner(reconnectGroup, SWT.BORDER);
        attemptsSpinner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Range 0 to 999, where 0 means no limit per the label; 20 is offered when auto-reconnect
        // is off.
        validatorManager.newValidator(attemptsSpinner, "Attempts", 0, 999, terminalProps.doAutoReconnect() ? terminalProps.getAutoReconnectAttempts() : 20, 3);

        label = new Label(reconnectGroup, SWT.NONE);
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        label.setText("(0=indefinite)");
        label.setEnabled(false);

        Group keepAliveGroup = new Group(container, SWT.NONE);
        keepAliveGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        keepAliveGroup.setText("Keep alive");
        gridLayout = new GridLayout(3, false);
        gridLayout.horizontalSpacing = 10;
        keepAliveGroup.setLayout(gridLayout);

        keepAliveButton = new Button(keepAliveGroup, SWT.CHECK);
        keepAliveButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1));
        keepAliveButton.setText("Enable &keep alive");
        // Stored milliseconds become whole seconds, e.g. 30000 gives 30; any result of 0 leaves
        // keep-alive unchecked.
        int keepAliveInterval = (terminalProps.getKeepAliveTimeout() / 1000);
        keepAliveButton.setSelection(keepAliveInterval > 0);
        keepAliveButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                updateKeepAliveControls(true);
            }
        });

        final Composite methodContainer = new Composite(keepAliveGroup, SWT.NONE);
        methodContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1));
        gridLayout = new GridLayout(3, false);
        gridLayout.marginHeight = gridLayout.marginWidth = 0;
        gridLayout.horizontalSpacing = 10;
        methodContainer.setLayout(gridLayout);

        methodLabel = new Label(methodContainer, SWT.NONE);
        methodLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        methodLabel.setText("Method:");

        nopButton = new Button(methodContainer, SWT.RADIO);
        nopButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        nopButton.setText("&Nop");
        nopButton.setToolTipText("One way to host - No Operation");
        nopButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                saveKeepAliveMethod();
            }
        });

        timingMarkButton = new Button(methodContainer, SWT.RADIO);
        timingMarkButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        timingMarkButton.setText("&TM");
        timingMarkButton.setToolTipText("Duplex - Timing Mark method");
        timingMarkButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                saveKeepAliveMethod();
            }
        });
        // The two radios form one group, so exactly one starts selected, taken from the stored NOP
        // flag.
        if (terminalProps.useKeepAliveNOP())
            nopButton.setSelection(true);
        else
            timingMarkButton.setSelection(true);

        keepAliveIntervalLabel = new Label(keepAliveGroup, SWT.NONE);
        keepAliveIntervalLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        keepAliveIntervalLabel.setText("Inter&val:");

        keepAliveSpinner = new Spinner(keepAliveGroup, SWT.BORDER);
        keepAliveSpinner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        // When keep-alive was off the spinner offers 30 seconds; range is 1 to 999.
        validatorManager.newValidator(keepAliveSpinner, "Keep alive Interval", 1, 999, keepAliveInterval == 0 ? 30 : keepAliveInterval, 3);

        label = new Label(keepAliveGroup, SWT.NONE);
        label.setText("(seconds)");
        label.setEnabled(false);
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // Both calls run after every dependent control exists; false keeps the reconnect props
        // unchanged, but the keep-alive call still writes the timeout, as it does for either flag
        // value.
        updateReconnectControls(false);
        updateKeepAliveControls(false);
        // Listeners are added only after every control holds its start value, so filling the
        // spinners above does not call modifyText while later fields are still null.
        addressText.addModifyListener(this);
        portSpinner.addModifyListener(this);
        intervalSpinner.addModifyListener(this);
        attemptsSpinner.addModifyListener(this);
        keepAliveSpinner.addModifyListener(this);

        setControl(container);
        // A null event marks the first pass: it copies every start value into the props and sets
        // the validation state without a user edit.
        modifyText(null);
    }

    /**
     * Sets validation required state
     *
     * @param state State
     */
    void setValidationRequired(final boolean state) {
        validationRequested = state;
        // The validator is registered again on each call, so the dialog always has hostValidator
        // for this page.
        ValidateWizardDialog.setValidate(this, hostValidator);
        // Only a new request tells the wizard; clearing the request does not.
        if (state)
            ((NewSessionWizard) getWizard()).onPageChanged(this);
        // Complete page when active validation is not required
        setPageComplete(!state);
    }

    /**
     * Sets wizard page visible state
     *
     * @param state Visible state control flag
     */
    @Override
    public void setVisible(final boolean state) {
        super.setVisible(state);
        if (state && addressText != null) {
            // addressText is null until createControl has run, so focus and registration are
            // skipped if the page is shown before its controls exist.
            addressText.setFocus();
            // Register host validation
            ValidateWizardDialog.setValidate(this, hostValidator);
        }
    }

    /**
     * Saves host codepage
     */
    private void saveCodepage() {
        // Codepage name precedes the '.' separator
        final String codepage = CODEPAGES[codepageCombo.getSelectionIndex()];
        // Relies on the combo items being added in CODEPAGES order, so the selection index picks
        // the matching entry; "Cp1140.1140 - ..." saves "Cp1140".
        terminalProps.setHostCodepage(codepage.substring(0, codepage.indexOf('.')).trim());
    }

    /**
     * Updates UI auto-reconnect controls
     *
     * @param update Update state control flag
     */
    private void updateReconnectControls(final boolean update) {
        // With update false this only sets which controls are enabled; with true the checkbox
        // state also goes into the props.
        final boolean aState = reconnectButton.getSelection();
        if (update) {
            terminalProps.setAutoReconnect(aState);
            // Turning auto-reconnect on stores the values the spinners show
            if (aState) {
                terminalProps.setAutoReconnectInterval(intervalSpinner.getSelection() * 1000);
                terminalProps.setAutoReconnectAttempts(attemptsSpinner.getSelection());
            }
        }
        // Turning reconnect off only disables the controls and clears the flag; the interval and
        // attempt values already in the props are left as they are.
        intervalLabel.setEnabled(aState);
        intervalSpinner.setEnabled(aState);
        attemptsLabel.setEnabled(aState);
        attemptsSpinner.setEnabled(aState);
    }

    /**
     * Updates UI keep alive controls
     *
     * @param update Update state control flag
     */
    private void updateKeepAliveControls(final boolean update) {
        // The enabled state of every dependent control follows the checkbox.
        final boolean aState = keepAliveButton.getSelection();
        methodLabel.setEnabled(aState);
        nopButton.setEnabled(aState);
        timingMarkButton.setEnabled(aState);
        keepAliveIntervalLabel.setEnabled(aState);
        keepAliveSpinner.setEnabled(aState);
        // A timeout of 0 is how this page stores keep-alive off, and createControl reads it back
        // the same way; when on, seconds become milliseconds, e.g. 45 gives 45000.
        if (!aState)
            terminalProps.setKeepAliveTimeout(0);
        else
            terminalProps.setKeepAliveTimeout(keepAliveSpinner.getSelection() * 1000);
    }

    /**
     * Save UI keep-alive methods
     */
    private void saveKeepAliveMethod() {
        // Both radios call this when the selection changes; reading only the NOP button is enough
        // because the two are exclusive.
        terminalProps.setKeepAliveNOP(nopButton.getSelection());
    }

    /**
     * On validation state changed
     */
    @Override
    public void onValidate(final boolean validated) {
        // Passing range checks is not enough while a connection test is pending; the page
        // completes only when both allow it.
        setPageComplete(validated && !validationRequested);
    }

    /**
     * Event handler on controls text modified events
     *
     * @param e Modify event
     * @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent)
     */
    @Override
    public void modifyText(final ModifyEvent e) {
        // Every edit rewrites host, port and keep-alive in the props, whichever control changed.
        terminalProps.setHost(addressText.getText());
        terminalProps.setPort(portSpinner.getSelection());
        // Reconnect values follow the spinners only while auto-reconnect is on, matching what
        // updateReconnectControls stores when it is switched on.
        if (terminalProps.doAutoReconnect()) {
            terminalProps.setAutoReconnectInterval(intervalSpinner.getSelection() * 1000);
            terminalProps.setAutoReconnectAttempts(attemptsSpinner.getSelection());
        }
        int keepAliveTimeout = 0;
        if (keepAliveButton.getSelection())
            keepAliveTimeout = keepAliveSpinner.getSelection() * 1000;
        terminalProps.setKeepAliveTimeout(keepAliveTimeout);
        terminalProps.setKeepAliveNOP(nopButton.getSelection());
        // A test is requested only for a non-empty address and only on the first pass or on an
        // address or port edit. In fully configured mode the first pass never requests one; in
        // limited mode a pre-filled address does. Editing another spinner clears a pending
        // request.
        setValidationRequired((!addressRequired || e != null) && !addressText.getText().isEmpty() &&
                (e == null || e.widget == addressText || e.widget == portSpinner));
        // When validate() returns false this method leaves the message alone; otherwise it shows
        // either the prompt to validate or no message.
        if (validatorManager.validate()) {
            if (validationRequested)
                setMessage("Select \"Validate\" to validate the Address.", WizardPage.INFORMATION);
            else
                setMessage(null);
        }
    }

    /**
     * Connection result signaled (null on success)
     *
     * @param e Throwable
     */
    private void onConnectionFailed(final Throwable e) {
        // Only the first result of a validation attempt is reported. Success, error, timeout,
        // close and cancel can all arrive for the same connection, and onCommClosed is raised by
        // the close below; without this flag each would overwrite the message and re-enter the
        // close. The flag is tested and set under the page lock, as the reports come from several
        // threads.
        synchronized (this) {
            if (failureReported)
                return;
            failureReported = true;
        }
        // Builds the failure text from the throwable, e.g. "Connection refused" gives "Failed
        // connection to host: Connection refused", and a null message gives "Failed connection to
        // host.". On success errorText keeps the null set at the start of validate.
        if (e != null) {
            String errMsg = e.getMessage();
            errorText = "Failed connection to host";
            if (errMsg == null)
                errorText = errorText + '.';
            else
                errorText = errorText + ": " + errMsg;
        }
        // The field is cleared before closing, so the wait loop in validate reads null after its
        // wake-up and does not wait on this object again.
        SocketCommNIO sc = socketComm;
        socketComm = null;
        if (sc != null) {
            // notifyAll must be called while holding the lock of the object that validate's
            // runnable waits on, which is why both calls sit inside this block.
            synchronized (sc) {
                sc.close(true);
                sc.notifyAll();
            }
        }
        // Reports arrive on the runnable's or the communication threads, and syncExec runs the
        // widget updates on the UI thread, blocking the caller until they are done.
        PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
            // A failure keeps the validation request and leaves the page incomplete; a success
            // clears it and completes the page through setValidationRequired.
            setValidationRequired(errorText != null);
            setErrorMessage(errorText);
            if (errorText == null)
                setMessage("Successful connection established to host.", INFORMATION);
        });
    }

    /**
     * Get the next page required in the flow (pending trusted certificate parameters)
     *
     * @return Next page required in the flow
     * @see IWizardPage#getNextPage()
     */
    @Override
    public IWizardPage getNextPage() {
        // A secure session always goes to the SSL page first; otherwise T5250 goes to the 5250
        // page and any other type goes to the 3270 page.
        return getWizard().getPage(terminalProps.isSecure() ? NewSessionWizardSSLPage.PAGE_NAME :
                terminalProps.getTerminalType() == TerminalProps.Type.T5250 ? Terminal5250Page.PAGE_NAME : Terminal3270Page.PAGE_NAME);
    }

    /**
     * Get the previous page required in the flow
     *
     * @return Previous page required in the flow
     * @see WizardPage#getPreviousPage()
     */
    @Override
    public IWizardPage getPreviousPage() {
        // The previous page is always the name and type page, whatever path led here.
        return getWizard().getPage(NewSessionWizardNameTypePage.PAGE_NAME);
    }
}
