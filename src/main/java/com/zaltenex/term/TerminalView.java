/*
 * Eclipse view that hosts one terminal session in a TerminalComposite. createOrShow opens or
 * activates a view per property name and starts a session only if that view has none. init creates
 * the part extension and undo adapter, then createPartControl builds the composite, toolbar, menus
 * and context menu, and finally restores the session named in the memento. startSession needs the
 * composite, so it runs only after createPartControl. saveState stores the session name under
 * "currentSession", which createPartControl reads back on the next run, and terminal state updates
 * rewrite the title tooltip.
 */
package com.zaltenex.term;

import com.zaltenex.Activator;
import com.zaltenex.editor.IActivationListener;
import com.zaltenex.editor.IPartExtensionIZ;
import com.zaltenex.editor.IWorkbenchPartIZ;
import com.zaltenex.editor.PartExtensionIZ;
import com.zaltenex.handler.SelectionEnabler;
import com.zaltenex.prop.PropUndoRedoAdapter;
import com.zaltenex.ssl.CertificateUI;
import com.zaltenex.term.internal.TerminalWindow;
import com.zaltenex.term.prop.EditorTerminalProps;
import com.galvedor.ILog;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.PropException;
import com.galvedor.swt.IzMenu;
import com.galvedor.term.HostSession;
import com.galvedor.virtual.VirtualThreads;

