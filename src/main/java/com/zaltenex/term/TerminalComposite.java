/*
 * Embeds a host-terminal emulator in an SWT composite, either inside a workbench part or as a
 * screen preview with no part. The composite owns a canvas inside a scrolled composite, plus a
 * status bar when bound to a part. A Terminal draws on that canvas and is bound either to a local
 * HostSession or to a remote EditorActiveTerminalSession through one of the
 * createTerminalAndWindow overloads, which must run before session callbacks or actions are
 * useful. Session callbacks can arrive off the UI thread, so they are moved to the display thread
 * with asyncExec and checked against the current session. Action enablement is recomputed through
 * triggerUpdateStates, which merges bursts of requests into one queued updateStatesTask run that
 * also notifies ITerminalStateListener instances.
 */
package com.zaltenex.term;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.ImageRegistry;
import com.zaltenex.editor.IPartExtensionIZ;
import com.zaltenex.jface.PartAction;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.term.internal.IScreenDesigner;
import com.zaltenex.term.internal.ITerminalListener;
import com.zaltenex.term.internal.Terminal;
import com.zaltenex.term.internal.TerminalStatusBar;
import com.zaltenex.term.internal.TerminalWindow;
import com.zaltenex.term.project.TerminalManager;
import com.zaltenex.term.project.TerminalModel;
import com.zaltenex.term.prop.EditorTerminalProps;
import com.zaltenex.term.screen.NewScreenWizard;
import com.zaltenex.term.server.EditorActiveTerminalSession;
import com.zaltenex.term.session.SessionsView;
import com.galvedor.ILog;
import com.galvedor.Position;
import com.galvedor.SystemConfig;
import com.galvedor.Utilities;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.SWTHelper;
import com.galvedor.term.EmptyHostSession;
import com.galvedor.term.HostKeyEvent;
import com.galvedor.term.HostSession;
import com.galvedor.term.HostSessionListener;
import com.galvedor.term.HostSessionPeer;
import com.galvedor.term.prop.HostSessionProps;
import com.galvedor.term.prop.TerminalProps;
import com.galvedor.term.server.ActiveTerminalSession;

import java.io.EOFException;
import java.io.IOException;
import java.util.HashSet;
import java.util.StringTokenizer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * Acts both as the terminal's listener (marks, popup menu, keyboard) and as the host session's
 * listener (screen, cursor, connection and state changes).
 */
public class TerminalComposite extends Composite implements ITerminalListener, HostSessionListener {
	/** Memento state property */
	public static final String MEMENTO_STATE = "terminalComposite.state";

	/**
	 * Every action stays null until createActions runs, so updateActionStates null-checks them
	 * before setting their enabled state.
	 */
	public PartAction actionNewScreen, actionTermCapture;
	public PartAction actionCut, actionCopy, actionPaste, actionSelectAll, actionTermClear, actionPrint;
	public PartAction actionTermConnect, actionTermSuspend, actionTermResume, actionTermDisconnect;
	public PartAction actionTermConfig;
	public PartAction actionTermPref;
	/**
	 * Ordered action list built by createActions, with null entries between groups of related
	 * actions; stays null until createActions is called.
	 */
	private Object[] actions;
	/**
	 * Listeners told about action-state updates and field changes; a HashSet stores a listener
	 * once however often it is added, and notification order is unspecified.
	 */
	private final HashSet<ITerminalStateListener> stateListeners = new HashSet<>();

	/**
	 * Null for previews, which have no workbench part to track.
	 */
	private final PartFocusListener partListener;
	private final IWorkbenchPart workbenchPart;
	private final TerminalStatusBar statusBar;
	/**
	 * Set only by the remote overload of createTerminalAndWindow; the perform methods use it only
	 * when hostSession is null.
	 */
	private EditorActiveTerminalSession activeSession;
	private HostSession hostSession;
	private EditorTerminalProps sessionProps;
	private Terminal terminal;
	private Canvas canvas;
	private IContextActivation contextActivation;
	private ScrolledComposite scrolledComposite;
	/**
	 * When previewColumns is above zero, the canvas sizes itself from these counts instead of
	 * asking the terminal window.
	 */
	private int previewColumns, previewRows;
	/**
	 * Guarded by the updateStatesTask lock: true while an update run is queued but has not
	 * started.
	 */
	private boolean updatePending;
	/**
	 * hasContextMenu stays true once a menu has been found on the canvas; hasMarks is recomputed
	 * on each action-state update.
	 */
	private boolean hasContextMenu, hasMarks;
	/** Terminal connected status */
	private boolean connected;
	/** Terminal action states */
	private boolean cutEnabled, copyEnabled, pasteEnabled, clearEnabled, selectAllEnabled, printEnabled;
	private boolean connectEnabled, disconnectEnabled, suspendEnabled, resumeEnabled;
	private boolean captureEnabled, newScreenEnabled, configEnabled;

