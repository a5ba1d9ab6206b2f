/*
 * Hosts a terminal recording in an editor with two trees and a property editor on the left and a
 * live terminal on the right. proceedInit checks that the file belongs to the terminal project,
 * loads its terminal properties, creates and connects a host session, and loads the file into
 * recordingProp through EEMaster. createEditorComposite depends on all of that, because it builds
 * the trees, the actions and the terminal from those objects. Adding a screen capture or a logic
 * statement changes recordingProp and writes the file at once through saveRecording. paint draws
 * popup-window and host-field overlays onto the terminal, controlled by flags that the view-option
 * check items set.
 */
package com.zaltenex.term.recording;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.CommonViewerEx;
import com.zaltenex.editor.ContextMenuContributorAdapter;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.jface.PartAction;
import com.zaltenex.jface.ViewerToolTipSupport;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.term.ITermEditor;
import com.zaltenex.term.ITerminalStateListener;
import com.zaltenex.term.PluginActivator;
import com.zaltenex.term.PluginApplicationUI;
import com.zaltenex.term.PluginPreference;
import com.zaltenex.term.TerminalComposite;
import com.zaltenex.term.capture.SelectCaptureDialog;
import com.zaltenex.term.capture.prop.CaptureRootProp;
import com.zaltenex.term.capture.prop.CaptureScreenProp;
import com.zaltenex.term.internal.TerminalWindow;
import com.zaltenex.term.project.TerminalManager;
import com.zaltenex.term.project.TerminalModel;
import com.zaltenex.term.prop.EditorTerminalProps;
import com.zaltenex.term.recording.prop.LogicItemProp;
import com.zaltenex.term.recording.prop.RecordingProp;
import com.zaltenex.term.recording.prop.RecordingScreenProp;
import com.zaltenex.term.screen.ScreenDesigner;
import com.galvedor.Rect;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.swt.DropdownSelectionListener;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.IzMenuItem;
import com.galvedor.term.HostField;
import com.galvedor.term.HostScreen;
import com.galvedor.term.HostSession;
import com.galvedor.term.ee.EEMaster;
import com.galvedor.term.ee.HostSessionEE;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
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
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.PartInitException;

/**
 * Editor for logic incl. screen capture and editing.
 * 
 */
public class RecordingEditor extends PropEditorPart implements ITermEditor, ITerminalStateListener {

	/**
	 * Recording ID.
	 */
	public final static String ID = RecordingEditor.class.getName();

	/**
	 * Created in the constructor and bound to recordingProp in createEditorComposite. It is handed
	 * to the terminal, repainted on every selection change and disposed in dispose.
	 */
	private final ScreenDesigner screenDesigner;

	/**
	 * Peer of hostSession, cast in proceedInit. It supplies the current screen name when a capture
	 * or a logic statement is added.
	 */
	private HostSessionEE hostSessionEE;
	/**
	 * Loaded from the file by the terminal model in proceedInit. Its designer creates the host
	 * session, and its name appears in the title tooltip.
	 */
	private EditorTerminalProps terminalProps;

	// menus
	private IzMenuItem hiddenTextItem;
	/**
	 * The four check items hold the view-option state; each toggle method reads the selection of
	 * its own item.
	 */
	private IzMenuItem popupWindowsItem;
	private IzMenuItem hostFieldsItem;
	private IzMenuItem tooltipsItem;

	// actions
	private PartAction addCaptureAction; 
	/**
	 * Both actions are added to the toolbar, to the context menu of their tree and to the terminal
	 * canvas menu.
	 */
	private PartAction addLogicAction; 

	/**
	 * Top property.
	 */
	private final CaptureRootProp captureRootProp = new CaptureRootProp(Atom.SYSTEM);
	/**
	 * Recording property.
	 */
	private final RecordingProp recordingProp = new RecordingProp(Atom.SYSTEM);
	/**
	 * Gets focus in onSetFocus when no control has been focused yet.
	 */
	private Tree capturesTree;
	private Tree logicTree;
	private PropertyEditor propertyEditor;
	/**
	 * These three flags start from the plugin preferences in createEditorComposite. paint reads
	 * the popup and host-field flags, and isTooltipTextShown returns the tooltip flag.
	 */
	private boolean showPopupWindows;
	private boolean showHostFields;
	private boolean showTooltips;

