// Replacement of the missing IDE framework's PropEditorPart: the editor of one prop file (life cycle, shared model, save, dirty state, undo/redo, viewers and menus).
package com.zaltenex.editor;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.handler.SelectionEnabler;
import com.zaltenex.project.ModuleFolderPropCnr;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.IPropUndoContext;
import com.zaltenex.prop.IPropertyEditorController;
import com.zaltenex.prop.ISaveableEditor;
import com.zaltenex.prop.PropertyEditor;
import com.zaltenex.swt.IzFilter;
import com.galvedor.XMLUtilities;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.swt.IzMenu;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.UndoContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableEditor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.operations.RedoActionHandler;
import org.eclipse.ui.operations.UndoActionHandler;
import org.eclipse.ui.part.EditorPart;

public abstract class PropEditorPart extends EditorPart implements IWorkbenchPartIZ, IActivationListener, IPropertyEditorController, IPropUndoRedo, IPersistableEditor {
	private static final List<PropEditorPart> openEditors = new CopyOnWriteArrayList<>();

	private final Class<? extends PropCnr> rootPropClass;
	protected IFile fileResource;
	/** The root of the edited tree; subclasses may set it in proceedInit. */
	protected PropCnr rootPropCnr;
	/** The prop saved as the file's XML document (the root loaded from the file). */
	private PropCnr fileRoot;
	protected IMemento restoreMemento;
	protected ApplicationUI appUI;
	protected ToolBar toolBar, toolBar2;
	private final IUndoContext ownContext = new UndoContext();
	private final MultiSelectionProvider selectionProvider = new MultiSelectionProvider();
	private final List<TreeViewer> viewers = new ArrayList<>();
	private TreeViewer focusViewer;
	private PartExtensionIZ extension;
	private UndoActionHandler undoHandler;
	private RedoActionHandler redoHandler;
	private volatile boolean propDirty;
	private boolean lastDirty, disposed, dirtyCheckPending, created;

	/** Turns model changes of the tree into dirty state. */
	protected final EventListener propEventListener = e -> {
		if (e.isVerifyEvent() && e.getEventID() != GEvent.VERIFIED) {
			propDirty = true;
			scheduleDirtyCheck();
		}
	};

	public PropEditorPart(Class<? extends PropCnr> rootPropClass) {
		this.rootPropClass = rootPropClass;
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		setSite(site);
		setInput(input);
		if (!(input instanceof IFileEditorInput))
			throw new PartInitException("Not a workspace file: " + input.getName());
		fileResource = ((IFileEditorInput) input).getFile();
		setPartName(input.getName());
		site.setSelectionProvider(selectionProvider);
		extension = new PartExtensionIZ(this, this);
		proceedInit();
		openEditors.add(this);
	}

	/** Gets the file's root prop (for a module file the shared instance of the module model) and continues with proceedInitProperty. */
	protected void proceedInit() throws PartInitException {
		PropCnr root = ModuleFolderPropCnr.getDataRoot(fileResource);
		try {
			if (root == null)
				root = Activator.loadPropertiesFile(fileResource.getLocation().toFile());
		}
		catch (Exception e) {
			throw new PartInitException("Failed loading " + fileResource.getFullPath(), e);
		}
		PropCnr prop = find(root, rootPropClass);
		if (prop == null)
			throw new PartInitException(fileResource.getFullPath() + " holds no " + rootPropClass.getSimpleName());
		fileRoot = root;
		rootPropCnr = prop;
		proceedInitProperty(prop);
		rootPropCnr.addPropListener(propEventListener);
	}

	private static PropCnr find(PropCnr p, Class<? extends PropCnr> c) {
		if (c.isInstance(p))
			return p;
		for (GProp<?> child : p.getProps())
			if (child instanceof PropCnr) {
				PropCnr r = find((PropCnr) child, c);
				if (r != null)
					return r;
			}
		return null;
	}

	protected void proceedInitProperty(PropCnr prop) throws PartInitException {
		initEditor(prop);
	}

	protected void initEditor(PropCnr prop) throws PartInitException {
	}

