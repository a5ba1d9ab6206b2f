package com.zaltenex.term.internal;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

import java.util.ArrayList;

/**
 * A field of the screen.
 *
 * Fields have a start and end offset into the screen buffer and use these offsets to read/write their data.
 * Offsets wrap around at the end of the screen buffer.
 */
abstract class TerminalLine {
  /**
   * Fields share the screen's char and attribute arrays; offsets are screen cell indexes and wrap
   * at cellCount.
   */
  private final Terminal terminal;
  private final TerminalFieldSet screen;
  final int cellCount;
  final int lineNumber;
  final int start;
  final int end;
  final int length;
  private final int flags;
  private final boolean autoWrap;
  private final boolean wordBreak;
  private final boolean hasAttributes;
  final int defaultAttribute;
  final int sequence;
  private boolean dirty;
  private boolean pendingSend;
  final char[] chars;
  final int[] attributes;
  final int[] indices;
  final char[] screenChars;
  final int[] screenAttributes;

  /**
   * Create a field. The field reads its data from the ReadTransaction. The field does not write back to the screen if
   * it is not modified.
   *
   * @param screen screen
   * @param lineNumber line number
   * @param transaction incoming transaction
   */
  TerminalLine(TerminalFieldSet screen, int lineNumber, ReadTransaction transaction) {
    terminal = screen.terminal;
    this.screen = screen;
    this.lineNumber = lineNumber;

    cellCount = screen.cellCount;
    screenChars = screen.chars;
    screenAttributes = screen.attributes;

    start = transaction.readUShort();
    length = transaction.readUShort();
    // start must be a valid cell and length may not exceed the screen; length 0 gives empty
    // arrays.
    if (start >= cellCount || length > cellCount)
      throw new IllegalArgumentException("Line " + lineNumber + " out of screen bounds: start " + start + ", length "
          + length + ", cells " + cellCount);
    // Inclusive last cell, wrapping: start 78, length 4, cellCount 80 gives end 1.
    end = (start + length - 1 + cellCount) % cellCount;
    flags = transaction.readByte();
    wordBreak = (flags & 1) != 0;
    autoWrap = (flags & 2) != 0;
    hasAttributes = (flags & 4) != 0;
    // The default attribute is present in the stream only when flag bit 4 is set, so the read
    // order must follow the flags.
    defaultAttribute = hasAttributes ? transaction.readUShort() : 0;
    sequence = transaction.readUShort();

    this.chars = new char[length];
    this.attributes = new int[length];
    this.indices = new int[length];
    loadFromScreen();
  }

  /**
   * Load new characters from the screen composite.
   */
  void loadFromScreen() {
    for (int i = 0, position = start; i < length; i++, position = (position + 1) % cellCount) {
      chars[i] = screenChars[position];
      attributes[i] = screenAttributes[position];
      // indices maps each field offset to its original offset; -1 marks a cell written locally.
      indices[i] = i;
    }
    pendingSend = dirty = false;
  }

  /**
   * Flush characters back to the screen.
   */
  final void flushToScreen() {
    if (!dirty)
      return;

    int repaintStart = -1;
    int repaintEnd = 0;
    for (int i = 0, position = start; i < length; i++, position = (position + 1) % cellCount) {
      // Only changed cells are copied, and only their span is repainted. With wrapping,
      // repaintStart can be greater than repaintEnd.
      if (screenChars[position] != chars[i] || screenAttributes[position] != attributes[i]) {
        screenChars[position] = chars[i];
        screenAttributes[position] = attributes[i];
        repaintEnd = position;
        if (repaintStart < 0)
          repaintStart = position;
      }
    }

    if (repaintStart >= 0)
      screen.repaintRange(repaintStart, repaintEnd);
  }

  /**
   * Return true if the given x-position is inside the field.
   *
   * @param x x-position in line
   * @return true if x lies between start and end, both included
   */
  final boolean isInRange(int x) {
    // When end < start the field wraps, so the inside is x >= start or x <= end.
    if (end >= start) {
      if (x < start || x > end)
        return false;
    }
    else if (x > end && x < start)
      return false;

    return true;
  }

