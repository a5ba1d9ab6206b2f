/*
 * Shows a terminal's status row in SWT: a stretching host-state label, then fixed-width cells for
 * the busy spinner, the cursor position, an optional indicator, Caps, Num, ScrLk, Ins and MW.
 * setMessage takes a host-state bit set and derives from it the label text, the secure image, the
 * Ins and MW colouring, the indicator and the spinner. setMessage(Throwable) instead paints only
 * the state label in error colours. Cursor, spinner and insert updates may arrive from any thread
 * and are run synchronously on the display thread. Double-clicks on the rotation and Ins cells
 * call the parent composite, and double-clicks on Caps, Num and ScrLk toggle those local locking
 * keys.
 */
package com.zaltenex.term.internal;

import com.zaltenex.ApplicationUI;
import com.zaltenex.term.PluginApplicationUI;
import com.zaltenex.term.TerminalComposite;
import com.galvedor.Utilities;
import com.galvedor.term.HostState;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Implements Runnable so that the instance itself can be passed to syncExec and timerExec as one
 * step of the spinner animation.
 */
public class TerminalStatusBar extends Composite implements Runnable {

  private final int cellWidth;
  private final int rowHeight;
  private final GridLayout layout;
  private final GridData indicatorData;
  private final CLabel stateLabel;
  private final CLabel rotationLabel;
  private final CLabel positionLabel;
  private final CLabel capsLabel;
  private final CLabel numLabel;
  private final CLabel scrollLockLabel;
  private final CLabel insertLabel;
  private final CLabel mwLabel;
  private final CLabel indicatorLabel;
  private final Color fieldForeground;
  private final Color disabledForeground;
  private String indicatorText;
  private boolean spinning;
  private boolean insertMode;
  
  /**
   * -1 means the spinner is idle and the label shows "II". Values 0 to 11 index the rotation image
   * shown now.
   */
  private int rotationFrame = -1;

  public TerminalStatusBar(TerminalComposite parent) {
    super(parent, SWT.NONE);
    ApplicationUI applicationUI = ApplicationUI.getInstance();
    cellWidth = applicationUI.cx(34);
    rowHeight = applicationUI.cy(16);
    fieldForeground = applicationUI.entryFieldForeground;
    disabledForeground = applicationUI.disabledForeground;

    Font font = applicationUI.getFont(Display.getDefault().getSystemFont().getFontData()[0].getName(), 8,
        SWT.NONE);

    setBackground(applicationUI.widgetBackground);
    // Eight columns match the eight labels laid out while the indicator is excluded. setIndicator
    // raises this to nine when it shows the indicator.
    layout = new GridLayout(8, false);
    layout.marginHeight = 2;
    layout.marginWidth = 2;
    layout.horizontalSpacing = 6;
    setLayout(layout);

    // Only the state label grabs extra horizontal space. Every other cell keeps its width hint.
    GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
    data.heightHint = rowHeight;
    stateLabel = new CLabel(this, SWT.BORDER);
    stateLabel.setLayoutData(data);
    stateLabel.setFont(font);

    data = new GridData(SWT.FILL, SWT.FILL, false, true);
    data.widthHint = cellWidth;
    data.heightHint = rowHeight;
    rotationLabel = new CLabel(this, SWT.BORDER | SWT.CENTER);
    rotationLabel.setText("II");
    rotationLabel.setLayoutData(data);
    rotationLabel.setFont(font);
    rotationLabel.addListener(SWT.MouseDoubleClick, e -> parent.onKeyboardReset());
    setLabelActive(rotationLabel, false);

    data = new GridData(SWT.FILL, SWT.FILL, false, true);
    data.widthHint = cellWidth + 10;
    data.heightHint = rowHeight;
    positionLabel = new CLabel(this, SWT.BORDER | SWT.CENTER);
    positionLabel.setLayoutData(data);
    positionLabel.setFont(font);

    indicatorData = new GridData(SWT.FILL, SWT.FILL, false, true);
    indicatorData.widthHint = cellWidth;
    indicatorData.heightHint = rowHeight;
    // The indicator starts hidden and excluded from the layout, so it takes no column until
    // setIndicator receives non-empty text.
    indicatorData.exclude = true;
    indicatorLabel = new CLabel(this, SWT.BORDER | SWT.CENTER);
    indicatorLabel.setLayoutData(indicatorData);
    indicatorLabel.setVisible(false);
    indicatorLabel.setFont(font);

    data = new GridData(SWT.FILL, SWT.FILL, false, true);
    data.widthHint = cellWidth;
    data.heightHint = rowHeight;
    capsLabel = new CLabel(this, SWT.BORDER | SWT.CENTER);
    capsLabel.setText("Caps");
    capsLabel.setLayoutData(data);
    capsLabel.setFont(font);
    capsLabel.addListener(SWT.MouseDoubleClick, e -> updateKeyState(KeyEvent.VK_CAPS_LOCK));

    data = new GridData(SWT.FILL, SWT.FILL, false, true);
    data.widthHint = cellWidth;
    data.heightHint = rowHeight;
    numLabel = new CLabel(this, SWT.BORDER | SWT.CENTER);
    numLabel.setText("Num");
    numLabel.setLayoutData(data);
    numLabel.setFont(font);
    numLabel.addListener(SWT.MouseDoubleClick, e -> updateKeyState(KeyEvent.VK_NUM_LOCK));

    data = new GridData(SWT.FILL, SWT.FILL, false, true);
    data.widthHint = cellWidth;
    data.heightHint = rowHeight;
    scrollLockLabel = new CLabel(this, SWT.BORDER | SWT.CENTER);
    scrollLockLabel.setText("ScrLk");
    scrollLockLabel.setLayoutData(data);
    scrollLockLabel.setFont(font);
    scrollLockLabel.addListener(SWT.MouseDoubleClick, e -> updateKeyState(KeyEvent.VK_SCROLL_LOCK));

    data = new GridData(SWT.FILL, SWT.FILL, false, true);
    data.widthHint = cellWidth;
    data.heightHint = rowHeight;
    insertLabel = new CLabel(this, SWT.BORDER | SWT.CENTER);
    insertLabel.setText("Ins");
    insertLabel.setLayoutData(data);
    insertLabel.setFont(font);
    insertLabel.addListener(SWT.MouseDoubleClick, e -> parent.onInsertModeToggle());

    data = new GridData(SWT.FILL, SWT.FILL, false, true);
    data.widthHint = cellWidth;
    data.heightHint = rowHeight;
    mwLabel = new CLabel(this, SWT.BORDER | SWT.CENTER);
    mwLabel.setText("MW");
    mwLabel.setLayoutData(data);
    mwLabel.setFont(font);

    // Passing 0 toggles nothing. It only colours Caps, Num and ScrLk from the current key states.
    updateKeyState(0);
  }

