/*
 * Tracks the input fields of a host-formatted terminal screen and the edits made in them. The
 * constructor reads the field layout from a ReadTransaction. Key and character input is routed
 * through fieldAt to the TerminalLine covering the cursor index. sendChanges packs every field's
 * edits into a numbered SendTransaction and keeps that batch's snapshots in pending under its
 * number, so acknowledge can restore them when the host confirms the number. The class shares the
 * character and attribute arrays, the insert-mode flag and the cursor position with its Terminal.
 */
package com.zaltenex.term.internal;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;

import java.util.ArrayList;
import java.util.HashMap;

class TerminalFieldSet
{
    final Terminal terminal;
    final TerminalWindow window;       
    final int cellCount;
    
    final char[] chars;
    final int[] attributes;
    final int homeIndex;        
    
    private boolean cursorMoved;
    boolean modified;
    /**
     * Number for the next sendChanges batch; it is advanced after each send and wraps from 0xFFFF
     * back to 0.
     */
    private int sequence;
    private final boolean protectedMode;
    private final int fieldCount;            
    private final TerminalLine[] fields;

    /**
     * Snapshots captured by each sendChanges call, keyed by that call's sequence number;
     * acknowledge removes an entry and restores its snapshots.
     */
    private final HashMap<Integer, ArrayList<LineSnapshot>> pending = new HashMap<Integer, ArrayList<LineSnapshot>>();
    
    TerminalFieldSet(final Terminal terminal, final ReadTransaction rt)
    {
        this.terminal = terminal;
        this.cellCount = terminal.width * terminal.height;
        this.window = terminal.terminalWindow;        
        this.chars = terminal.characters;
        this.attributes = terminal.attributes;        
        
        // The first unsigned value is read and discarded; the read still has to happen so the
        // flags and later values are taken from the right position.
        rt.readUnsigned();
        // Bit 0x01 sets protectedMode and bit 0x02 sets the terminal's insert mode; the window is
        // told about the cursor change so it redraws the cursor for that mode.
        int flags = rt.readByte();
        this.protectedMode = (flags & 0x01) != 0;        
        this.terminal.insertMode = (flags & 0x02) != 0;
        this.window.setCursorChanged(true);
        this.window.setInsertMode(this.terminal.insertMode);
        
        this.homeIndex = rt.readUnsigned();     
        this.fieldCount = rt.readUnsigned();
        this.fields = new TerminalLine[this.fieldCount];
        
        // Each line constructor reads its own data from rt, so the fields must be built in order
        // from 0 to fieldCount - 1.
        if (this.protectedMode)
        {
            for (int n = 0; n < this.fieldCount; ++n)
                this.fields[n] = new EditableLine(this, n, rt);
        }
        else
        {
            for (int n = 0; n < this.fieldCount; ++n)
                this.fields[n] = new ProtectedLine(this, n, rt);
        }
    }
    
    void resendUnacknowledged(ReadTransaction rt)
    {
        int seq = rt.readUnsigned();
        // Because sequence is advanced after every send, a host that has seen the latest batch
        // reports sequence - 1; for example, with sequence 0 after wrapping, seq 0xFFFF gives
        // (0xFFFF + 1) & 0xFFFF = 0 and nothing is flushed. Any other value flushes all fields,
        // last to first.
        if (((seq + 1) & 0xFFFF) != this.sequence)
        {
            for (int n = fieldCount - 1; n >= 0; --n)
                this.fields[n].flushToScreen();
        }
    }
    
    void acknowledge(ReadTransaction rt)
    {
        int seq = rt.readUnsigned();
        ArrayList<LineSnapshot> list = this.pending.remove(seq);
        if (list != null)
            for (LineSnapshot snapshot : list)
                snapshot.restore();
    }
    
    /**
     * Linear scan that returns the first field whose range contains index, or null when the index
     * lies outside every field.
     */
    TerminalLine fieldAt(int index)
    {
        for (TerminalLine f : this.fields)
        {
            if (f.isInRange(index))                
                return f;
        }
        return null;
    }
    
    boolean insertCharacter(char ch, int index)
    {
        TerminalLine f = fieldAt(index);
        
        // A missing field or a refused character ends type-ahead, so queued keystrokes are not
        // applied to the wrong place.
        if (f == null || !f.typeCharAt(ch, index))
        {
            //Typeahead
            this.terminal.clearTypeAhead();
            return false;
        }
        
        return true;
    }
    