	@Override
	public void createPartControl(Composite parent) {
		appUI = ApplicationUI.getInstance();
		GridLayout gl = new GridLayout(1, false);
		gl.marginWidth = gl.marginHeight = gl.verticalSpacing = 0;
		parent.setLayout(gl);
		Composite bar = new Composite(parent, SWT.NONE);
		bar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GridLayout bl = new GridLayout(2, false);
		bl.marginHeight = 0;
		bar.setLayout(bl);
		toolBar = new ToolBar(bar, SWT.FLAT);
		toolBar.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		toolBar2 = new ToolBar(bar, SWT.FLAT);
		toolBar2.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
		Composite client = new Composite(parent, SWT.NONE);
		client.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		IUndoContext context = getUndoContext();
		undoHandler = new UndoActionHandler(getSite(), context);
		redoHandler = new RedoActionHandler(getSite(), context);
		extension.setGlobalActionHandler(ActionFactory.UNDO.getId(), undoHandler);
		extension.setGlobalActionHandler(ActionFactory.REDO.getId(), redoHandler);
		extension.setGlobalActionHandler(ActionFactory.PRINT.getId(), new Action() {
			@Override
			public void run() {
				performPrint();
			}
		});
		extension.createActivationListener(parent, this, null);
		createEditorComposite(client);
		// what opening did to the tree (e.g. verification completing rectangles) is no edit
		propDirty = false;
		created = true;
		extension.onInitializedUI();
	}

	protected abstract void createEditorComposite(Composite parent);

	protected FilteredCommonViewer createFilteredCommonViewer(Composite parent, IzFilter filter) {
		return new FilteredCommonViewer(parent, SWT.MULTI, filter);
	}

	/** Hooks the viewer to selectionChangedEx, the part's selection, the Delete action and its context menu. */
	protected void registerViewer(CommonViewerEx viewer, int style, ContextMenuContributorAdapter contributor) {
		viewers.add(viewer);
		if (focusViewer == null) {
			focusViewer = viewer;
			selectionProvider.setProvider(viewer);
		}
		viewer.addSelectionChangedListener(e -> {
			selectionChangedEx(e);
			updateStates();
		});
		viewer.getControl().addListener(SWT.FocusIn, e -> {
			focusViewer = viewer;
			selectionProvider.setProvider(viewer);
		});
		ViewerActions actions = new ViewerActions(viewer);
		viewer.getControl().addListener(SWT.KeyDown, e -> {
			if (e.keyCode == SWT.DEL && e.stateMask == 0 && actions.delete.isEnabled())
				actions.delete.run();
		});
		IzMenu menu = new IzMenu(viewer.getControl());
		menu.setMenu(viewer.getControl(), false).omitDisabled().addMenuListener(() -> {
			List<?> sel = ((IStructuredSelection) viewer.getSelection()).toList();
			DesignerProp d = sel.size() == 1 && sel.get(0) instanceof DesignerProp ? (DesignerProp) sel.get(0) : null;
			actions.update();
			contributor.prependMenuItems(viewer, menu, d);
			if (d != null)
				for (ContextMenuItem item : d.getContextMenuItems())
					menu.addItems(item.getMenuEntries(() -> actions.move(item.command)));
			menu.addItems(new Object[] {null, actions.undo, actions.redo, null, actions.delete});
			contributor.appendMenuItems(viewer, menu, d);
			if (contributor.doAddExpandCollapseAll(viewer, menu, d))
				menu.addItems(new Object[] {null, actions.expand, actions.collapse});
		});
	}

	/** The context-menu actions of one registered viewer. */
	private class ViewerActions {
		final TreeViewer viewer;
		final IAction undo = new Action("&Undo") {
			@Override
			public void run() {
				runHandler(ActionFactory.UNDO.getId());
			}
		};
		final IAction redo = new Action("&Redo") {
			@Override
			public void run() {
				runHandler(ActionFactory.REDO.getId());
			}
		};
		final IAction delete = new Action("&Delete") {
			@Override
			public void run() {
				PropHelper.doDelete("Delete", Activator.getSelectedGProps(viewer.getSelection()), PropEditorPart.this, viewer);
			}
		};
		final IAction expand = new Action("E&xpand all") {
			@Override
			public void run() {
				viewer.expandAll();
			}
		};
		final IAction collapse = new Action("C&ollapse all") {
			@Override
			public void run() {
				viewer.collapseAll();
			}
		};