  private void setLabelActive(CLabel label, boolean active) {
    label.setForeground(active ? fieldForeground : disabledForeground);
  }

  /**
   * Returns early when the text equals the previous one, so repeated setMessage calls do not
   * relayout. The first call compares against null and therefore always proceeds.
   */
  private void setIndicator(String text) {
    if (text.equals(indicatorText))
      return;

    indicatorText = text;
    if (text.isEmpty()) {
      indicatorData.exclude = true;
      indicatorLabel.setVisible(false);
      layout.numColumns = 8;
    }
    else {
      Image image = null;
      // The first character picks the image: '1' selects captures, '2' recording and '0' host, and
      // any other character gives no image. That character is then dropped from the shown text.
      switch (text.charAt(0)) {
      case '1':
        image = PluginApplicationUI.getInstance().imageCaptures;
        break;
      case '2':
        image = PluginApplicationUI.getInstance().imageRecording;
        break;
      case '0':
        image = PluginApplicationUI.getInstance().imageHost;
        break;
      }
      
      String tooltip = null;
      String value;
      // Text after a tab becomes the tooltip. For example, "2Rec\tRecording macro" shows "Rec "
      // with the tooltip "Recording macro" and the recording image.
      int i = text.indexOf('\t');
      if (i >= 0) {
        tooltip = text.substring(i + 1);
        value = text.substring(1, i);
      }
      else
        value = text.substring(1);
      
      indicatorLabel.setImage(image);
      indicatorLabel.setText(value + " ");
      indicatorLabel.setToolTipText(tooltip);
      indicatorLabel.setVisible(true);
      indicatorData.exclude = false;
      // The cell widens to fit its text but never becomes narrower than the standard cell width.
      indicatorData.widthHint = Math.max(cellWidth, indicatorLabel.computeSize(SWT.DEFAULT, rowHeight).x);
      layout.numColumns = 9;
    }
    
    // Needed because changes to numColumns and exclude only take effect on the next layout pass.
    layout();
  }

  /**
   * indicator may be null, which hides the indicator the same way an empty string does.
   */
  public void setMessage(int state, String text, String indicator) {
    stateLabel.setImage((state & HostState.SECURE) != 0 ? PluginApplicationUI.getInstance().imageSSL : null);
    stateLabel.setText(HostState.getStateString(state, text));
    stateLabel.setToolTipText(null);
    stateLabel.setForeground(null);
    stateLabel.setBackground((Color) null);
    // Records insert mode as well as colouring Ins, so a later setInsertMode with the same value
    // does nothing.
    setLabelActive(insertLabel, insertMode = (state & HostState.INSERT) != 0);
    setLabelActive(mwLabel, (state & HostState.MESSAGE_WAITING) != 0);
    if (indicator == null)
      indicator = "";
    setIndicator(indicator);
    updateKeyState(0);

    // The spinner runs only while the LOCKED bit is set together with at least one bit of the
    // given mask.
    setSpinning((state & HostState.LOCKED) != 0 && (state & 0x1ff80033) != 0);
  }

