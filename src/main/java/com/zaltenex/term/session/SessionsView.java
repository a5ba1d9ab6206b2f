/*
 * Lists the terminal sessions of the plugin's sessions container in a workbench view and lets the
 * user create, configure, open, connect, suspend, resume and disconnect them. When the container
 * has sessions, createViewer builds a five-column tree with toolbar, view menu and context menu
 * actions; when it has none, it shows a link to the new-session wizard instead. Prop events from
 * the container are coalesced by propListener into a single asyncExec of refreshRunnable, and
 * refreshContent rebuilds the controls only when the session count crosses zero. updateStates
 * recomputes which actions are enabled from the current selection. init must run before
 * createPartControl, and createActions before createViewer.
 */
package com.zaltenex.term.session;

import com.zaltenex.Activator;
import com.zaltenex.ImageRegistry;
import com.zaltenex.editor.CommonViewerEx;
import com.zaltenex.editor.IActivationListener;
import com.zaltenex.editor.IPartExtensionIZ;
import com.zaltenex.editor.IWorkbenchPartIZ;
import com.zaltenex.editor.PartExtensionIZ;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.handler.CommonActions;
import com.zaltenex.handler.SelectionEnabler;
import com.zaltenex.jface.PartAction;
import com.zaltenex.jface.ViewerToolTipSupport;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropUndoContext;
import com.zaltenex.prop.PropUndoRedoAdapter;
import com.zaltenex.swt.ValidateWizardDialog;
import com.zaltenex.term.PluginActivator;
import com.zaltenex.term.TerminalView;
import com.zaltenex.term.prop.EditorSessionsProp;
import com.zaltenex.term.prop.EditorTerminalProps;
import com.zaltenex.term.prop.TerminalDesignerProp;
import com.zaltenex.term.screen.NewScreenWizard;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.swt.IzMenu;
import com.galvedor.term.HostSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.part.ViewPart;

public class SessionsView extends ViewPart implements IActivationListener, IWorkbenchPartIZ, IPropUndoContext {
	public static final String ID = SessionsView.class.getName();

	/**
	 * Set in createPartControl and cleared in dispose; getSessionsView and openSelectedTerminals
	 * read it, so it refers to the most recently created view.
	 */
	private static SessionsView instance;

	/**
	 * Null while the no-sessions link is shown, and briefly inside refreshContent between tearing
	 * down the old controls and calling createViewer.
	 */
	CommonViewerEx viewer;
	
	private Composite viewerHolder;
	private Tree tree;
	private Link noSessionsLink;
	private EditorSessionsProp sessionsProp;
	private CommonActions commonActions;
	/**
	 * Kept from init so that createPartControl can restore the saved selection; it is null when
	 * the workbench passes no saved state.
	 */
	private IMemento memento;
	
	private IAction openTerminalAction;
	private IAction newSessionAction;
	private IAction selectAllAction;
	private IAction connectAction;
	private IAction suspendAction;
	private IAction resumeAction;
	private IAction disconnectAction;
	private IAction configureAction;
	private IAction preferencesAction;
	private IAction newScreenAction;
	private PartExtensionIZ extension;
	private boolean disposed;
	private IPropUndoRedo undoRedo;
	// Stays on the site for the view's life, as the workbench listens only to the provider that the
	// site holds when createPartControl returns. It hands on the viewer's selection and its changes
	// while there is a viewer; otherwise the selection is empty.
	private final PropEditorPart.MultiSelectionProvider selectionProvider = new PropEditorPart.MultiSelectionProvider();
	
	/**
	 * Session count recorded by the last createViewer; refreshContent only checks whether this
	 * count and the new one are on the same side of zero.
	 */
	private int propCount;
	/**
	 * True while the session wizard is open; refreshRunnable does nothing then, and
	 * performConfigureSession refreshes by itself when the dialog returns OK.
	 */
	private boolean configuring;
	/**
	 * Guarded by the propListener monitor; it stays true from the first prop event until
	 * refreshRunnable starts, so a burst of events schedules only one asyncExec.
	 */
	private boolean refreshPending;

	/**
	 * With create true and no live view, showSessionsView opens one; if that fails, the error has
	 * already been shown in a dialog and null is returned.
	 */
	public static SessionsView getSessionsView(boolean create) {
		if (instance == null && create)
			showSessionsView();
		return instance;
	}
	
