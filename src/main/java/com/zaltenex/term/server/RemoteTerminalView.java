/*
 * A workbench view that hosts a TerminalComposite for one remote terminal session. init prepares
 * the action bars, part extension and undo adapter. createPartControl builds the terminal and adds
 * its actions to the toolbar, view menu and canvas context menu. attachSession must come after
 * that, since it uses the terminal created there. dispose tells the session to drop this view and
 * its session props; the disposed flag makes a second call skip that cleanup.
 */
package com.zaltenex.term.server;

import com.zaltenex.editor.IActivationListener;
import com.zaltenex.editor.IPartExtensionIZ;
import com.zaltenex.editor.IWorkbenchPartIZ;
import com.zaltenex.editor.PartExtensionIZ;
import com.zaltenex.handler.SelectionEnabler;
import com.zaltenex.prop.PropUndoRedoAdapter;
import com.zaltenex.term.TerminalComposite;
import com.zaltenex.term.capture.NewCaptureWizard;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.swt.IzMenu;
import com.galvedor.term.prop.HostSessionProps;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.UndoContext;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ViewPart;

public class RemoteTerminalView extends ViewPart
    implements IActivationListener, IWorkbenchPartIZ
{
  /**
   * EditorActiveTerminalSession passes this to showView, combined with a per-view secondary id.
   */
  public static final String ID = RemoteTerminalView.class.getName();

  private EditorActiveTerminalSession session;

  private HostSessionProps sessionProps;

  /**
   * Package-private so EditorActiveTerminalSession can reach the composite directly when pushing
   * remote state.
   */
  TerminalComposite terminal;

  private IActionBars actionBars;

  private PartExtensionIZ extension;

  /**
   * Set by the first dispose call; closeView and later dispose calls check it to avoid repeating
   * cleanup.
   */
  private boolean disposed;

  private final IUndoContext undoContext = new UndoContext();
  private IPropUndoRedo undoRedo;

  private final SelectionEnabler selectionEnabler = new SelectionEnabler();

  void attachSession(EditorActiveTerminalSession session,
      HostSessionProps sessionProps)
  {
    this.session = session;
    this.sessionProps = sessionProps;
    // terminal is created in createPartControl, so this must not be called before the part control
    // exists.
    terminal.createTerminalAndWindow(session, sessionProps);
    setPartName("Remote Terminal");
    setTitleToolTip("Remote Terminal");
    updateStates();
  }

  void closeView() {
    if (!isDisposed()) {
      IViewPart view = this;
      // Hides the view from its page, then disposes it; a later dispose call skips the cleanup
      // because of the flag.
      view.getViewSite().getPage().hideView(view);
      dispose();
    }
  }

  @Override
  public void init(IViewSite site) throws PartInitException
  {
    super.init(site);
    actionBars = site.getActionBars();
    extension = new PartExtensionIZ(this, this);
    undoRedo = new PropUndoRedoAdapter(site.getShell(), undoContext) {
      @Override
      public Object getShell() {
        // Looks the shell up from the site on each call rather than keeping the one given to the
        // constructor.
        return getSite().getShell();
      }
    };
  }

  @Override
  public void createPartControl(Composite parent) {
    extension.createActivationListener(parent, this, null);
    parent.setLayout(new FillLayout());
    terminal = new TerminalComposite(this, parent);
    terminal.createActions(extension);

    IContributionManager toolBar = actionBars.getToolBarManager();
    toolBar.add(terminal.actionTermCapture);
    toolBar.add(new Separator());
    toolBar.add(terminal.actionTermConnect);
    toolBar.add(terminal.actionTermSuspend);
    toolBar.add(terminal.actionTermResume);
    toolBar.add(terminal.actionTermDisconnect);

    IContributionManager menu = actionBars.getMenuManager();
    menu.add(terminal.actionTermCapture);
    menu.add(new Separator());
    menu.add(terminal.actionCut);
    menu.add(terminal.actionCopy);
    menu.add(terminal.actionPaste);
    menu.add(new Separator());
    menu.add(terminal.actionTermClear);
    menu.add(terminal.actionSelectAll);
    menu.add(new Separator());
    menu.add(terminal.actionPrint);
    menu.add(new Separator());
    menu.add(terminal.actionTermConnect);
    menu.add(terminal.actionTermSuspend);
    menu.add(terminal.actionTermResume);
    menu.add(terminal.actionTermDisconnect);
    menu.add(new Separator());
    menu.add(terminal.actionTermPref);

    Canvas canvas = terminal.getCanvas();
    // Mirrors the view menu order, with null where the menu has a Separator.
    new IzMenu(canvas).setMenu(canvas, false).omitDisabled().addItems(new Object[] {
        terminal.actionTermCapture, null,
        terminal.actionCut, terminal.actionCopy, terminal.actionPaste, null,
        terminal.actionTermClear, terminal.actionSelectAll, null,
        terminal.actionPrint, null,
        terminal.actionTermConnect, terminal.actionTermSuspend, terminal.actionTermResume, terminal.actionTermDisconnect, null,
        terminal.actionTermPref,
    });

    // Runs last, after the terminal, actions and menus exist.
    extension.onInitializedUI();
  }

  @Override
  public void dispose() {
    if (!disposed) {
      disposed = true;
      if (session != null) {
        // Lets the session clear its reference to this view and remove its HostSessionProps.
        session.detachView();
      }
      if (extension != null) {
        extension.dispose();
      }
    }
    // Always reached, even on repeated calls, so the ViewPart cleanup still runs.
    super.dispose();
  }

  @Override
  public IPartExtensionIZ getExtension() {
    return extension;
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
    if (terminal != null) {
      terminal.setFocus();
    }
  }

  // IActivationListener

  @Override
  public void updateStates() {
    // Depends on terminal being set, so it must not run before createPartControl.
    terminal.triggerUpdateStates();
  }

  @Override
  public void onActivated(boolean firstTime) {
  }

  @Override
  public void onClose() {
  }

  // IWorkbenchPartIZ

  @Override
  public IPropUndoRedo getUndoRedo() {
    return undoRedo;
  }

  void startCapture(byte[] data) {
    // Called by the session when a CAPTURE event delivers bytes; it opens the capture wizard on
    // this view's shell.
    NewCaptureWizard.createCapture(getSite().getShell(), data);
  }
}