    /**
     * Offsets are row-major; with width 80, offset 165 becomes x = 5, y = 2.
     */
    int setCursorOffset(int offset)
    {
        int width = this.terminal.width;
        return moveCursor(offset % width, offset / width);
    }
    
    /**
     * Records the move so the next sendChanges includes the cursor offset; the return value is
     * always 0.
     */
    int moveCursor(int x, int y)
    {
        this.cursorMoved = true;
        this.terminal.setCursorPosition(x, y);
        return 0;
    }
    
    void clearCursorMoved()
    {
        this.cursorMoved = false;
    }
    
    /**
     * Returns false for unrecognised codes without touching type-ahead. For handled codes it
     * returns the action's result, and type-ahead is cleared when that result is false.
     */
    boolean handleKey(int code, int index)
    {
        TerminalLine f = fieldAt(index);
        boolean res = true;
        
        switch (code)
        {
            //insert mode
            case 6: 
                // This code only switches insert mode on, while code 58 toggles it; either change
                // sets modified and updates the window's cursor.
                if (!this.terminal.insertMode)
                {
                    this.terminal.insertMode = true;
                    this.modified = true;
                    this.window.setCursorChanged(true);
                    this.window.setInsertMode(true);
                }
                break;
            case 58: 
                this.terminal.insertMode = !this.terminal.insertMode;
                this.modified = true;
                this.window.setCursorChanged(true);
                this.window.setInsertMode(this.terminal.insertMode);
                break;
            
            //delete char
            case 2: res = tryFieldDelete(f, index); break;
            case 4: if (f != null) f.clearFrom(index); break;
            
            //clear field
            case 55: if (f != null) res = f.eraseFrom(index); break;
            
            //clear fields
            case 56: resetFields(); break;
            
            //tab
            case 9: moveToNextFieldFrom(f, index); break;
            
            //field erase
            case 71: res = tryFieldEdit(f, index); break;
            
            //previous / next field
            case 0: moveToField(f, index, false); break;
            case 13: moveToField(f, index, true); break;
                        
            //new line
            case 19: advanceField(f, index); break;
            
            //enter
            case 92: res = sendReturnKey(); break;
            
            //minus
            case 90: if (f != null) res = f.typeMinusAt(index); break;
            
            //plus
            case 91: if (f != null) res = f.typePlusAt(index); break;
                        
            //space
            case 10: res = insertCharacter(' ', index); break;
            
            //minus
            case 95: res = insertCharacter('-', index); break;            
            
            case 96: res = insertCharacter('+', index); break;
            
            //cursor move with arrow keys
            case 0x12: moveCursorBy(f, 1, 0); break;
            case 0x0F: moveCursorBy(f, 0, 1); break;
            case 0x0E: moveCursorBy(f, 0, -1); break;
            case 0x08: 
            case 0x5D: moveCursorBy(f, -1, 0); break;            
            case 0x3C: moveCursorBy(f, -3, 0); break;
            case 0x46: moveCursorBy(f, 3, 0); break;
            case 0x42: moveCursorBy(f, 0, -3); break;
            case 0x43: moveCursorBy(f, 0, 3); break;
            
            // send to last char
            case 0x2d: if (f != null) f.moveCursorToLastChar(); break;
            
            default: return false;
        }
        
        if (!res)
            this.terminal.clearTypeAhead();
        
        return res;
    }
    
    int cursorOffset()
    {
        return (this.terminal.cursorX + this.terminal.cursorY * this.terminal.width);
    }
    
    /**
     * Moves with wrap-around at the screen edges, e.g. width 80, cursorX 1, x -3 gives (1 - 3 +
     * 80) % 80 = 78. The move is refused while the cursor is on a non-editable field.
     */
    private boolean moveCursorBy(TerminalLine f, int x, int y)
    {
        if (f == null || f.isEditable())
        {
            int width = this.terminal.width;
            int height = this.terminal.height;
            moveCursor((this.terminal.cursorX + x + width) % width, (this.terminal.cursorY + y + height) % height);
            return true;
        }
        return false;
    }
    
    private void resetFields()
    {
        for (int n = 0; n < this.fields.length; ++n)
            this.fields[n].clearLine();
    }
    
