/*
 * Callbacks a terminal window uses to send keys and characters to the host, move the cursor, open
 * menus, report mark changes, and query the connection, lock, mark and insert state.
 */
package com.zaltenex.term.internal;

import com.galvedor.term.HostKeyEvent;

public interface TerminalWindowListener {
  
  void sendKey(HostKeyEvent event);
  
  void sendHostKey(int key);
  
  void sendCharacter(char ch);
  
  boolean setCursor(int x, int y);
  
  boolean onPopup(int x, int y);
  
  boolean onActivateMenu(boolean fromMouse);
  
  void onMarkChange();

  boolean isDisconnected();

  boolean isMarkAllowed();

  boolean isLocked();

  boolean inInsertMode();

}