		ViewerActions(TreeViewer viewer) {
			this.viewer = viewer;
		}

		void update() {
			IUndoContext c = getUndoContext();
			undo.setEnabled(PropHelper.getHistory().canUndo(c));
			redo.setEnabled(PropHelper.getHistory().canRedo(c));
			GProp<?>[] props = Activator.getSelectedGProps(viewer.getSelection());
			boolean canDelete = props.length > 0;
			for (GProp<?> p : props)
				canDelete &= p.getParent() != null && (!(p instanceof IPropDesigner) || ((IPropDesigner) p).getDesigner().canPerform(DesignerProp.OP_DELETE) == null);
			delete.setEnabled(canDelete);
		}

		private void runHandler(String id) {
			IAction a = getEditorSite().getActionBars().getGlobalActionHandler(id);
			if (a != null)
				a.run();
		}

		/** Moves the selected prop one place up or down among its siblings, undoably. */
		void move(Object command) {
			GProp<?>[] props = Activator.getSelectedGProps(viewer.getSelection());
			if (props.length != 1 || props[0].getParent() == null)
				return;
			GProp<?> p = props[0];
			if (p instanceof IPropDesigner && ((IPropDesigner) p).getDesigner().canPerform(DesignerProp.OP_MOVE) != null)
				return;
			int index = p.getPropIndex() + (command == DesignerProp.moveUpProperty ? -1 : 1);
			if (index < 0 || index >= p.getParent().getPropCount())
				return;
			ComplexOperation op = new ComplexOperation(command == DesignerProp.moveUpProperty ? "Move up" : "Move down", null, PropEditorPart.this);
			op.removeProp(p);
			op.addProp(p.getParent(), p, index);
			try {
				PropHelper.executeOperation(getShell(), op);
				viewer.refresh();
				PropHelper.setSelection(viewer, List.of(p));
			}
			catch (PropException e) {
				Activator.openError(getShell(), "Move", e.getMessage(), e);
			}
		}
	}

	protected MultiSelectionProvider getMultiSelectionProvider() {
		return selectionProvider;
	}

	/** The registered viewer that had the focus last. */
	public TreeViewer getFocusViewer() {
		return focusViewer;
	}

	protected void addToolbarSeparator() {
		new ToolItem(toolBar, SWT.SEPARATOR);
	}

	protected void addToolbarPushButton(IAction action) {
		new ActionContributionItem(action).fill(toolBar, -1);
	}

	protected void addToolbar2Separator() {
		new ToolItem(toolBar2, SWT.SEPARATOR);
	}

	protected void addToolbar2PushButton(IAction action) {
		new ActionContributionItem(action).fill(toolBar2, -1);
	}

	protected void selectionChangedEx(SelectionChangedEvent event) {
	}

	/** Updates the states of the part's actions (once its controls exist). */
	public void updateStates() {
		if (created && !disposed)
			updateStatesEx();
	}

	protected void updateStatesEx() {
	}

	@Override
	public void setFocus() {
		onSetFocus();
	}

	public void onSetFocus() {
		if (focusViewer != null)
			focusViewer.getControl().setFocus();
	}

	@Override
	public void onActivated(boolean activated) {
		onEditorActivated(activated);
		if (activated)
			updateStates();
	}

	protected void onEditorActivated(boolean activated) {
	}

	protected void performPrint() {
	}

	protected boolean usePasteBeforeAfter() {
		return false;
	}

	public void onClose() {
	}

	public boolean doOpen(GProp<?>[] props) {
		return false;
	}

	public boolean doOpen(GProp<?> prop, int pageId, String part) {
		return false;
	}