	/**
	 * Create a preview composite containing a terminal emulator
	 */
	public static TerminalComposite createComposite(Composite parent, EditorTerminalProps props, int columns, int rows, boolean initSession, boolean connected, boolean preview) throws IOException {
		// The designer creates the session. Type EE always connects. Any other type returns null
		// when neither the caller's connected flag nor the session says it is connected, and
		// otherwise connects only if initSession is set. For example, connected=true with
		// initSession=false builds the composite without calling connect().
		HostSession hostSession = props.getDesigner().createHostSession();
		
		if (hostSession.getType() == TerminalProps.Type.EE)
			hostSession.connect();
		else if (!connected && !hostSession.isConnected())
			return null;
		else if (initSession)
			hostSession.connect();

		// A null part means no key bindings, no part listener and no status bar.
		TerminalComposite composite = new TerminalComposite(null, parent);
		composite.previewColumns = columns;
		composite.previewRows = rows;
		composite.createTerminalAndWindow(hostSession, props, null);
		composite.terminal.getTerminalWindow().setPreview(preview);
		return composite;
	}

	/** Resize preview composite size (number of columns/rows) */
	public void resizePreview(int columns, int rows) {
		// Only stores the counts; the new size takes effect when a layout next calls the canvas's
		// computeSize.
		previewColumns = columns;
		previewRows = rows;
	}

	private final DisposeListener disposeListener = new DisposeListener() {
		// Releases the terminal, unregisters from the host session, clears the focus flag and
		// stops listening to the part service.
		public void widgetDisposed(DisposeEvent e) {
			if (terminal != null)
				terminal.dispose();
			if (hostSession != null)
				hostSession.removeListener(TerminalComposite.this);

			setFocused(false);
			if (partListener != null)
				partListener.detach();
		}
	};

	private boolean focused;
	/** Terminal-focus listener which activates/deactivates the terminal context */
	private final FocusListener focusListener = new FocusListener() {
		@Override
		public void focusGained(FocusEvent e) {
			if (workbenchPart != null) {
				IContextService contextService = workbenchPart.getSite().getService(IContextService.class);
				contextActivation = contextService.activateContext("com.zaltenex.term");
				triggerUpdateStates();
			}
		}
		
		@Override
		public void focusLost(FocusEvent e) {
			if (workbenchPart != null) {
				if (contextActivation != null) {
					IContextService contextService = workbenchPart.getSite().getService(IContextService.class);
					contextService.deactivateContext(contextActivation);
				}
				triggerUpdateStates();
			}
		}
	};
	
	/** Listener which tracks whether the workbench part the terminal is bound to has focus or not */
	private class PartFocusListener implements IPartListener {
		private final IWorkbenchPart part;
		private IPartService partService;
	
		private PartFocusListener(IWorkbenchPart part) {
			this.part = part;
			partService = part.getSite().getWorkbenchWindow().getPartService();
			partService.addPartListener(this);
		}
		
		/**
		 * Nulling partService makes repeated calls harmless, which matters because both partClosed
		 * and the dispose listener call it.
		 */
		private void detach() {
			if (partService != null) {
				partService.removePartListener(this);
				partService = null;
			}
		}
		
		@Override
		public void partOpened(IWorkbenchPart part) {}
		@Override
		public void partActivated(IWorkbenchPart part) {
			if (part == this.part)
				setFocused(true);
		}
		@Override
		public void partBroughtToTop(IWorkbenchPart part) {}
		@Override
		public void partDeactivated(IWorkbenchPart part) {
			if (part == this.part)
				setFocused(false);
		}
		@Override
		public void partClosed(IWorkbenchPart part) {
			// Detaching here stops the listener once its part is closed, even if the composite is
			// not yet disposed.
			if (part == this.part) {
				setFocused(false);
				detach();
			}
		}
	}