    /**
     * Pressed at the home index it sends the return key, unless protectedMode is set. Anywhere
     * else it jumps to the home index.
     */
    private void advanceField(TerminalLine f, int index)
    {
        if (f == null || f.isEditable())
        {
            if (index == this.homeIndex)
            {
                if (!protectedMode)
                    sendReturnKey();
            }
            else
                setCursorOffset(this.homeIndex);
        }
    }
    
    private boolean sendReturnKey()
    {
        // In protectedMode nothing is sent and false is returned, which makes handleKey clear
        // type-ahead.
        if (this.protectedMode) 
            return false;
        this.terminal.sendHostKey(92);
        return true;
    }    
    
    /**
     * Inside a field, forward goes to the next field by lineNumber, cyclically. Backward goes to
     * the previous field only when the cursor is at the field's start; otherwise it goes to the
     * current field's start. Outside any field it scans by start position, wrapping to the lowest
     * or highest start when nothing lies in that direction. At least one field must exist, since
     * fields[0] is read in the fallback.
     */
    void moveToField(TerminalLine f, int index, final boolean forward)
    {
        TerminalLine nextField = null;
        int fieldCount = this.fields.length;
        
        if (f != null)
        {
            if (forward)
                nextField = this.fields[(f.lineNumber + 1) % fieldCount];
            else if (index == f.start)
                nextField = this.fields[(f.lineNumber - 1 + fieldCount) % fieldCount];                
            else
                nextField = f;
        }
        
        if (nextField == null)
        {
            for (int n = 0; n < fieldCount; ++n)
            {
                int startIndex = fields[n].start;
                
                if (forward)
                {
                    if (startIndex > index && (nextField == null || startIndex < nextField.start))
                        nextField = this.fields[n];
                }
                else
                {
                    // Backward search keeps the field ending at or before index with the greatest
                    // start, i.e. the nearest field behind the cursor.
                    if (fields[n].end <= index && (nextField == null || startIndex > nextField.start))
                        nextField = this.fields[n];
                }                
            }
            
            if (nextField == null)
            {
                nextField = this.fields[0];
                for (int n = 1; n < fieldCount; ++n)
                {
                    if (!forward)
                    {
                        if (this.fields[n].start > nextField.start)
                            nextField = this.fields[n]; 
                    }
                    else
                    {
                        if (this.fields[n].start < nextField.start)
                            nextField = this.fields[n]; 
                    }
                }                
            }
        }

        setCursorOffset(nextField.start);
    }
    
    private boolean tryFieldEdit(TerminalLine f, int index)
    {
        if (f == null) return false;
        
        return f.backspace(index);                
    }
    
    private boolean tryFieldDelete(TerminalLine f, int index)
    {
        if (f == null) return false;
        
        return f.deleteAt(index);                
    }
    
    private void moveToNextFieldFrom(TerminalLine f, int index)
    {
        int width = this.terminal.width;
        
        // Moves index to the last column of its row; with width 80, index 165 becomes 165 - 5 + 79
        // = 239, so tabbing continues from the end of the current row.
        index += -(index % width) + width - 1;
        moveToField(fieldAt(index), index, true);
    }
    
    void repaintRange(int start, int end)
    {
        // end < start describes a range that wraps past the last cell, so it is repainted as two
        // spans: 0..end and start..last cell.
        if (end < start)
        {
            this.window.repaintText(0, end);
            this.window.repaintText(start, this.terminal.width * this.terminal.height - 1);
        }
        else this.window.repaintText(start, end);            
        this.window.update();
    }
    
    void sendChanges()
    {
        // Message layout: byte 6, the sequence number, then flag 1 plus the cursor offset or flag
        // 0, then each field's data, ended by 0xFFFF.
        SendTransaction st = new SendTransaction();
        st.appendByte(6);
        st.appendUnsigned(this.sequence);
        if (this.cursorMoved)
        {
            this.cursorMoved = false;
            st.appendByte(1);
            st.appendUnsigned(cursorOffset());
        }
        else
            st.appendByte(0);
        
        ArrayList<LineSnapshot> list = new ArrayList<LineSnapshot>();
        
        for (TerminalLine f : this.fields)
            f.writeTo(st, list);
        st.appendUShort(0xFFFF);
        this.terminal.sessionProps.add(st);
        
        // Snapshots are stored before the sequence advances, so they are keyed by the number just
        // written into the message.
        this.pending.put(this.sequence, list);
        this.sequence = (this.sequence + 1) & 0xFFFF;
    }            
}
