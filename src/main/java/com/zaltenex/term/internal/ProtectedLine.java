/*
 * A TerminalLine whose minus, plus and erase-from actions return false, so those events are left
 * unconsumed. Typing still goes through the base insert, and the line reports itself editable.
 */
package com.zaltenex.term.internal;

import com.galvedor.ReadTransaction;

class ProtectedLine extends TerminalLine {
  ProtectedLine(TerminalFieldSet screen, int lineNumber, ReadTransaction transaction) {
    super(screen, lineNumber, transaction);
  }

  @Override
  boolean insertCharAt(char ch, int position) {
    return super.insertCharAt(ch, position);
  }

  @Override
  boolean isEditable() {
    return true;
  }

  @Override
  boolean typeMinusAt(int position) {
    return false;
  }

  @Override
  boolean typePlusAt(int position) {
    return false;
  }

  @Override
  boolean eraseFrom(int position) {
    return false;
  }
}