	/**
	 * @param part the workbench part, or null for a terminal screen preview
	 */
	public TerminalComposite(final IWorkbenchPart part, Composite parent) {
		// PluginActivator.startupUI() runs before any widget or listener is created.
		super(parent, SWT.NONE);
		PluginActivator.startupUI();
		workbenchPart = part;
		addDisposeListener(disposeListener);
		/* Suppress help requests */
		addListener(SWT.Help, new Listener() {
			@Override
			public void handleEvent(Event event) {
				event.doit = false;
			}
		});

		/* Activate terminal key bindings */
		if (part != null) {
			IHandlerService handlerService = part.getSite().getService(IHandlerService.class);
			// Routes the terminal key command to TerminalKeyCommand for this part's site.
			handlerService.activateHandler("com.zaltenex.term.key", TerminalKeyCommand.getInstance()); 
			partListener = new PartFocusListener(part);
		} else
			partListener = null;
		
		GridLayout gridLayout = new GridLayout(1, true);
		gridLayout.verticalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		setLayout(gridLayout);

		scrolledComposite = new ScrolledComposite(this, SWT.V_SCROLL | SWT.H_SCROLL);
		scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// The canvas overrides sizing so the terminal window learns about each new size exactly
		// once. lastWidth and lastHeight start at -1, so the first real size always gets through.
		canvas = new Canvas(scrolledComposite, SWT.NO_BACKGROUND) {
			private int lastWidth = -1, lastHeight = -1;

			@Override
			public void setBounds(int left, int top, int width, int height) {
				if (terminal != null) {
				if (lastWidth != width || lastHeight != height) {
					TerminalWindow window = terminal.getTerminalWindow();
					lastWidth = width;
					lastHeight = height;
					window.onNewSize(width, height);
				}
				}
				// The window receives the requested width, but the widget is never narrower than
				// 100 pixels: a width of 60 reaches onNewSize as 60 while the canvas becomes 100
				// wide.
				super.setBounds(left, top, Math.max(100, width), height);
			}
			
			@Override
			public void setSize(int width, int height) {
				if (terminal != null && terminal.getTerminalWindow() != null) {
				if (lastWidth != width || lastHeight != height) {
					TerminalWindow window = terminal.getTerminalWindow();
					lastWidth = width;
					lastHeight = height;
					window.onNewSize(width, height);
				}
				}
				super.setSize(Math.max(100, width), height);
			}
			
			@Override
			public Point computeSize(int wHint, int hHint, boolean changed) {
				// In preview mode the size is previewColumns times the screen's getWidth(), and
				// previewRows times getHeight(). Without a terminal window the canvas asks for 0
				// by 0.
				if (previewColumns > 0)
					return new Point(
						previewColumns * hostSession.getScreen().getWidth(),
						previewRows * hostSession.getScreen().getHeight());
				else if (terminal != null && terminal.getTerminalWindow() != null)
					return terminal.getTerminalWindow().computeSize(wHint, hHint);
				else
					return new Point(0, 0);
			}
		};

		canvas.addFocusListener(focusListener);
		scrolledComposite.setContent(canvas);
		scrolledComposite.setExpandHorizontal(true);
		// Expanding in both directions makes the canvas fill the scrolled area rather than keep
		// its computed size.
		scrolledComposite.setExpandVertical(true);

		if (part != null) {
			LineWidget lineWidget = new LineWidget(this, true, SWT.NONE, SWT.DEFAULT);
			lineWidget.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			statusBar = new TerminalStatusBar(this);
			statusBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			// Runs synchronously so the status bar and actions start with valid states;
			// hostSession is still null here, so only updateActionStates runs.
			updateStatesTask.run();
		} else
			statusBar = null;
	}

	/**
	 * Each action's handler is attached with with() and calls the matching perform method. The
	 * edit and print actions are tied to the standard workbench command ids; the terminal-specific
	 * ones pass no id.
	 */
	public void createActions(IPartExtensionIZ extension) {
		ImageRegistry images = ImageRegistry.getInstance();

		actionPrint = new PartAction(extension, "org.eclipse.ui.file.print",
			"P&rint", "Print terminal screen", images.get("print.gif"), images.get("print_disabled.gif")).with(() -> performPrint());

		actionCut = new PartAction(extension, "org.eclipse.ui.edit.cut",
			"Cu&t", "Cut", images.idCut, images.idCutDisabled).with(() -> performCut());
		actionCopy = new PartAction(extension, "org.eclipse.ui.edit.copy",
			"&Copy", "Copy", images.idCopy, images.idCopyDisabled).with(() -> performCopy());
		actionPaste = new PartAction(extension, "org.eclipse.ui.edit.paste",
			"&Paste", "Paste", images.idPaste, images.idPasteDisabled).with(() -> performPaste());
		actionSelectAll = new PartAction(extension, "org.eclipse.ui.edit.selectAll",
			"Select &All", "Select All", images.get("select_all.gif"), images.get("select_all_disabled.gif")).with(() -> performSelectAll());

		actionTermClear = new PartAction(extension, null,
				"C&lear", "Clear", PluginActivator.getIcon("clear.gif"), PluginActivator.getIcon("clear_disabled.gif")).with(() -> performClear());

		actionNewScreen = new PartAction(extension, null,
				"&New Screen...", "New Screen", PluginActivator.getIcon("new_screen.png"), PluginActivator.getIcon("screen_disabled.png")).with(() -> performNewScreen());
		actionTermCapture = new PartAction(extension, null,
				"Capture &Screen...", "Capture Screen", PluginActivator.getIcon("capture.gif"), PluginActivator.getIcon("capture_disabled.gif")).with(() -> performCapture());

		actionTermConnect = new PartAction(extension, null,
			"Connect", "Connect Session", PluginActivator.getIcon("run.gif"), PluginActivator.getIcon("run_disabled.gif")).with(() -> performConnect());
		actionTermSuspend = new PartAction(extension, null,
				"Suspend", "Suspend Session", PluginActivator.getIcon("suspend.gif"), PluginActivator.getIcon("suspend_disabled.gif")).with(() -> performSuspend());
		actionTermResume = new PartAction(extension, null,
				"Resume", "Resume Session", PluginActivator.getIcon("resume.gif"), PluginActivator.getIcon("resume_disabled.gif")).with(() -> performResume());

		actionTermDisconnect = new PartAction(extension, null,
			"Disconnect", "Disconnect Session", PluginActivator.getIcon("terminate.gif"), PluginActivator.getIcon("terminate_disabled.gif")).with(() -> performDisconnect());
		actionTermConfig = new PartAction(extension, null,
			"Configure Session...", "Configure Session", PluginActivator.getIcon("session_config.png"), PluginActivator.getIcon("session_config_disabled.png")).with(() -> performConfig());
		actionTermPref = new PartAction(extension, null,
				"Preferences...", "Terminal preferences", PluginActivator.getIcon("settings_config.gif"), null).with(() -> performPref());

		// The array order is the display order returned by getActions, with null entries between
		// the groups.
		actions = new Object[] {
			actionNewScreen, actionTermCapture, null,
			actionCut, actionCopy, actionPaste, null,
			actionTermClear, actionSelectAll, null,
			actionPrint, null,
			actionTermConnect, actionTermSuspend, actionTermResume, actionTermDisconnect, null,
			actionTermConfig, actionTermPref,
		};
	}