  /**
   * The user typed a letter. Update field if possible, optionally advance the cursor.
   *
   * @param ch new character
   * @param position caret position inside field
   * @return true to consume the event
   */
  final boolean typeCharAt(char ch, int position) {
    return insertCharAt(ch, (position - start + cellCount) % cellCount);
  }

  /**
   * The user typed a character. Update field if possible, optionally advance the cursor.
   *
   * @param ch new character
   * @param offset offset inside the field
   * @return true to consume the event
   */
  boolean insertCharAt(char ch, int offset) {
    // Characters for which isWordSeparator is false are rejected with a beep but still consumed.
    if (!terminal.isWordSeparator(ch)) {
      terminal.softBeep();
      return true;
    }

    int i = (start + offset) % cellCount;
    int repaintEnd = i;
    int shiftEnd = -1;

    if (terminal.insertMode) {
      // Insert mode - the last position of the field must be free
      char blank = screenChars[end];
      // Insert needs a free last cell: NUL, or with smartInsert also space or underscore;
      // otherwise the input is refused.
      if (blank != 0 && (!terminal.smartInsert || blank != ' ' && blank != '_')) {
        terminal.softBeep();
        return false;
      }

      // Shift data
      for (int j = length - 2; j >= offset; j--) {
        int k = (start + j) % cellCount;
        int l = (start + j + 1) % cellCount;
        if (screenChars[l] != screenChars[k]) {
          screenChars[l] = screenChars[k];
          if (shiftEnd < 0)
            shiftEnd = l;
        }
        if (hasAttributes) {
          if (screenAttributes[l] != screenAttributes[k]) {
            screenAttributes[l] = screenAttributes[k];
            if (shiftEnd < 0)
              shiftEnd = l;
          }
          indices[j + 1] = indices[j];
        }
      }

      repaintEnd = shiftEnd < 0 ? i : shiftEnd;
    }

    // Insert character and advance cursor
    screenChars[i] = ch;
    if (hasAttributes) {
      screenAttributes[i] = defaultAttribute;
      indices[offset] = -1;
    }
    screen.repaintRange(i, repaintEnd);

    // Typing in the last cell hands the cursor to the next field.
    if (offset + 1 == length)
      screen.moveToField(this, i, true);
    else
      screen.setCursorOffset((i + 1) % cellCount);

    pendingSend = dirty = true;
    return true;
  }

  boolean isEditable() {
    return true;
  }

  boolean typeMinusAt(int position) {
    return typeCharAt('-', position);
  }

  boolean typePlusAt(int position) {
    return typeCharAt('+', position);
  }

  /**
   * Move cursor behind the last character in the field that is not blank.
   */
  void moveCursorToLastChar() {
    int position = start;
    for (int i = length - 1; i >= 0; i--) {
      char ch = screenChars[(start + i) % cellCount];
      if (ch == 0 || ch == ' ')
        continue;

      // Cursor goes one past the last non-blank, but stays on the last cell if the field is full;
      // an all-blank field puts it at start.
      position = (start + (i < length - 1 ? i + 1 : i)) % cellCount;
      break;
    }

    screen.setCursorOffset(position);
  }

  void clearLine() {
    int repaintStart = -1;
    int repaintEnd = 0;
    for (int i = length - 1; i >= 0; i--) {
      int k =  (start + i) % cellCount;
      char ch = screenChars[k];
      screenChars[k] = 0;
      if (ch != 0 && ch != ' ') {
        repaintEnd = k;
        if (repaintStart < 0)
          repaintStart = k;
      }

      if (hasAttributes) {
        if (screenAttributes[k] != defaultAttribute) {
          screenAttributes[k] = defaultAttribute;
          repaintEnd = k;
          if (repaintStart < 0)
            repaintStart = k;
        }

        // Converts the screen cell back to a field offset for the index table.
        indices[(k - start + cellCount) % cellCount] = -1;
      }
    }

    if (repaintStart >= 0)
      screen.repaintRange(repaintStart, repaintEnd);

    pendingSend = dirty = true;
  }

