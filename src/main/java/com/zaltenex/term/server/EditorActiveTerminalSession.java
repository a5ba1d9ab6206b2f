/*
 * The monitor-tree property for one active terminal session on the server, able to open a remote
 * terminal view bound to it. showPanelPart builds a panel with an Open button and one line per
 * tooltip property. openTerminalView either brings the existing RemoteTerminalView forward, or
 * opens a new one, attaches a fresh HostSessionProps child and pushes the remote state. The
 * integer VALUE attribute holds the remote state bits; changes to it reach the terminal composite
 * on the UI thread. The do* methods send remote events, and ERROR and CAPTURE replies come back
 * through onRemoteEvent. terminalView and hostSessionProps are cleared by detachView when the view
 * goes away, and by onPropDispose, which also closes the view.
 */
package com.zaltenex.term.server;

import com.zaltenex.Activator;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.zaltenex.prop.PropertyEditorSetup;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.zaltenex.server.monitor.IVirtualizedMonitorPanelProvider;
import com.zaltenex.server.monitor.IVirtualizedMonitorProp;
import com.zaltenex.server.monitor.VirtualizedMonitorDesignerProp;
import com.zaltenex.term.PluginActivator;
import com.zaltenex.term.PluginApplicationUI;
import com.zaltenex.term.TerminalComposite;
import com.galvedor.ILog;
import com.galvedor.event.GEvent;
import com.galvedor.event.RemoteEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ByteArrayProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.term.prop.HostSessionProps;
import com.galvedor.term.server.ActiveTerminalSession;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class EditorActiveTerminalSession extends ActiveTerminalSession
    implements IVirtualizedMonitorPanelProvider, IVirtualizedMonitorProp {

  /*
   * Headers of the tooltip property lines, parallel to NAMES.
   */
  protected static final String[] HEADERS = new String[] { "Description", "Terminal type",
      "Associate printer", "Pre-start session", "EE file name", "Single-capture file name",
      "Terminal types", "Host codepage", "Use TN3270E", "Numeric Field Override (3270)",
      "5250 keyboard type", "LU name", "Auto-reconnect", "Auto-reconnect interval",
      "Auto-reconnect attempts", "Keep-alive time-out", "Keep-alive NOP (TM=false)",
      "Use SSL", "Host address", "Port number", "Bind address", "Proxy host address", "Proxy port",
      "Proxy user", "Smart insert", "Box drawing", "PC insert mode", "Type-ahead" };

  /**
   * Static, so it is shared by every session. Each opened view gets a distinct secondary id from
   * it, which lets several remote terminal views exist at once.
   */
  private static int nextViewId;

  /**
   * Bound to this instance; clone replaces it so copies do not point back to the original.
   */
  private VirtualizedMonitorDesignerProp designer = new VirtualizedMonitorDesignerProp(this);

  @Override
  public VirtualizedMonitorDesignerProp getDesigner() {
    return designer;
  }

  @Override
  public PropertyEditorSetup getPropertyEditorSetup() {
    return PluginActivator.setupMonitor;
  }

  @Override
  public EditorActiveTerminalSession clone() {
    try {
      EditorActiveTerminalSession prop = (EditorActiveTerminalSession) super.clone();
      // The DesignerProp must not be shared
      prop.designer = new VirtualizedMonitorDesignerProp(prop);
      return prop;
    } catch (CloneNotSupportedException ex) {
      throw new InternalError("Shouldn't be", ex);
    }
  }

  @Override
  public List<TooltipItem> getTooltipPropertyList() {
    ArrayList<TooltipItem> list = new ArrayList<>();
    // The first two items are the header and a separator; showPanelPart skips only the first.
    list.add(TooltipItem.HEADER_IMAGE_DESCR_TYPE_NAME);
    list.add(TooltipItem.SEPARATOR);
    // Bounded by NAMES, so HEADERS must have at least as many entries, in the same order.
    int n = NAMES.length;
    for (int i = 0; i < n; i++) {
      list.add(TooltipItem.newNormal(HEADERS[i], NAMES[i]));
    }
    return list;
  }

  @Override
  public int getCNCategory() {
    return 0;
  }

  @Override
  public Image getCNImage() {
    return PluginApplicationUI.getInstance().imageHost;
  }

  @Override
  public String getCNText() {
    return getPropName();
  }

  @Override
  public String getCNDescriptionType() {
    return "Active terminal session";
  }

  @Override
  public boolean canShowPanelPart() {
    return true;
  }

  @Override
  public void showPanelPart(Composite parent) {
    GridLayout layout = new GridLayout(2, false);
    layout.verticalSpacing = 2;
    layout.horizontalSpacing = 8;
    layout.marginWidth = 10;
    layout.marginHeight = 10;
    parent.setLayout(layout);

    Label label = new Label(parent, SWT.NONE);
    label.setText("Open remote terminal:");

    Button button = new Button(parent, SWT.PUSH);
    button.setText("  &Open  ");
    button.addListener(SWT.Selection, event -> {
      openTerminalView(button.getShell());
    });

    // Each createLine call returns the line index for the next item, so the lines stack in list
    // order.
    int currentLine = 0;
    int lineNo = 0;
    for (TooltipItem item : getTooltipPropertyList()) {
      // Skips the header item, whose content the panel already shows as its own label and button.
      if (lineNo++ > 0) {
        currentLine = item.createLine(parent, this, currentLine);
      }
    }
  }

  private RemoteTerminalView terminalView;

  private void openTerminalView(Shell shell) {
    // Reuses the open view, switching its workbench window to the view's page before activating
    // it.
    if (terminalView != null) {
      IWorkbenchPage page = terminalView.getViewSite().getPage();
      page.getWorkbenchWindow().setActivePage(page);
      page.activate(terminalView);
    } else {
      try {
        IWorkbenchPage page = PlatformUI
            .getWorkbench()
            .getActiveWorkbenchWindow()
            .getActivePage();
        IViewPart viewPart = page.showView(RemoteTerminalView.ID,
            Integer.toString(nextViewId++), IWorkbenchPage.VIEW_ACTIVATE);
        // When the part is not a RemoteTerminalView, nothing is attached and terminalView stays
        // null, so the next Open tries again.
        if (viewPart instanceof RemoteTerminalView) {
          // Clears the state bits while terminalView is still null, so any refresh this change
          // triggers is skipped; the refreshRemoteState call below pushes the state once the view
          // is attached.
          setInt(Atom.VALUE, 0);
          hostSessionProps = new HostSessionProps(Atom.SYSTEM);
          terminalView = (RemoteTerminalView) viewPart;
          terminalView.attachSession(this, hostSessionProps);
          addProp2(hostSessionProps);
          refreshRemoteState();
          terminalView.setFocus();
        }
      } catch (PartInitException ex) {
        ILog.SEVERE(RemoteTerminalView.class, "Failed opening Terminal", ex);
        Activator.openError(shell, "Remote Terminal Window",
            "Failed to open the remote terminal window.", ex);
      }
    }
  }

  private void refreshRemoteState() {
    // Captured locally so the queued task uses this view even if terminalView is cleared before it
    // runs.
    RemoteTerminalView view = terminalView;
    if (view != null) {
      Display.getDefault()
          .asyncExec(() -> {
            TerminalComposite composite = view.terminal;
            if (!composite.isDisposed()) {
              // Reads VALUE when the task runs, not when it is queued, so the latest state is
              // shown.
              composite.onRemoteState(getInt(Atom.VALUE));
              view.setFocus();
            }
          });
    }
  }

  @Override
  protected void onPropDispose() {
    RemoteTerminalView view = terminalView;
    if (view != null) {
      // Cleared first; closeView disposes the view, and its dispose calls detachView, which then
      // removes hostSessionProps.
      terminalView = null;
      Display.getDefault().asyncExec(view::closeView);
    }
    super.onPropDispose();
  }

  /**
   * Called from RemoteTerminalView.dispose. Removing the props here means the next Open builds
   * fresh ones.
   */
  void detachView() {
    terminalView = null;
    HostSessionProps props = hostSessionProps;
    if (props != null) {
      hostSessionProps = null;
      removeProp2(props);
    }
  }

  public static class Setup implements IPropCnrEditorProperties {
    private static final Object[] emptyArgs = new Object[] {};
    /**
     * A single instance is shared and returned for every container passed in.
     */
    private static final PropCnrEditorProperties editorProperties =
        new PropCnrEditorProperties(PluginActivator.setupMonitor, emptyArgs);

    @Override
    public PropCnrEditorProperties getEditProperties(PropCnr cnr) {
      return editorProperties;
    }
  }

  // OnEvent
  @Override
  public void onEventSelf(GEvent ev) {
    super.onEventSelf(ev);
    switch (ev.getEventID()) {
    case GEvent.ATTR_CHANGED:
      // Only changes to VALUE, the state bits, are pushed to the terminal.
      if (ev.getEventTarget().getPropAtom() == Atom.VALUE) {
        refreshRemoteState();
      }
      break;
    }
  }

  @Override
  public void onRemoteEvent(RemoteEvent ev) {
    switch (ev.getLocalID()) {
    case ERROR:
      Activator.openError("Remote Terminal Window Error", ev.getParameters().getString("error"));
      break;

    case CAPTURE:
      // The captured bytes arrive as the VALUE prop of the event parameters; they are dropped when
      // no view is open.
      ByteArrayProp data = ev.getParameters().getProp(Atom.VALUE, ByteArrayProp.class);
      handleCapturedBytes(data.getByteArray());
      break;

    default:
      break;
    }
  }

  // Remote terminal operations

  @Override
  public boolean isConnected() {
    // VALUE is a bit set and defaults to 0 when missing, meaning not connected; e.g. a value
    // containing CONNECTED plus other bits yields true.
    return (getInt(Atom.VALUE, 0) & CONNECTED) != 0;
  }

  @Override
  public void doRemoteConnect() {
    // Each do* method only sends the request; the resulting state returns through VALUE and
    // onEventSelf.
    triggerRemoteEvent(CONNECT);
  }

  @Override
  public void doRemoteSuspend() {
    triggerRemoteEvent(SUSPEND);
  }

  @Override
  public void doRemoteResume() {
    triggerRemoteEvent(RESUME);
  }

  @Override
  public void doRemoteDisconnect() {
    triggerRemoteEvent(DISCONNECT);
  }

  @Override
  public void doRemoteCapture() {
    triggerRemoteEvent(CAPTURE);
  }

  private void handleCapturedBytes(byte[] data) {
    RemoteTerminalView view = terminalView;
    if (view != null) {
      view.startCapture(data);
    }
  }

}