	public Object[] getActions() {
		return actions;
	}

	public Canvas getCanvas() {
		return canvas;
	}

	public Terminal getTerminal() {
		return terminal;
	}

	public HostSession getHostSession() {
		return hostSession;
	}

	public void addListener(ITerminalStateListener listener) {
		stateListeners.add(listener);
	}

	public void removeListener(ITerminalStateListener listener) {
		stateListeners.remove(listener);
	}

	/** Create real terminal connected to an active host session
	 * @param hostSession the host session 
	 * @param properties session properties to use
	 * @param designer the screen designer or <code>null</code>
	 * @return the terminal used
	 * @see Terminal
	 */
	public Terminal createTerminalAndWindow(HostSession hostSession, EditorTerminalProps properties, IScreenDesigner designer) {
		// Fields are set before the Terminal is built. onStateChange runs before the composite
		// registers as a listener, so the status bar shows the current state at once. The
		// synchronous update sets states now, and the queued one catches changes made meanwhile.
		this.hostSession = hostSession;
		this.sessionProps = properties;
		terminal = new Terminal(this.hostSession, sessionProps);
		terminal.createTerminal(canvas, statusBar, designer);
		onStateChange(this.hostSession.getPeer());
		terminal.addListener(this);
		this.hostSession.addListener(this);
		updateStatesTask.run();
		triggerUpdateStates();
		return terminal;
	}

	/** Create a terminal for an active editor terminal session
	 */
	public Terminal createTerminalAndWindow(EditorActiveTerminalSession activeSession, HostSessionProps sessionProps) {
		this.activeSession = activeSession;
		terminal = new Terminal(activeSession, sessionProps);
		terminal.createTerminal(canvas, statusBar, null);
		terminal.addListener(this);
		updateStatesTask.run();
		triggerUpdateStates();
		return terminal;
	}

	/** Switch session to another connected {@link HostSession} */
	public void switchSession(HostSession hostSession, EditorTerminalProps props) {
		// Unregistering from the old session comes first, so its later callbacks are ignored.
		// Existing marks are dropped because they refer to the old screen. The terminal must
		// already exist.
		if (this.hostSession != null)
			this.hostSession.removeListener(this);
		/* Remove marks and only reference the new session
		 */
		terminal.removeMarks();
		this.hostSession = hostSession;
		this.hostSession.addListener(this);
		sessionProps = props;
		terminal.switchProperties(hostSession, props);
		terminal.updateScreenSize();
		
		// The cursor is copied from the new session because no cursor callback is guaranteed after
		// the switch.
		Position position = this.hostSession.getCursor();
		terminal.updateCursor(position.x, position.y);
		// The status task runs directly, so this method is expected to run on the UI thread.
		statusUpdateTask.run();
		updateStatesTask.run();
		triggerUpdateStates();
	}

	@Override
	public boolean setFocus() {
		canvas.setFocus();
		return true;
	}

	/** Set terminal focused state */
	private void setFocused(boolean focused) {
		/* A disposed terminal is never focused
		 */
		if (isDisposed())
			focused = false;

		if (focused == this.focused)
			return;

		this.focused = focused;
		triggerUpdateStates();
	}

	/** Handle key events: function keys and DEL go to the terminal window, lock keys update the status bar */
	void handleKeyEvent(Event event) {
		if (terminal == null)
			return;

		int keyCode = event.keyCode;
		// F1 to F20 and DEL are forwarded as SWT KeyEvents to the terminal window; Caps Lock and
		// Num Lock only refresh the status bar's key indicators.
		if ((keyCode >= SWT.F1 && keyCode <= SWT.F20) || keyCode == SWT.DEL)
			terminal.getTerminalWindow().keyPressed(new KeyEvent(event));
		else if (statusBar != null && (keyCode == SWT.CAPS_LOCK || keyCode == SWT.NUM_LOCK))
			statusBar.updateKeyState(SWT.NONE);
	}

