/*
 * A TerminalLine that adds nothing and keeps all of the base editing behaviour.
 */
package com.zaltenex.term.internal;

import com.galvedor.ReadTransaction;

class EditableLine extends TerminalLine {
  EditableLine(TerminalFieldSet screen, int lineNumber, ReadTransaction transaction) {
    super(screen, lineNumber, transaction);
  }
}
