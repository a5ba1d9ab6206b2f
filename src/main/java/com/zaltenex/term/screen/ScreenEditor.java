/*
 * Implements the editor for one terminal screen definition: on the left, a filtered tree of the
 * screen's identifications, fields and actions above a property editor; on the right, a live
 * terminal. Users mark cells on the terminal and turn the marks into identification rectangles,
 * fields, continued fields, groups and actions. createEditorComposite builds the UI, picks a
 * terminal session (the one saved on the file, else the first matching capture, else a blank EE
 * session) and starts its host session. Terminal callbacks and tree selection changes lead to
 * updateToolStates, which enables each complex action by calling its method with execute false.
 * The same methods apply real edits through PropHelper, grouped by UndoTransaction. xPopupOffset
 * and yPopupOffset convert between absolute terminal cells and the screen-relative coordinates
 * stored in the props.
 */
package com.zaltenex.term.screen;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.ImageRegistry;
import com.zaltenex.editor.ContextMenuContributorAdapter;
import com.zaltenex.editor.FilteredCommonViewer;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.UndoTransaction;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.jface.PartAction;
import com.zaltenex.jface.ViewerToolTipSupport;
import com.zaltenex.navigator.ViewerComparator;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.swt.IzFilter;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.term.ITermEditor;
import com.zaltenex.term.ITerminalStateListener;
import com.zaltenex.term.PluginActivator;
import com.zaltenex.term.PluginApplicationUI;
import com.zaltenex.term.PluginPreference;
import com.zaltenex.term.TerminalComposite;
import com.zaltenex.term.capture.SelectCaptureDialog;
import com.zaltenex.term.internal.TerminalWindow;
import com.zaltenex.term.project.EESession;
import com.zaltenex.term.project.TerminalManager;
import com.zaltenex.term.project.TerminalModel;
import com.zaltenex.term.prop.EditorScreenActionGroupProp;
import com.zaltenex.term.prop.EditorScreenActionProp;
import com.zaltenex.term.prop.EditorScreenActionsProp;
import com.zaltenex.term.prop.EditorScreenFieldGroupProp;
import com.zaltenex.term.prop.EditorScreenFieldProp;
import com.zaltenex.term.prop.EditorScreenFieldsProp;
import com.zaltenex.term.prop.EditorScreenIdentificationProp;
import com.zaltenex.term.prop.EditorScreenProp;
import com.zaltenex.term.prop.EditorTerminalProps;
import com.zaltenex.term.prop.IScreenRectangle;
import com.zaltenex.vs.CreateVSFieldAction;
import com.zaltenex.vs.ICreateVSField;
import com.zaltenex.vs.VSConnection;
import com.galvedor.ILog;
import com.galvedor.Rect;
import com.galvedor.Utilities;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.StringProp;
import com.galvedor.prop.vs.VSFieldReference;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.swt.DropdownSelectionListener;
import com.galvedor.swt.IDropdownMenuInitializer;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.IzMenuItem;
import com.galvedor.swt.IzSubMenu;
import com.galvedor.term.HostField;
import com.galvedor.term.HostScreen;
import com.galvedor.term.HostSession;
import com.galvedor.term.prop.ScreenFieldsProp;
import com.galvedor.term.prop.ScreenIdentificationsProp;
import com.galvedor.term.prop.TerminalProps;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.PartInitException;