	/** Synchronize an update request for enabling/disabling user actions */
	public void triggerUpdateStates() {
		// Coalescing: ten calls before the UI thread runs the task queue a single run. Because
		// run() clears the flag before reading state, a call made during a run queues a new one
		// instead of being lost.
		synchronized (updateStatesTask) {
			if (updatePending)
				return;
			updatePending = true;
		}
		getDisplay().asyncExec(updateStatesTask);
	}

	/** Handle remote status flags */
	public void onRemoteState(int flags) {
		connected = (flags & ActiveTerminalSession.CONNECTED) != 0;
		connectEnabled = (flags & ActiveTerminalSession.CAN_CONNECT) != 0;
		disconnectEnabled = (flags & ActiveTerminalSession.CAN_DISCONNECT) != 0;
		suspendEnabled = (flags & ActiveTerminalSession.CAN_SUSPEND) != 0;
		resumeEnabled = (flags & ActiveTerminalSession.CAN_RESUME) != 0;
		
		updateActionStates();
		
		// The cursor is shown only when the remote side reports a connection; it is never hidden
		// here.
		if (connected)
			terminal.getTerminalWindow().setCursorVisible(true);
	}

	/** Set action states according to terminal state */
	private void updateActionStates() {
		/* Get clipboard for PASTE action
		 */
		String clipboardText = null;
		// The clipboard is read only while the part is focused; otherwise clipboardText stays null
		// and Paste is disabled.
		if (focused)
			clipboardText = (String)Activator.getClipboard().getContents(TextTransfer.getInstance());

		captureEnabled = connected;
		printEnabled = connected;
		// Example: focused, connected and with a mark, so Cut, Copy and Clear are enabled and
		// Paste is disabled even when the clipboard holds text. Without focus every mark-based
		// action is off.
		hasMarks = focused && connected && terminal.hasMark();
		pasteEnabled = focused && connected && !hasMarks && clipboardText != null && !clipboardText.isEmpty();
		cutEnabled = hasMarks;
		copyEnabled = hasMarks;
		clearEnabled = hasMarks;
		selectAllEnabled = connected && focused;

		if (actionPrint != null)
			actionPrint.setEnabled(printEnabled);
		// One null check covers each group because createActions always creates a whole group
		// together.
		if (actionCut != null) {
			actionCut.setEnabled(cutEnabled);
			actionCopy.setEnabled(copyEnabled);
			actionPaste.setEnabled(pasteEnabled);
			actionSelectAll.setEnabled(selectAllEnabled);
			actionTermClear.setEnabled(clearEnabled);
		}
		if (actionTermConnect != null) {
			actionTermConnect.setEnabled(connectEnabled);
			actionTermSuspend.setEnabled(suspendEnabled);
			actionTermResume.setEnabled(resumeEnabled);
			actionTermDisconnect.setEnabled(disconnectEnabled);
		}
		if (actionTermConfig != null)
			actionTermConfig.setEnabled(configEnabled);
		if (actionNewScreen != null)
			actionNewScreen.setEnabled(newScreenEnabled);
		if (actionTermCapture != null)
			actionTermCapture.setEnabled(captureEnabled);
		
		// Listeners get a null window when no terminal exists yet.
		TerminalWindow window = terminal != null ? terminal.getTerminalWindow() : null;
		for (ITerminalStateListener listener : stateListeners)
			listener.onTerminalStateUpdate(hostSession, window);
	}

	/** Synchronized update active session state task */
	private final Runnable updateStatesTask = new Runnable() { 
		public void run() {
			if (isDisposed())
				return;

			// The flag is cleared under the same lock triggerUpdateStates uses, before any state
			// is read.
			synchronized (updateStatesTask) {
				updatePending = false;
			}

			// With no local session, the flags set earlier by onRemoteState are kept as they are.
			if (hostSession != null) {
				connected = hostSession.isConnected();
				connectEnabled = hostSession.canConnect();
				suspendEnabled = hostSession.canSuspend();
				resumeEnabled = hostSession.canResume();
				disconnectEnabled = hostSession.canDisconnect();
				newScreenEnabled = connected;
				/* Configurable unless the peer is an empty host session
				 */
				configEnabled = !(hostSession.getPeer() instanceof EmptyHostSession) &&
					sessionProps.isSessionConfigurable();
			}
		
			updateActionStates();
		}
	};

	/** Terminal callback when the marks have changed */
	@Override
	public void onMarkChange() {
		triggerUpdateStates();
	}

	/** Copy marked text to the clipboard, returns the marks or null if nothing was copied. */
	private Rectangle[] copyMarksToClipboard() {
		if (hostSession == null || terminal == null)
			return null;
		if (!hostSession.isConnected())
			return null;
		
		Rectangle[] rectangles = terminal.getMarks();
		if (rectangles.length <= 0)
			return null;

		boolean prompt = PluginPreference.getInstance().doClipboardPrompt;
		/* Gather marked lines as text
		 */
		StringBuilder buffer = new StringBuilder();
		for (Rectangle r : rectangles) {
			String text = hostSession.performCopy(PluginPreference.getInstance().clipboardParsing, r.x, r.y, r.width, r.height);
			if (text == null)
				continue;
	
			if (buffer.length() > 0)
				buffer.append(SystemConfig.LINE_SEPARATOR);
			buffer.append(text);
		}
		
		/* Insert into clipboard
		 */
		if (buffer.length() > 0)
			Activator.getClipboard().setContents(new Object[] {buffer.toString()}, new Transfer[] {TextTransfer.getInstance()});
		else
			return null;

		return rectangles;
	}

