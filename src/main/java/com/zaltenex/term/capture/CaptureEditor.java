/*
 * Opens a screen capture file as an Eclipse editor part and shows it in a terminal component, next
 * to a tree of its host fields and a property editor. proceedInit must run before
 * createEditorComposite, because the widgets are built from the session, the HostSessionEE peer
 * and the terminal properties it sets up. In edit mode, rectangles marked on the terminal are used
 * to create host fields, select them or recolor screen cells. Each such change, and each screen,
 * cursor or field callback from the session, marks the editor dirty only while edit mode is on.
 * rebuildFields pushes the capture fields into the session and reports overlapping fields, and
 * paint draws pop-up windows and field rectangles over the terminal.
 */
package com.zaltenex.term.capture;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.CommonViewerEx;
import com.zaltenex.editor.ContextMenuContributorAdapter;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.jface.PartAction;
import com.zaltenex.jface.ViewerToolTipSupport;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.ISaveableEditor;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.term.ITermEditor;
import com.zaltenex.term.ITerminalStateListener;
import com.zaltenex.term.PluginActivator;
import com.zaltenex.term.PluginApplicationUI;
import com.zaltenex.term.PluginPreference;
import com.zaltenex.term.TerminalComposite;
import com.zaltenex.term.capture.prop.CaptureFieldProp;
import com.zaltenex.term.capture.prop.CaptureRootProp;
import com.zaltenex.term.capture.prop.CaptureScreenProp;
import com.zaltenex.term.internal.TerminalWindow;
import com.zaltenex.term.project.TerminalManager;
import com.zaltenex.term.project.TerminalModel;
import com.zaltenex.term.prop.EditorTerminalProps;
import com.zaltenex.term.prop.IScreenRectangle;
import com.zaltenex.term.screen.ScreenDesigner;
import com.galvedor.Rect;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropErrorItem;
import com.galvedor.prop.PropError;
import com.galvedor.prop.PropErrorItem;
import com.galvedor.swt.DropdownSelectionListener;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.IzMenuItem;
import com.galvedor.term.HostScreen;
import com.galvedor.term.HostSession;
import com.galvedor.term.HostSessionListener;
import com.galvedor.term.HostSessionPeer;
import com.galvedor.term.ee.EEField;
import com.galvedor.term.ee.HostSessionEE;

import java.awt.Graphics2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.PartInitException;

/**
 * The part for editing screen captures
 */
@SuppressWarnings({ "serial", "javadoc" })
public class CaptureEditor extends PropEditorPart implements ISaveableEditor, ITermEditor, ITerminalStateListener {

	/** This class' unique id */
	public static final String ID = CaptureEditor.class.getName();

	// Bound to this editor and given screenProp in createEditorComposite; paint uses it to draw
	// field rectangles and to find the selected ones, and dispose releases it.
	private final ScreenDesigner designer = new ScreenDesigner(this);
	// The peer of hostSession, cast in proceedInit; it stays null until then, which is why
	// updateToolStates checks it.
	private HostSessionEE sessionEE;
	// Loaded from the capture file in proceedInit; it supplies the designer that creates the host
	// session, and dispose releases it.
	private EditorTerminalProps terminalProps;

	private IzMenuItem hiddenTextItem;
	private IzMenuItem cursorItem;
	private IzMenuItem popupWindowsItem, hostFieldsItem, tooltipsItem;
	private ToolItem editModeItem;

	private PartAction newHostFieldAction;
	private PartAction selectFieldsAction;

	// Every swatch that createColorSwatch makes is kept here so that dispose can release it; after
	// createEditorComposite it holds 16 images.
	private final ArrayList<Image> colorImages = new ArrayList<Image>();
	private ToolItem backgroundItem;
	private ToolItem foregroundItem;

	// Parent of screenProp, which is added to it in proceedInit.
	private final CaptureRootProp rootProp = new CaptureRootProp(Atom.SYSTEM);

	private SashForm outerSash;
	private SashForm innerSash;
	private PropertyEditor propertyEditor;

	private Tree fieldTree;
	private Composite terminalPane;
	private CLabel statusLabel;
	private CommonViewerEx fieldViewer;
	private TerminalComposite terminalComposite;
	private HostSession hostSession;

	// The capture screen whose fields feed the tree, rebuildFields, paint and the mark actions; it
	// receives the capture edit screen only when the session reports the capture as editable.
	private final CaptureScreenProp screenProp = new CaptureScreenProp(Atom.SYSTEM);
	// Switched only by toggleEditMode; it decides which tools are enabled, what paint draws,
	// whether makeDirty has any effect and whether the cursor is shown.
	public boolean isEditMode;
	// These mirror the check items of the view options drop-down and start from the plug-in
	// preferences.
	private boolean showCursor, showPopupWindows, showHostFields;
	// The overlap state last shown in statusLabel; rebuildFields rewrites the label only when this
	// value flips.
	private boolean hasOverlaps;
	private boolean showTooltips;
	// Set by makeDirty in edit mode and cleared after a successful save; it is reported through
	// isAdditionalDataDirty.
	private boolean additionalDirty;


	/**
	 * Creates a new capture editor
	 */
	public CaptureEditor() {
		super(CaptureScreenProp.class);
	}