	/**
	 * Any exception, including a missing active window or page, is reported in an error dialog
	 * rather than thrown to the caller.
	 */
	public static void showSessionsView() {
		try {
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(ID, null, IWorkbenchPage.VIEW_ACTIVATE);
		} catch (Exception x) {
			Activator.openError("Open Sessions View", "Failed to open Sessions View", x);
		}
	}
	
	@Override
	public void init(IViewSite site) throws PartInitException {
		super.init(site);
		// Until a viewer exists the selection is empty; saveState and the no-sessions branch rely on it.
		site.setSelectionProvider(selectionProvider);
		extension = new PartExtensionIZ(this, this);
	}
	
	@Override
	public void init(IViewSite site, IMemento memento) throws PartInitException {
		this.memento = memento;
		super.init(site, memento);
		setTitleToolTip("Terminal Sessions");
	}
	
	@Override
	public void saveState(IMemento memento) {
		StringBuilder sb = new StringBuilder();
		for (GProp prop : Activator.getSelectedGProps(getSite().getSelectionProvider().getSelection())) {
			if (sb.length() > 0)
				sb.append('\t');
			sb.append(prop.getPropName());
		}
	
		memento.putString("selectedSessions", sb.toString());
	
		super.saveState(memento);
	}
	
	@Override
	public IUndoContext getUndoContext() {
		return sessionsProp.getUndoContext();
	}

	public SelectionEnabler getSelectionEnabler() {
		return commonActions.getSelectionEnabler();
	}
	
	@Override
	public void createPartControl(Composite parent) {
		extension.createActivationListener(parent, this, null);
		PluginActivator.startupUI();
		// Published before the controls are built so that actions and listeners reaching the view
		// through instance find this part.
		instance = this;
		parent.setLayout(new FillLayout());
		viewerHolder = new Composite(parent, SWT.NONE);
		sessionsProp = PluginActivator.getInstance().getSessionsContainer();
		// The listener stays registered until dispose removes it.
		sessionsProp.addPropListener(propListener);
		undoRedo = new PropUndoRedoAdapter(this);
		
		// The actions must exist before createViewer, because it adds them to the toolbar, the
		// menus and the context menu.
		createActions();
		createViewer();
		
		if (memento != null) {
			String selected = memento.getString("selectedSessions");
			
			// Each saved name is looked up in the container, and names that no longer resolve to a
			// terminal are dropped, so the restored selection may be smaller than the saved one or
			// empty.
			if (selected != null && !selected.isEmpty()) {
				ArrayList<EditorTerminalProps> list = new ArrayList<EditorTerminalProps>();
				StringTokenizer tokens = new StringTokenizer(selected, "\t");
				
				while(tokens.hasMoreTokens()) {
					EditorTerminalProps terminal = sessionsProp.getProp(tokens.nextToken(), EditorTerminalProps.class);
					
					if (terminal != null)
						list.add(terminal);
				}
				
				PropHelper.selectPropsAndFocusTreeViewer(list.toArray(new GProp[list.size()]), viewer);
			}
		}
		
		// Sets the initial enablement after any restored selection is in place.
		updateStates();
		extension.onInitializedUI();
	}

	private void createActions() {
		ImageRegistry imageRegistry = ImageRegistry.getInstance();
		selectAllAction = new PartAction(this, "org.eclipse.ui.edit.selectAll", "Select &All", "Select All", imageRegistry.get("select_all.gif"), imageRegistry.get("select_all_disabled.gif")).with(() -> {
			// The tree is absent in the no-sessions layout, so Select All does nothing there.
			if (tree != null)
				tree.selectAll();
		});
		
		newSessionAction = new PartAction(this, null, "&New Session...", "New Session", PluginActivator.getIcon("new_host.png"), null)
				.with(() -> performConfigureSession(null, null));
		newScreenAction = new PartAction(this, null, "New Screen...", "New Screen", PluginActivator.getIcon("new_screen.png"), PluginActivator.getIcon("screen_disabled.png"))
				.with(() -> newScreen());
		openTerminalAction = new PartAction(this, null, "&Open Terminal", "Opens a Terminal", PluginActivator.getIcon("terminal.png"), PluginActivator.getIcon("terminal_disabled.png"))
				.with(() -> openSelectedTerminals());
		configureAction = new PartAction(this, null, "Configure Session...", "Configure Session", PluginActivator.getIcon("session_config.png"), PluginActivator.getIcon("session_config_disabled.png"))
				.with(() -> configureSelected());
		connectAction = new PartAction(this, null, "Connect", "Connect Session", PluginActivator.getIcon("run.gif"), PluginActivator.getIcon("run_disabled.gif"))
				.with(() -> connectSelected());
		suspendAction = new PartAction(this, null, "Suspend", "Suspend Session", PluginActivator.getIcon("suspend.gif"), PluginActivator.getIcon("suspend_disabled.gif"))
				.with(() -> suspendSelected());
		
		resumeAction = new PartAction(this, null, "Resume", "Resume Session", PluginActivator.getIcon("resume.gif"), PluginActivator.getIcon("resume_disabled.gif"))
				.with(() -> resumeSelected());
		
		disconnectAction = new PartAction(this, null, "Disconnect", "Disconnect Session", PluginActivator.getIcon("terminate.gif"), PluginActivator.getIcon("terminate_disabled.gif"))
				.with(() -> disconnectSelected());
		preferencesAction = new PartAction(this, null, "Preferences...", "Terminal Preferences", PluginActivator.getIcon("settings_config.gif"), null)
				.with(() -> openPreferences());
	}
	