	/** Cut marked text to the clipboard. */
	public void performCut() {
		if (terminal == null)
			return;

		Rectangle[] rectangles = copyMarksToClipboard();
		// Areas are cleared only after their text is safely on the clipboard.
		if (rectangles == null || hostSession == null)
			return;

		/* Clear marks in the host session
		 */
		for (Rectangle r : rectangles)
			hostSession.performClear(r.x, r.y, r.width, r.height);

		terminal.removeMarks();
	}

	/** Copy marked text to the clipboard. */
	public void performCopy() {
		if (terminal == null)
			return;
		
		Rectangle[] rectangles = copyMarksToClipboard();
		// Marks are kept when nothing was copied, so the user can retry.
		if (rectangles != null)
			terminal.removeMarks();
	}

	/** Paste text to the host session. */
	public void performPaste() {
		if (terminal == null)
			return;

		/* Get text from the clipboard
		 */
		String text = (String)Activator.getClipboard().getContents(TextTransfer.getInstance());

		boolean parsed = false;
		if (text == null || hostSession == null)
			return;
		/* Should paste data be parsed as fields?
		 */
		if (text.indexOf('\t') >= 0) { // found a HT character
			int result = Activator.messageBox(getShell(), "Paste Clipboard Data",
				"Parse clipboard data by fields?", SWT.ICON_QUESTION | SWT.YES | SWT.NO | SWT.CANCEL);
			if (result == SWT.YES) {
				parsed = true;
			} else if (result != SWT.NO) {
				return;
			}
			text = text.replace('\t', ' ');
		}

		/* Send to host */
		if (hostSession.isConnected())
			hostSession.performPaste(text, parsed, PluginPreference.getInstance().doPasteTextWrapping);
	}

	/** Clear selected text in the terminal and it's host session */
	public void performClear() {
		if (terminal == null)
			return;
		
		if (hostSession != null && hostSession.isConnected()) {
			/* Clear areas in the terminal and it's host session.
			 */
			boolean cleared = false;
			Rectangle[] rectangles = terminal.getMarks();
			for (Rectangle r : rectangles) {
				// The results are ORed, so the marks are removed if any one rectangle was cleared.
				cleared |= hostSession.performClear(r.x, r.y, r.width, r.height);
			}
			if (cleared)
				terminal.removeMarks();
		}
		triggerUpdateStates();
	}

	/** Select all */
	public void performSelectAll() {
		// Does nothing when the session is missing or disconnected.
		if (hostSession != null && hostSession.isConnected())
			terminal.selectAll();
		triggerUpdateStates();
	}

	/** Print the session screen */
	public void performPrint() {
		if (hostSession != null && hostSession.isConnected())
			hostSession.printSession(null);
		triggerUpdateStates();
	}

	/** Perform connect */
	public void performConnect() {
		// A local session takes precedence; the remote session is used only when no local one
		// exists. The same rule holds for suspend, resume and disconnect. An update is queued even
		// if neither session exists.
		if (hostSession != null)
			hostSession.connect();
		else if (activeSession != null)
			activeSession.doRemoteConnect();
		triggerUpdateStates();
	}
	/** Perform suspend */
	public void performSuspend() {
		if (hostSession != null)
			hostSession.performSuspend();
		else if (activeSession != null)
			activeSession.doRemoteSuspend();
		triggerUpdateStates();
	}
	/** Perform resume */
	public void performResume() {
		if (hostSession != null)
			hostSession.performResume();
		else if (activeSession != null)
			activeSession.doRemoteResume();
		triggerUpdateStates();
	}

	/** Perform disconnect */
	public void performDisconnect() {
		if (hostSession != null)
			hostSession.disconnect();
		else if (activeSession != null)
			activeSession.doRemoteDisconnect();
		triggerUpdateStates();
	}

	/** Capture current screen(s) */
	public void performCapture() {
		// Capture needs a TerminalModel for this shell; when there is none, the request is
		// silently dropped.
		if (hostSession != null) {
			TerminalModel model = TerminalManager.getInstance().getModel(getShell());
			if (model != null)
				model.createCapture(getShell(), hostSession);
		}
		else if (activeSession != null)
			activeSession.doRemoteCapture();
	}

	/** Create new screens UI wizard */
	public void performNewScreen() {
		if (sessionProps != null)
			NewScreenWizard.open(getShell(), sessionProps);
	}

	/** If we are configurable, configure our session */
	public void performConfig() {
		// Asks getSessionsView(true) for the sessions view and configures the session only if a
		// view comes back.
		if (sessionProps != null && sessionProps.isSessionConfigurable()) {
			SessionsView sessionsView = SessionsView.getSessionsView(true);
			if (sessionsView != null)
				sessionsView.performConfigureSession(getShell(), sessionProps);
		}
	}