	private CLabel statusLabel;
	private CommonViewerEx capturesViewer;
	private CommonViewerEx logicViewer;

	// terminal
	private TerminalComposite terminalComposite;
	/**
	 * Created and connected in proceedInit. addScreenCapture reconnects it, and paint reads its
	 * screen and fields.
	 */
	private HostSession hostSession;

	/**
	 * Capture presentation editor.
	 */
	public RecordingEditor() {
		// Created here rather than during init, so the final field is already set before
		// proceedInit or createEditorComposite run.
		super(CaptureScreenProp.class);
		screenDesigner = new ScreenDesigner(this);
	}

	/**
	 * Initialize.
	 */
	protected void proceedInit() throws PartInitException {

		// Removes the extension for the tab name, so "login.rec" becomes "login". Because the test
		// is n > 0, a name without a dot or a name starting with its only dot, such as ".rec", is
		// kept whole.
		String name = fileResource.getName();
		int n = name.lastIndexOf('.');
		if (n > 0)
			name = name.substring(0, n);

		// Registration happens before the project checks below; dispose undoes it with
		// onClosePart.
		TerminalManager.getInstance().onOpenPart(this, fileResource.getProject());

		setPartName(name);
		String path = fileResource.getFullPath().toString();
		setTitleToolTip(path);

		// Init fails with PartInitException when there is no model or when the file's project
		// differs from the model's project.
		TerminalModel model = TerminalManager.getInstance().getModel(null);
		if (model == null)
			throw new PartInitException("Terminal Project not found");

		if (!fileResource.getProject().equals(model.getProject()))
			throw new PartInitException("Terminal Recording file \"" + path + "\" is not in the Terminal Project");

		// The same message heads both the load failure and the connect failure below.
		String title = "Failed opening the Terminal Recording file \"" + path + "\".";

		try {
			terminalProps = model.loadCapture(fileResource);
		} catch (IOException ex) {
			throw new PartInitException(title, ex);
		}

		// connect host session
		try {
			// The session is created from the loaded terminal properties and connected before the
			// recording is read. Any exception on the way, including a peer that is not a
			// HostSessionEE, aborts init.
			hostSession = terminalProps.getDesigner().createHostSession();
			hostSession.connect();
			hostSessionEE = (HostSessionEE) hostSession.getPeer();
			new EEMaster(fileResource.getLocation().toOSString()).load(recordingProp);
		} catch (Exception ex) {
			throw new PartInitException(title, ex);
		}

		// attach primary property
		captureRootProp.addProp2(recordingProp);
		// recordingProp becomes the container the base part observes, after it has been attached
		// under captureRootProp.
		rootPropCnr = recordingProp;
		rootPropCnr.addPropListener(propEventListener);

		proceedInitProperty(recordingProp);

	}

	/**
	 * Focused control.
	 */
	private Control focusedControl;

	/**
	 * Focus listener. 
	 */
	private final FocusListener focusListener = new FocusListener() {

		@Override
		public void focusGained(FocusEvent evt) {
			// Keeps the last of the captures tree, logic tree or terminal canvas to gain focus, so
			// that onSetFocus can give focus back to it.
			focusedControl = (Control) evt.widget;
		}

		@Override
		public void focusLost(FocusEvent e) {
		}
	};