	/**
	 * Initializes the editor from its capture file and connects the host session.
	 */
	@Override
	protected void proceedInit() throws PartInitException {
		// The part name is the file name without its last extension: "Login.cap" becomes "Login".
		// pos > 0 leaves a name such as ".cap" whole, and a name without a dot gives -1 and is
		// also kept as it is.
		String title = fileResource.getName();
		int pos = title.lastIndexOf('.');

		if (pos > 0) {
			title = title.substring(0, pos);
		}

		// Registers the part with the terminal manager for the file's project; dispose calls
		// onClosePart as the counterpart.
		TerminalManager.getInstance().onOpenPart(this, fileResource.getProject());
		setPartName(title);

		String path = fileResource.getFullPath().toString();
		setTitleToolTip(path);

		// The capture can only be opened when a terminal model exists and the file lies in that
		// model's project; otherwise initialization fails.
		TerminalModel model = TerminalManager.getInstance().getModel(null);
		if (model == null) {
			throw new PartInitException("Terminal Project not found");
		}

		if (!fileResource.getProject().equals(model.getProject())) {
			throw new PartInitException("Screen Capture file \"" + path + "\" is not in the Terminal Project");
		}

		// One message serves both the load failure and the connect failure, with the cause
		// attached.
		String message = "Failed opening the Screen Capture file \"" + path + "\".";

		try {
			terminalProps = model.loadCapture(fileResource);
		}
		catch (IOException exc) {
			throw new PartInitException(message, exc);
		}

		try {
			// The session is created from the loaded properties' designer and connected at once;
			// any exception from creating, connecting or casting ends initialization with a
			// PartInitException.
			hostSession = terminalProps.getDesigner().createHostSession();
			hostSession.connect();

			// The cast assumes the session created for a capture uses a HostSessionEE peer. It
			// must happen after connect(), and before the edit check below, which reads it.
			sessionEE = (HostSessionEE) hostSession.getPeer();
			// The listener turns screen, cursor, size and field changes into makeDirty calls;
			// dispose removes it.
			hostSession.addListener(sessionListener);
		}
		catch (Exception exc) {
			throw new PartInitException(message, exc);
		}

		// The edit screen is handed to screenProp only for an editable capture.
		if (sessionEE.isCaptureEditable()) {
			screenProp.setScreen(sessionEE.getCaptureEditScreen());
		}

		rootProp.addProp2(screenProp);
		// screenProp becomes the root container that the base part listens to; dispose removes
		// this listener.
		rootPropCnr = screenProp;
		rootPropCnr.addPropListener(propEventListener);

		this.proceedInitProperty(screenProp);
	}