	/** Open preference page for terminals */
	public void performPref() {
		PreferencesUtil.createPreferenceDialogOn(getShell(), "com.zaltenex.term.pref.GeneralPreferencePage", null, null).open();
	}

	/** Screen updated callback, updates the terminal asynchronously
	 */
	public void onScreenChange(HostSessionPeer peer, final int startOffset, final int endOffset) {
		// Called from the session side. The identity check ignores sessions left behind by
		// switchSession. The session is copied to a local and checked again on the UI thread,
		// because a switch may happen between posting and running.
		if (peer.getHostSession() != hostSession)
			return; // only react on changes from the last host session we attached to
		final HostSession hostSession = this.hostSession;
		getDisplay().asyncExec(() -> {
			if (isDisposed() || this.hostSession != hostSession)
				return;

			terminal.updateScreenData(startOffset, endOffset);
		});
	}

	/** Fields updated */
	public void onFieldChange(HostSessionPeer peer) {
	}

	/** Current session screen size changed */
	public void onScreenSizeChange(HostSessionPeer peer, int width, int height) {
		// Uses the same filter-and-recheck pattern as onScreenChange, then lets the terminal read
		// the new size from its session.
		if (peer.getHostSession() != hostSession)
			return; // only react on changes from the last host session we attached to

		final HostSession hostSession = this.hostSession;
		getDisplay().asyncExec(() -> {
			if (isDisposed() || this.hostSession != hostSession)
				return;

			terminal.updateScreenSize();
		});
	}

	/** Current session cursor position changed */
	public void onCursorPositionChange(HostSessionPeer peer, final int x, final int y) {
		if (peer.getHostSession() != hostSession)
			return; // only react on changes from the last host session we attached to

		final HostSession hostSession = this.hostSession;
		getDisplay().asyncExec(() -> {
			if (isDisposed() || this.hostSession != hostSession)
				return;

			terminal.updateCursor(x, y);
		});
	}

	/** Current session connection status changed */
	public void onConnectChange(HostSessionPeer peer, boolean connected) {
		// On disconnect, marks are removed and the screen is redrawn on the UI thread; in both
		// directions the action states are refreshed.
		if (peer.getHostSession() != hostSession)
			return; // only react on changes from the last host session we attached to

		if (!connected) {
			/* Clear marks and refresh the screen
			 */
			final HostSession hostSession = this.hostSession;
			getDisplay().asyncExec(() -> {
				if (isDisposed() || this.hostSession != hostSession)
					return;

				terminal.removeMarks();
				terminal.refreshScreen();
			});
		}
		/* Update states
		 */
		triggerUpdateStates();
	}

	/** Update session status message */
	private final Runnable statusUpdateTask = new Runnable() {
		// An EOFException counts as a normal end, so the usual state, error and info message is
		// shown; any other stored exception replaces that message. This task reads hostSession
		// without a null check.
		public void run() {
			if (statusBar == null || statusBar.isDisposed())
				return;

			Throwable e = hostSession.getLastException();
			if (e == null || e instanceof EOFException)
				statusBar.setMessage(hostSession.getSessionState(), hostSession.getLastError(false), hostSession.getInfo());
			else
				statusBar.setMessage(e);
			// The cursor, hidden while the session was not connected, shows once it is.
			if (terminal != null && terminal.getTerminalWindow() != null)
				terminal.getTerminalWindow().setCursorVisible(canvas.isFocusControl());
		}
	};

	/** Current session state callback */
	@Override
	public void onStateChange(HostSessionPeer peer) {
		if (peer.getHostSession() == hostSession) {
			// Runs at once on the display thread so the status bar never lags; otherwise it is
			// queued. Action states are refreshed even for callbacks from another session.
			if (getDisplay().getThread() == Thread.currentThread())
				statusUpdateTask.run();
			else
				getDisplay().asyncExec(statusUpdateTask);
		}
		triggerUpdateStates();
	}

	/** Host data stream callback, notifies state listeners of field changes */
	@Override
	public void onHostDataStreamProcessing(HostSessionPeer peer, boolean started, int events) {
		// Field-change notices are coalesced under the composite's own lock; the lambda's this is
		// the composite, so both blocks use the same monitor. Only calls whose events value has
		// the bit of value 2 set count, and while a notice is pending, later calls are dropped
		// before any filtering.
		synchronized (this) {
		if (fieldChangePending)
			return;
		if ((events & 2) == 0)
			return;
		if (peer.getHostSession() != hostSession)
			return; // only react on changes from the last host session we attached to
		fieldChangePending = true;
		
		getDisplay().asyncExec(() -> {
			if (isDisposed())
				return;

			synchronized (this) { // within UI thread
				fieldChangePending = false;
			}
			for (ITerminalStateListener listener : stateListeners)
				listener.onTerminalFieldChanged(hostSession, terminal.getTerminalWindow());
		});
		}
	}
	/**
	 * True from the moment a field-change notice is queued until it starts running on the UI
	 * thread.
	 */
	private boolean fieldChangePending;