	/**
	 * Props in the selection that are not terminals are skipped; each selected terminal is handed
	 * separately to TerminalView.createOrShow.
	 */
	private void openSelectedTerminals() {
		for (GProp prop : Activator.getSelectedGProps(viewer.getSelection())) {
			if (prop instanceof EditorTerminalProps)
				TerminalView.createOrShow(instance.getSite().getShell(), (EditorTerminalProps)prop);
		}
	}
	
	/**
	 * Returns an empty list when there is no viewer, and leaves out terminals without a host
	 * session, so suspend, resume and disconnect never act on terminals that have no session.
	 */
	private ArrayList<HostSession> getSelectedHostSessions() {
		ArrayList<HostSession> sessions = new ArrayList<>();
		
		if (viewer != null) {
			for (DesignerProp prop : Activator.getSelectedProps(viewer.getSelection())) {
				if (prop instanceof TerminalDesignerProp) {
					HostSession session = ((TerminalDesignerProp)prop).getHostSession();
					
					if (session != null)
						sessions.add(session);
				}
			}
		}
		
		return sessions;
	}
	
	/**
	 * Each can-flag is an OR over the selected terminal props, so an action is enabled as soon as
	 * one selected session allows it.
	 */
	public void updateStates() {
		boolean canConnect = false;
		boolean canDisconnect = false;
		boolean canSuspend = false;
		boolean canResume = false;
		boolean anySelected = false;
		boolean multiSelected = false;
		
		if (viewer != null) {
			Control control = viewer.getControl();
			
			if (control != null && !control.isDisposed()) {
				for (DesignerProp prop : Activator.getSelectedProps(viewer.getSelection())) {
					if (prop instanceof TerminalDesignerProp) {
						HostSession session = ((TerminalDesignerProp)prop).getHostSession();
						// On the first terminal anySelected is still false, so multiSelected stays
						// false; on the second it turns true. For a selection of T1 and T2 that
						// gives anySelected true and multiSelected true, which disables New Screen
						// and Configure.
						multiSelected |= anySelected;
						anySelected = true;				
						
						// A terminal without a host session always counts as connectable, because
						// connectSelected creates the session before connecting.
						if (session == null)
							canConnect = true;
						else {
							canConnect |= session.canConnect();
							canDisconnect |= session.canDisconnect();
							canSuspend |= session.canSuspend();
							canResume |= session.canResume();
						}
					}
				}
			}
		}
		
		// When there is no viewer or its control is disposed, every flag stays false and all
		// selection-based actions are disabled.
		openTerminalAction.setEnabled(anySelected);
		newScreenAction.setEnabled(anySelected && !multiSelected);
		configureAction.setEnabled(anySelected && !multiSelected);
		selectAllAction.setEnabled(tree != null && tree.getItemCount() > 0);
		connectAction.setEnabled(canConnect);
		suspendAction.setEnabled(canSuspend);
		resumeAction.setEnabled(canResume);
		disconnectAction.setEnabled(canDisconnect);
	}
	