public class ScreenEditor
extends PropEditorPart
implements ITermEditor, ITerminalStateListener {
	
	/**
	 * The editor part id.
	 */
	public static final String ID = ScreenEditor.class.getName();
	
	/**
	 * Session name resource qualifier.
	 */
	public static final QualifiedName sessionNameQualifier = new QualifiedName("com.zaltenex.term.session","com.zaltenex.term.session");
	
	/**
	 * True when the terminal has marked areas.
	 */
	static boolean marked;
	
	private SashForm sashForm;
	private SashForm treeSash;
	/**
	 * The tree of the screen's props. Its selection is what nearly every action checks and acts
	 * on.
	 */
	FilteredCommonViewer viewer;
	private Tree tree;
	private IzFilter filter;
	private Composite propertyComposite;	
	private PropertyEditor propertyEditor;
	/**
	 * The screen being edited, set in initEditor. Its width and height are the host screen size
	 * used by snapping, wrapping, identification bounds and paint validation.
	 */
	EditorScreenProp screenProp;
	private TerminalComposite terminalComposite;
	/**
	 * The terminal session whose screen is shown. switchSession and openCapture replace it only
	 * after the new host session has connected.
	 */
	EditorTerminalProps terminalProps;
	/**
	 * Final, so it is built in the constructor. It receives screenProp in createEditorComposite
	 * and supplies marks, selected rectangles, wrap state and rectangle painting.
	 */
	private final ScreenDesigner designer;
	private PartAction popupAction;
	private PartAction identificationAction;
	private PartAction exactIdentificationAction;
	private PartAction fieldAction;
	private PartAction continuedFieldAction;
	private PartAction fieldGroupAction;
	private PartAction actionAction;
	private PartAction actionGroupAction;
	private PartAction snapHorizontalAction;
	private PartAction snapVerticalAction;
	private PartAction snapBothAction;
	private PartAction wrapAction;
	private PartAction updateIdentificationAction;	
	private PartAction autoUpdateAction;				
	private PartAction autoCreateVSAction;	
	private CreateVSFieldAction createVSFieldAction;
	/**
	 * Check items of the toolbar dropdowns. Each toggle method reads its item's selection and
	 * treats it as the new state.
	 */
	private IzMenuItem popupWindowsItem;
	private IzMenuItem hostFieldsItem;
	private IzMenuItem hiddenTextItem;
	private IzMenuItem tooltipsItem;
	private IzMenuItem activeAreaItem;
	private IzMenuItem identificationsItem;
	private IzMenuItem fieldsItem;
	private IzMenuItem cursorItem;
	private IzMenuItem moveWrapItem;
	private IzMenuItem sizeWrapItem;
	private IzSubMenu snapSubMenu;	
	/**
	 * Copies of the View options check items, taken from PluginPreference when the toolbar is
	 * built and kept in step by the toggle methods. paint and the
	 * isTooltipTextShown/isCursorPresent queries read them.
	 */
	boolean showPopupWindows;
	boolean showHostFields;
	boolean showTooltips;
	boolean showActiveArea;
	boolean showIdentifications;
	boolean showFields;
	boolean showCursor;
	
	
	private ToolItem wrapToolItem;
	private ToolItem wizardToolItem;
	/**
	 * Mirror the "Moving enables wrap" and "Sizing enables wrap" check items and their
	 * preferences.
	 */
	boolean moveWrap;
	boolean sizeWrap;

	/**
	 * The host session of the current terminal session. It stays null until createEditorComposite
	 * creates it, and is replaced when the session changes.
	 */
	public HostSession hostSession;
	/**
	 * Absolute column and row of the pop-up window this screen is bound to, 0 until a window is
	 * chosen or synced. Stored rectangles are relative to it: a mark at absolute column 15 with
	 * xPopupOffset 10 is stored as x 5.
	 */
	public int xPopupOffset;
	public int yPopupOffset;
	
	/**
	 * Adapter given to CreateVSFieldAction. It supplies the screen fields' VirtualSpace, lists the
	 * selected fields that can be connected, and writes the connections.
	 */
	private final ICreateVSField vsFieldCreator = new ICreateVSField() {
		public VirtualSpace getVirtualSpace() {
			ScreenFieldsProp p = screenProp.getFields();
			// Yields null when the screen has no fields container.
			return (p != null) ? p.getVirtualSpace() : null;
		}
		
		// Builds connections only when the screen has a VirtualSpace connection; otherwise the
		// array is empty. Each selected field without its own connection becomes a VSConnection to
		// the fields' VirtualSpace reference prop name.
		public VSConnection[] getConnections() {
			ScreenFieldsProp fields = screenProp.getFields();
			String vsPropName = fields.getVSReference(fields.getPropAtom()).getVirtualSpace().getReferencePropName();
			ArrayList<VSConnection> list = new ArrayList<VSConnection>();
			if (screenProp.hasVirtualSpaceConnection()) {
				for (GProp p : Activator.getSelectedGProps(viewer.getSelection())) {
					if (p instanceof EditorScreenFieldProp) {
						EditorScreenFieldProp screenField = (EditorScreenFieldProp)p;
						PropCnr parent = p.getParent();
						// A continued field is a child of its field, so the connection is made on
						// the owning field instead.
						if (parent instanceof EditorScreenFieldProp)
							screenField = (EditorScreenFieldProp)parent;

						if (!screenField.hasRelateVirtualSpaceConnection())
							list.add(new VSConnection(fields,screenField,vsPropName));
					}
				}
			}
			return list.toArray(new VSConnection[list.size()]);
		}
		
		// Each connection is a separate PropHelper.setValue edit of a VSFieldReference under the
		// atom "vs", named after the connection. The first PropException ends the loop and is
		// thrown to the caller.
		public void createConnections(Shell shell, VSConnection[] connections, IPropUndoRedo undoCreator) throws PropException {
			for (VSConnection connection: connections) {
				VSFieldReference ref = new VSFieldReference(Atom.get("vs"), connection.getName());
				PropHelper.setValue("Connect to VirtualSpace Field", connection.property, ref, ScreenEditor.this);
			}
		}
	};
	
	/**
	 * Rebuilds the session list when the change-session dropdown is initialized. It lists the
	 * names of every EditorTerminalProps in the plugin's sessions container, sorted with
	 * Utilities.COLLATOR after a separator. When there are none, neither the separator nor any
	 * entry is added.
	 */
	private final IDropdownMenuInitializer sessionMenuInitializer = new IDropdownMenuInitializer() {
		public void onInitialize(DropdownSelectionListener dropdownMenu) {
			ArrayList<String> sessionNames = new ArrayList<String>();
			for (GProp p : PluginActivator.getInstance().getSessionsContainer().getProps()) {
				if (p instanceof EditorTerminalProps)
					sessionNames.add(p.getPropName());
			}
			if (!sessionNames.isEmpty()) {
				dropdownMenu.addSeparator();
				Collections.sort(sessionNames,Utilities.COLLATOR);
				for (String n : sessionNames)
					dropdownMenu.add(n, sessionSelectListener);
			}
		}
	};
	
	private final Listener sessionSelectListener = new Listener() {
		public void handleEvent(Event event) {
			String name = IzMenuItem.fromEvent(event).getText();
			// Looks the session up again by the item text, so a name removed since the menu was
			// built is ignored.
			EditorTerminalProps props = PluginActivator.getInstance().getSessionsContainer().getProp(name,EditorTerminalProps.class);
			if (props != null)
				switchSession(props);
		}
	};
	
	/**
	 * Lists captures that match the screen. Short names are used unless two captures share one;
	 * then every capture with that short name is listed by its long name. With three captures all
	 * named "x", the first adds "x"; the second removes "x" and adds both long names; the third
	 * only adds its own long name.
	 */
	private final IDropdownMenuInitializer captureMenuInitializer = new IDropdownMenuInitializer() {
		public void onInitialize(DropdownSelectionListener dropdownMenu) {
			TerminalModel tm = TerminalManager.getInstance().getModel(getShell());
			if (tm != null) {
				HashMap<String,EESession> hash = new HashMap<String,EESession>();
				ArrayList<String> names = new ArrayList<String>();
				for (EESession s : tm.getMatchingCaptures(screenProp)) {
					String shortName = s.getShortName();
					EESession other = hash.get(shortName);
					if (other == null) {
						names.add(shortName);
						hash.put(shortName,s);
					}
					else {
						if (names.remove(shortName))
							names.add(other.getLongName());
						names.add(s.getLongName());
					}
				}
				// With no matching capture, a single disabled placeholder is shown. With no
				// terminal model, nothing is added.
				if (names.isEmpty()) {
					dropdownMenu.add("(No matching capture)",null).setEnabled(false);
					return;
				}
				Collections.sort(names,Utilities.COLLATOR);
				for (String s : names)
					dropdownMenu.add(s, captureSelectListener);
			}
		}
	};
	
	/**
	 * Maps the chosen text back to a capture. Text containing " (" and ending in ")" is compared
	 * with long names, any other text with short names. The first capture that matches becomes the
	 * session.
	 */
	private final Listener captureSelectListener = new Listener() {
		public void handleEvent(Event event) {
			TerminalModel tm = TerminalManager.getInstance().getModel(getShell());
			if (tm != null) {
				String name = IzMenuItem.fromEvent(event).getText();
				boolean isLong = name.contains(" (") && name.endsWith(")");
				EESession[] sessions = tm.getMatchingCaptures(screenProp);
				for (EESession s : sessions) {
					if (isLong && s.getLongName().equals(name) || !isLong && s.getShortName().equals(name)) {
						switchSession(s.getTerminalProperties());
						break;
					}
				}
			}
		}
	};
	
	/**
	 * Selection size recorded while the snap submenu is visible. updateToolStates changes it only
	 * when the count crosses between one and more than one.
	 */
	private int snapCount;

	/**
	 * Creates the editor and its screen designer.
	 */
	public ScreenEditor() {
		// Passes the prop class this editor opens. designer is final, so it is created here.
		super(EditorScreenProp.class);
		this.designer = new ScreenDesigner(this);
	}
	
	protected void initEditor(PropCnr prop) throws PartInitException {
		// Opening fails with PartInitException when the shell has no terminal model.
		TerminalModel tm = TerminalManager.getInstance().getModel(getShell());
		if (tm == null)
			throw new PartInitException("Terminal project not created or open");
		screenProp = (EditorScreenProp)prop;
	}

	/**
	 * Terminal focus processing is turned off while the editor is active and back on when it is
	 * deactivated. The NullPointerException catch covers the case where no terminal or window was
	 * created.
	 */
	@Override protected void onEditorActivated(boolean activated) {
		try {
			TerminalWindow window = terminalComposite.getTerminal().getTerminalWindow();
			window.setFocusProcessing(!activated);
		}
		catch (NullPointerException e) {
		}
	}
	
	@Override protected boolean usePasteBeforeAfter() {
		return true;
	}
	
	public boolean isTooltipTextShown() {
		return showTooltips;
	}
	
	/**
	 * Hot spots are never enabled in this editor.
	 */
	public boolean isHotSpotEnabled() {
		return false;
	}
	
	public boolean isCursorPresent() {
		return showCursor;
	}
	
	public TreeViewer getViewer() {
		return viewer;
	}
	
	/**
	 * Get host session. Returns null when one could not be started.
	 */
	public HostSession getHostSession() {
		return this.hostSession;
	}
	
	/**
	 * Saves the tree state to the file resource, but only when both the resource and the viewer
	 * exist.
	 */
	public void onClose() {
		if (fileResource != null && viewer != null)
			PropHelper.saveViewer(fileResource,viewer);
	}	
	
	@Override public void dispose() {
		// The terminal and designer are disposed before the base part.
		if (terminalComposite != null)
			terminalComposite.dispose();
		if (designer != null)
			designer.dispose();
		super.dispose();
	}

	private void createActions() {
		// Each PartAction runs its Runnable when triggered. createActions must run before
		// createToolbar and the menus, which add these fields.
		this.popupAction = new PartAction(this,"&Select pop-up window...","Selects the pop-up window for the pop-up screen", PluginActivator.getIcon("popup_windows.gif")).with(new Runnable() { public void run() {
			selectPopupWindow(true);
		}});
		
		this.exactIdentificationAction = new PartAction(this,"&Exact identification rectangle","New identification rectangle with exact rectangle contents",PluginActivator.getIcon("new_exact_rectangle.png")).with(new Runnable() { public void run() {
			addExactIdentification();
		}});
		
		this.identificationAction = new PartAction(this,"&Identification rectangle...","New identification rectangle of a selected rectangle content type",PluginActivator.getIcon("new_identification.png")).with(new Runnable() { public void run() {
			addIdentification();
		}});		
		
		this.fieldAction = new PartAction(this,"&Field","New field",PluginActivator.getIcon("new_field.gif")).with(new Runnable() { public void run() {
			addFields();
		}});

		this.continuedFieldAction = new PartAction(this,"&Continued field","New continued field",PluginActivator.getIcon("new_continued_field.gif")).with(new Runnable() { public void run() {
			addContinuedField();
		}});

		this.fieldGroupAction = new PartAction(this,"Field &group","New field group",PluginActivator.getIcon("new_field_group.gif")).with(new Runnable() { public void run() {
			addFieldGroup();
		}});
		
		this.actionAction = new PartAction(this,"&Action","New action",ImageRegistry.getInstance().get("new_action.gif")).with(new Runnable() { public void run() {
			addAction();
		}});
		
		this.actionGroupAction = new PartAction(this,"Action g&roup","New action group",PluginActivator.getIcon("new_action_group.gif")).with(new Runnable() { public void run() {
			addActionGroup();
		}});
		
		this.snapHorizontalAction = new PartAction(this,"Snap &horizontally","Snap field horizonally",PluginActivator.getIcon("snap_horz.gif")).with(new Runnable() { public void run() {
			// With undoable true, a failed edit is logged and rolled back inside snapHorizontally
			// instead of being rethrown.
			try {
				snapHorizontally(true,true);
			}
			catch (PropException e) {
			}
		}});
		
		this.snapVerticalAction = new PartAction(this,"Snap &vertically","Snap field vertically",PluginActivator.getIcon("snap_vert.gif")).with(new Runnable() { public void run() {
			try {
				snapVertically(true,true);
			}
			catch (PropException e) {
			}
		}});
		
		this.snapBothAction = new PartAction(this,"&Snap horizontally and vertically","Snap field horizontally and vertically",PluginActivator.getIcon("snap_both.gif")).with(new Runnable() { public void run() {
			snapBoth();
		}});
		
		this.wrapAction = new PartAction(this,"Toggle screen &wrap","Toggles rectangle screen wrapping",PluginActivator.getIcon("wrap.gif")).with(new Runnable() { public void run() {
			toggleWrap(true);
		}});
		
		this.updateIdentificationAction = new PartAction(this,"&Update rectangle identification match string","Updates the identification rectangle match screen from the host screen contents",PluginActivator.getIcon("update_rectangle.png")).with(new Runnable() { public void run() {
			updateIdentifications(true);
		}});
		
		// A check-box action whose state starts from PluginPreference and is written back to the
		// preference each time it is toggled.
		autoUpdateAction = new PartAction(this,"Automatically update identification rectangle contents when sizing or moving","Automatically updates the identification rectangle when sizing or moving with current host screen contents",null,IAction.AS_CHECK_BOX).with(new Runnable() { public void run() {
			savePreferenceUpdateRect();
		}});	
		
		autoUpdateAction.setChecked(PluginPreference.doUpdateRectangle());
		
		autoCreateVSAction = new PartAction(this,"Automatically create VirtualSpace Fields","Automatically created new VirtualSpace Fields for new fields",null,IAction.AS_CHECK_BOX).with(new Runnable() { public void run() {
			savePreferenceAutoCreate();
		}});
		
		autoCreateVSAction.setChecked(PluginPreference.doAutoCreateVSFields());
		
		// Uses the plugin preference store with the key "autoNameVSField". updateToolStates sets
		// its enablement through update.
		createVSFieldAction = new CreateVSFieldAction(PluginActivator.getInstance().getPreferenceStore(),"autoNameVSField","Screen Field Name",PluginApplicationUI.getInstance().imageField,vsFieldCreator,this);
	}
	
	/**
	 * Builds the dropdown tool items in toolbar order. The check items take their initial state
	 * from PluginPreference and copy it into the show and wrap fields, so painting matches the
	 * menus from the start.
	 */
	private void createToolbar(PluginApplicationUI ui) {
		PluginPreference pref = PluginPreference.getInstance();
		
		DropdownSelectionListener dsl;
		
		addToolbarSeparator();
		
		{
			ToolItem create = new ToolItem(this.toolBar,SWT.DROP_DOWN);
			create.setToolTipText("Create a new field or identification rectangle");
			create.setImage(appUI.imageAdd);
			
			dsl = new DropdownSelectionListener(create,false);		
			dsl.add(this.exactIdentificationAction);
			dsl.add(this.identificationAction);
			dsl.addSeparator();
			dsl.add(this.fieldAction);
			dsl.add(this.continuedFieldAction);
			dsl.addSeparator();
			dsl.add(this.fieldGroupAction);
			dsl.addSeparator();
			dsl.add(this.actionAction);
			dsl.add(this.actionGroupAction);
			// The pop-up action is supplied through an initializer with position -1 rather than as
			// a fixed entry.
			dsl.addInitializer(new IDropdownMenuInitializer() {
				public void onInitialize(DropdownSelectionListener listener) {
					IzMenu menu = listener.getMenu();
					menu.add(popupAction);
				}
			},-1);
		}
		
		addToolbarSeparator();
		
		{
			ToolItem identification = new ToolItem(this.toolBar,SWT.DROP_DOWN);
			identification.setToolTipText("Screen identification");
			identification.setImage(ui.imageIdentification);
			
			dsl = new DropdownSelectionListener(identification,false);		
			dsl.add(this.updateIdentificationAction);
			dsl.addSeparator();
			dsl.add(this.autoUpdateAction);		
		}
		
		addToolbarSeparator();
		
		{
			ToolItem field = new ToolItem(this.toolBar,SWT.DROP_DOWN);
			field.setToolTipText("Field");
			field.setImage(ui.imageField);
			
			dsl = new DropdownSelectionListener(field,false);		
			dsl.add(this.snapHorizontalAction);
			dsl.add(this.snapVerticalAction);
			dsl.addSeparator();
			dsl.add(this.snapBothAction);		
		}
		
		addToolbarSeparator();
		
		{
			ToolItem vs = new ToolItem(this.toolBar,SWT.DROP_DOWN);
			vs.setToolTipText("VirtualSpace connection");
			vs.setImage(appUI.imageVirtualSpace);
			
			dsl = new DropdownSelectionListener(vs,false);		
			dsl.add(this.createVSFieldAction);
			dsl.addSeparator();
			dsl.add(this.autoCreateVSAction);
		}
		
		addToolbarSeparator();
		
		{
			this.wrapToolItem = new ToolItem(this.toolBar,SWT.DROP_DOWN);
			this.wrapToolItem.setToolTipText("Wrap field or identification rectangles for full screens");
			this.wrapToolItem.setImage(PluginActivator.loadIcon("wrap.gif"));
			
			dsl = new DropdownSelectionListener(this.wrapToolItem,false);		
			dsl.add(this.wrapAction);
			dsl.addSeparator();
			this.moveWrapItem = dsl.add("&Moving enables wrap",PluginActivator.loadIcon("wrap_move.gif"),SWT.CHECK,new Listener() { public void handleEvent(Event ev) {				
				toggleMoveWrap();
			}});
			this.sizeWrapItem = dsl.add("&Sizing enables wrap",PluginActivator.loadIcon("wrap_size.gif"),SWT.CHECK,new Listener() { public void handleEvent(Event ev) {
				toggleSizeWrap();
			}});
			
			// The assignment inside setSelection keeps the field and the check item in step.
			this.moveWrapItem.setSelection(this.moveWrap = pref.doMoveWrap);
			this.sizeWrapItem.setSelection(this.sizeWrap = pref.doSizeWrap);
		}
		
		addToolbarSeparator();
		
		{
			this.wizardToolItem = new ToolItem(this.toolBar,SWT.DROP_DOWN);
			this.wizardToolItem.setToolTipText("Wizards for common functions");
			this.wizardToolItem.setImage(appUI.imageWizard);						
			
			dsl = new DropdownSelectionListener(this.wizardToolItem,false);
			dsl.addInitializer(new IDropdownMenuInitializer() {
				public void onInitialize(DropdownSelectionListener dropdownMenu) {
					// A disabled placeholder is the wizard dropdown's only entry.
					dropdownMenu.add("(No wizards available)",new Listener() { public void handleEvent(Event event) {
					}}).setEnabled(false);
				}
			},0);
		}
	
		addToolbarSeparator();
		
		{
			ToolItem capture = new ToolItem(this.toolBar,SWT.DROP_DOWN);
			capture.setToolTipText("Switches to matching captures");
			capture.setImage(ui.imageCaptures);
			
			dsl = new DropdownSelectionListener(capture,false);
			// The capture entries come from captureMenuInitializer each time it runs.
			dsl.addInitializer(this.captureMenuInitializer,0);
		}

		addToolbarSeparator();
		
		{
			ToolItem show = new ToolItem(this.toolBar,SWT.DROP_DOWN);
			show.setToolTipText("View options");
			show.setImage(appUI.imageShow);
			dsl = new DropdownSelectionListener(show,false);
			this.hiddenTextItem = dsl.add("&Hidden text",PluginActivator.loadIcon("hidden_text.gif"),SWT.CHECK,new Listener() { public void handleEvent(Event ev) {				
				applyHiddenText();
			}});
			this.hostFieldsItem = dsl.add("H&ost fields",ui.imageHostField,SWT.CHECK,new Listener() { public void handleEvent(Event ev) {				
				toggleHostFields();
			}});
			dsl.addSeparator();			
			this.identificationsItem = dsl.add("&Identifications", ui.imageIdentifications,SWT.CHECK,new Listener() { public void handleEvent(Event ev) {				
				toggleIdentifications();
			}});
			this.fieldsItem = dsl.add("&Fields",ui.imageFields,SWT.CHECK,new Listener() { public void handleEvent(Event ev) {				
				toggleFields();
			}});
			dsl.addSeparator();
			this.popupWindowsItem =  dsl.add("&Pop-up windows",SWT.CHECK,new Listener() { public void handleEvent(Event ev) {				
				togglePopupWindows();
			}});
			this.activeAreaItem =  dsl.add("&Active screen area",SWT.CHECK,new Listener() { public void handleEvent(Event ev) {				
				toggleActiveArea();
			}});
			this.tooltipsItem = dsl.add("&Tooltips",SWT.CHECK,new Listener() { public void handleEvent(Event ev) {
				toggleTooltips();
			}});
			dsl.addSeparator();
			this.cursorItem = dsl.add("&Cursor",SWT.CHECK,new Listener() { public void handleEvent(Event ev) {
				toggleCursor();
			}});
			
			// Hidden text has no mirror field; applyHiddenText reads the item itself.
			this.hiddenTextItem.setSelection(pref.showHiddenText);
			this.hostFieldsItem.setSelection(this.showHostFields = pref.showHostFields);
			this.identificationsItem.setSelection(this.showIdentifications = pref.showScreenIdentifications);
			this.fieldsItem.setSelection(this.showFields = pref.showScreenFields);
			this.popupWindowsItem.setSelection(this.showPopupWindows = pref.showPopupWindows);
			this.activeAreaItem.setSelection(this.showActiveArea = pref.showActiveScreenArea);
			this.tooltipsItem.setSelection(this.showTooltips = pref.showRectangleTooltip);
			this.cursorItem.setSelection(this.showCursor = PluginPreference.doShowScreenCursor());
		}		
		
		addToolbarSeparator();
	}
	
	/**
	 * Order matters here. The designer gets the screen prop first; the actions exist before the
	 * toolbar and menus use them; the terminal composite exists before the session is chosen and
	 * started; the viewer exists before its tree state is restored. The layout is a horizontal
	 * sash with the tree above the property editor on the left and the terminal on the right.
	 */
	protected void createEditorComposite(Composite parent) {		
		PluginActivator.startupUI();
		
		this.designer.assignProperty(this.screenProp);
		
		PluginApplicationUI pluginUI = PluginApplicationUI.getInstance();
		
		createActions();
		
		createToolbar(pluginUI);
		
		IzSubMenu newMenu = new IzSubMenu("New",this.appUI.imageAdd);
		newMenu.add(new Object[] {this.popupAction,null,this.exactIdentificationAction,this.identificationAction,null,this.fieldAction,this.continuedFieldAction,null,this.fieldGroupAction,null,this.actionAction,this.actionGroupAction});
		
		// The label is computed each time it is shown: "Snap fields" when more than one prop is
		// selected, else "Snap field".
		this.snapSubMenu = new IzSubMenu("",pluginUI.imageField) {
			@Override public String getText() {
				GProp[] props = Activator.getSelectedGProps(viewer.getSelection());
				return props.length > 1 ? "Snap fields" : "Snap field";
			}
		};
		
		this.snapSubMenu.add(new Object[] {this.snapHorizontalAction,this.snapVerticalAction,null,this.snapBothAction});
		
		// Final, so the tree's context-menu contributor can capture it.
		final Object[] menuItems = new Object[] {newMenu,null,this.updateIdentificationAction,this.snapSubMenu};		
		
		parent.setLayout(new FillLayout());
		
		// SWT style constants are distinct bits, so adding them equals OR-ing them.
		this.sashForm = new SashForm(parent,SWT.HORIZONTAL + SWT.SMOOTH);
		
		// Two columns: the tree/property sash and a vertical separator line.
		Composite middleService = new Composite(this.sashForm,SWT.NULL);
		{
			GridLayout gl = new GridLayout(2,false);
			gl.horizontalSpacing = 0;
			gl.marginHeight = 0;
			gl.marginWidth = 0;
			middleService.setLayout(gl);
		}
		
		this.treeSash = new SashForm(middleService,SWT.VERTICAL + SWT.SMOOTH);
		this.treeSash.setBackground(ApplicationUI.getInstance().widgetBackground);
		this.treeSash.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
		
		new LineWidget(middleService,false,SWT.NONE,SWT.DEFAULT).setLayoutData(new GridData(SWT.CENTER,SWT.FILL,false,true));

		{
			Composite treeComposite = new Composite(this.treeSash,SWT.NULL);
			{
				GridLayout gl = new GridLayout(1,false);
				gl.verticalSpacing = 0;
				gl.marginHeight = 0;
				gl.marginWidth = 0;
				treeComposite.setLayout(gl);
			}
			
			{
				GridData gd = new GridData(SWT.FILL,SWT.CENTER,true,false);
				// The header is the property row height plus 6 pixels. The CLabel override forces
				// the same height whatever its contents compute.
				gd.heightHint = this.appUI.cyProperty()+6;
				
				GridLayout gl = new GridLayout(2,false);
				gl.marginWidth = 2;
				gl.marginHeight = 0;
				gl.horizontalSpacing = 5;
				
				CLabel head = new CLabel(treeComposite,SWT.NULL) {
					@Override public Point computeSize(int wHint, int hHint, boolean changed) {
						Point pt = super.computeSize(wHint,hHint,changed);
						pt.y = ScreenEditor.this.appUI.cyProperty() + 6;
						return pt;
					}	
				};							
				
				head.setLayoutData(gd);
				head.setLayout(gl);
				
				CLabel title = new CLabel(head,SWT.NULL);
				title.setLayoutData(new GridData(SWT.LEFT,SWT.FILL,false,true,1,1));
				title.setText("Parts");
				
				this.appUI.applyHeaderGradient(head);
				this.appUI.applyHeaderGradient(title);
				
				this.filter = new IzFilter(head);
				this.filter.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,true));
			}
			
			new LineWidget(treeComposite,true,SWT.NONE,SWT.DEFAULT).setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false));
			
			// The viewer is tied to the header's text filter.
			this.viewer = createFilteredCommonViewer(treeComposite,this.filter);
			ViewerToolTipSupport.enableFor(this.viewer);
			
			
			registerViewer(viewer,0,new ContextMenuContributorAdapter() {
				public void appendMenuItems(Viewer viewer,IzMenu menu,DesignerProp prop) {
				}
				public void prependMenuItems(Viewer viewer,IzMenu menu,DesignerProp prop) {
					menu.addItems(menuItems);
				}
			});
			
			// EditorScreenProp is registered as an unfiltered class with the viewer's filter.
			this.viewer.getFilterInstance().addUnfiltered(new Class[] {EditorScreenProp.class});
			this.viewer.setComparator(new ViewerComparator());
			
			this.tree = this.viewer.getTree();
			this.tree.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
			
			new LineWidget(treeComposite,true,SWT.NONE,SWT.DEFAULT).setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false));
		
			// The input is a one-element array holding the screen's designer. expandToLevel(2)
			// shows the root and its direct children.
			this.viewer.setInput(new Object[] {this.screenProp.getDesigner()});
			this.viewer.expandToLevel(2);
		}
		
		{
			Composite propertyViewer = new Composite(this.treeSash,SWT.NULL);
			{
				GridLayout gl = new GridLayout(1,false);
				gl.marginHeight = 0;
				gl.marginWidth = 0;
				gl.verticalSpacing = 0;
				propertyViewer.setLayout(gl);
			}
			new LineWidget(propertyViewer,true,SWT.NONE,SWT.DEFAULT).setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false));
			this.propertyComposite = new Composite(propertyViewer,SWT.NULL);
			this.propertyComposite.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
			this.propertyComposite.setLayout(new FillLayout());
			// Failing to create the property editor is fatal: the error is printed and rethrown as
			// InternalError, so the editor is not built.
			try {
				this.propertyEditor = new PropertyEditor(this,this.propertyComposite,PluginActivator.setupScreen,true);
			}
			catch (Exception e) {
				e.printStackTrace();
				throw new InternalError("Cannot create properties",e);
			}
		}
		
		// Tree and property editor split the height equally.
		this.treeSash.setWeights(new int[] {5,5});
		
		final Composite rightService = new Composite(this.sashForm,SWT.NULL);
		{
			GridLayout gl = new GridLayout(2,false);
			gl.horizontalSpacing = 0;
			gl.marginHeight = 0;
			gl.marginWidth = 0;
			rightService.setLayout(gl);
		}
		
		new LineWidget(rightService,false,SWT.NONE,SWT.DEFAULT).setLayoutData(new GridData(SWT.CENTER,SWT.FILL,false,true));
		
		this.terminalComposite = new TerminalComposite(this,rightService);
		this.terminalComposite.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));		
		this.terminalComposite.addListener(this);
		
		// Session choice, step one: the name saved on the file. A CoreException while reading it
		// counts as no name. An IOException loading that session shows an error and falls through
		// to the next steps.
		String sessionName = null;
		try {
			sessionName = this.fileResource.getPersistentProperty(sessionNameQualifier);
		}
		catch (CoreException e) {
		}
		
		if (sessionName != null) {
			try {
				this.terminalProps = EditorTerminalProps.getTerminalProps(getShell(),sessionName);
			}
			catch (IOException e) {
				Activator.openError(getShell(),"Open Screen File Error","Failed opening the Screen Capture or Recording file.",e);
			}
		}
		
		// Step two is the first capture matching the screen, saved on the file for next time. Step
		// three is a new EditorTerminalProps of type EE, which is not saved.
		if (this.terminalProps == null) {
			TerminalModel tm = TerminalManager.getInstance().getModel(getShell());
			if (tm != null) {
				this.terminalProps = tm.getFirstMatchingCapture(this.screenProp);
				if (this.terminalProps != null) {
					try {
						this.fileResource.setPersistentProperty(sessionNameQualifier,this.terminalProps.getSessionName());
					}
					catch (CoreException e) {
						ILog.SEVERE(ScreenEditor.class,"Failed setting session name property",new Object[] {this.fileResource,e});
					}
				}
			}
			if (this.terminalProps == null) {
				this.terminalProps = new EditorTerminalProps(Atom.SYSTEM);
				this.terminalProps.setTerminalType(TerminalProps.Type.EE);
			}
		}
		
		// The host session always gets created, but it connects at open only when the connectOpen
		// preference is set. An IOException from creating or connecting leaves the composite
		// showing the exception and no terminal, so applyHiddenText, which needs the terminal
		// window, runs only on success.
		try {
			hostSession = terminalProps.getDesigner().createHostSession();
			PluginPreference pref = PluginPreference.getInstance();
			if (pref.connectOpen)
				hostSession.connect();
			terminalComposite.createTerminalAndWindow(hostSession,terminalProps,designer);
			applyHiddenText();
		}
		catch (IOException e) {
			terminalComposite.setException(e);
		}

		// Runs on both paths, so the terminal actions added to the second toolbar below exist even
		// without a terminal.
		terminalComposite.createActions(null);
		
		// The terminal window exists only when the host session was created above.
		if (terminalComposite.getTerminal() != null) {
			TerminalWindow window = terminalComposite.getTerminal().getTerminalWindow();
			window.setShowHiddenText(this.hiddenTextItem.getSelection());
			window.setFocusProcessing(false);
		}
		
		// The tree supplies the editor's selection when no other provider is active.
		getMultiSelectionProvider().setDefaultProvider(this.viewer);
		
		{
			addToolbar2Separator();
			addToolbar2PushButton(terminalComposite.actionCut);
			addToolbar2PushButton(terminalComposite.actionCopy);
			addToolbar2PushButton(terminalComposite.actionPaste);
			addToolbar2PushButton(terminalComposite.actionTermClear);
		
			addToolbar2Separator();
			ToolItem change = new ToolItem(this.toolBar2,SWT.DROP_DOWN);
			change.setToolTipText("Change session");
			change.setImage(PluginApplicationUI.getInstance().imageChangeSession);
			// Session names come from sessionMenuInitializer; the two fixed entries open a capture
			// or a recording file instead.
			DropdownSelectionListener dsl = new DropdownSelectionListener(change,false);
			dsl.addInitializer(this.sessionMenuInitializer,2);
			dsl.add("&Open capture...",PluginActivator.loadIcon("open_capture.gif"),new Listener() { public void handleEvent(Event ev) {
				openCapture(false);
			}});
			dsl.add("&Open recording...",PluginActivator.loadIcon("open_recording.png"),new Listener() { public void handleEvent(Event ev) {
				openCapture(true);
			}});
		
			addToolbar2Separator();
			addToolbar2PushButton(terminalComposite.actionTermConnect);
			addToolbar2PushButton(terminalComposite.actionTermSuspend);
			addToolbar2PushButton(terminalComposite.actionTermResume);
			addToolbar2PushButton(terminalComposite.actionTermDisconnect);

			addToolbar2Separator();
			addToolbar2PushButton(terminalComposite.actionTermConfig);
			addToolbar2PushButton(terminalComposite.actionTermPref);
		}	
		
		{
			Canvas canvas = terminalComposite.getCanvas();			
			IzMenu menu = new IzMenu(canvas);
			// The canvas context menu omits disabled entries, so only actions valid for the
			// current marks and selection show.
			menu.setMenu(canvas,false).omitDisabled().addItems(new Object[] {
					this.popupAction,null,newMenu,null,this.updateIdentificationAction,this.snapSubMenu,
					null,terminalComposite.actionTermCapture,null,
					terminalComposite.actionCut,terminalComposite.actionCopy,terminalComposite.actionPaste,null,
					terminalComposite.actionTermClear,terminalComposite.actionSelectAll,null,
					terminalComposite.actionPrint,null,
					terminalComposite.actionTermConnect,terminalComposite.actionTermSuspend,
					terminalComposite.actionTermResume,terminalComposite.actionTermDisconnect,
					null,
					terminalComposite.actionTermConfig,terminalComposite.actionTermPref
			});
		}

		// Terminal state is restored only from a memento. The tree restore always runs and also
		// receives the file resource. The left:right ratio is then set to 2:5, and the screen is
		// verified once the whole UI is built.
		if ( this.restoreMemento != null )
			this.terminalComposite.restoreState(this.restoreMemento);
		PropHelper.restoreTree(this.fileResource,this.restoreMemento,"treeSelection",this.viewer,this.screenProp);
		this.sashForm.setWeights(new int[] {2,5});
		
		PropHelper.doVerify(screenProp);
	}	
	
	/**
	 * Pop-up screens are constrained to their window: offsets (10,5) with a 40x12 screen give
	 * Rectangle(10,5,40,12). Full screens return null, meaning no constraint.
	 */
	@Override public Rectangle getMarkingConstraints() {
		return this.screenProp.isPopup() ? new Rectangle(this.xPopupOffset,this.yPopupOffset,this.screenProp.getWidth(),this.screenProp.getHeight()) : null;
	}

	/**
	 * Applies the check item to the terminal window, stores it in the preference and saves through
	 * saveDisplayPrefs, which also repaints. It needs the terminal window to exist.
	 */
	private void applyHiddenText() {
		boolean showHiddenText = this.hiddenTextItem.getSelection();
		this.terminalComposite.getTerminal().getTerminalWindow().setShowHiddenText(showHiddenText);
		PluginPreference.getInstance().showHiddenText = showHiddenText;
		saveDisplayPrefs();
	}	
	
	/**
	 * The chained assignment writes the item's state into both the preference and the mirror
	 * field. The general terminal preferences are then saved and the terminal repainted.
	 */
	private void toggleHostFields() {
		PluginPreference.getInstance().showHostFields = this.showHostFields = this.hostFieldsItem.getSelection();
		saveDisplayPrefs();
	}
	
	private void toggleIdentifications() {
		PluginPreference.getInstance().showScreenIdentifications = this.showIdentifications = this.identificationsItem.getSelection();
		saveDisplayPrefs();
	}
	
	private void toggleFields() {
		PluginPreference.getInstance().showScreenFields = this.showFields = this.fieldsItem.getSelection();
		saveDisplayPrefs();
	}
	
	private void togglePopupWindows() {
		PluginPreference.getInstance().showPopupWindows = this.showPopupWindows = this.popupWindowsItem.getSelection();
		saveDisplayPrefs();
	}
	
	private void toggleActiveArea() {
		PluginPreference.getInstance().showActiveScreenArea = this.showActiveArea = this.activeAreaItem.getSelection();
		saveDisplayPrefs();
	}
	
	private void toggleTooltips() {
		PluginPreference.getInstance().showRectangleTooltip = this.showTooltips = this.tooltipsItem.getSelection();
		saveDisplayPrefs();
	}
	
	/**
	 * Wrap options use their own preference setters and do not repaint.
	 */
	private void toggleMoveWrap() {
		this.moveWrap = this.moveWrapItem.getSelection();
		PluginPreference.setMoveWrap(this.moveWrap);
	}
	
	private void toggleSizeWrap() {
		this.sizeWrap = this.sizeWrapItem.getSelection();
		PluginPreference.setSizeWrap(this.sizeWrap);
	}
	
	/**
	 * Saves the whole P_TERM_GENERAL preference group, then redraws, so the display toggles take
	 * effect at once.
	 */
	private void saveDisplayPrefs() {
		PluginPreference.getInstance().saveToStore(PluginPreference.P_TERM_GENERAL);
		this.repaintTerminal();
	}
	
	/**
	 * The cursor option has its own preference setter and repaints without saving the general
	 * group.
	 */
	private void toggleCursor() {
		this.showCursor = this.cursorItem.getSelection();
		PluginPreference.setShowScreenCursor(this.showCursor);
		this.repaintTerminal();
	}
	
	/**
	 * Needs the terminal window to exist.
	 */
	private void repaintTerminal() {
		TerminalWindow window = this.terminalComposite.getTerminal().getTerminalWindow();
		window.repaint();
		window.update();
	}
	
	/**
	 * Choosing the session already shown does nothing. The new host session is created and
	 * connected before any field changes, so an IOException keeps the current session and only
	 * shows an error. A failure to save the session name is only logged, and the terminal still
	 * switches.
	 */
	private void switchSession(EditorTerminalProps props) {
		if (this.terminalProps == props)
			return;
		
		try {
			HostSession hostSession = props.getDesigner().createHostSession();
			hostSession.connect();
			this.hostSession = hostSession;
			this.terminalProps = props;
			try {
				this.fileResource.setPersistentProperty(sessionNameQualifier,props.getSessionName());
			}
			catch (CoreException e) {
				ILog.SEVERE(ScreenEditor.class,"Failed setting session name property",new Object[] {this.fileResource,e});
			}
			this.terminalComposite.switchSession(this.hostSession,this.terminalProps);
		}
		catch (IOException e) {
			Activator.openError(getShell(),"Host Session Error","Failed creating host session.",e);
		}
	}
	
	private void openCapture(boolean recording) {
		// A cancelled dialog returns null and nothing happens. Otherwise the capture is loaded and
		// switched to in the same order as switchSession, with no same-session check.
		IFile resource = SelectCaptureDialog.getCaptureFileName(getShell(),recording);
		if (resource != null) {
			TerminalModel tm = TerminalManager.getInstance().getModel(getShell());
			if (tm == null)
				return;
			try {
				EditorTerminalProps props = tm.loadCapture(resource);
				HostSession hostSession = props.getDesigner().createHostSession();
				hostSession.connect();
				this.hostSession = hostSession;
				this.terminalProps = props;
				try {
					this.fileResource.setPersistentProperty(sessionNameQualifier,this.terminalProps.getSessionName());
				}
				catch (CoreException e) {
					ILog.SEVERE(ScreenEditor.class,"Failed setting session name property",new Object[] {this.fileResource,e});
				}
				this.terminalComposite.switchSession(this.hostSession,this.terminalProps);
			}
			catch (IOException e) {
				Activator.openError(getShell(),"Host Session Error","Failed creating host session.",e);
			}
		}
	}
	
	@Override protected void performPrint() {
	}
	
	/**
	 * Does nothing once the part is disposed. The tooltip combines the session name with the
	 * designer's getCNText(1, 0). Exact identification and field creation need any mark; the typed
	 * identification needs exactly one mark.
	 */
	public void onTerminalStateUpdate(HostSession session,TerminalWindow window) {
		if (isDisposed())
			return;
		
		if (this.terminalProps != null) {
			// Set the tooltip
			setTitleToolTip("Terminal '" + this.terminalProps.getPropName() + "' - " + this.terminalProps.getDesigner().getCNText(1, 0));
			this.terminalProps.getDesigner().firePropertyUpdateViewerEvent();
		}
		
		marked = this.designer.hasMark();
		this.exactIdentificationAction.setEnabled(marked);
		this.identificationAction.setEnabled(this.designer.hasSingleMark());
		this.fieldAction.setEnabled(marked);
		updateToolStates();
	}	
	
	/**
	 * The terminal repaint happens only when fields are shown; the tool states are always updated.
	 */
	public void onTerminalFieldChanged(HostSession session, TerminalWindow window) {
		if (this.showFields)
			this.terminalComposite.getTerminal().getTerminalWindow().repaint();
		updateToolStates();
	}
	
	/**
	 * Central enablement. Each complex action is enabled by calling its own method with execute
	 * false, so enabling and executing share the same checks. syncPopupWindow runs first so the
	 * pop-up offsets are current before those checks use them.
	 */
	public void updateToolStates() {
		if (isDisposed())
			return;
		
		this.syncPopupWindow();
		this.popupAction.setEnabled(selectPopupWindow(false));
		
		// A continued field needs a mark and at least one selected field.
		boolean field = false;
		if (marked && this.viewer != null) {
			for (GProp<?> p: Activator.getSelectedGProps(viewer.getSelection())) {
				if (p instanceof EditorScreenFieldProp) {
					field = true;
					break;
				}
			}
		}
		
		this.continuedFieldAction.setEnabled(field);
		
		boolean snapHorizontal = false;
		boolean snapVertical = false;
		// A PropException during a check is taken to mean the snap is not possible.
		try {
			snapHorizontal = this.snapHorizontally(false,false);
		}
		catch (PropException e) {
		}
		
		try {
			snapVertical = this.snapVertically(false,false);
		}
		catch (PropException e) {
		}
		
		this.snapHorizontalAction.setEnabled(snapHorizontal);
		this.snapVerticalAction.setEnabled(snapVertical);
		
		// Both flags are already computed, so the non-short-circuit & changes nothing here.
		boolean snapBoth = snapHorizontal & snapVertical;
		this.snapBothAction.setEnabled(snapBoth);
		if (this.snapSubMenu != null) {
			this.snapSubMenu.setVisible(snapBoth);
			if (snapBoth) {
				int snapCount = Activator.getSelectedGProps(this.viewer.getSelection()).length;
				// Only a change between one and several selected props updates the stored count.
				if ((this.snapCount > 1) != (snapCount > 1))
					this.snapCount = snapCount;
			}
		}
		
		this.wrapAction.setEnabled(this.toggleWrap(false));
		this.updateIdentificationAction.setEnabled(this.updateIdentifications(false));
		
		// The wrap tool is disabled for pop-up screens, matching toggleWrap, which refuses them.
		if (this.wrapToolItem != null && !this.wrapToolItem.isDisposed())
			this.wrapToolItem.setEnabled(!this.screenProp.isPopup());
		
		// Counts the selected fields, continued fields counted through their parent, that have no
		// VirtualSpace connection yet. Counting stops once it passes one, so update receives 0, 1
		// or 2.
		int vsFields = 0;
		if (this.screenProp.hasVirtualSpaceConnection()) {
			for (GProp<?> p: Activator.getSelectedGProps(this.viewer.getSelection())) {
				if (p instanceof EditorScreenFieldProp) {
					EditorScreenFieldProp screenField = (EditorScreenFieldProp)p;
					PropCnr parent = p.getParent();
					if (parent instanceof EditorScreenFieldProp)
						screenField = (EditorScreenFieldProp)parent;

					if (!screenField.hasRelateVirtualSpaceConnection()) {
						if (++vsFields > 1)
							break;
					}
				}
			}
		}
		
		this.createVSFieldAction.update(vsFields);
		
	}	
	
	protected void saveStateImpl(IMemento memento) {
		// Terminal state and the tree selection are saved in the same memento that
		// createEditorComposite restores.
		this.terminalComposite.saveState(memento);
		PropHelper.saveViewer(memento,"treeSelection",this.viewer);
	}
	
	public TerminalComposite getTerminalComposite() {
		return this.terminalComposite;
	}
	
	protected void selectionChangedEx(SelectionChangedEvent event) {
		// The property editor follows the tree selection, and the designer repaints so selection
		// highlights on the terminal update.
		this.propertyEditor.setViewerEditedProperties(this.viewer);
		this.designer.repainter.run();
	}	
	
	protected void updateStatesEx() {
		this.updateToolStates();
	}
	
	public boolean doOpen(GProp<?>[] props) {
		this.tree.setFocus();
		PropHelper.selectPropsAndFocusTreeViewer(props,this.viewer);
		return true;
	}
	
	public boolean doOpen(GProp<?> prop,int pageId,String part) {
		// True when setFocus returns a non-negative result, false otherwise.
		if (setFocus(this.screenProp,this.viewer,this.filter,this.propertyEditor,prop,pageId,part) >= 0)
			return true;
		return false;
	}	
	
	/**
	 * The first selected fields container or field decides the target. For a field, that is its
	 * parent when the parent is the container, otherwise its grandparent: the field sits in a
	 * group, or is a continued field. With nothing suitable selected, the screen's own fields
	 * container is used.
	 */
	private EditorScreenFieldsProp selectedFieldsProp() {
		EditorScreenFieldsProp fields = null;
		for (GProp sel: Activator.getSelectedGProps(this.viewer.getSelection())) {
			if (sel instanceof EditorScreenFieldsProp) {
				fields = (EditorScreenFieldsProp)sel;
				break;
			}
			else if (sel instanceof EditorScreenFieldProp) {
				PropCnr parent = sel.getParent();				
				fields = parent instanceof EditorScreenFieldsProp ? (EditorScreenFieldsProp)parent : (EditorScreenFieldsProp)parent.getParent();
				break;
			}
		}

		if ( fields == null )
			fields = this.screenProp.getFields();					
		return fields;					
	}
	
	/**
	 * Same rule as selectedFieldsProp, for actions: the container, a selected action's parent or
	 * grandparent, or else the screen's actions container.
	 */
	private EditorScreenActionsProp selectedActionsProp() {
		EditorScreenActionsProp actions = null;
		for (GProp sel: Activator.getSelectedGProps(this.viewer.getSelection())) {
			if (sel instanceof EditorScreenActionsProp) {
				actions = (EditorScreenActionsProp)sel;
				break;
			}
			else if (sel instanceof EditorScreenActionProp) {
				PropCnr parent = sel.getParent();				
				actions = parent instanceof EditorScreenActionsProp ? (EditorScreenActionsProp)parent : (EditorScreenActionsProp)parent.getParent();
				break;
			}
		}

		if ( actions == null )
			actions = this.screenProp.getActions();					
		return actions;					
	}	
	
	/**
	 * The new group is named G_n with the smallest n from 1 not already in the container: with G_1
	 * and G_2 present it becomes G_3. Only the container is checked, not nested groups. After
	 * adding, the tree is refreshed, the new group selected and the tree focused.
	 */
	private void addFieldGroup() {
		EditorScreenFieldsProp fields = selectedFieldsProp();
		ArrayList list = new ArrayList();
		int count = 1;
		Atom atom;
		do {
			atom = Atom.get("G_" + count++);
		} while (fields.containsProp(atom));
		EditorScreenFieldGroupProp group = new EditorScreenFieldGroupProp(atom);
		PropHelper.doAdd("New field group", fields, group, this, false);
		list.add(group.getDesigner());
		this.viewer.refresh();
		PropHelper.setSelection(this.viewer,list);
		this.tree.setFocus();
	}		
	
	private void addActionGroup() {
		EditorScreenActionsProp actions = selectedActionsProp();
		ArrayList list = new ArrayList();
		int count = 1;
		Atom atom;
		do {
			atom = Atom.get("G_" + count++);
		} while (actions.containsProp(atom));
		EditorScreenActionGroupProp group = new EditorScreenActionGroupProp(atom);
		PropHelper.doAdd("New action group", actions, group, this, false);
		list.add(group.getDesigner());
		this.viewer.refresh();
		PropHelper.setSelection(this.viewer,list);
		this.tree.setFocus();
	}	
	
	/**
	 * Actions are named A_n by the same smallest-free-number rule as groups.
	 */
	private void addAction() {
		EditorScreenActionsProp actions = selectedActionsProp();
		ArrayList list = new ArrayList();
		int count = 1;
		Atom atom;
		do {
			atom = Atom.get("A_" + count++);
		} while (actions.containsProp(atom));
		EditorScreenActionProp action = new EditorScreenActionProp(atom);
		PropHelper.doAdd("New screen action", actions, action, this, false);
		list.add(action.getDesigner());
		this.viewer.refresh();
		PropHelper.setSelection(this.viewer,list);
		this.tree.setFocus();
	}
	
	/**
	 * Each mark becomes one field named F_n. The counter restarts at 1 for every mark, so
	 * uniqueness comes from containsProp. Marks are absolute, so the pop-up offsets are
	 * subtracted: a mark (15,7,10,1) with offsets (10,5) is stored as (5,2,10,1). Each field is
	 * its own undo step, and all marks are cleared afterwards.
	 */
	private void addFields() {
		EditorScreenFieldsProp fields = selectedFieldsProp();
		ArrayList list = new ArrayList();
		Rectangle[] rects = this.terminalComposite.getTerminal().getMarks();

		for ( Rectangle r:rects ) {
			int count = 1;
			Atom atom;
			do {
				atom = Atom.get("F_" + count++);
			} while (fields.containsProp(atom));

			EditorScreenFieldProp field = new EditorScreenFieldProp(atom);
			field.setRectangle(new Rectangle(r.x - this.xPopupOffset,r.y - this.yPopupOffset,r.width,r.height));
			PropHelper.doAdd("New screen field", fields, field, this, false);
			list.add(field.getDesigner());
		}
		this.terminalComposite.getTerminal().removeMarks();
		this.viewer.refresh();
		PropHelper.setSelection(this.viewer,list);
		this.tree.setFocus();
	}	
	
	/**
	 * The first selected field becomes the parent; without one nothing happens and the marks stay.
	 * Each mark becomes a child C_n, converted to relative coordinates like addFields.
	 */
	private void addContinuedField() {
		Object[] objs = Activator.getSelectedGProps(this.viewer.getSelection());
		
		EditorScreenFieldProp field = null;
		
		for (Object obj : objs) {
			if (obj instanceof EditorScreenFieldProp) {
				field = (EditorScreenFieldProp) obj;
				break;
			}
		}
		if (field == null)
			return;
		
		ArrayList list = new ArrayList();
		Rectangle[] rects = this.terminalComposite.getTerminal().getMarks();
		for (Rectangle r : rects) {
			int count = 1;
			Atom atom;
			do {
				atom = Atom.get("C_" + count++);
			} while (field.containsProp(atom));

			EditorScreenFieldProp continued = new EditorScreenFieldProp(atom);
			continued.setRectangle(new Rectangle(r.x - this.xPopupOffset,
					r.y - this.yPopupOffset, r.width, r.height));
			PropHelper.doAdd("New continued field", field, continued, this, false);
			list.add(continued.getDesigner());
		}

		this.terminalComposite.getTerminal().removeMarks();
		this.viewer.refresh();
		PropHelper.setSelection(this.viewer, list);
		this.tree.setFocus();
	}
	
	/**
	 * All marks are added in one undo transaction. The match string concatenates each row of the
	 * mark read at absolute coordinates, so a 3-wide, 2-high mark gives 6 characters: row 0, then
	 * row 1. If any add fails, the failure is logged, the whole transaction rolled back and the
	 * marks kept; otherwise it commits and the marks are cleared.
	 */
	private void addExactIdentification() {
		String rectLabel = this.terminalComposite.getTerminal().getMarks().length > 1 ? "identifications" : "identification";
		
		UndoTransaction undoTransaction = new UndoTransaction("New screen exact " + rectLabel,this.screenProp.getUndoContext());
		ScreenIdentificationsProp identifications = this.screenProp.getIdentifications();
		
		HostScreen hostScreen = this.terminalComposite.getHostSession().getScreen();
		for (Rectangle r : this.terminalComposite.getTerminal().getMarks()) {
			StringBuilder sb = new StringBuilder();
			for (int row = 0; row < r.height; row++)
				sb.append(hostScreen.getStringAbsolute(r.x,r.y + row,r.width,true));
			EditorScreenIdentificationProp idProp = new EditorScreenIdentificationProp(identifications.createUniqueAtom(""));
			idProp.setInt("x", r.x - this.xPopupOffset);
			idProp.setInt("y", r.y - this.yPopupOffset);
			idProp.setInt("cx", r.width);
			idProp.setInt("cy", r.height);
			idProp.setInt("type", 0);
			idProp.setString("match", sb.toString());

			String message = PropHelper.doAdd("New exact screen identification",identifications,idProp,this,false);
			if (message != null) {
				ILog.SEVERE(this.getClass(),"Failed adding property",message);
				undoTransaction.rollback(this.getSite().getShell(),true);
				return;
			}
		}
		
		undoTransaction.commit();
		this.terminalComposite.getTerminal().removeMarks();
	}
	
	/**
	 * Needs a host session and exactly one mark. The dialog returns the chosen type, or a negative
	 * value on cancel. With offsets (10,5), a mark at (12,6) is stored at (2,1). Only a successful
	 * add clears the mark; a failure is logged and the mark kept. This is one edit, with no
	 * transaction.
	 */
	private void addIdentification() {
		Rectangle[] marks = this.terminalComposite.getTerminal().getMarks();
		if (this.terminalComposite.getHostSession() == null || marks.length != 1)
			return;
		HostScreen hostScreen = this.terminalComposite.getHostSession().getScreen();
		Rectangle mark = marks[0];
		IdentificationTypeDialog dialog = new IdentificationTypeDialog(getShell(),hostScreen,mark,this.screenProp.isPopup(),this.xPopupOffset,this.yPopupOffset);
		int type = dialog.open();
		if (type < 0)
			return;
		ScreenIdentificationsProp identifications = this.screenProp.getIdentifications();
		EditorScreenIdentificationProp idProp = new EditorScreenIdentificationProp(identifications.createUniqueAtom(""));
		int x = mark.x;
		int y = mark.y;
		// Type 9 keeps the absolute screen position
		if (type != 9) {
			x -= this.xPopupOffset;
			y -= this.yPopupOffset;
		}
		idProp.setInt("x",x);
		idProp.setInt("y",y);
		idProp.setInt("cx",mark.width);
		idProp.setInt("cy",mark.height);
		idProp.setInt("type",type);
		// Types 0 and 8 match against the screen contents
		if (type == 0 || type == 8) {
			StringBuilder sb = new StringBuilder();
			for (int row = 0; row < mark.height; row++)
				sb.append(hostScreen.getStringAbsolute(mark.x,mark.y + row,mark.width,true));
			idProp.setMatchString(sb.toString());
		}
		String message = PropHelper.doAdd("New exact screen identification",identifications,idProp,this,false);
		if (message != null)
			ILog.SEVERE(this.getClass(),"Failed adding property",message);
		else
			this.terminalComposite.getTerminal().removeMarks();
	}

	/**
	 * Check phase: every selected prop must be a field, and the first host field found for its
	 * stored x,y must start inside the active area, have a non-zero length and end within offset
	 * plus screen width. At least one field is needed. With offset 0 and width 80, a host field at
	 * column 20 of length 8 snaps to x 20, cx 8; one at column 76 of length 8 ends at 84 and
	 * blocks the snap.
	 */
	private boolean snapHorizontally(boolean execute,boolean undoable) throws PropException {
		HostSession hostSession = this.terminalComposite.getHostSession();
		if (hostSession == null)
			return false;
		HostScreen hostScreen = hostSession.getScreen();
		int fields = 0;
		boolean canSnap = true;
		GProp<?>[] props = Activator.getSelectedGProps(this.viewer.getSelection());
		for (GProp<?> p : props) {
			if (!(p instanceof EditorScreenFieldProp)) {
				canSnap = false;
				continue;
			}
			EditorScreenFieldProp prop = (EditorScreenFieldProp) p;
			HostField hostField = hostScreen.getFirstFieldRelative(prop.getX(),
					prop.getY());
			if (hostField == null || hostField.x < this.xPopupOffset
					|| hostField.y < this.yPopupOffset
					|| hostField.length == 0
					|| hostField.length + hostField.x > this.xPopupOffset + this.screenProp
							.getWidth()) {
				canSnap = false;
				break;
			}
			fields++;
		}

		canSnap &= fields > 0;
		
		// With undoable true, the edits share one transaction that is rolled back on failure.
		// snapBoth passes false, so its own transaction wraps them and a PropException propagates
		// to it.
		if (canSnap && execute) {
			UndoTransaction undoTransaction = null;
			
			if (undoable) {
				String text = fields > 1 ? "fields" : "field";
				undoTransaction = new UndoTransaction("Snap " + text + " horizontally",this.screenProp.getUndoContext());
			}
					
			try {
				for (GProp<?> p : props) {
					EditorScreenFieldProp prop = (EditorScreenFieldProp) p;
					HostField hostField = hostScreen.getFirstFieldRelative(
							prop.getX(), prop.getY());
					if (hostField != null && hostField.x >= this.xPopupOffset
							&& hostField.y >= this.yPopupOffset
							&& hostField.length != 0
							&& hostField.length + hostField.x <= this.xPopupOffset + this.screenProp.getWidth()) {
						PropHelper.setValue("Snap field X", prop,new IntProp(Atom.get("x"), hostField.x
								- this.xPopupOffset),this);
						PropHelper.setValue("Snap field width", prop,new IntProp(Atom.get("cx"),
								hostField.length),this);
					}
				}
				if (undoTransaction != null)
					undoTransaction.commit();
			}
			catch (PropException e) {
				ILog.SEVERE(this.getClass(),"Failed setting property",e);
				if (undoTransaction == null)
					throw e;
				undoTransaction.rollback(getSite().getShell(),true);
			}
		}
		
		return canSnap;
	}
	
	/**
	 * Snaps a field to a vertical stack of host fields of equal column and length. Starting from
	 * the first host field found for the stored position, it walks up, then down, while each
	 * neighbouring row holds a field with the same column and length. Fields at column 5, length
	 * 10, on rows 3, 4 and 5 with offset 0 give y 3 and cy 3, whichever row the field starts on.
	 * Unlike snapHorizontally, length 0 is not rejected.
	 */
	private boolean snapVertically(boolean execute,boolean undoable) throws PropException {
		HostSession hostSession = this.terminalComposite.getHostSession();
		if (hostSession == null)
			return false;
		HostScreen hostScreen = hostSession.getScreen();
		boolean canSnap = true;
		int fields = 0;
		GProp<?>[] props = Activator.getSelectedGProps(this.viewer.getSelection());
		for (GProp<?> p : props) {
			if (!(p instanceof EditorScreenFieldProp)) {
				canSnap = false;
				break;
			}
			EditorScreenFieldProp prop = (EditorScreenFieldProp) p;
			HostField hostField = hostScreen.getFirstFieldRelative(prop.getX(),
					prop.getY());
			if (hostField == null
					|| hostField.x < this.xPopupOffset
					|| hostField.y < this.yPopupOffset
					|| hostField.length + hostField.x > this.xPopupOffset + this.screenProp
							.getWidth()) {
				canSnap = false;
				break;
			}
			fields++;
		}

		canSnap &= fields > 0;
		
		if (canSnap && execute) {
			UndoTransaction transaction = null;
			
			if (undoable) {
				String text = fields > 1 ? "fields" : "field";
				transaction = new UndoTransaction("Snap " + text + " vertically",this.screenProp.getUndoContext());
			}
			
			try {
				// The pop-up height bounds the downward walk at yPopupOffset plus the screen
				// height.
				int cyHost = this.screenProp.getHeight();
				for (GProp<?> p : props) {
					EditorScreenFieldProp prop = (EditorScreenFieldProp) p;
					HostField hostField = hostScreen.getFirstFieldRelative(prop.getX(),prop.getY());
					if (hostField != null && hostField.x >= this.xPopupOffset && hostField.y >= this.yPopupOffset && hostField.length + hostField.x <= this.xPopupOffset + this.screenProp.getWidth()) {
						HostField field = null;
						int column = hostField.x;
						int row = hostField.y;
						int length = hostField.length;
						while (row > 0) {
							field = hostScreen.getFieldAbsolute(column,row - 1);
							// The y-ordering check stops the walk if the lookup returns a field
							// that is not strictly above the current row, so the loop cannot run
							// forever. It also stops at the top of the active screen area, yOffset.
							if (field == null || field.x != column || field.length != length || field.y >= row || field.y < this.yPopupOffset)
								break;
							row = field.y;
						}
						int y1 = row;
						// Mirrors the upward walk: each step must land strictly below the current
						// row and stay above the bottom of the active area.
						while (true) {
							field = hostScreen.getFieldAbsolute(column,row + 1);
							if (field == null || field.x != column || field.length != length || field.y <= row || field.y >= this.yPopupOffset + cyHost)
								break;
							row = field.y;
						}
						int cy = row - y1 + 1;
						PropHelper.setValue("Snap field Y",prop,new IntProp(Atom.get("y"), y1 - this.yPopupOffset),this);
						PropHelper.setValue("Snap field height",prop,new IntProp(Atom.get("cy"), cy),this);
					}
				}
				if (transaction != null)
					transaction.commit();				
			}
			catch (PropException e) {
				ILog.SEVERE(this.getClass(),"Failed setting property",e);
				if (transaction == null)
					throw e;
				transaction.rollback(getSite().getShell(),true);
			}
		}
		
		return canSnap;
	}
	
	/**
	 * One transaction covers both snaps, each called with undoable false so their edits join it.
	 * Because of &&, the vertical snap runs only if the horizontal one succeeded, and it looks up
	 * host fields from the just-updated x. If either returns false, or a PropException occurs,
	 * everything is rolled back.
	 */
	private void snapBoth() {
		String text = Activator.getSelectedGProps(this.viewer.getSelection()).length > 1 ? "fields" : "field";
		UndoTransaction transaction = new UndoTransaction("Snap " + text + " horizontally and vertically",this.screenProp.getUndoContext());
		
		try {
			if (this.snapHorizontally(true,false) && this.snapVertically(true,false))
				transaction.commit();
			else
				transaction.rollback(getSite().getShell(),true);
		}
		catch (PropException e) {
			ILog.SEVERE(this.getClass(),"Failed setting property",e);
			transaction.rollback(getSite().getShell(),true);
		}
	}
	
	/**
	 * Pop-up screens cannot be wrapped. Every selected prop must be a screen rectangle. One counts
	 * when it has several rows and can be wrapped into one line, or when it is wrapped and its
	 * last column, taken modulo the screen width, is not left of its start, so it can be unwrapped
	 * into a block.
	 */
	private boolean toggleWrap(boolean execute) {
		if (this.screenProp.isPopup())
			return false;
		GProp<?>[] props = Activator.getSelectedGProps(this.viewer.getSelection());
		
		boolean canToggle = true;
		int items = 0;
		int cxHost = this.screenProp.getWidth();
		for (GProp<?> p : props) {
			if (!(p instanceof IScreenRectangle)) {
				canToggle = false;
				break;
			}
			
			IScreenRectangle rect = (IScreenRectangle) p;
			if (rect.getHeight() > 1 || designer.isWrapped(rect) && (rect.getX() + rect.getWidth() - 1) % cxHost >= rect.getX())
				items++;
		}

		canToggle &= items > 0;
		
		if (canToggle && execute) {
			String text = items > 1 ? "rectangles" : "rectangle";
			UndoTransaction transaction = new UndoTransaction("Toggle screen wrap of " + text,this.screenProp.getUndoContext());
			try {
				for (GProp<?> p : Activator.getSelectedGProps(this.viewer.getSelection())) {
					IScreenRectangle prop = (IScreenRectangle) p;
					boolean wrapped = this.designer.isWrapped(prop);
					if (!wrapped && prop.getHeight() <= 1)
						continue;
					// With width 80, a rectangle at x 10 with cx 5 and cy 3 wraps to cx 5 + 2*80 =
					// 165, cy 1. Unwrapping: right = 10 + 165 - 1 = 174, so cx = 1 + 164 % 80 = 5
					// and cy = 1 + 174 / 80 = 3, which restores the block. Single-row unwrapped
					// rectangles are skipped.
					int cx = prop.getWidth();
					int cy = prop.getHeight();
					if (wrapped) {
						int left = prop.getX();
						int right = left + cx - 1;
						cx = 1 + (right - left) % cxHost;
						cy = 1 + (right / cxHost);
					}
					else {
						cx += (cy - 1) * cxHost;
						cy = 1;
					}
					PropHelper.setValue("Toggle wrap width",(PropCnr)prop,new IntProp(Atom.get("cx"), cx),this);
					PropHelper.setValue("Toggle wrap height",(PropCnr)prop,new IntProp(Atom.get("cy"), cy),this);
				}
				transaction.commit();
			}
			catch (PropException e) {
				ILog.SEVERE(this.getClass(),"Failed setting property",e);
				transaction.rollback(getSite().getShell(),true);
			}
		}
		
		return canToggle;
	}	
	
	private void savePreferenceUpdateRect() {
		PluginPreference.setUpdateRectangle(this.autoUpdateAction.isChecked());
	}
	
	boolean isUpdateRectangleChecked() {
		return this.autoUpdateAction.isChecked();
	}
	
	private void savePreferenceAutoCreate() {
		PluginPreference.setAutoCreateVSFields(this.autoCreateVSAction.isChecked());
	}	
	
	/**
	 * Candidates are selected identification props of type 0 or 8 with a usable rectangle. A
	 * single row needs only a non-negative origin and positive width, not a right bound; several
	 * rows must also fit inside the screen size. The host text is read at offset-adjusted
	 * coordinates and accepted only when its length equals cx*cy, so a 20x2 rectangle needs
	 * exactly 40 characters.
	 */
	private boolean updateIdentifications(boolean execute) {
		HostSession hostSession = this.terminalComposite.getHostSession();
		if (hostSession == null)
			return false;
		HostScreen hostScreen = hostSession.getScreen();
		
		GProp<?>[] props = Activator.getSelectedGProps(this.viewer.getSelection());
		
		boolean canUpdate = true;
		int items = 0;
		ArrayList<GProp<?>> updatable = new ArrayList<GProp<?>>();
		int cxHost = this.screenProp.getWidth();
		int cyHost = this.screenProp.getHeight();
		for (GProp<?> p : props) {
			if (p instanceof EditorScreenIdentificationProp) {
				EditorScreenIdentificationProp prop = (EditorScreenIdentificationProp) p;
				int type = prop.getType();
				// Only types 0 and 8 carry a match string
				if (type == 0 || type == 8) {
					int x = prop.getX();
					int y = prop.getY();
					int cx = prop.getCX();
					int cy = prop.getCY();
					if (cy == 1	? x >= 0 && y >= 0 && cx > 0 : x >= 0 && y >= 0	&& cx > 0 && cy > 0 && x + cx <= cxHost	&& y + cy <= cyHost) {					
						StringBuilder sb = new StringBuilder();
						for ( int row=0;row < cy;row++)
							sb.append(hostScreen.getStringAbsolute(this.xPopupOffset + x,this.yPopupOffset + y + row,cx,true));
						if (sb.length() == cx*cy) {
							items++;
							updatable.add(p);
						}
					}
				}
			}
		}

		canUpdate &= items > 0;
		
		// A transaction is used only for more than one rectangle, since a single update is already
		// one edit. With one rectangle, a failure is only logged.
		if (canUpdate && execute) {
			String text = items > 1 ? "rectangles" : "rectangle";
			UndoTransaction transaction = items > 1 ? new UndoTransaction("Update screen identification " + text + " contents",this.screenProp.getUndoContext()) : null;
			try {
				for (GProp<?> p : updatable) {
					if (p instanceof EditorScreenIdentificationProp) {
						EditorScreenIdentificationProp prop = (EditorScreenIdentificationProp)p;
						String matchString = prop.getMatchString(hostScreen,this.xPopupOffset,this.yPopupOffset);						
						PropHelper.setValue("Update screen identification rectangle contents",prop,new StringProp(Atom.get("match"), matchString),this);
					}
				}

				if ( transaction != null )
					transaction.commit();
			}
			catch (PropException e) {
				ILog.SEVERE(this.getClass(),"Failed setting property",e);
				if ( transaction != null )
					transaction.rollback(getSite().getShell(),true);
			}
		}

		return canUpdate;
	}
	
	/**
	 * Toggles a one-row mark over the host field under the double-clicked cell. When the field
	 * runs past the right edge, a click on a later row starts the mark at column 0 of that row.
	 * Its length is capped by the remaining row width and by getLengthExclusive between linear
	 * positions: with width 80, a field at (70,3) of length 20 and a click on row 4 compare 320
	 * and 330.
	 */
	public void onDoubleClick(int column, int row) {
		HostScreen hostScreen = this.terminalComposite.getHostSession().getScreen();
		
		HostField field = hostScreen.getFirstFieldAbsolute(column, row);
		if (field != null) {
			int cxHost = this.screenProp.getWidth();
			int length = field.length;
			int x = field.x;
			int y = field.y;
			if (x + length > cxHost) {
				if (y != row) {
					y = row;
					x = 0;
				}
				length = Math.min(
						cxHost - x,
						hostScreen.getLengthExclusive(x + y * cxHost,
								field.x + field.y * cxHost + length));
			}
			boolean mark = length > 0;
			// For pop-up screens the bounds check replaces the length test, so the mark must lie
			// inside the pop-up window.
			Rectangle constraints = this.designer.getMarkingConstraints();
			if (constraints != null) {
				// Within popup constraints, a mark may reach the right edge.
				mark = x >= constraints.x
						&& x + length <= constraints.x + constraints.width
						&& y >= constraints.y
						&& y < constraints.y + constraints.height;
			}
			if (mark) {
				TerminalWindow tw = this.terminalComposite.getTerminal()
						.getTerminalWindow();
				// A mark that already exists is removed; otherwise one is added.
				if (!tw.removeMark(x, y, length, 1))
					tw.addMark(x, y, length, 1);
			}
		}
	}	
	/**
	 * Overlays are drawn in order: host field underlines, shading outside the active area, pop-up
	 * window frames, then identification and field rectangles. The rectangles are drawn only when
	 * the screen's size matches the host screen or one of its pop-up windows; otherwise error
	 * icons mark the four corners of the canvas.
	 */
	public void paint(Graphics2D g2d, int xOrigin, int yOrigin, int cxCell, int cyCell, int fontAscent,
			int yRowSpace, int cxDefault, int cyDefault, Rectangle repaintArea) {
		if (this.showHostFields && this.hostSession.isFieldFormatted()) {
			g2d.setColor(new Color(PluginPreference.getInstance().rectangleColors[PluginPreference.TERM_INDEX_HOST_FIELD_DOTS_COLOR], true));
			// Ticks are half a cell high, at most 4 pixels.
			int cyHalf = Math.min(4,cyCell/2);
			for (HostField field : this.hostSession.getScreen().getFields().getAll()) {				
				int x = field.x;
				int y = field.y;
				int cxLength = field.length;
				boolean first = true;
				boolean last = false;
				// A field longer than the rest of its row is drawn in segments, each continuing at
				// column 0 of the next row, and the last row wraps to row 0. With width 80, a
				// field at column 75 of length 10 is drawn as 5 cells there and 5 at the start of
				// the next row.
				while (cxLength > 0) {
					int cxInt = cxLength;
					if (cxLength + x > cxDefault)
						cxInt = cxDefault - x;
					else
						last = true;
					
					// The line is inset 1 pixel on the left and 3 on the right, and sits yRowSpace
					// minus 2 pixels below the row's top.
					int xDraw = xOrigin + x*cxCell + 1;
					int x2 = xDraw + cxInt*cxCell - 3;
					
					int yDraw = yOrigin + y*cyCell + yRowSpace - 2;
					int y2 = yDraw - cyHalf;
					
					// Segments outside the repaint area are not drawn. A segment only ends the loop
					// when it is the last one, so later segments of a wrapped field are still
					// checked.
					if (repaintArea.intersects(xDraw,y2,x2 - xDraw + 1,cyHalf + 1)) {
						if ( first )
							ScreenDesigner.drawLine(g2d,xDraw,y2,xDraw,yDraw - 1,1,0);
					
						ScreenDesigner.drawLine(g2d,xDraw,yDraw,x2,yDraw,1,0);
					
						if ( last ) {
							ScreenDesigner.drawLine(g2d,x2,y2,x2,yDraw - 1,1,0);
							break;
						}
					}
					else
						if (last)
							break;
					
					cxLength -= cxInt;
					x = 0;
					y = (y + 1) % cyDefault; 
				}
			}
		}

		// Without a pop-up constraint, the whole terminal is the active area.
		Rectangle constraints = this.getMarkingConstraints();
		if (constraints == null) {
			constraints = new Rectangle(0, 0, cxDefault, cyDefault);
		}
		// Four bands cover the canvas outside the active area: above it, to its left, to its right
		// and below it.
		if (this.showActiveArea) {
			g2d.setColor(new Color(PluginPreference.getInstance().rectangleColors[PluginPreference.TERM_INDEX_NON_ACTIVE_WINDOW_COLOR],true));
			Point pt = this.terminalComposite.getCanvas().getSize();
			int xDraw1 = xOrigin + constraints.x * cxCell;
			int xDraw2 = xDraw1 + constraints.width * cxCell;
			int yDraw1 = yOrigin + constraints.y * cyCell;
			int yDraw2 = yDraw1 + constraints.height * cyCell;		
			
			g2d.fillRect(0,0,pt.x,yDraw1);
			g2d.fillRect(0,yDraw1,xDraw1,yDraw2 - yDraw1);
			g2d.fillRect(xDraw2,yDraw1,pt.x - xDraw2,yDraw2 - yDraw1);
			g2d.fillRect(0,yDraw2,pt.x,pt.y - yDraw2);
		}

		HostScreen hostScreen = this.hostSession.getScreen();
		if (this.showPopupWindows) {
			int index = hostScreen.getCurrentPopupWindowIndex();
			Color popupColor = new Color(PluginPreference.getInstance().rectangleColors[PluginPreference.TERM_INDEX_POPUP_WINDOW_COLOR],true);
			// Windows are drawn from last to first. The current pop-up window gets a brighter,
			// triple outline.
			for (int i = hostScreen.getPopupWindowCount(); --i >= 0;) {
				Rect r = hostScreen.getPopupWindow(i);
				int left = xOrigin + r.x * cxCell - 1;
				int top = yOrigin + r.y * cyCell - 1;
				int width = r.cx * cxCell + 1;
				int height = r.cy * cyCell + 1;
				if (i == index) {
					g2d.setColor(popupColor.brighter());
					g2d.drawRect(left,top,width,height);
					g2d.drawRect(left - 1,top - 1,width + 2,height + 2);
					g2d.drawRect(left - 2,top - 2,width + 4,height + 4);
				}
				else {
					g2d.setColor(popupColor);
					g2d.drawRect(left,top,width,height);
				}
			}
		}
		
		// A pop-up screen is valid only when the host has a pop-up window exactly at the offsets
		// with the screen's size. A full screen is valid when its size equals the terminal size.
		boolean validate = false;
		if (this.screenProp.isPopup()) {
			for (Rect r : hostScreen.getPopupWindows()) {
				if (r.x == this.xPopupOffset && r.y == this.yPopupOffset	&& r.cx == this.screenProp.getWidth() && r.cy == this.screenProp.getHeight()) {
					validate = true;
					break;
				}
			}
		}
		else
			validate = this.screenProp.getWidth() == cxDefault && this.screenProp.getHeight() == cyDefault;

		if (validate) {
			LinkedHashSet<IScreenRectangle> selected = this.designer.getSelectedRectProps();
			
			if (this.showIdentifications) {
				for (IScreenRectangle rect: this.screenProp.getIdentificationRects()) {
					if (!rect.isShown())
						continue;
					this.designer.paintFieldRect(g2d,rect,selected.contains(rect),repaintArea,false,constraints.x,constraints.y);
					
					EditorScreenIdentificationProp id = (EditorScreenIdentificationProp)rect;
					// An error icon marks a failed verification and a warning icon a verified
					// identification that does not match the current host screen. One icon is
					// drawn at each piece of a wrapped rectangle.
					Image image = !rect.isVerifiedSuccessfully()
							? PluginActivator.awtImageError : id.isMatching(hostScreen,constraints.x,constraints.y) ? null : PluginActivator.awtImageWarning;
					if (image != null) {
						for (Rectangle r: rect.getRectInfo().rectangles)
							g2d.drawImage(image, r.x - 2, r.y - 1, ScreenDesigner.imageObserver);
					}
				}				
			}

			if (this.showFields) {
				for (IScreenRectangle rect: this.screenProp.getFieldRects()) {
					if (!rect.isShown())
						continue;
					this.designer.paintFieldRect(g2d,rect,selected.contains(rect),repaintArea,false,constraints.x,constraints.y);
					if (!rect.isVerifiedSuccessfully()) {
						for (Rectangle r: rect.getRectInfo().rectangles)
							g2d.drawImage(PluginActivator.awtImageError,r.x - 2,r.y - 1,ScreenDesigner.imageObserver);
					}
				}
			}
		}
		else {
			// The icons are placed 16 pixels in from the right and bottom edges.
			Point pt = this.terminalComposite.getCanvas().getSize();
			g2d.drawImage(PluginActivator.awtImageError,0,0,ScreenDesigner.imageObserver);
			g2d.drawImage(PluginActivator.awtImageError,pt.x - 16,0,ScreenDesigner.imageObserver);
			g2d.drawImage(PluginActivator.awtImageError,0,pt.y - 16,ScreenDesigner.imageObserver);
			g2d.drawImage(PluginActivator.awtImageError,pt.x - 16,pt.y - 16,ScreenDesigner.imageObserver);
		}
	}
	
	/**
	 * Serves as both check and action. It fails without a host session, without pop-up windows, or
	 * when the screen cannot select one. Any window of another size forces matchCount to 2;
	 * otherwise it counts the windows of matching size. A lone window of exactly the screen size
	 * leaves nothing to choose and returns false: [40x10] fails for a 40x10 screen, while [40x10,
	 * 30x8] succeeds.
	 */
	private boolean selectPopupWindow(boolean execute) {
		if (this.terminalComposite.getHostSession() == null)
			return false;
		HostScreen screen = this.terminalComposite.getHostSession().getScreen();
		if (screen.getPopupWindowCount() == 0)
			return false;
		if (!this.screenProp.canSelectPopupWindow())
			return false;
		
		int cxScreen = this.screenProp.getWidth();
		int cyScreen = this.screenProp.getHeight();
		
		int matchCount = 0;
		Rect[] windows = screen.getPopupWindows();
		
		for (Rect r : windows) {
			if (r.cx != cxScreen || r.cy != cyScreen)
				matchCount = 2;
			else
				matchCount++;
		}
		
		if (matchCount == 1)
			return false;
		
		if (execute) {
			// Pop-up frames are forced visible while the user chooses. The finally block restores
			// the setting, repaints and updates states on every exit, including the early returns.
			boolean oldShowPopupWindows = this.showPopupWindows;
			this.showPopupWindows = true;
			try {
				final Rect rect;
				// A single window is made current and shown before a yes/no question. Declining
				// restores the previous current window. Several windows open a dialog that
				// repaints as the choice changes, where null means cancel.
				if (windows.length == 1) {
					int oldPopupWindowIndex = screen.getCurrentPopupWindowIndex();
					screen.setCurrentPopupWindow(0);
					this.repaintTerminal();
					int button = Activator.messageBox(getShell(),"Select Pop-up Window","One pop-up window exists.\n\nDo you wish to use it for this screen?",SWT.ICON_QUESTION + SWT.YES + SWT.NO);
					if (button != SWT.YES) {
						screen.setCurrentPopupWindow(oldPopupWindowIndex);
						return false;
					}
					rect = windows[0];
				}
				else {
					PopupWindowSelectDialog dialog = new PopupWindowSelectDialog(getShell(),screen,cxScreen,cyScreen,new Runnable() { public void run() {
						repaintTerminal();
					}});
					rect = dialog.showDialog();
					if (rect == null)
						return false;
				}
				
				// The offsets move to the chosen window. The screen's width and height are then
				// added, or set when already present, in one ComplexOperation, so they form a
				// single undo step.
				this.xPopupOffset = rect.x;
				this.yPopupOffset = rect.y;
				int width = rect.cx;
				int height = rect.cy;

				try {
					ComplexOperation complexOperation = new ComplexOperation("Select pop-up window",null,this);
					IntProp prop = this.screenProp.getProp(Atom.WIDTH, IntProp.class);
					if ( prop == null )
						complexOperation.addProp(this.screenProp,new IntProp(Atom.WIDTH, width));
					else
						complexOperation.setPropValue(prop,width);
					prop = this.screenProp.getProp(Atom.HEIGHT, IntProp.class);
					if ( prop == null )
						complexOperation.addProp(this.screenProp,new IntProp(Atom.HEIGHT, height));
					else
						complexOperation.setPropValue(prop,height);
					PropHelper.executeOperation(this.getShell(),complexOperation);
					this.updateStates();
				}
				catch (PropException e) {
					throw new InternalError("Shouldn't be",e);
				}
			}
			finally {
				this.showPopupWindows = oldShowPopupWindows;
				this.repaintTerminal();
				this.updateStates();
			}
		}
		
		return true;
	}
	
	/**
	 * Only pop-up screens with a host session are synced. Nothing changes while a host window at
	 * the current offsets has the screen's size and matches the screen. Otherwise, a matching
	 * pop-up found elsewhere moves the offsets to it, becomes the current window, and the terminal
	 * is repainted.
	 */
	private void syncPopupWindow() {
		if (this.screenProp.isPopup() && this.terminalComposite.getHostSession() != null) {
			HostScreen screen = this.terminalComposite.getHostSession().getScreen();
			int width = this.screenProp.getWidth();
			int height = this.screenProp.getHeight();
			for (Rect r : screen.getPopupWindows()) {
				if (r.x == this.xPopupOffset && r.y == this.yPopupOffset
						&& r.cx == width && r.cy == height
						&& this.screenProp.isMatching(screen, r))
					return;
			}
			
			int index = this.screenProp.getMatchingPopup(screen);
			if (index >= 0) {
				Rect r = screen.getPopupWindow(index);
				if (r.x == this.xPopupOffset && r.y == this.yPopupOffset)
					return;
				this.xPopupOffset = r.x;
				this.yPopupOffset = r.y;
				screen.setCurrentPopupWindow(index);
				this.terminalComposite.getTerminal().getTerminalWindow()
						.repaint();
			}
		}
	}
}