	/** Current session exception */
	@Override
	public void onSessionFailure(HostSessionPeer peer, Throwable e) {
		// The status task reads the session's last exception, so a failure shows up in the status
		// bar.
		onStateChange(peer); // get last session exception 
	}

	/** Sound the system alarm bell */
	@Override
	public void soundAlarm(HostSessionPeer peer) {
		if (terminal != null)
			terminal.soundAlarm(true);
	}

	/** Show the context (popup) menu. */
	@Override
	public boolean onPopup(int x, int y) {
		// Once a menu has been seen on the canvas the flag stays true, even if the menu is later
		// removed.
		hasContextMenu = hasContextMenu || IzMenu.fromControl(canvas) != null;
		return hasContextMenu;
	}

	/** Show context menu at the cursor point */
	@Override
	public boolean onActivateMenu(boolean fromMouse) {
		// Handles only keyboard-invoked menus. The terminal's cursor point is converted from
		// canvas to display coordinates so the menu opens at the text cursor. Mouse-invoked menus
		// return false.
		if (!fromMouse && hasContextMenu && terminal != null) {
			if (!fromMouse) {
				/* Calculates the cursor point as screen location
				 */
				IzMenu menu = IzMenu.fromControl(canvas);
				Point p = terminal.getTerminalWindow().getCursorPoint();
				p = canvas.toDisplay(new Point(p.x, p.y));
				SWTHelper.showPopupMenu(menu, p.x, p.y);
			}
			return true;
		}
		return false;
	}

	/** Reset the keyboard
	 */
	public void onKeyboardReset() {
		// A null key event is what this composite passes to the terminal as the keyboard reset.
		if (terminal != null)
			terminal.sendKey(null);
	}

	/** Callback if keyboard insert mode was toggled
	 */
	public void onInsertModeToggle() {
		// Sends an AWT VK_INSERT key with no modifiers, letting the terminal handle the insert
		// toggle like a key press.
		if (terminal != null)
			terminal.sendKey(new HostKeyEvent(java.awt.event.KeyEvent.VK_INSERT, false, false, false));
	}

	/** Update message */
	public void setException(Throwable e) {
		// The status bar always shows the exception. The canvas fallback is built only when a real
		// exception exists and no terminal could be created.
		if (statusBar != null)
			statusBar.setMessage(e);
			
		/* Add paint listener which shows the exception as the terminal window cannot be created
		 */
		if (e == null || terminal != null)
			return;
			
		// The canvas uses SWT.NO_BACKGROUND, so the listener paints the widget background itself.
		// Without it the error labels would sit on undrawn pixels.
		canvas.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				e.gc.setBackground(TerminalComposite.this.canvas.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
				e.gc.fillRectangle(e.x, e.y, e.width, e.height);
			}
		});
		// Two columns: the error icon beside the heading, then an empty cell beside the wrapping
		// stack trace.
		canvas.setLayout(new GridLayout(2, false));
		new Label(canvas, SWT.NONE).setImage(ApplicationUI.getInstance().imageError);
		new Label(canvas, SWT.NONE).setText("Failed creating terminal window:\n");
		new Label(canvas, SWT.NONE);
		CLabel messageLabel = new CLabel(canvas, SWT.WRAP);
		messageLabel.setText(Utilities.getStackTrace(e));
	}

	/** Save terminal state for page/part session restore:
	 * <ul>
	 * <li>Cursor offset
	 * <li>Keyboard insert/replace keyboard mode 
	 * </ul> */
	public void saveState(IMemento memento) {
		// Writes cursor x, cursor y and insert mode as 1 or 0; with the cursor at 12,3 in insert
		// mode the value is "12,3,1". Without a terminal, nothing is written.
		if (terminal != null) {
			memento.putString(MEMENTO_STATE, Integer.toString(terminal.getCursorX()) + "," + terminal.getCursorY() + "," +
				(terminal.getInsertMode() ? 1 : 0));
		}
	}

	/** Restore terminal state for page/part session restore:
	 * <ul>
	 * <li>Cursor offset
	 * <li>Keyboard insert/replace keyboard mode 
	 * </ul> */
	public void restoreState(IMemento memento) {
		if (memento == null || terminal == null)
			return;
		
		String state = memento.getString(MEMENTO_STATE);
		if (state != null) {
			// All three tokens are parsed before anything changes, so a malformed value such as
			// "12,3" (NoSuchElementException) or "a,3,1" (NumberFormatException) is logged and the
			// terminal stays as it was.
			try {
				StringTokenizer tokens = new StringTokenizer(state, ",");
				int x = Integer.parseInt(tokens.nextToken());
				int y = Integer.parseInt(tokens.nextToken());
				int insert = Integer.parseInt(tokens.nextToken());
				terminal.setCursor(x, y);
				// Only the value 1 turns insert mode on; any other number turns it off.
				terminal.getTerminalWindow().setInsertMode(insert == 1);
			} catch (Exception e) {
				ILog.SEVERE(TerminalComposite.class, "Failed restoreState", e);
			}
		}
	}
}