	private void connectSelected() {
		// Failures to create new host sessions are collected here and reported in one dialog after
		// the loop; sessions that already exist are connected directly.
		MultiStatus multiStatus = new MultiStatus("com.zaltenex.term", IStatus.INFO, "Session connection failed.", null);
		
		for (DesignerProp prop : Activator.getSelectedProps(viewer.getSelection())) {
			if (prop instanceof TerminalDesignerProp) {
				TerminalDesignerProp terminal = (TerminalDesignerProp)prop;
				HostSession session = terminal.getHostSession();
				
				if (session == null) {
					try {
						terminal.createHostSession().connect();
					} catch (IOException e) {
						multiStatus.add(Activator.createErrorStatus("Failed connecting session '" + terminal.getCNText(0) + "'", e));
					}
				} else
					session.connect();
			}
		}
		
		updateStates();
		
		if (!multiStatus.isOK())
			Activator.openError("Reconnect Session Error", multiStatus);
	}
	
	private void suspendSelected() {
		for (HostSession session : getSelectedHostSessions()) {
			session.performSuspend();
		}
		
		updateStates();
	}

	private void resumeSelected() {
		for (HostSession session : getSelectedHostSessions()) {
			session.performResume();
		}
		
		updateStates();
	}

	private void disconnectSelected() {
		for (HostSession session : getSelectedHostSessions()) {
			session.disconnect();
		}

		updateStates();
	}

	private void configureSelected() {
		GProp[] props = Activator.getSelectedGProps(viewer.getSelection());
		
		// Acts only when exactly one item is selected and it is a terminal, which matches the
		// single-selection enablement of configureAction.
		if (props.length == 1 && props[0] instanceof EditorTerminalProps)
			performConfigureSession(null, (EditorTerminalProps)props[0]);
	}
	
	private void openPreferences() {
		PreferencesUtil.createPreferenceDialogOn(getSite().getShell(), "com.zaltenex.term.pref.GeneralPreferencePage", null, null).open();
	}
	
	private void newScreen() {
		GProp[] props = Activator.getSelectedGProps(viewer.getSelection());
		
		// Like configureSelected, this does nothing unless exactly one terminal is selected.
		if (props.length == 1 && props[0] instanceof EditorTerminalProps)
			NewScreenWizard.open(getSite().getShell(), (EditorTerminalProps)props[0]);
	}
	
