/*
 * Captures a field's characters and attributes by reading its cells from the shared screen arrays,
 * wrapping at cellCount. restore copies them into the line's own chars and attributes arrays, not
 * back to the screen.
 */
package com.zaltenex.term.internal;

class LineSnapshot {
  private final TerminalLine line;
  private final int length;
  private final char[] chars;
  private final int[] attributes;

  LineSnapshot(TerminalLine line) {
    this.line = line;
    this.length = line.length;
    this.chars = new char[length];
    this.attributes = new int[length];
    int cellCount = line.cellCount;
    int i = 0;
    int position = line.start;
    for (; i < length; i++, position = (position + 1) % cellCount) {
      chars[i] = line.screenChars[position];
      attributes[i] = line.screenAttributes[position];
    }
  }

  void restore() {
    System.arraycopy(chars, 0, line.chars, 0, length);
    System.arraycopy(attributes, 0, line.attributes, 0, length);
  }
}