import java.io.IOException;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.UndoContext;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class TerminalView extends ViewPart implements IActivationListener, IWorkbenchPartIZ, ITerminalStateListener {
	
	/** View ID. */
	public static final String ID = TerminalView.class.getName();
	
	private TerminalComposite terminal;
	private HostSession hostSession;
	private EditorTerminalProps props;
	private IActionBars actionBars;
	private IMemento memento;
	private PartExtensionIZ partExtension;
	private boolean disposed;
	private final IUndoContext undoContext = new UndoContext();
	private IPropUndoRedo undoRedo;
	private final SelectionEnabler selectionEnabler = new SelectionEnabler();
	
	/**
	 * Create, Start or Show a Terminal View.
	 * @param shell Shell
	 * @param props Terminal Properties
	 */
	public static void createOrShow(Shell shell, EditorTerminalProps props) {
		try {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			// The property name is passed as the secondary view id, so each session name gets its
			// own view instance and showing the same name again activates the existing one.
			IViewPart part = page.showView(ID, props.getPropName(), IWorkbenchPage.VIEW_ACTIVATE);
			if (part instanceof TerminalView) {
				TerminalView termView = (TerminalView) part;
				// A view that already holds a session is only focused; for a fresh view the
				// connectOpen preference decides whether the new session connects at once.
				if (!termView.hasHostSession()) {
					// Create/Start session
					termView.startSession(props, PluginPreference.getInstance().connectOpen);
				}
				termView.setFocus();
			}
		}
		catch (PartInitException e) {
			ILog.SEVERE(TerminalView.class, "Failed opening Terminal", e);
			Activator.openError(shell, "Terminal Window", "Failed to open the Terminal.", e);
		}
		catch (IOException e) {
			ILog.SEVERE(TerminalView.class, "Failed opening Terminal", e);
			Activator.openError(shell, "Terminal Window", "Failed to open the Terminal.", e);
		}
	}
	
	/**
	 * @return true if we have an Host Session
	 */
	public boolean hasHostSession() {
		return hostSession != null;
	}
	
	/**
	 * Create Host Session and start the Terminal.
	 * @param props Terminal Properties
	 * @param connect if true perform Host Connect
	 */
	private void startSession(EditorTerminalProps props, boolean connect) throws IOException {
		// A view carries at most one session; the assertion, active only with assertions enabled,
		// guards against replacing a live one.
		assert hostSession == null : "HostSession exists";
		this.props = props;
		
		// For secure properties a CertificateUI bound to this view's shell is installed as the
		// callback, so certificate prompts open over this view; a PropException is rethrown as an
		// unchecked InternalError.
		if (this.props.isSecure()) {
			// Handle SSL/TLS Communication Security (Certificates)
			try {
				this.props.getSecureProps().setCallback(
						new CertificateUI(getSite().getShell()));
			} catch (PropException pe) {
				throw new InternalError("Should'nt be", pe);
			}
		}
		
		// Create a Host Session
		hostSession = this.props.getDesigner().createHostSession();
		this.props.getDesigner().firePropertyUpdateViewerEvent();
		
		// Use the Composite to create the Terminal
		terminal.createTerminalAndWindow(hostSession, this.props, null);
		
		// Connecting runs on a separate thread named "Connect" so the caller is not held up;
		// createTerminalAndWindow above has already bound the session to the composite before it
		// connects.
		if (connect) {
			// Start Host Connect
			VirtualThreads.getVirtualThreads().startThread(() -> {
						hostSession.connect();
					}
					, "Connect");
		}
		// Part name and tooltip are set only after the session is created, so a failure above
		// leaves the default title.
		setPartName(this.props.getPropName());
		setTitleToolTip("Terminal '"+this.props.getPropName()+"'");
	}
	
	@Override
	public void init(IViewSite site) throws PartInitException {
		// super.init must run first so the site and its action bars are available.
		super.init(site);
		actionBars = site.getActionBars();
		
		// The part extension is created here because createPartControl uses it before building any
		// control.
		partExtension = new PartExtensionIZ(this, this);
		// getShell is overridden to look up the site's shell on each call rather than keep the one
		// passed in at init.
		undoRedo = new PropUndoRedoAdapter(site.getShell(), undoContext) {
			public Object getShell() { 
				return TerminalView.this.getSite().getShell();
			}
		};
	}

	@Override
	public void init(IViewSite site, IMemento memento) throws PartInitException {
		// Kept so createPartControl can restore the last session; it is null when the workbench
		// has no saved state for this view.
		this.memento = memento;
		super.init(site, memento);
	}

	@Override
	public void saveState(IMemento memento) {
		// Save Prop Name
		if (props != null) {
			// Nothing is stored until a session has started; the key matches the one read back in
			// createPartControl.
			memento.putString("currentSession", props.getPropName());
		}
	}
	
	@Override
	public void createPartControl(Composite parent) {
		partExtension.createActivationListener(parent, this, null);
		
		parent.setLayout(new FillLayout());
		// The composite reports state changes back to this view through onTerminalStateUpdate.
		terminal = new TerminalComposite(this, parent);
		terminal.addListener(this);

		// Create Actions and add to IActionBars (Tool Bars, Menus and Status Lines)
		terminal.createActions(partExtension);

		// Get Tool Bar Manager
		IContributionManager mgr = actionBars.getToolBarManager();
		// The toolbar carries a subset of the menu actions: new screen, capture, and the connect,
		// suspend, resume and disconnect set.
		mgr.add(terminal.actionNewScreen);
		mgr.add(terminal.actionTermCapture);
		mgr.add(new Separator());
		mgr.add(terminal.actionTermConnect);
		mgr.add(terminal.actionTermSuspend);
		mgr.add(terminal.actionTermResume);
		mgr.add(terminal.actionTermDisconnect);
		
		// Get Menu Manager
		mgr = actionBars.getMenuManager();
		mgr.add(terminal.actionNewScreen);
		mgr.add(terminal.actionTermCapture);
		mgr.add(new Separator());
		mgr.add(terminal.actionCut);
		mgr.add(terminal.actionCopy);
		mgr.add(terminal.actionPaste);
		mgr.add(new Separator());
		mgr.add(terminal.actionTermClear);
		mgr.add(terminal.actionSelectAll);
		mgr.add(new Separator());
		mgr.add(terminal.actionPrint);
		mgr.add(new Separator());
		mgr.add(terminal.actionTermConnect);
		mgr.add(terminal.actionTermSuspend);
		mgr.add(terminal.actionTermResume);
		mgr.add(terminal.actionTermDisconnect);
		mgr.add(new Separator());
		mgr.add(terminal.actionTermConfig);
		mgr.add(terminal.actionTermPref);
			
		// Add Terminal Actions to Context Menu
		final Canvas control = terminal.getCanvas();
		// The context menu on the terminal canvas lists the composite's actions and hides disabled
		// ones.
		new IzMenu(control).setMenu(control, false).omitDisabled().addItems(terminal.getActions());

		// Open session saved at last run
		if (memento != null) {
			// Restores only when no session exists yet, and the session reconnects if either
			// reconnectAtRestart or connectOpen is set.
			if (!hasHostSession()) {
				final String currentSession = memento.getString("currentSession");
				if (currentSession != null) {
					final EditorTerminalProps props = PluginActivator.getInstance().getSessionsContainer()
							.getProp(currentSession, EditorTerminalProps.class);
					// When no property of that name is found the view stays empty with no error
					// shown.
					if (props != null) {
						try {
							PluginPreference pref = PluginPreference.getInstance();
							startSession(props, pref.reconnectAtRestart || pref.connectOpen);
						}
						catch (IOException e) {
							// On failure the error is shown but the view stays open without a
							// session.
							Activator.openError(getSite().getShell(), "Open Terminal Error", "Failed opening terminal session '"+props.getPropName()+"'.", e);
						}
					}
				}
			}
		}
		// Called last, after every control and any restored session exist.
		partExtension.onInitializedUI();
	}

	@Override
	public void dispose() {
		// The flag is set before the extension is disposed, so isDisposed already returns true
		// during that disposal.
		disposed = true;
		if (partExtension != null) {
			partExtension.dispose();
		}
		super.dispose();
	}
	
	@Override
	public IPartExtensionIZ getExtension() {
		return partExtension;
	}

	@Override
	public SelectionEnabler getSelectionEnabler() {
		return selectionEnabler;
	}

	@Override
	public boolean isDisposed() {
		return disposed;
	}
	
	@Override
	public void setFocus() {
		// Delegates to the composite, so it relies on createPartControl having run.
		terminal.setFocus();
	}

	@Override
	public void onActivated(boolean activate) {
	}

	@Override
	public void onClose() {
	}

	@Override
	public void onTerminalStateUpdate(HostSession session, TerminalWindow window) {
		refreshTerminal();
		// props is null until a session starts; once set, the tooltip is rebuilt on every state
		// update with the designer's getCNText(1, 0) text.
		if (props != null) {
			setTitleToolTip("Terminal '"+props.getPropName()+"' - "+props.getDesigner().getCNText(1, 0));
		}
	}
	
	@Override
	public void onTerminalFieldChanged(HostSession session, TerminalWindow window) {
	}
	
	private void refreshTerminal() {
	}

	@Override
	public IPropUndoRedo getUndoRedo() {
		return undoRedo;
	}

	@Override
	public void updateStates() {
		terminal.triggerUpdateStates();
	}
}