	/**
	 * Builds one of two layouts under viewerHolder, depending on whether the container has
	 * sessions. It runs again from refreshContent, so it replaces the toolbar and view menu
	 * contents each time.
	 */
	private void createViewer() {
		propCount = sessionsProp.getPropCount();
		
		if (propCount > 0) {
			viewerHolder.setLayout(new FillLayout());
			Composite container = new Composite(viewerHolder, SWT.NONE);
			TreeColumnLayout layout = new TreeColumnLayout();
			viewer = new CommonViewerEx(container, SWT.MULTI | SWT.FULL_SELECTION);
			ViewerToolTipSupport.enableFor(viewer);
			
			tree = viewer.getTree();
			container.setLayout(layout);
			
			TreeColumn nameColumn = new TreeColumn(tree, SWT.NONE);
			nameColumn.setText("Name");
			// The weights 15, 20, 15, 10 and 40 add up to 100, so each is a share of the tree's
			// width; the Type column also gets a minimum width of 130 pixels.
			layout.setColumnData(nameColumn, new ColumnWeightData(15));
			// Only sets the sort indicator on the Name header; the ordering of the items comes
			// from the viewer.
			tree.setSortColumn(nameColumn);
			tree.setSortDirection(SWT.DOWN);
			
			TreeColumn stateColumn = new TreeColumn(tree, SWT.NONE);
			stateColumn.setText("State");
			layout.setColumnData(stateColumn, new ColumnWeightData(20));
			
			TreeColumn addressColumn = new TreeColumn(tree, SWT.NONE);
			addressColumn.setText("Address");
			layout.setColumnData(addressColumn, new ColumnWeightData(15));
			
			TreeColumn typeColumn = new TreeColumn(tree, SWT.NONE);
			typeColumn.setText("Type");
			layout.setColumnData(typeColumn, new ColumnWeightData(10, 130));
			
			TreeColumn screensColumn = new TreeColumn(tree, SWT.NONE);
			screensColumn.setText("Matching screens");
			layout.setColumnData(screensColumn, new ColumnWeightData(40));
			
			tree.setHeaderVisible(true);
			tree.setLinesVisible(true);
			// The site's provider hands on the viewer's selection, so saveState, the selection-driven
			// actions and the workbench see it.
			selectionProvider.setProvider(viewer);
			
			commonActions = new CommonActions(this, container, undoRedo, getUndoContext(), viewer, null, refreshRunnable, 23);
	
			IContributionManager toolbarManager = getViewSite().getActionBars().getToolBarManager();
			// removeAll comes first because createViewer runs again whenever the session count
			// crosses zero; without it, entries would be appended twice.
			toolbarManager.removeAll();
			toolbarManager.add(commonActions.get(0));
			toolbarManager.add(commonActions.get(1));
			toolbarManager.add(new Separator());
			toolbarManager.add(newSessionAction);
			toolbarManager.add(newScreenAction);
			toolbarManager.add(new Separator());
			toolbarManager.add(openTerminalAction);
			toolbarManager.add(configureAction);
			toolbarManager.add(new Separator());
			toolbarManager.add(connectAction);
			toolbarManager.add(suspendAction);
			toolbarManager.add(resumeAction);
			toolbarManager.add(disconnectAction);
			toolbarManager.add(new Separator());
			toolbarManager.add(preferencesAction);
	
			IContributionManager menuManager = getViewSite().getActionBars().getMenuManager();
			menuManager.removeAll();
			menuManager.add(commonActions.get(0));
			menuManager.add(commonActions.get(1));
			menuManager.add(new Separator());
			menuManager.add(commonActions.get(2));
			menuManager.add(commonActions.get(3));
			menuManager.add(commonActions.get(4));
			menuManager.add(new Separator());
			menuManager.add(commonActions.get(5));
			menuManager.add(selectAllAction);
			menuManager.add(new Separator());
			menuManager.add(newSessionAction);
			menuManager.add(newScreenAction);
			menuManager.add(new Separator());
			menuManager.add(openTerminalAction);
			menuManager.add(configureAction);
			menuManager.add(new Separator());
			menuManager.add(connectAction);
			menuManager.add(suspendAction);
			menuManager.add(resumeAction);
			menuManager.add(disconnectAction);
			menuManager.add(new Separator());
			menuManager.add(preferencesAction);
	
			// The context menu lists the same entries as the view menu, and its listener
			// recomputes enablement for both the common actions and this view's actions.
			new IzMenu(tree).setMenu(tree, false).omitDisabled()
				.addMenuListener(() -> { commonActions.updateStates(); updateStates(); })
				.addItems(new Object[] {commonActions.get(0),
										commonActions.get(1),
										null,
										commonActions.get(2),
										commonActions.get(3),
										commonActions.get(4),
										null,
										commonActions.get(5),
										selectAllAction,
										null,
										newSessionAction,
										newScreenAction,
										null,
										openTerminalAction,
										configureAction,
										null,
										connectAction,
										suspendAction,
										resumeAction,
										disconnectAction,
										null,
										preferencesAction});

			viewer.setInput(sessionsProp.getDesigner());
			// Expands the designer input and the level below it, so sessions appear without the
			// user opening the tree.
			viewer.expandToLevel(2);
	
			viewer.addDoubleClickListener(new IDoubleClickListener() {
				@Override
				public void doubleClick(DoubleClickEvent event) {
					openSelectedTerminals();
				}
			});
	
			// Post-selection events are delayed during keyboard navigation, so enablement is
			// recomputed once the selection settles rather than on every arrow key.
			viewer.addPostSelectionChangedListener(new ISelectionChangedListener() {
				@Override
				public void selectionChanged(SelectionChangedEvent event) {
					updateStates();
				}
			});
			
			undoRedo.setTargetViewer(viewer);
		} else {
			// Display a message on how to set up a new host connection
			IContributionManager toolbarManager = getViewSite().getActionBars().getToolBarManager();
			toolbarManager.removeAll();
			toolbarManager.add(newSessionAction);
			toolbarManager.add(new Separator());
			toolbarManager.add(preferencesAction);
			
			IContributionManager menuManager = getViewSite().getActionBars().getMenuManager();
			menuManager.removeAll();
			menuManager.add(newSessionAction);
			menuManager.add(new Separator());
			menuManager.add(preferencesAction);
			
			// GridLayout, unlike FillLayout, keeps the link at its preferred size instead of
			// stretching it over the whole view.
			viewerHolder.setLayout(new GridLayout(1, false));
			noSessionsLink = new Link(viewerHolder, SWT.NONE);
			noSessionsLink.setText("No sessions available. Define a new session from the <a>new session wizard</a>...");
			noSessionsLink.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					performConfigureSession(null, null);
				}
			});
			
			selectionProvider.setProvider(null);
			// Because the tree is gone, undo and redo get no viewer to act on.
			undoRedo.setTargetViewer(null);
		}
	}
	
	/**
	 * Opens the session wizard to create a new session, or to configure the given one
	 * when properties is not null.
	 * @param parentShell the parent shell, or null to use the site's shell
	 * @param properties the session to configure, or null for a new session
	 */
	public void performConfigureSession(Shell parentShell, EditorTerminalProps properties) {
		// Set before the dialog opens, so any refreshRunnable that runs in the dialog's event loop
		// skips its work; that is why the OK branch below refreshes explicitly.
		configuring = true;
		NewSessionWizard wizard = new NewSessionWizard(sessionsProp, properties);
		
		if (parentShell == null)
			parentShell = getSite().getShell();
		
		// SWT.OK is compared against the dialog's return code; only on that result are the states,
		// content and selection refreshed. For a new session the selection goes to the props the
		// wizard produced, for an edit to the edited props.
		if (new ValidateWizardDialog(parentShell, wizard, PluginActivator.loadIcon(properties != null ? "host_config.png" : "new_host.png")).open() == SWT.OK) {
			updateStates();
			refreshContent();
			
			// Guarded because refreshContent can leave the no-sessions layout in place, and then
			// there is no viewer to select in.
			if (viewer != null)
				viewer.setSelection(new StructuredSelection(properties != null ? properties.getDesigner() : wizard.getEditorTerminalProps().getDesigner()), true);
		}
		
		// Cleared after the refresh so that later prop events are handled again.
		configuring = false;
	}
	
	/**
	 * The lock on the listener object and the asyncExec hand-off let events arrive from any
	 * thread; ten events before the UI thread runs still schedule only one refresh.
	 */
	private final EventListener propListener = new EventListener() {
		@Override
		public void onEvent(GEvent event) {
			synchronized (propListener) {
				if (!refreshPending) {
					refreshPending = true;
					Display.getDefault().asyncExec(refreshRunnable);
				}
			}
		}
	};
		
	/**
	 * refreshPending is cleared before the refresh runs, so an event that arrives during the
	 * refresh schedules another run instead of being lost.
	 */
	private final Runnable refreshRunnable = () -> {
		synchronized (propListener) {
			refreshPending = false;
		}
	
		if (!configuring) {
			refreshContent();
			updateStates();
		}
	};

	/**
	 * Rebuilds only when sessions appear or disappear. Going from 3 to 5 sessions returns early,
	 * while going from 0 to 1 or from 1 to 0 disposes the children and runs createViewer.
	 */
	private void refreshContent() {
		int newPropCount = sessionsProp.getPropCount();
		
		if ((propCount > 0) == (newPropCount > 0))
			return;
		
		propCount = newPropCount;

		for (Control child : viewerHolder.getChildren()) {
			child.dispose();
		}
		
		// Disposed here because createViewer creates a new CommonActions for the new viewer.
		if (commonActions != null) {
			commonActions.dispose();
			commonActions = null;
		}

		viewer = null;
		tree = null;
		noSessionsLink = null;
		createViewer();
		// Lays out viewerHolder again so that the newly created children get their sizes.
		viewerHolder.layout();
		updateStates();
	}
	
	@Override
	public void dispose() {
		disposed = true;
		
		if (commonActions != null) {
			commonActions.dispose();
			commonActions = null;
		}

		if (sessionsProp != null) {
			sessionsProp.removePropListener(propListener);
		}
		
		instance = null;
		
		super.dispose();
	}

	@Override
	public IPartExtensionIZ getExtension() {
		return extension;
	}

	@Override
	public boolean isDisposed() {
		return disposed;
	}
	
	@Override
	public void setFocus() {
		if (tree != null)
			tree.setFocus();
		else
			noSessionsLink.setFocus();
	}

	/**
	 * Activation changes and close notices are ignored by this view.
	 */
	@Override
	public void onActivated(boolean active) {
	}
	
	@Override
	public void onClose() {
	}

	@Override
	public IPropUndoRedo getUndoRedo() {
		return undoRedo;
	}
}