	/**
	 * Shows prop: selects the node of it (or of its nearest ancestor with a designer) in viewer, clearing the filter
	 * if needed, and focuses its attribute row in pe. Returns -1 if prop is not in the tree of root.
	 */
	protected int setFocus(PropCnr root, CommonViewerEx viewer, IzFilter filter, PropertyEditor pe, GProp<?> prop, int pageId, String part) {
		GProp<?> attribute = null;
		GProp<?> p = prop;
		while (p != null && !(p instanceof IPropDesigner)) {
			attribute = p;
			p = p.getParent();
		}
		boolean inRoot = false;
		for (GProp<?> q = p; q != null && !inRoot; q = q.getParent())
			inRoot = q == root;
		if (!inRoot)
			return -1;
		if (viewer instanceof FilteredCommonViewer)
			((FilteredCommonViewer) viewer).clearFilter();
		PropHelper.setSelection(viewer, List.of(p));
		if (pe != null)
			pe.focusAttribute(attribute != null ? attribute.getPropName() : part);
		return 0;
	}

	public Shell getShell() {
		return getSite().getShell();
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
	public IPropUndoRedo getUndoRedo() {
		return this;
	}

	@Override
	public SelectionEnabler getSelectionEnabler() {
		return new SelectionEnabler();
	}

	@Override
	public void setTargetViewer(Object viewer) {
		if (viewer instanceof TreeViewer)
			focusViewer = (TreeViewer) viewer;
	}

	/** The undo context of the root prop if it has one, else the editor's own. */
	@Override
	public IUndoContext getUndoContext() {
		return rootPropCnr instanceof IPropUndoContext ? ((IPropUndoContext) rootPropCnr).getUndoContext() : ownContext;
	}

	@Override
	public boolean isDirty() {
		// an ISaveableEditor that loads its file itself (no fileRoot) keeps its state in its additional data
		if (this instanceof ISaveableEditor)
			return fileRoot != null && propDirty || ((ISaveableEditor) this).isAdditionalDataDirty();
		return propDirty;
	}

	/** Fires PROP_DIRTY if isDirty() changed since the last call; any thread. */
	protected void verifyDirtyStateChanged() {
		if (Display.getCurrent() == null) {
			scheduleDirtyCheck();
			return;
		}
		boolean dirty = isDirty();
		if (dirty != lastDirty) {
			lastDirty = dirty;
			firePropertyChange(PROP_DIRTY);
		}
	}

	private void scheduleDirtyCheck() {
		synchronized (this) {
			if (dirtyCheckPending)
				return;
			dirtyCheckPending = true;
		}
		Display.getDefault().asyncExec(() -> {
			synchronized (this) {
				dirtyCheckPending = false;
			}
			if (!disposed) {
				verifyDirtyStateChanged();
				updateStates();
			}
		});
	}

	/** Writes the tree back to the file as XML, then the additional data of an ISaveableEditor. */
	@Override
	public void doSave(IProgressMonitor monitor) {
		try {
			if (fileRoot != null && propDirty) {
				byte[] data = Activator.createInputData(fileRoot);
				fileResource.setContents(new ByteArrayInputStream(data), IResource.FORCE | IResource.KEEP_HISTORY, monitor);
			}
			propDirty = false;
			if (this instanceof ISaveableEditor)
				((ISaveableEditor) this).saveAdditionalData(monitor);
		}
		catch (CoreException e) {
			ErrorDialog.openError(getShell(), "Save File", "Error saving file '" + fileResource.getFullPath() + "'.", e.getStatus());
		}
		catch (Exception e) {
			Activator.openError(getShell(), "Save File", "Error saving file '" + fileResource.getFullPath() + "'.", e);
		}
		verifyDirtyStateChanged();
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public void saveState(IMemento memento) {
		saveStateImpl(memento);
	}

	protected void saveStateImpl(IMemento memento) {
	}

	@Override
	public void restoreState(IMemento memento) {
		restoreMemento = memento;
	}

	@Override
	public void dispose() {
		disposed = true;
		openEditors.remove(this);
		if (rootPropCnr != null)
			rootPropCnr.removePropListener(propEventListener);
		revert();
		if (extension != null)
			extension.dispose();
		if (undoHandler != null) {
			undoHandler.dispose();
			redoHandler.dispose();
		}
		PropHelper.getHistory().dispose(getUndoContext(), true, true, true);
		super.dispose();
	}

	/** Unsaved changes of a shared module tree are dropped: the file's tree is loaded again into the module model. */
	private void revert() {
		if (!propDirty || !(fileRoot != null && fileRoot.getParent() instanceof ModuleFolderPropCnr.FileNode))
			return;
		PropCnr node = fileRoot.getParent();
		try (InputStream in = fileResource.getContents(true)) {
			PropCnr data = XMLUtilities.loadProps(in);
			node.removeProp2(fileRoot);
			node.addProp2(data);
		}
		catch (Exception e) {
			PropHelper.log("Reverting " + fileResource, e);
		}
	}

	/** The file of the open editor whose tree holds prop, or null. */
	static IFile getFileOf(GProp<?> prop) {
		for (GProp<?> q = prop; q != null; q = q.getParent())
			if (q instanceof ModuleFolderPropCnr.FileNode)
				return ((ModuleFolderPropCnr.FileNode) q).getFile();
		PropEditorPart e = editorOf(prop);
		return e != null ? e.fileResource : null;
	}

	private static PropEditorPart editorOf(GProp<?> prop) {
		for (GProp<?> q = prop; q != null; q = q.getParent())
			for (PropEditorPart e : openEditors)
				if (e.rootPropCnr == q || e.fileRoot == q)
					return e;
		return null;
	}

	/** The open editors of file. */
	static List<PropEditorPart> editorsOf(IResource file) {
		List<PropEditorPart> list = new ArrayList<>();
		for (PropEditorPart e : openEditors)
			if (file.equals(e.fileResource))
				list.add(e);
		return list;
	}

	/** The root of the tree shown by the open editors of file, or null. */
	public static PropCnr getRootOf(IResource file) {
		List<PropEditorPart> list = editorsOf(file);
		return list.isEmpty() ? null : list.get(0).rootPropCnr;
	}

	/** Brings the editor of the file holding prop to the top (activate: and activates it), opening it if needed; null if none. */
	static PropEditorPart openEditorFor(GProp<?> prop, boolean activate) {
		PropEditorPart e = editorOf(prop);
		if (e != null) {
			IWorkbenchPage page = e.getSite().getPage();
			if (activate)
				page.activate(e);
			else
				page.bringToTop(e);
			return e;
		}
		IFile file = getFileOf(prop);
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (file == null || window == null)
			return null;
		try {
			IEditorPart part = IDE.openEditor(window.getActivePage(), file, activate);
			return part instanceof PropEditorPart ? (PropEditorPart) part : null;
		}
		catch (PartInitException ex) {
			Activator.openError(window.getShell(), "Open Editor", "Failed opening '" + file.getFullPath() + "'.", ex);
			return null;
		}
	}

	/** Multiplexes the selection of the focused viewer as the part's selection. */
	public static class MultiSelectionProvider implements ISelectionProvider, ISelectionChangedListener {
		private final List<ISelectionChangedListener> listeners = new CopyOnWriteArrayList<>();
		private ISelectionProvider provider, defaultProvider;

		public void setDefaultProvider(ISelectionProvider provider) {
			defaultProvider = provider;
			if (this.provider == null)
				setProvider(provider);
		}

		public void setProvider(ISelectionProvider p) {
			if (p == provider)
				return;
			if (provider != null)
				provider.removeSelectionChangedListener(this);
			provider = p != null ? p : defaultProvider;
			if (provider != null) {
				provider.addSelectionChangedListener(this);
				selectionChanged(new SelectionChangedEvent(this, provider.getSelection()));
			}
		}

		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			SelectionChangedEvent e = new SelectionChangedEvent(this, event.getSelection());
			for (ISelectionChangedListener l : listeners)
				l.selectionChanged(e);
		}

		@Override
		public void addSelectionChangedListener(ISelectionChangedListener listener) {
			listeners.add(listener);
		}

		@Override
		public void removeSelectionChangedListener(ISelectionChangedListener listener) {
			listeners.remove(listener);
		}

		@Override
		public ISelection getSelection() {
			return provider != null ? provider.getSelection() : StructuredSelection.EMPTY;
		}

		@Override
		public void setSelection(ISelection selection) {
			if (provider != null)
				provider.setSelection(selection);
		}
	}
}