	/**
	 * Creates the controls, tool bars and menus of the editor.
	 */
	@Override
	protected void createEditorComposite(Composite parent) {

		// Runs the plug-in's UI startup before any of its icons or images are requested below.
		PluginActivator.startupUI();
		// From here on the designer paints and selects against the capture's fields.
		designer.assignProperty(screenProp);

		// initialize the global actions
		selectFieldsAction =
			new PartAction(
				this,
				"&Select host fields",
				"Selects the host fields intersecting with the marked rectangles",
				PluginActivator.getIcon("select_fields.gif"))
			.with(() -> selectFieldsInMarks());

		// updateToolStates enables both actions only in edit mode with at least one mark, and
		// rewrites this one's text to match the marks.
		newHostFieldAction =
			new PartAction(
				this,
				"&New host field",
				"Creates one or several host fields for the marked rectangles",
				PluginActivator.getIcon("new_host_field.gif"))
			.with(() -> createFieldsFromMarks());

		parent.setLayout(new FillLayout());

		// Left pane holds the field tree and properties, right pane the terminal; the terminal
		// pane is maximized until edit mode is entered.
		outerSash = new SashForm(parent, SWT.HORIZONTAL | SWT.SMOOTH);

		Composite leftPane = new Composite(outerSash, SWT.NONE);
		// Two columns: the inner sash and a vertical separator line.
		GridLayout layout = new GridLayout(2, false);
		layout.horizontalSpacing = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		leftPane.setLayout(layout);

		innerSash = new SashForm(leftPane, SWT.VERTICAL | SWT.SMOOTH);
		innerSash.setBackground(ApplicationUI.getInstance().widgetBackground);
		innerSash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		new LineWidget(leftPane, false, SWT.NONE, SWT.DEFAULT).setLayoutData(new GridData(SWT.CENTER, SWT.FILL, false, true));

		Composite fieldComposite = new Composite(innerSash, SWT.NONE);
		GridLayout fieldLayout = new GridLayout(1, false);
		fieldLayout.verticalSpacing = 0;
		fieldLayout.marginHeight = 0;
		fieldLayout.marginWidth = 0;
		fieldComposite.setLayout(fieldLayout);

		// A CLabel used as a header container; computeSize and the heightHint below both fix its
		// height at appUI.cyProperty() plus 6 pixels, so the layout and the label agree.
		Composite stCmp = new CLabel(fieldComposite, SWT.NONE) {
			@Override public Point computeSize(int wHint, int hHint, boolean changed) {
				// determine the vertical size from the appUI height
				final Point size = super.computeSize(wHint, hHint, changed);
				size.y = appUI.cyProperty() + 6;
				return size;
			}
		};

		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData.heightHint = appUI.cyProperty() + 6;
		stCmp.setLayoutData(gridData);

		GridLayout stLayout = new GridLayout(1, false);
		stLayout.marginWidth = 2;
		stLayout.marginHeight = 0;
		stLayout.horizontalSpacing = 5;
		stCmp.setLayout(stLayout);

		// text label
		CLabel fieldLabel = new CLabel(stCmp, SWT.NONE);
		fieldLabel.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, true, 1, 1));
		fieldLabel.setText("Host fields");
		fieldLabel.setImage(PluginApplicationUI.getInstance().imageFields);
		appUI.applyHeaderGradient(stCmp);
		appUI.applyHeaderGradient(fieldLabel);

		new LineWidget(fieldComposite, true, SWT.NONE, SWT.DEFAULT).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Composite treeComposite = new Composite(fieldComposite, SWT.NONE);

		TreeColumnLayout fieldColumnLayout = new TreeColumnLayout();

		// SWT.MULTI allows the multi-field selections made by createFieldsFromMarks and
		// selectFieldsInMarks.
		fieldViewer = new CommonViewerEx(treeComposite, SWT.MULTI | SWT.FULL_SELECTION);
		fieldTree = fieldViewer.getTree();

		// TreeColumnLayout must sit on the composite that holds only the tree; each
		// ColumnWeightData below gives a weight and a minimum width.
		treeComposite.setLayout(fieldColumnLayout);
		treeComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		TreeColumn fieldIndexColumn = new TreeColumn(fieldTree, SWT.RIGHT);
		fieldIndexColumn.setText("Index");
		fieldColumnLayout.setColumnData(fieldIndexColumn, new ColumnWeightData(10, 55));

		TreeColumn fieldXcolumn = new TreeColumn(fieldTree, SWT.RIGHT);
		fieldXcolumn.setText("X");
		fieldColumnLayout.setColumnData(fieldXcolumn, new ColumnWeightData(10, 35));

		TreeColumn fieldYcolumn = new TreeColumn(fieldTree, SWT.RIGHT);
		fieldYcolumn.setText("Y");
		fieldColumnLayout.setColumnData(fieldYcolumn, new ColumnWeightData(10, 35));

		TreeColumn fieldPosColumn = new TreeColumn(fieldTree, SWT.RIGHT);
		fieldPosColumn.setText("Pos");
		fieldColumnLayout.setColumnData(fieldPosColumn, new ColumnWeightData(10, 35));

		TreeColumn fieldLencolumn = new TreeColumn(fieldTree, SWT.RIGHT);
		fieldLencolumn.setText("Length");
		fieldColumnLayout.setColumnData(fieldLencolumn, new ColumnWeightData(10, 50));

		// Type has weight 65 against 10 for each other column, so it takes most of any extra
		// width.
		TreeColumn fieldTypecolumn = new TreeColumn(fieldTree, SWT.NONE);
		fieldTypecolumn.setText("Type");
		fieldColumnLayout.setColumnData(fieldTypecolumn, new ColumnWeightData(65));

		fieldTree.setHeaderVisible(true);
		fieldTree.setLinesVisible(true);

		ViewerToolTipSupport.enableFor(fieldViewer);

		// enable the context menu for the field viewer
		registerViewer(fieldViewer, SWT.NONE, new ContextMenuContributorAdapter() {
			@Override
			public void prependMenuItems(Viewer viewer, IzMenu menuMgr, DesignerProp prop) {
				// no items to prepend
			}
			@Override
			public boolean doAddExpandCollapseAll(Viewer viewer, IzMenu menuMgr, DesignerProp prop) {
				return false;
			}
		});

		new LineWidget(fieldComposite, true, SWT.NONE, SWT.DEFAULT).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// The tree's input is the screen property's designer, and all fields are shown expanded.
		fieldViewer.setInput(screenProp.getDesigner());
		fieldViewer.expandAll();

		Composite propertiesComposite = new Composite(innerSash, SWT.NONE);

		GridLayout propLayout = new GridLayout(1, false);
		propLayout.marginHeight = 0;
		propLayout.marginWidth = 0;
		propLayout.verticalSpacing = 0;
		propertiesComposite.setLayout(propLayout);

		new LineWidget(propertiesComposite, true, SWT.NONE, SWT.DEFAULT).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Composite propCmp = new Composite(propertiesComposite, SWT.NONE);
		propCmp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		propCmp.setLayout(new FillLayout());

		// If the property editor cannot be built, the error is printed and rethrown as
		// InternalError, so the part is not left half built.
		try {
			this.propertyEditor = new PropertyEditor(this, propCmp, PluginActivator.setupCapture, false);
		}
		catch (Exception exc) {
			exc.printStackTrace();
			throw new InternalError("Cannot create properties", exc);
		}

		// Field tree and property editor share the left pane 9 to 4.
		innerSash.setWeights(new int[] { 9, 4 });

		{
			terminalPane = new Composite(outerSash, SWT.NONE);
			GridLayout outerLayout = new GridLayout(2, false);
			outerLayout.horizontalSpacing = 0;
			outerLayout.marginHeight = 0;
			outerLayout.marginWidth = 0;
			terminalPane.setLayout(outerLayout);

			new LineWidget(terminalPane, false, SWT.NONE, SWT.DEFAULT).setLayoutData(new GridData(SWT.CENTER, SWT.FILL, false, true));

			terminalComposite = new TerminalComposite(this, terminalPane);
			terminalComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

			// Registers this editor for onTerminalStateUpdate and onTerminalFieldChanged.
			terminalComposite.addListener(this);

			// The terminal is built on the connected session; its actions exist only after
			// createActions, and the second tool bar and the canvas menu below use them.
			terminalComposite.createTerminalAndWindow(hostSession, terminalProps, designer);
			terminalComposite.createActions(getExtension());
		}

		// now create the screen capture tool bar

		addToolbarSeparator();

		editModeItem = new ToolItem(toolBar, SWT.CHECK);
		editModeItem.setImage(PluginActivator.loadIcon("edit_mode.png"));
		editModeItem.setToolTipText("Toggle capture Edit mode");
		// toggleEditMode reads the check state and ignores events that do not change isEditMode.
		editModeItem.addListener(SWT.Selection, event -> toggleEditMode((ToolItem) event.widget));

		addToolbarSeparator();
		addToolbarPushButton(selectFieldsAction);
		addToolbarPushButton(newHostFieldAction);

		{
			// initialize the color arrays
			Image[] images = new Image[16];
			// Fills the slots from 15 down to 0, so images[i] is the swatch for color index i.
			for (int i = 16; --i >= 0; ) {
				images[i] = createColorSwatch(i);
			}

			foregroundItem = new ToolItem(toolBar, SWT.DROP_DOWN);
			foregroundItem.setToolTipText("Sets foreground color to rectangles");
			foregroundItem.setImage(PluginActivator.loadIcon("font_color.gif"));

			DropdownSelectionListener dropListener = new DropdownSelectionListener(foregroundItem, false);
			// Foreground choices start at index 1, while the backgrounds below include index 0.
			// All 16 swatches are still created so that images[i] lines up with the color index.
			for (int i = 1; i <= 15; ++i) {
				final int cxf = i; // the lambda needs an effectively final idx
				// Each entry passes its own index to applyForeground and takes its label from
				// SCREEN_COLOR_NAMES at that index.
				dropListener.add(PluginPreference.SCREEN_COLOR_NAMES[i], images[i],
					event -> applyForeground(cxf));
			}

			backgroundItem = new ToolItem(toolBar, SWT.DROP_DOWN);
			backgroundItem.setToolTipText("Sets background color to rectangles");
			backgroundItem.setImage(PluginActivator.loadIcon("fill_color.gif"));

			dropListener = new DropdownSelectionListener(backgroundItem, false);
			// Background choices cover all 16 indexes, 0 through 15.
			for (int i = 0; i <= 15; ++i) {
				final int cxb = i; // the lambda needs an effectively final idx
				dropListener.add(PluginPreference.SCREEN_COLOR_NAMES[i], images[i],
					event -> applyBackground(cxb));
			}
		}

		// add "view options" button ...
		{
			addToolbarSeparator();
			ToolItem viewOptionsButton = new ToolItem(toolBar, SWT.DROP_DOWN);
			viewOptionsButton.setToolTipText("View options");
			viewOptionsButton.setImage(appUI.imageShow);

			DropdownSelectionListener dropListener = new DropdownSelectionListener(viewOptionsButton, false);
			PluginPreference prefs = PluginPreference.getInstance();

			// Each check item's handler copies its state into a field and, where the overlay
			// depends on it, repaints the terminal.
			hiddenTextItem = dropListener.add("&Hidden text",
				PluginActivator.loadIcon("hidden_text.gif"), SWT.CHECK,
				event -> syncHiddenText());

			hostFieldsItem = dropListener.add("H&ost fields",
				PluginApplicationUI.getInstance().imageHostField, SWT.CHECK,
				event -> onHostFieldsToggled());

			popupWindowsItem = dropListener.add("&Pop-up windows", SWT.CHECK,
				event -> onPopupWindowsToggled());

			tooltipsItem = dropListener.add("&Tooltips", SWT.CHECK,
				event -> onTooltipsToggled());

			dropListener.addSeparator();

			cursorItem = dropListener.add("&Cursor", SWT.CHECK,
				event -> onCursorToggled());

			// Item states and their fields are set in the same assignment, so both start from the
			// same preference; hidden text has no field and is read straight from its item.
			hiddenTextItem.setSelection(prefs.showHiddenTextEE);
			hostFieldsItem.setSelection(showHostFields = prefs.showHostFieldsEE);
			popupWindowsItem.setSelection(showPopupWindows = prefs.showPopupWindowsEE);
			tooltipsItem.setSelection(showTooltips = prefs.showRectangleTooltip);
			cursorItem.setSelection(showCursor = PluginPreference.doShowScreenCursorEE());
		}

		addToolbarSeparator();

		// Applies the hidden text setting once here; later toggles go through syncHiddenText.
		terminalComposite.getTerminal().getTerminalWindow().setShowHiddenText(hiddenTextItem.getSelection());

		addToolbar2Separator();
		// The second tool bar reuses the actions of the terminal composite.
		addToolbar2PushButton(terminalComposite.actionNewScreen);
		addToolbar2Separator();
		addToolbar2PushButton(terminalComposite.actionCut);
		addToolbar2PushButton(terminalComposite.actionCopy);
		addToolbar2PushButton(terminalComposite.actionPaste);
		addToolbar2Separator();
		addToolbar2PushButton(terminalComposite.actionTermClear);
		addToolbar2PushButton(terminalComposite.actionSelectAll);
		addToolbar2Separator();
		addToolbar2PushButton(terminalComposite.actionPrint);
		addToolbar2Separator();
		addToolbar2PushButton(terminalComposite.actionTermPref);

		// now "create" the status line at the right top of the tool bar
		{
			// The tool bar's parent grid gets a third column for the status label, placed before
			// toolBar2; toolBar2 gives up the excess width so the label can take it. rebuildFields
			// writes the overlap or error text into this label.
			Composite toolCmp = toolBar.getParent();
			((GridLayout) toolCmp.getLayout()).numColumns = 3;

			statusLabel = new CLabel(toolCmp, SWT.LEFT);
			statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			statusLabel.moveAbove(toolBar2);

			((GridData) toolBar2.getLayoutData()).grabExcessHorizontalSpace = false;
		}

		{
			// create the context menu of the terminal component
			Canvas canvas = terminalComposite.getCanvas();
			// The canvas menu lists the two field actions, a separator, and then the terminal's
			// own actions.
			new IzMenu(canvas).setMenu(canvas, false).omitDisabled()
				.add(selectFieldsAction)
				.add(newHostFieldAction)
				.addSeparator()
				.addItems(terminalComposite.getActions());
		}

		{
			// When the part is reopened with a saved memento, the terminal state written by
			// saveStateImpl is restored.
			IMemento windowState = restoreMemento;

			if (windowState != null) {
				restoreTerminalState(windowState);
			}
		}

		// Both calls need the widgets built above; rebuildFields may write to statusLabel, so it
		// must come after the label is created.
		this.updateToolStates();
		this.rebuildFields();

		// show only the terminal until the edit mode is entered
		outerSash.setWeights(new int[] { 2, 5 });
		// The 2 to 5 weights apply once toggleEditMode removes the maximized control.
		outerSash.setMaximizedControl(terminalPane);
	}

	private void syncHiddenText() {
		terminalComposite.getTerminal().getTerminalWindow().setShowHiddenText(hiddenTextItem.getSelection());
	}

	private void onHostFieldsToggled() {
		showHostFields = hostFieldsItem.getSelection();
		repaintTerminal();
	}

	private void onPopupWindowsToggled() {
		showPopupWindows = popupWindowsItem.getSelection();
		repaintTerminal();
	}

	// Only stores the flag, which is read through isTooltipTextShown; nothing needs repainting.
	private void onTooltipsToggled() {
		showTooltips = tooltipsItem.getSelection();
	}

	// Unlike the other view options, the cursor choice is written back to the preferences.
	private void onCursorToggled() {
		showCursor = cursorItem.getSelection();
		PluginPreference.setShowScreenCursorEE(showCursor);
		repaintTerminal();
	}

	private void repaintTerminal() {
		terminalComposite.getTerminal().getTerminalWindow().repaint();
	}

	private void restoreTerminalState(IMemento memento) {
		terminalComposite.restoreState(memento);
	}

	/**
	 * Saves the state of this editor part in a memento.
	 */
	@Override
	protected void saveStateImpl(IMemento memento) {
		terminalComposite.saveState(memento);
	}

	/**
	 * Disposes all resources of this editor
	 * 
	 * @see org.eclipse.ui.part.WorkbenchPart#dispose()
	 */
	@Override
	public void dispose() {
		// The superclass is disposed first, then listeners, the manager registration, the
		// terminal, the properties, the swatches and the designer are released. The null checks
		// cover a part whose initialization stopped before those fields were set.
		super.dispose();

		if (rootPropCnr != null) {
			rootPropCnr.removePropListener(propEventListener);
		}

		TerminalManager.getInstance().onClosePart(this);

		if (hostSession != null) {
			hostSession.removeListener(sessionListener);
		}

		if (terminalComposite != null) {
			terminalComposite.dispose();
		}

		if (terminalProps != null) {
			terminalProps.dispose();
		}

		for (Image img : colorImages) {
			img.dispose();
		}
		// Clearing the list keeps a second dispose from releasing the same images again.
		colorImages.clear();

		if (designer != null) {
			designer.dispose();
		}
	}

	/**
	 * Positions the input focus on the terminal component and updates the states.
	 */
	@Override
	public void onSetFocus() {
		if (terminalComposite != null) {
			terminalComposite.setFocus();
		}

		this.updateStates();
	}

	/**
	 * Changes to the visual state of specific (tool bar) tool elements (buttons)
	 */
	@Override
	public void updateToolStates() {
		// Nothing changes while the session peer is missing or the edit mode item is absent or
		// disposed, for example before the widgets exist.
		if (sessionEE != null) {
			if (editModeItem != null && !editModeItem.isDisposed()) {
				// Edit mode can be toggled only when the session peer allows editing.
				editModeItem.setEnabled(sessionEE.canEdit());

				boolean hasMarks = terminalComposite.getTerminal().hasMark();
				// The field actions and color drop-downs need edit mode and at least one mark.
				boolean hasEditSelection = hasMarks && isEditMode;

				selectFieldsAction.setEnabled(hasEditSelection);
				newHostFieldAction.setEnabled(hasEditSelection);

				String fieldPlural = "";
				String rectanglePlural = "";

				if (hasMarks) {
					Rectangle[] rects = terminalComposite.getTerminal().getMarks();

					// Only the first mark's height is checked: one mark 3 rows high gives "Create
					// host fields for rectangle", two marks give "fields ... rectangles", and one
					// single-row mark gives "field ... rectangle".
					rectanglePlural = rects.length > 1 ? "s" : "";
					fieldPlural = rects[0].height > 1 ? "s" : rectanglePlural;
				}

				newHostFieldAction.setText("&Create host field" + fieldPlural + " for rectangle" + rectanglePlural);

				foregroundItem.setEnabled(hasEditSelection);
				backgroundItem.setEnabled(hasEditSelection);
			}
		}
	}

	/**
	 * Called whenever the state of the terminal of this editor has been updated
	 */
	@Override
	public void onTerminalStateUpdate(HostSession hostSession, TerminalWindow terminalWindow) {
		// Notifications that arrive after the part is disposed are ignored.
		if (isDisposed()) {
			return;
		}

		onTerminalRefresh();

		updateToolStates();

		if (terminalProps != null) {
			// The tool tip shows the terminal's name and the text the designer returns for
			// getCNText(1, 0).
			setTitleToolTip("Terminal '" + terminalProps.getPropName() + "' - " + terminalProps.getDesigner().getCNText(1, 0));
		}

		// Refreshes the action bars so that global actions follow the new terminal state.
		getEditorSite().getActionBars().updateActionBars();
	}

	@Override
	public void onTerminalFieldChanged(HostSession hostSession, TerminalWindow terminalWindow) {
		// A field change only needs the overlay repainted.
		repaintTerminal();
	}

	private void onTerminalRefresh() {
	}

	private void toggleEditMode(ToolItem item) {
		boolean selection = item.getSelection();
		if (selection == isEditMode) {
			return;
		}

		// Redraw is suspended while the maximized control changes, so the switch is drawn once,
		// when redraw is turned back on.
		outerSash.setRedraw(false);

		// disable the "maximized" state when entering edit mode
		if (isEditMode = selection) {
			outerSash.setMaximizedControl(null);
		}
		else {
			outerSash.setMaximizedControl(terminalPane);
		}

		outerSash.setRedraw(true);
		outerSash.update();

		// The session peer is switched last, and the tools are then re-enabled for the new mode.
		sessionEE.setEditMode(isEditMode);
		updateToolStates();
	}

	private Image createColorSwatch(int colorIndex) {
		Display display = Display.getDefault();
		// 16x12 image with a one-pixel border drawn over 0..15 by 0..11 and a 14x10 interior
		// filled with the color.
		Image image = new Image(display, 16, 12);

		GC gc = new GC(image);
		gc.setForeground(display.getSystemColor(SWT.COLOR_WIDGET_BORDER));
		gc.drawRectangle(new Rectangle(0, 0, 15, 11));

		int rgb = PluginPreference.getInstance().screenColors[colorIndex];
		// The preference color is packed as 0xRRGGBB: for 0x336699 the components are 51, 102 and
		// 153.
		Color color = new Color(display, (rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff);

		gc.setBackground(color);
		gc.fillRectangle(1, 1, 14, 10);

		// The temporary Color and GC are released at once; the image itself is kept in colorImages
		// until dispose.
		color.dispose();
		gc.dispose();

		colorImages.add(image);
		return image;
	}

	private void applyForeground(int colorIndex) {
		// Each mark is applied one row at a time: a mark at x 5, y 2, 10 wide and 3 high gives
		// calls for rows 2, 3 and 4, each starting at column 5 and 10 cells wide.
		for (Rectangle rect : terminalComposite.getTerminal().getMarks()) {
			int y0 = rect.y;

			for (int h = rect.height; --h >= 0; ) {
				sessionEE.setForeground(rect.x, y0, rect.width, colorIndex);
				y0++;
			}
		}

		// Marks are cleared afterwards, and makeDirty only takes effect in edit mode.
		terminalComposite.getTerminal().removeMarks();
		makeDirty();
	}

	private void applyBackground(int colorIndex) {
		// Same row-by-row walk as applyForeground, setting the background color instead.
		for (Rectangle rect : terminalComposite.getTerminal().getMarks()) {
			int y0 = rect.y;

			for (int h = rect.height; --h >= 0; ) {
				sessionEE.setBackground(rect.x, y0, rect.width, colorIndex);
				y0++;
			}
		}

		terminalComposite.getTerminal().removeMarks();
		makeDirty();
	}

	private void createFieldsFromMarks() {
		ArrayList<Object> props = new ArrayList<Object>();

		// One field is created per row of each mark, so a 1-row mark and a 3-row mark together
		// give 4 fields.
		for (Rectangle rect : terminalComposite.getTerminal().getMarks()) {
			int y0 = rect.y;

			for (int h = rect.height; --h >= 0; ) {
				props.add(screenProp.createField(rect.x, y0, rect.width));
				y0++;
			}
		}

		// Fields are reordered only after all of them exist; the marks are then cleared, and the
		// new fields are selected in the tree.
		screenProp.reorder();
		terminalComposite.getTerminal().removeMarks();

		this.makeDirty();
		PropHelper.setSelection(fieldViewer, props);
	}

	/**
	 * Selects the host fields that intersect with the marked rectangles.
	 */
	private void selectFieldsInMarks() {
		// The LinkedHashSet keeps each field once even when several rows or marks hit it, in
		// first-hit order; the entries are the fields' designers.
		LinkedHashSet<Object> selectedProps = new LinkedHashSet<Object>();
		CaptureFieldProp[] captureFields = screenProp.getFields();
		int screenWidth = screenProp.getScreen().getWidth();

		for (Rectangle rect : terminalComposite.getTerminal().getMarks()) {
			for (CaptureFieldProp captureField : captureFields) {
				int p1 = captureField.getInt("x");
				int p2 = captureField.getInt("y");

				// Field and mark rows become linear cell ranges y times width plus x. With width
				// 80, a field at x 10, y 2, length 5 spans 170..174, and a mark row at x 12, y 2,
				// 3 wide spans 172..174, so they intersect. A field that wraps onto the next row
				// still matches there.
				p1 += screenWidth * p2;
				p2 = p1 + captureField.getInt("length") - 1;

				int row = rect.y;

				for (int h = rect.height; --h >= 0; row++) {
					int q1 = screenWidth * row + rect.x;
					int q2 = q1 + rect.width - 1;

					if (p2 >= q1 && p1 <= q2) {
						selectedProps.add(captureField.getDesigner());
					}
				}
			}
		}

		terminalComposite.getTerminal().removeMarks();
		PropHelper.setSelection(fieldViewer, selectedProps);
	}

	/**
	 * Printing is not performed by this editor
	 */
	@Override
	protected void performPrint() {
	}

	/**
	 * This method is invoked whenever the selection in the field viewer has changed; in response
	 * we now update the property control.
	 * 
	 * @see PropEditorPart#selectionChangedEx(SelectionChangedEvent)
	 */
	@Override
	protected void selectionChangedEx(SelectionChangedEvent event) {
		// The property editor follows the tree selection, and the designer's repainter then
		// redraws the overlay.
		propertyEditor.setViewerEditedProperties(fieldViewer);
		designer.repainter.run();
	}

	/**
	 * Updates the tool states along with the states of the part.
	 */
	@Override
	protected void updateStatesEx() {
		updateToolStates();
	}

	@Override
	public boolean doOpen(GProp<?>[] errorPropsArray) {
		// Focuses the tree and selects the given props in it.
		fieldTree.setFocus();
		PropHelper.selectPropsAndFocusTreeViewer(errorPropsArray, fieldViewer);
		return true;
	}

	@Override
	public boolean doOpen(GProp<?> refreshProp, int errorSeverity, String featureID) {
		// setFocus gives a negative result when nothing could be focused, and doOpen then reports
		// false.
		if (setFocus(screenProp, fieldViewer, null, propertyEditor, refreshProp, errorSeverity, featureID) >= 0) {
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public Rectangle getMarkingConstraints() {
		return null;
	}

	@Override
	public boolean isHotSpotEnabled() {
		return false; // hot spots are irrelevant in this class
	}

	@Override
	public boolean isCursorPresent() {
		// Outside edit mode the cursor is always present; in edit mode only when the Cursor option
		// is checked.
		return showCursor || !isEditMode;
	}

	/**
	 * Returns the terminal component associated with this editor
	 * 
	 * @return TerminalComposite
	 */
	@Override
	public TerminalComposite getTerminalComposite() {
		return this.terminalComposite;
	}

	/**
	 * Returns the field viewer
	 */
	@Override
	public TreeViewer getViewer() {
		return fieldViewer;
	}

	/**
	 * Returns the session
	 * 
	 * @see com.zaltenex.term.ITermEditor#getHostSession()
	 */
	@Override
	public HostSession getHostSession() {
		return hostSession;
	}

	@Override
	public boolean isTooltipTextShown() {
		return showTooltips;
	}

	@Override
	public void onDoubleClick(int x, int y) {}

	/**
	 * Paints the pop-up windows and the host field rectangles over the terminal.
	 */
	@Override
	public void paint(Graphics2D gc, int originX, int originY, int cellWidth, int cellHeight, int charWidth, int lineHeight,
		int columns, int rows, Rectangle clipBounds) {

		HostScreen hostScreen = hostSession.getScreen();

		if (showPopupWindows) {
			Rect currentRect = hostScreen.getCurrentPopupWindow();

			// The pop-up color comes from the preference's rectangle colors, and the true flag
			// keeps its alpha.
			gc.setColor(new java.awt.Color(PluginPreference.getInstance().rectangleColors[PluginPreference.TERM_INDEX_POPUP_WINDOW_COLOR], true));

			for (int j = hostScreen.getPopupWindowCount(); --j >= 0; ) {
				Rect rect = hostScreen.getPopupWindow(j);

				// Each window is outlined one pixel outside its cells: with origin 4, cell width
				// 8, x 10 and width 20 cells, x0 is 83 and the drawn width 161.
				int x0 = originX + rect.x * cellWidth - 1;
				int y0 = originY + rect.y * cellHeight - 1;
				int x1 = rect.cx * cellWidth + 1;
				int y1 = rect.cy * cellHeight + 1;

				gc.drawRect(x0, y0, x1, y1);

				// The current pop-up window gets a second outline one pixel farther out.
				if (rect == currentRect) {
					gc.drawRect(x0 - 1, y0 - 1, x1 + 2, y1 + 2);
				}
			}
		}

		// Field rectangles are drawn in edit mode or when the host fields option is on; selected
		// fields are highlighted only in edit mode.
		if (isEditMode || showHostFields) {
			LinkedHashSet<?> selectedProps = isEditMode ? designer.getSelectedRectProps() : null;
			GProp<?>[] props = screenProp.getProps();

			for (GProp<?> prop : props) {
				if (prop instanceof IScreenRectangle) {
					IScreenRectangle rect = (IScreenRectangle) prop;
					designer.paintFieldRect(gc, rect, selectedProps == null ? false : selectedProps.contains(rect),
						clipBounds, true, 0, 0);

					if (isEditMode) {
						// In edit mode a field whose tree severity is above zero gets an icon at
						// each of its rectangles: the error image for severity 2, the warning
						// image otherwise.
						int propSeverity = prop.getPropTreeErrorSeverity(true);

						if (propSeverity > 0) {
							java.awt.Image img = propSeverity == 2 ? PluginActivator.awtImageError : PluginActivator.awtImageWarning;

							for (Rectangle r : rect.getRectInfo().rectangles) {
								gc.drawImage(img, r.x - 2, r.y - 1, ScreenDesigner.imageObserver);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Rebuilds the host fields of the session from the capture fields and flags overlapping fields
	 */
	public void rebuildFields() {
		boolean is3270 = sessionEE.is3270();
		int width = screenProp.getScreen().getWidth();

		CaptureFieldProp[] captureFields = screenProp.getFields();
		int size = captureFields.length;

		EEField[] imageFields = new EEField[size];

		for (int i = size; --i >= 0; ) {
			// Each capture field becomes a session field, using the session's 3270 flag and the
			// screen width.
			imageFields[i] = captureFields[i].createEEField(is3270, width);
		}

		// The session receives a sorted copy, while imageFields keeps the property order so that
		// index i still matches captureFields[i].
		EEField[] sortedFields = imageFields.clone();

		Arrays.sort(sortedFields); // ascending order
		sessionEE.setRefreshedFields(sortedFields, terminalComposite.getTerminal().getAttributes());

		boolean hasOverlaps = false;

		for (int i = size; --i >= 0; ) {
			CaptureFieldProp captureField = captureFields[i];
			EEField eeField = imageFields[i];

			int count = 0;

			// search for overlaps
			for (int j = size; --j >= 0; ) {
				if (i == j) {
					continue;
				}

				EEField test = imageFields[j];

				// Fields are half-open ranges [position, position + length): [10,15) and [14,17)
				// overlap, because 10 < 17 and 14 < 15, while a field starting at 15 would not.
				if (eeField.position < test.position + test.length && test.position < eeField.position + eeField.length) {
					String msg = "Overlaps field " + (j + 1);
					// Each overlap adds an error of severity 1 whose message names the other field
					// by its 1-based index; count numbers the overlaps of this field from 0.
					captureField.addPropError(new PropErrorItem("cap.fld.overlap." + count++, msg, 1));
					hasOverlaps = true;
				}
			}

			// remove obsolete overlap errors
			PropError propError = captureField.getPropError();

			if (propError != null) {
				IPropErrorItem[] errorItems = propError.getAll();

				for (IPropErrorItem item : errorItems) {
					String id = item.getID();
					// The 16 characters "cap.fld.overlap." are cut off to read the number; items
					// numbered count or higher belong to overlaps that no longer exist and are
					// removed.
					if (id != null && id.startsWith("cap.fld.overlap.") && Integer.parseInt(id.substring(16)) >= count) {
						captureField.removePropError(id);
					}
				}
			}
		}

		// check for changes of the overlap state
		if (this.hasOverlaps != hasOverlaps) {
			this.hasOverlaps = hasOverlaps;

			if (this.hasOverlaps) {
				statusLabel.setImage(appUI.imageWarning);
				statusLabel.setText("Overlapping host fields!");
			}
			else {
				int severity = screenProp.getPropTreeErrorSeverity(true);

				if (severity > 0) {
					statusLabel.setImage(ApplicationUI.getInstance().getErrorImage(severity));
					statusLabel.setText("Field errors present");
				}
				else {
					statusLabel.setImage(null);
					statusLabel.setText(null);
				}
			}
		}
	}

	//-------------------------------------------
	// ISaveableEditor interface accessor methods
	//-------------------------------------------

	public boolean isAdditionalDataDirty() {
		return additionalDirty;
	}

	/**
	 * Saves the additional data (non-{@link GProp}) to the project model
	 * 
	 * @throws CoreException
	 *           if this method fails.
	 */
	public void saveAdditionalData(IProgressMonitor monitor) throws CoreException {
		// designer-relevant additional data does not exist
	}

	/**
	 * Saves the edited capture
	 * 
	 * @see org.eclipse.ui.part.EditorPart#doSave(IProgressMonitor)
	 */
	@Override
	public void doSave(IProgressMonitor monitor) {
		// A clean editor returns without writing anything.
		if (!isDirty()) {
			return;
		}

		try {
			// The write runs as a workspace operation with AVOID_UPDATE and no scheduling rule.
			// The session peer saves the capture, and the EE session's timestamp is then updated.
			ResourcesPlugin.getWorkspace().run(new IWorkspaceRunnable() {
				@Override
				public void run(IProgressMonitor monitor) throws CoreException {
					try {
						sessionEE.saveEditedCapture();
						terminalProps.getEESession().updateTimestamp();
					}
					catch (IOException exc) {
						// An IOException becomes a CoreException, which the outer catch shows in
						// an error dialog instead of rethrowing.
						throw new CoreException(Activator.createErrorStatus("Failed saving capture file", exc));
					}

					// The dirty flag is cleared only after both steps succeed, and the part's
					// dirty state is then rechecked.
					additionalDirty = false;
					verifyDirtyStateChanged();
				}
			}, null, IWorkspace.AVOID_UPDATE, monitor);
		}
		catch (CoreException exc) {
			ErrorDialog.openError(getShell(), "Save File", "Error saving file '" + fileResource.getFullPath() + "'.", exc.getStatus());
		}
	}

	public void makeDirty() {
		// Outside edit mode, changes do not mark the editor dirty, so session updates while only
		// viewing leave it clean.
		if (isEditMode) {
			additionalDirty = true;
			verifyDirtyStateChanged();
		}
	}

	//-------------------------------------------
	// HostSessionListener interface methods
	//-------------------------------------------

	private final HostSessionListener sessionListener = new HostSessionListener() {
		public void onConnectChange(HostSessionPeer session, boolean connected) {}
		public void onStateChange(HostSessionPeer session) {}
		// Size, screen, cursor and field changes all mark the editor dirty; the other callbacks do
		// nothing.
		public void onScreenSizeChange(HostSessionPeer session, int oldCols, int oldRows) { makeDirty(); }
		public void onScreenChange(HostSessionPeer session, int endRow, int beginRow) { makeDirty(); }
		public void onCursorPositionChange(HostSessionPeer session, int beginRow, int endRow) { makeDirty(); }
		public void onFieldChange(HostSessionPeer session) { makeDirty(); }
		public void onHostDataStreamProcessing(HostSessionPeer session, boolean start, int rate) {}
		public void onSessionFailure(HostSessionPeer session, Throwable throwable) {}
		public void soundAlarm(HostSessionPeer session) {}
	};
}