  /**
   * Clear field from given offset.
   *
   * @param position starting point
   * @return true to consume the event
   */
  boolean eraseFrom(int position) {
    clearFrom(position);
    screen.moveToField(this, position, true);
    return true;
  }

  void clearFrom(int position) {
    int repaintStart = -1;
    int repaintEnd = 0;
    // Clears from position through end inclusive, wrapping; position must lie inside the field or
    // the loop runs past it.
    for (int i = position; ; i = (i + 1) % cellCount) {
      char ch = screenChars[i];
      screenChars[i] = 0;
      if (ch != 0 && ch != ' ') {
        repaintEnd = i;
        if (repaintStart < 0)
          repaintStart = i;
      }

      if (hasAttributes) {
        if (screenAttributes[i] != defaultAttribute) {
          screenAttributes[i] = defaultAttribute;
          repaintEnd = i;
          if (repaintStart < 0)
            repaintStart = i;
        }

        indices[(i - start + cellCount) % cellCount] = -1;
      }

      if (i == end)
        break;
    }

    if (repaintStart >= 0)
      screen.repaintRange(repaintStart, repaintEnd);

    pendingSend = dirty = true;
  }

  /**
   * Handle backspace.
   *
   * @param position position inside field
   * @return true to consume the event
   */
  boolean backspace(int position) {
    // At the field start nothing is deleted and the key is not consumed.
    if (position == start)
      return false;

    position = (position - 1 + cellCount) % cellCount;
    deleteAt(position);
    screen.setCursorOffset(position);
    return true;
  }

  /**
   * Handle delete key.
   *
   * @param position position inside field
   * @return true to consume the event
   */
  boolean deleteAt(int position) {
    // Shift the following characters one position to the left
    int repaintStart = -1;
    int repaintEnd = 0;
    int i = (position - start + cellCount) % cellCount;
    // Pulls each following cell one to the left up to end, then blanks end.
    for (int j = position; j != end; ) {
      int nextPosition = (j + 1) % cellCount;

      if (screenChars[j] != screenChars[nextPosition]) {
        screenChars[j] = screenChars[nextPosition];
        repaintEnd = j;
        if (repaintStart < 0)
          repaintStart = j;
      }

      if (hasAttributes) {
        if (screenAttributes[j] != screenAttributes[nextPosition]) {
          screenAttributes[j] = screenAttributes[nextPosition];
          repaintEnd = j;
          if (repaintStart < 0)
            repaintStart = j;
        }

        indices[i] = indices[i + 1];
      }

      j = nextPosition;
      i++;
    }

    char ch = screenChars[end];
    screenChars[end] = 0;
    if (ch != ' ' && ch != 0) {
      repaintEnd = end;
      if (repaintStart < 0)
        repaintStart = end;
    }

    if (hasAttributes) {
      if (screenAttributes[end] != defaultAttribute) {
        screenAttributes[end] = defaultAttribute;
        repaintEnd = end;
        if (repaintStart < 0)
          repaintStart = end;
      }

      indices[length - 1] = -1;
    }

    if (repaintStart >= 0)
      screen.repaintRange(repaintStart, repaintEnd);

    pendingSend = dirty = true;
    return true;
  }

  /**
   * Write field data to the transaction buffer.
   *
   * @param transaction outgoing transaction
   * @param snapshots list receiving a snapshot of the written field
   */
  void writeTo(SendTransaction transaction, ArrayList<LineSnapshot> snapshots) {
    // Sends each edit once; pendingSend is reset here, while dirty stays set until loadFromScreen.
    if (!dirty || !pendingSend)
      return;

    pendingSend = false;
    int number = lineNumber;
    if (hasAttributes)
      number |= 0x8000;
    transaction.appendUShort(number);

    // Collect data from screen
    char[] chars = new char[length];
    for (int i = length - 1; i >= 0; i--)
      chars[i] = screenChars[(i + start) % cellCount];
    transaction.appendString(new String(chars));

    if (hasAttributes) {
      for (int i = 0; i < indices.length; i++)
        transaction.appendShort(indices[i]);
    }

    // Records what was sent so the line's buffers can be restored later.
    snapshots.add(new LineSnapshot(this));
  }
}