	/**
	 * Create editor composite.
	 */
	protected void createEditorComposite(Composite parent) {

		// The recording is bound to the screen designer before the terminal that uses the designer
		// is created further down.
		PluginActivator.startupUI();
		screenDesigner.assignProperty(recordingProp);

		// The actions must exist before the trees, toolbars and canvas menu that refer to them are
		// built.
		addCaptureAction = new PartAction(this, "Add &screen capture", "Adds a new screen capture to recording", PluginActivator.getIcon("add_capture.gif")) //
				.with(() -> addScreenCapture());
		addLogicAction = new PartAction(this, "Add &logic statement", "Adds a logic statement", PluginActivator.getIcon("add_logic.gif")) //
				.with(() -> addLogicStatement());

		parent.setLayout(new FillLayout());

		// divide into columns
		final SashForm sashColumns = new SashForm(parent, SWT.SMOOTH | SWT.HORIZONTAL);

		// A. LEFT column
		{
			// Twin-Line Style
			{
				// Two grid columns: the vertical sash that fills the space, and a vertical
				// LineWidget on its right.
				final GridLayout layout = new GridLayout(2, false);
				layout.horizontalSpacing = 0;
				layout.marginHeight = 0;
				layout.marginWidth = 0;

				Composite composite = new Composite(sashColumns, SWT.NONE);
				composite.setLayout(layout);

				// The vertical sash holds three panes in order: captures, logic and property
				// editor.
				SashForm sash = new SashForm(composite, SWT.SMOOTH | SWT.VERTICAL);
				sash.setBackground(ApplicationUI.getInstance().widgetBackground);
				sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
				new LineWidget(composite, false, SWT.NONE, SWT.DEFAULT).setLayoutData(new GridData(SWT.CENTER, SWT.FILL, false, true));

				// first ledge (captures)
				{
					// GridLayout
					final GridLayout layout2 = new GridLayout(1, false);
					layout2.verticalSpacing = 0;
					layout2.marginHeight = 0;
					layout2.marginWidth = 0;

					Composite parent2 = new Composite(sash, SWT.NONE);
					parent2.setLayout(layout2);

					// GridData
					final GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
					// Fixes the header band at cyProperty() + 6 pixels; for example, 18 gives a
					// 24-pixel header. The computeSize override below returns the same height
					// whatever the label content.
					gridData.heightHint = appUI.cyProperty() + 6;

					// GridLayout
					final GridLayout layout3 = new GridLayout(1, false);
					layout3.marginWidth = 2;
					layout3.marginHeight = 0;
					layout3.horizontalSpacing = 5;

					Composite composite2 = new CLabel(parent2, SWT.NONE) {
						@Override
						public Point computeSize(int wHint, int hHint, boolean changed) {
							Point ps = super.computeSize(wHint, hHint, changed);
							ps.y = appUI.cyProperty() + 6;
							return ps;
						}
					};
					composite2.setLayoutData(gridData);
					composite2.setLayout(layout3);

					CLabel label2 = new CLabel(composite2, SWT.NONE);
					label2.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, true, 1, 1));
					label2.setText("Captures");
					label2.setImage(PluginApplicationUI.getInstance().imageCaptures);

					appUI.applyHeaderGradient(composite2);
					appUI.applyHeaderGradient(label2);

					new LineWidget(parent2, true, SWT.NONE, SWT.DEFAULT).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

					// capture tree
					capturesViewer = new CommonViewerEx(parent2, SWT.MULTI | SWT.FULL_SELECTION);
					// The captures tree context menu gets only the add-capture action at its
					// front. appendMenuItems adds nothing, and doAddExpandCollapseAll answers
					// false.
					registerViewer(capturesViewer, SWT.NONE, new ContextMenuContributorAdapter() {

						@Override
						public void appendMenuItems(Viewer viewer, IzMenu menu, DesignerProp designerProp) {

						}

						@Override
						public void prependMenuItems(Viewer viewer, IzMenu menu, DesignerProp designerProp) {
							menu.add(addCaptureAction);
						}

						@Override
						public boolean doAddExpandCollapseAll(Viewer viewer, IzMenu menu, DesignerProp designerProp) {
							return false;
						}

					});

					capturesTree = capturesViewer.getTree();
					capturesTree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
					capturesTree.addFocusListener(focusListener);
					// The tree shows the designer of the screens container and opens fully
					// expanded.
					capturesViewer.setInput(recordingProp.getScreens().getDesigner());
					capturesViewer.expandAll();

					new LineWidget(parent2, true, SWT.NONE, SWT.DEFAULT).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				}

				// second ledge (logic)
				{

					// GridLayout
					final GridLayout layout2 = new GridLayout(1, false);
					layout2.verticalSpacing = 0;
					layout2.marginHeight = 0;
					layout2.marginWidth = 0;

					Composite parent2 = new Composite(sash, SWT.NONE);
					parent2.setLayout(layout2);
					new LineWidget(parent2, true, SWT.NONE, SWT.DEFAULT).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

					// GridData
					final GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
					// Same fixed header height as the captures header above.
					gridData.heightHint = appUI.cyProperty() + 6;

					// GridLayout
					final GridLayout layout3 = new GridLayout(1, false);
					layout3.marginWidth = 2;
					layout3.marginHeight = 0;
					layout3.horizontalSpacing = 5;

					Composite composite2 = new CLabel(parent2, SWT.NONE) {
						@Override
						public Point computeSize(int wHint, int hHint, boolean changed) {
							Point ps = super.computeSize(wHint, hHint, changed);
							ps.y = appUI.cyProperty() + 6;
							return ps;
						}
					};
					composite2.setLayoutData(gridData);
					composite2.setLayout(layout3);

					CLabel label2 = new CLabel(composite2, SWT.NONE);
					label2.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, true, 1, 1));
					label2.setText("Logic");
					label2.setImage(PluginApplicationUI.getInstance().imageLogic);

