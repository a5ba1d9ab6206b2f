/*
 * A modal dialog that lists the host screen's pop-up windows, with location and size, and lets the
 * user pick one. When the dialog opens, it preselects the row whose size equals the given width
 * and height, but only if exactly one row matches. Every table selection makes that row the host
 * screen's current pop-up window and runs the change listener, so the caller can redraw as the
 * user browses. showDialog runs its own event loop until the shell is disposed. OK or a confirmed
 * default selection returns the current pop-up Rect, while Cancel or closing the window restores
 * the earlier index and returns null.
 */
package com.zaltenex.term.screen;

import com.zaltenex.Activator;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.term.PluginActivator;
import com.galvedor.Rect;
import com.galvedor.swt.SWTHelper;
import com.galvedor.term.HostScreen;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

class PopupWindowSelectDialog extends Dialog {

  private final HostScreen hostScreen;

  private final Runnable changeListener;

  private final int width;

  private final int height;

  private Shell shell;

  private Button okButton;

  private Table table;

  /**
   * Stays -1 unless confirmSelection finds a selected row; showDialog treats any negative value as
   * a cancel.
   */
  private int selectedIndex = -1;

  PopupWindowSelectDialog(Shell parent, HostScreen hostScreen, int width, int height,
      Runnable changeListener) {
    // The text set below becomes the shell title in createContents.
    super(parent, SWT.NONE);
    this.hostScreen = hostScreen;
    this.width = width;
    this.height = height;
    this.changeListener = changeListener;
    setText("Select Pop-up Window");
  }

  Rect showDialog() {
    // Read before createContents, which changes the current pop-up window to the preselected
    // one, so this holds the index current before the dialog opened.
    int prevIndex = hostScreen.getCurrentPopupWindowIndex();
    createContents();
    shell.open();
    shell.layout();
    Display display = getParent().getDisplay();
    // Blocks until OK, Cancel or the window's close box disposes the shell.
    while (!shell.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
    // Cancel and the close box dispose the shell without touching selectedIndex, so the browsing
    // changes are undone here.
    if (selectedIndex < 0) {
      hostScreen.setCurrentPopupWindow(prevIndex);
      return null;
    }
    // The selection listener has already made the confirmed row current, so no index needs to be
    // passed.
    return hostScreen.getCurrentPopupWindow();
  }

  private void createContents() {
    shell = new Shell(getParent(),
        SWT.TITLE | SWT.CLOSE | SWT.BORDER | SWT.RESIZE | SWT.PRIMARY_MODAL);
    shell.setText(getText());
    shell.setImage(PluginActivator.loadIcon("popup_windows.gif"));
    GridLayout layout = new GridLayout(1, true);
    layout.marginTop = 0;
    layout.horizontalSpacing = 0;
    layout.verticalSpacing = 0;
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    shell.setLayout(layout);
    GridLayout compositeLayout = new GridLayout(1, false);
    compositeLayout.marginWidth = 10;
    compositeLayout.marginHeight = 10;
    Composite composite = new Composite(shell, SWT.NONE);
    composite.setLayout(compositeLayout);
    composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    Label label = new Label(composite, SWT.NONE);
    label.setText(
        "The host screen in the screen editor shows the selected pop-up window.");
    label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

    // SINGLE keeps at most one row selected, so getSelectionIndex yields that row or -1.
    table = new Table(composite, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
    table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    table.setHeaderVisible(true);
    table.setLinesVisible(true);
    table.addSelectionListener(new SelectionListener() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        int index = table.getSelectionIndex();
        hostScreen.setCurrentPopupWindow(index);
        changeListener.run();
        okButton.setEnabled(index >= 0);
      }

      @Override
      public void widgetDefaultSelected(SelectionEvent e) {
        if (okButton.isEnabled()) {
          confirmSelection();
        }
      }
    });

    TableColumn column1 = new TableColumn(table, SWT.LEFT);
    column1.setText("Location");
    TableColumn column2 = new TableColumn(table, SWT.LEFT);
    column2.setText("Size");

    int selectIndex = -1;
    int rowIndex = 0;
    int count = 0;
    for (Rect rect : hostScreen.getPopupWindows()) {
      TableItem item = new TableItem(table, SWT.NONE);
      // Converts the zero-based rect to one-based text, e.g. x=0, y=4 gives "Row 5, column 1".
      item.setText(0, "Row " + (rect.y + 1) + ", column " + (rect.x + 1));
      item.setText(1, Integer.toString(rect.cx) + " x " + rect.cy);
      // selectIndex keeps the last match and count tallies all matches. For example, two 40 x 10
      // windows with width 40 and height 10 give count 2.
      if (rect.cx == width && rect.cy == height) {
        selectIndex = rowIndex;
        count++;
      }
      rowIndex++;
    }
    // With zero matches, or with more than one, nothing is preselected and -1 is passed on as the
    // current pop-up.
    if (count == 1) {
      table.select(selectIndex);
    } else {
      selectIndex = -1;
    }
    // Done before the loop starts, so the editor shows the preselection, or none, as soon as the
    // dialog appears.
    hostScreen.setCurrentPopupWindow(selectIndex);
    changeListener.run();

    column1.pack();
    SWTHelper.addTableColumnResizer(table);

    LineWidget separator = new LineWidget(shell, true, SWT.NONE, 1);
    separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    Composite alignmentComposite = new Composite(shell, SWT.NONE);
    alignmentComposite.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
    GridLayout alignmentLayout = new GridLayout(2, false);
    alignmentLayout.marginTop = 10;
    alignmentLayout.marginBottom = 10;
    alignmentLayout.marginHeight = 0;
    alignmentLayout.verticalSpacing = 0;
    alignmentLayout.marginRight = 5;
    alignmentComposite.setLayout(alignmentLayout);

    okButton = new Button(alignmentComposite, SWT.PUSH);
    // Stays disabled until a row is picked or preselected above.
    okButton.setEnabled(selectIndex >= 0);
    // Makes Enter in the shell act as OK.
    shell.setDefaultButton(okButton);
    GridData buttonLayout = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
    buttonLayout.widthHint = 80;
    okButton.setLayoutData(buttonLayout);
    okButton.setText("OK");
    okButton.addListener(SWT.Selection, event -> {
      confirmSelection();
    });

    Button cancelButton = new Button(alignmentComposite, SWT.PUSH);
    buttonLayout = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
    buttonLayout.widthHint = 80;
    cancelButton.setLayoutData(buttonLayout);
    cancelButton.setText("Cancel");
    cancelButton.addListener(SWT.Selection, event -> {
      shell.dispose();
    });

    shell.pack();
    Activator.centerDialog(shell);
  }

  private void confirmSelection() {
    selectedIndex = table.getSelectionIndex();
    // With no row selected, the dialog stays open and selectedIndex stays negative.
    if (selectedIndex >= 0) {
      shell.dispose();
    }
  }

}