  /**
   * Changes only the state label and leaves the Ins, MW, indicator and spinner cells alone. The
   * next setMessage(int, ...) clears these colours and the tooltip.
   */
  public void setMessage(Throwable throwable) {
    stateLabel.setImage(null);
    stateLabel.setText(throwable.getLocalizedMessage());
    stateLabel.setToolTipText(Utilities.getStackTrace(throwable));

    ApplicationUI applicationUI = ApplicationUI.getInstance();
    stateLabel.setForeground(applicationUI.errorForeground);
    stateLabel.setBackground(applicationUI.errorBackground);
  }

  void updateCursorPosition(int column, int line) {
    column++;
    line++;
    String cursor = new String(new char[] { (char) ('0' + line / 10), (char) ('0' + line % 10), ',',
      (char) ('0' + column / 100), (char) ('0' + column / 10 % 10), (char) ('0' + column % 10) });
    Display display = getDisplay();
    // Calls from the display thread update directly. Other threads block in syncExec until the UI
    // thread has set the text. update() repaints at once instead of waiting for the event loop.
    if (display.getThread() == Thread.currentThread()) {
      positionLabel.setText(cursor);
      positionLabel.update();
    }
    else {
      display.syncExec(() -> {
        positionLabel.setText(cursor);
        positionLabel.update();
      });
    }
  }

  /**
   * key is an AWT locking-key code to toggle before refreshing, or 0 to refresh only. Where a
   * platform cannot read or set a key it throws UnsupportedOperationException. Each key's
   * exception is swallowed separately, so the other cells still update.
   */
  public void updateKeyState(int key) {
    Toolkit toolkit = Toolkit.getDefaultToolkit();
    if (key != 0) {
      try {
        toolkit.setLockingKeyState(key, !toolkit.getLockingKeyState(key));
      }
      catch (UnsupportedOperationException exception) {
        // Ignore
      }
    }

    try {
      setLabelActive(capsLabel, toolkit.getLockingKeyState(KeyEvent.VK_CAPS_LOCK));
    }
    catch (UnsupportedOperationException exception) {
      // Ignore
    }

    try {
      setLabelActive(numLabel, toolkit.getLockingKeyState(KeyEvent.VK_NUM_LOCK));
    }
    catch (UnsupportedOperationException exception) {
      // Ignore
    }

    try {
      setLabelActive(scrollLockLabel, toolkit.getLockingKeyState(KeyEvent.VK_SCROLL_LOCK));
    }
    catch (UnsupportedOperationException exception) {
      // Ignore
    }
  }

  /**
   * Does something only when the state changes. It then calls run() on the display thread, which
   * keeps rescheduling itself through timerExec for as long as spinning stays true.
   */
  void setSpinning(boolean s) {
    if (spinning != s) {
      spinning = s;

      Display display = getDisplay();
      if (display.getThread() == Thread.currentThread())
        run();
      else
        display.syncExec(this);
    }
  }

  @Override
  public void run() {
    if (isDisposed())
      return;

    if (spinning) {
      // The first frame clears the "II" text before images are shown.
      if (rotationFrame < 0) {
        rotationLabel.setText(null);
        rotationFrame = 0;
      }
      else 
        rotationFrame = (rotationFrame + 1) % 12;
      
      rotationLabel.setImage(PluginApplicationUI.getInstance().imagesRotation[rotationFrame]);
      // Reschedules itself every 100 ms. The chain ends once run finds spinning false or the
      // widget disposed.
      getDisplay().timerExec(100, this);
    }
    else if (rotationFrame >= 0) {
      rotationFrame = -1;
      rotationLabel.setImage(null);
      rotationLabel.setText("II");
    }
  }

  boolean isSpinning() {
    return spinning;
  }

  /**
   * Uses the same thread handling as setSpinning. The lambda reads insertMode when it runs on the
   * display thread.
   */
  void setInsertMode(boolean mode) {
    if (insertMode != mode) {
      insertMode = mode;
      Display display = getDisplay();
      if (display.getThread() == Thread.currentThread())
        setLabelActive(insertLabel, insertMode);
      else
        display.syncExec(() -> setLabelActive(insertLabel, insertMode));
    }
  }

  boolean isInsertMode() {
    return insertMode;
  }
}