					appUI.applyHeaderGradient(composite2);
					appUI.applyHeaderGradient(label2);

					new LineWidget(parent2, true, SWT.NONE, SWT.DEFAULT).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

					// TreeColumnLayout
					final TreeColumnLayout columnLayout = new TreeColumnLayout();

					// TreeColumnLayout sizes columns only for a tree that is the sole child of its
					// composite, so the tree gets its own composite parent3.
					Composite parent3 = new Composite(parent2, SWT.NONE);

					logicViewer = new CommonViewerEx(parent3, SWT.MULTI | SWT.FULL_SELECTION);
					parent3.setLayout(columnLayout);
					parent3.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
					logicTree = logicViewer.getTree();

					TreeColumn treeColumn = new TreeColumn(logicTree, SWT.NONE);
					treeColumn.setText("Source");
					// Weights are Source 25, Key 20, X 10, Y 10, Condition 15 and Destination 25,
					// a total of 105. Each column gets its share of the width but no less than its
					// minimum; for example, Source gets 25/105 of the width and at least 80
					// pixels.
					columnLayout.setColumnData(treeColumn, new ColumnWeightData(25, 80));

					treeColumn = new TreeColumn(logicTree, SWT.NONE);
					treeColumn.setText("Key");
					columnLayout.setColumnData(treeColumn, new ColumnWeightData(20, 40));

					// The numeric X and Y columns are right-aligned.
					treeColumn = new TreeColumn(logicTree, SWT.RIGHT);
					treeColumn.setText("X");
					columnLayout.setColumnData(treeColumn, new ColumnWeightData(10, 30));

					treeColumn = new TreeColumn(logicTree, SWT.RIGHT);
					treeColumn.setText("Y");
					columnLayout.setColumnData(treeColumn, new ColumnWeightData(10, 30));

					treeColumn = new TreeColumn(logicTree, SWT.NONE);
					treeColumn.setText("Condition");
					columnLayout.setColumnData(treeColumn, new ColumnWeightData(15, 80));

					treeColumn = new TreeColumn(logicTree, SWT.NONE);
					treeColumn.setText("Destination");
					columnLayout.setColumnData(treeColumn, new ColumnWeightData(25, 80));

					// install tooltips
					ViewerToolTipSupport.enableFor(logicViewer);

					// The logic tree context menu gets only the add-logic action at its front, the
					// same way as the captures menu.
					registerViewer(logicViewer, SWT.NONE, new ContextMenuContributorAdapter() {

						@Override
						public void appendMenuItems(Viewer viewer, IzMenu menu, DesignerProp designerProp) {
						}

						@Override
						public void prependMenuItems(Viewer viewer, IzMenu menu, DesignerProp designerProp) {
							menu.add(addLogicAction);
						}

						@Override
						public boolean doAddExpandCollapseAll(Viewer viewer, IzMenu menu, DesignerProp designerProp) {
							return false;
						}
					});

					logicTree.addFocusListener(focusListener);

					logicTree.setHeaderVisible(true);
					logicTree.setLinesVisible(true);
					// The tree shows the designer of the logic container and opens fully expanded.
					logicViewer.setInput(recordingProp.getLogic().getDesigner());
					logicViewer.expandAll();

					new LineWidget(parent2, true, SWT.NONE, SWT.DEFAULT).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				}

				// A2. property editor
				{
					Composite right = new Composite(sash, SWT.NONE);
					final GridLayout rightLayout = new GridLayout(1, false);
					rightLayout.marginHeight = 0;
					rightLayout.marginWidth = 0;
					rightLayout.verticalSpacing = 0;
					right.setLayout(rightLayout);
					new LineWidget(right, true, SWT.NONE, SWT.DEFAULT).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
					{
						final Composite propComposite = new Composite(right, SWT.NONE);
						propComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
						propComposite.setLayout(new FillLayout());
						try {
							// A failure here becomes an InternalError, which stops the editor from
							// being built.
							propertyEditor = new PropertyEditor(this, propComposite, PluginActivator.setupCapture, false);
						} catch (final Exception ex) {
							ex.printStackTrace();
							throw new InternalError("Cannot create properties", ex);
						}
					}
				}

				// The three left panes start with equal heights.
				sash.setWeights(new int[] { 7, 7, 7 });
			}
		}

		// B. RIGHT COLUMN (Terminal)
		{
			// Twin-Line Style
			{
				// layout
				final GridLayout layout = new GridLayout(2, false);
				layout.horizontalSpacing = 0;
				layout.marginHeight = 0;
				layout.marginWidth = 0;

				Composite composite = new Composite(sashColumns, SWT.NONE);
				composite.setLayout(layout);
				new LineWidget(composite, false, SWT.NONE, SWT.DEFAULT).setLayoutData(new GridData(SWT.CENTER, SWT.FILL, false, true));

				// create composite
				terminalComposite = new TerminalComposite(this, composite);
				terminalComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

				terminalComposite.addListener(this);
				terminalComposite.createTerminalAndWindow(hostSession, terminalProps, screenDesigner);
				terminalComposite.createActions(getExtension());
			}
		}

		// TOOLBAR 1. VIEWS
		{
			addToolbarSeparator();

			addToolbarPushButton(addCaptureAction);
			addToolbarPushButton(addLogicAction);

			addToolbarSeparator();

			// A single drop-down tool item carries the four view-option check items.
			final ToolItem viewOptionsItem = new ToolItem(toolBar, SWT.DROP_DOWN);
			viewOptionsItem.setToolTipText("View options");
			viewOptionsItem.setImage(appUI.imageShow);
			final DropdownSelectionListener listener = new DropdownSelectionListener(viewOptionsItem, false);

			final PluginPreference pref = PluginPreference.getInstance();

			hiddenTextItem = listener.add("&Hidden text", PluginActivator.loadIcon("hidden_text.gif"), SWT.CHECK, (e) -> {
				toggleHiddenText();
			});
			hostFieldsItem = listener.add("H&ost fields", PluginApplicationUI.getInstance().imageHostField, SWT.CHECK, (e) -> {
				toggleHostFields();
			});
			popupWindowsItem = listener.add("&Pop-up windows", SWT.CHECK, (e) -> {
				togglePopupWindows();
			});
			tooltipsItem = listener.add("&Tooltips", SWT.CHECK, (e) -> {
				toggleTooltips();
			});

			// Each item takes its starting state from the preferences. The popup, host-field and
			// tooltip flags are set in the same expressions; hidden text has no field and is
			// always read from its item.
			hiddenTextItem.setSelection(pref.showHiddenTextEE);
			hostFieldsItem.setSelection(showHostFields = pref.showHostFieldsEE);
			popupWindowsItem.setSelection(showPopupWindows = pref.showPopupWindowsEE);
			tooltipsItem.setSelection(showTooltips = pref.showRectangleTooltip);

			addToolbarSeparator();
			// Passes the initial hidden-text state to the terminal window; after this,
			// toggleHiddenText reads the item each time it changes.
			terminalComposite.getTerminal().getTerminalWindow().setShowHiddenText(hiddenTextItem.getSelection());
		}

		// TOOLBAR 2. TERMINAL
		{
			addToolbar2Separator();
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

			// expand first row
			final Composite composite = toolBar.getParent();
			// The toolbar row grows to three grid columns. The status label is moved between the
			// two toolbars, and because toolBar2 no longer grabs extra space, the label takes the
			// spare width. The cast assumes that the toolbar's parent uses a GridLayout.
			final GridLayout grid = (GridLayout) (composite.getLayout());
			grid.numColumns = 3;
			statusLabel = new CLabel(composite, SWT.LEFT);
			statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			statusLabel.moveAbove(toolBar2);

			((GridData) toolBar2.getLayoutData()).grabExcessHorizontalSpace = false;
		}

		Canvas canvas = terminalComposite.getCanvas();
		// The canvas menu lists add capture, add logic, a separator and then the terminal's own
		// actions; disabled entries are left out.
		final IzMenu terminalMenu = new IzMenu(canvas).setMenu(canvas, false).omitDisabled(); //
		terminalMenu.add(addCaptureAction).add(addLogicAction).addSeparator();
		terminalMenu.addItems(terminalComposite.getActions());

		canvas.addFocusListener(focusListener);

		// The saved terminal state is restored only after the terminal composite exists.
		if (restoreMemento != null)
			restoreTerminalState(restoreMemento);

		updateToolStates();

		// Left and right columns share the width 2:5; in 1400 pixels that is 400 and 1000.
		sashColumns.setWeights(new int[] { 2, 5 });

	}

	/**
	 * Toggle hidden text.
	 */
	private void toggleHiddenText() {
		terminalComposite.getTerminal().getTerminalWindow().setShowHiddenText(hiddenTextItem.getSelection());
	}

	/**
	 * Toggle host fields.
	 */
	private void toggleHostFields() {
		// The popup and host-field flags require a repaint because paint reads them. The tooltip
		// flag does not, because it is read on demand through isTooltipTextShown.
		showHostFields = hostFieldsItem.getSelection();
		repaintTerminal();
	}

	/**
	 * Toggle popup windows.
	 */
	private void togglePopupWindows() {
		showPopupWindows = popupWindowsItem.getSelection();
		repaintTerminal();
	}

	/**
	 * Toggle tooltips.
	 */
	private void toggleTooltips() {
		showTooltips = tooltipsItem.getSelection();
	}

	/**
	 * Repaint terminal.
	 */
	private void repaintTerminal() {
		terminalComposite.getTerminal().getTerminalWindow().repaint();
	}

	/**
	 * Restore terminal state.
	 * 
	 * @param memento
	 *            memento
	 */
	private void restoreTerminalState(IMemento memento) {
		terminalComposite.restoreState(memento);
	}

	/**
	 * Stores the terminal state in the same memento that restoreTerminalState later reads.
	 */
	protected void saveStateImpl(IMemento memento) {
		terminalComposite.saveState(memento);
	}

	/*
	 *  
	 * @see org.eclipse.ui.IWorkbenchPart#dispose()
	 */
	public void dispose() {

		// Teardown order: base part, manager registration, terminal composite, terminal
		// properties, and then the screen designer.
		super.dispose();

		TerminalManager.getInstance().onClosePart(this);

		if (terminalComposite != null)
			terminalComposite.dispose();

		terminalProps.dispose();

		if (screenDesigner != null)
			screenDesigner.dispose();
	}

	/**
	 * Gives focus back to the last focused control, falls back to the captures tree, and then
	 * refreshes states.
	 */
	public void onSetFocus() {

		// restore focus 
		if (focusedControl != null)
			focusedControl.setFocus();
		else if (capturesTree != null)
			capturesTree.setFocus();

		updateStates();
	}

	/**
	 * Update tool states.
	 */
	public void updateToolStates() {
	}

	/**
	 * Callbacks can arrive after the part is closed, so they are ignored once the part is
	 * disposed. Otherwise the tooltip shows the terminal name together with text from its
	 * designer, and the action bars are refreshed.
	 */
	public void onTerminalStateUpdate(HostSession session, TerminalWindow terminalWindow) {

		// already disposed
		if (isDisposed())
			return;

		// refresh status
		refreshTerminalState();

		updateToolStates();

		if (terminalProps != null)
			setTitleToolTip("Terminal '" + terminalProps.getPropName() + "' - " + terminalProps.getDesigner().getCNText(1, 0));

		// update toolbar button states
		getEditorSite().getActionBars().updateActionBars();
	}

	/**
	 * Field changes require a repaint because the host-field overlay in paint is drawn from the
	 * current fields.
	 */
	public void onTerminalFieldChanged(HostSession session, TerminalWindow terminalWindow) {
		repaintTerminal();
	}

	/**
	 * Refresh terminal state.
	 */
	private void refreshTerminalState() {
	}

	// EDIT ACTIONS 

	private void addScreenCapture() {
		// A null result, for example when the dialog is cancelled, leaves the recording unchanged.
		IFile capture = SelectCaptureDialog.getCaptureFileName(getShell(), false);
		if (capture == null)
			return;
		// The atom comes from createUniqueAtom applied to the file's base name; for example,
		// "/proj/caps/login.cap" gives "login". The screen stores the capture's file-system path
		// under "file".
		RecordingScreenProp screen = new RecordingScreenProp(recordingProp.getScreens().createUniqueAtom(capture.getFullPath().removeFileExtension().lastSegment()));
		screen.setString("file", capture.getLocation().toOSString());
		recordingProp.getScreens().addProp2(screen);
		// Every added capture is written to disk at once.
		saveRecording();
		// a recording that was empty when opened shows its first screen now
		if (hostSessionEE.getCurrentScreenName() == null) {
			hostSession.disconnect();
			hostSession.connect();
		}
	}

	private void addLogicStatement() {
		LogicItemProp item = new LogicItemProp(recordingProp.getLogic().createUniqueAtom(""));
		// The statement's source is the current screen name, its key is "Enter", and its x and y
		// are the current cursor position. The condition and destination columns are not set here.
		item.setString("src", hostSessionEE.getCurrentScreenName());
		item.setString("key", "Enter");
		item.setInt("x", hostSession.getCursor().x);
		item.setInt("y", hostSession.getCursor().y);
		recordingProp.getLogic().addProp2(item);
		saveRecording();
	}

	/**
	 * Writes recordingProp to the file's path on disk and refreshes only that resource
	 * (DEPTH_ZERO), so that the workspace sees the new contents. Any IOException or CoreException
	 * opens an error dialog, and the in-memory changes stay in place.
	 */
	private void saveRecording() {
		try {
			EEMaster.save(recordingProp, fileResource.getLocation().toOSString());
			fileResource.refreshLocal(IResource.DEPTH_ZERO, null);
			super.doSave(null); // clears the dirty state (the base writes nothing: the editor loaded the file itself)
		} catch (IOException | CoreException ex) {
			Activator.openError(getShell(), "Save File", "Error saving file '" + fileResource.getFullPath() + "'.", ex);
		}
	}

	protected void performPrint() {
		// TODO implement
	}

	// PROPERTY EDITOR

	protected void selectionChangedEx(SelectionChangedEvent event) {

		// The property editor always shows the logic viewer's selection; after that, the screen
		// designer repaints the terminal view.
		propertyEditor.setViewerEditedProperties(logicViewer);

		// repaint screen designer
		screenDesigner.repainter.run();
	}

	/**
	 * Update states.
	 */
	protected void updateStatesEx() {
		updateToolStates();
	}

	/**
	 * Focuses the logic tree first, then selects the given props in it and reports them as opened.
	 */
	public boolean doOpen(GProp<?>[] props) {

		// focus logic tree
		logicTree.setFocus();

		PropHelper.selectPropsAndFocusTreeViewer(props, logicViewer);

		return true;
	}

	/**
	 * Opens the property only when setFocus returns zero or more; a negative result returns false.
	 */
	public boolean doOpen(GProp<?> prop, int attrId, String name) {

		if (setFocus(recordingProp, logicViewer, null, propertyEditor, prop, attrId, name) >= 0)
			return true;

		return false;
	}

	/**
	 * Fixed answers for the terminal: no marking constraints, no hot spots, and a visible cursor.
	 */
	public Rectangle getMarkingConstraints() {
		return null;
	}

	public boolean isHotSpotEnabled() {
		return false;
	}

	public boolean isCursorPresent() {
		return true;
	}

	public TerminalComposite getTerminalComposite() {
		return terminalComposite;
	}

	public TreeViewer getViewer() {
		return logicViewer;
	}

	public HostSession getHostSession() {
		return hostSession;
	}

	public boolean isTooltipTextShown() {
		return showTooltips;
	}

	public void onDoubleClick(int x, int y) {

	}

	/**
	 * Draws overlays in pixels. cx and cy are the origin and dx and dy the size of a cell. A popup
	 * at column 5, with cx = 10 and dx = 8, gets its border at x = 10 + 40 − 1 = 49, with width
	 * rc.cx·dx + 1.
	 */
	public void paint(final Graphics2D g2d, final int cx, final int cy, final int dx, final int dy, final int charWidth, final int lineHeight, final int columns, final int rows, final Rectangle clip) {

		final HostScreen screen = hostSession.getScreen();

		// paint popup window rectangles
		if (showPopupWindows) {

			final Rect rcCurrentPopup = screen.getCurrentPopupWindow();

			// draw history popups
			g2d.setColor(new Color(PluginPreference.getInstance().rectangleColors[PluginPreference.TERM_INDEX_POPUP_WINDOW_COLOR], true));
			// Indices are walked from last to first; a count of zero draws nothing. The current
			// popup, matched by identity, gets a second border one pixel further out.
			int nPopups = screen.getPopupWindowCount();
			while (--nPopups >= 0) {

				final Rect rcPopup = screen.getPopupWindow(nPopups);

				int x = cx + rcPopup.x * dx - 1;
				int y = cy + rcPopup.y * dy - 1;
				int cx2 = rcPopup.cx * dx + 1;
				int cy2 = rcPopup.cy * dy + 1;

				// draw border
				g2d.drawRect(x, y, cx2, cy2);

				// highlight current popup window
				if (rcPopup == rcCurrentPopup)
					g2d.drawRect(x - 1, y - 1, cx2 + 2, cy2 + 2);
			}
		}

		// paint host field underlines
		if (showHostFields && hostSession.isFieldFormatted()) {

			g2d.setColor(new Color(PluginPreference.getInstance().rectangleColors[PluginPreference.TERM_INDEX_HOST_FIELD_DOTS_COLOR], true));

			// The end ticks are at most 4 pixels high and half a cell for small cells: dy = 16
			// gives 4, and dy = 6 gives 3.
			final int bracket = Math.min(4, dy / 2);
			final HostField[] fields = hostSession.getScreen().getFields().getAll();

			for (HostField field : fields) {

				int x = field.x;
				int y = field.y;
				int n = field.length;

				boolean first = true;
				boolean last = false;

				// paint field lines
				while (n > 0) {

					// A field that runs past the last column is split into one segment per row.
					// With 80 columns, x = 75 and length 10, the first pass draws 5 cells and the
					// next row draws the remaining 5 as the last segment.
					int n2;

					// wrapped field?
					if (n + x > columns) {
						n2 = columns - x;
					} else {
						n2 = n;
						last = true;
					}

					// The underline is inset 1 pixel on the left and ends 3 pixels short on the
					// right. It sits lineHeight − 2 below the row top, and the ticks rise bracket
					// pixels above it.
					int x1 = cx + (x * dx) + 1;
					int x2 = x1 + (n2 * dx) - 3;
					int y1 = cy + (y * dy) + lineHeight - 2;
					int y2 = y1 - bracket;

					// paint line if clip rectangle intersects
					if (clip.intersects(x1, y2, x2 - x1 + 1, bracket + 1)) {

						if (first) {
							ScreenDesigner.drawLine(g2d, x1, y2, x1, y1 - 1, 1, 0);
						}

						// bottom line
						ScreenDesigner.drawLine(g2d, x1, y1, x2, y1, 1, 0);

						// last line?
						if (last) {
							// The right tick closes the field on its last segment, and then the
							// loop stops.
							ScreenDesigner.drawLine(g2d, x2, y2, x2, y1 - 1, 1, 0);
							break;
						}

					} else if (last) {
						break;
					}

					n -= n2;

					// Continuation starts at column 0 of the next row; the modulo wraps from the
					// last row back to row 0.
					x = 0;
					y = (y + 1) % rows;
				}
			}
		}
	}

	/*
	 *  
	 * @see org.eclipse.ui.part.EditorPart#doSave(org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void doSave(final IProgressMonitor monitor) {

		// Does nothing unless the editor is dirty. Otherwise saveRecording runs inside a workspace
		// runnable with AVOID_UPDATE. Failures in saveRecording open their own dialog; only a
		// CoreException from running the runnable reaches the ErrorDialog below.
		if (isDirty() == false)
			return;

		try {
			ResourcesPlugin.getWorkspace().run(new IWorkspaceRunnable() {
				public void run(final IProgressMonitor monitor) throws CoreException {
					saveRecording();
				}
			}, null, IWorkspace.AVOID_UPDATE, monitor);
		} catch (final CoreException ex) {

			ErrorDialog.openError(getShell(), "Save File", "Error saving file '" + fileResource.getFullPath() + "'.", ex.getStatus());

		}
	}
}
