// Replacement of the missing runtime library's HostScreen: the presentation space (chars, attributes, fields, cursor, pop-up windows).
package com.galvedor.term;

import java.util.ArrayList;
import java.util.Arrays;

import com.galvedor.ReadTransaction;
import com.galvedor.Rect;

/**
 * Cells are row-major (offset = y * width + x). getCharacters()/getAttributes() are the live arrays shared with the
 * terminal; they are replaced (never resized) by setSize. Attribute int: bits 0-3 foreground, 4-7 background colour
 * index (equal = hidden), 0x400 underline; DEFAULT_ATTR = green on black. A '\0' char is a 3270/5250 null (shown blank).
 * Peers fill the screen with setSize, clear, put (or write the arrays and call markChanged), setFields, setCursor;
 * the owning HostSession turns the recorded changes into listener events.
 */
public class HostScreen {
	public static final int DEFAULT_ATTR = 2, UNDERLINE = 0x400;
	private static final String FRAME = "+-|=.:*_!'`\u2500\u2502\u250c\u2510\u2514\u2518\u2550\u2551\u2554\u2557\u255a\u255d";
	private static final String HORIZONTAL = "-=._*+\u2500\u2550";

	private int width, height;
	private char[] chars;
	private int[] attrs;
	private int cursor;
	private HostFields fields = new HostFields(new HostField[0]);
	private Rect[] popups = new Rect[0];
	private int currentPopup = -1;
	// Changes not yet reported by the HostSession
	int dirtyStart = -1, dirtyEnd = -1;
	boolean sizeChanged, fieldsChanged, cursorChanged;

	public HostScreen() {
		setSize(80, 24);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public char[] getCharacters() {
		return chars;
	}

	public int[] getAttributes() {
		return attrs;
	}

	/** New blank arrays when the size changes (fields and pop-ups dropped); nothing when unchanged. */
	public synchronized void setSize(int w, int h) {
		if (w == width && h == height)
			return;
		width = w;
		height = h;
		chars = new char[w * h];
		attrs = new int[w * h];
		cursor = 0;
		sizeChanged = true;
		clear();
	}

	/** Blanks every cell and drops the fields. */
	public synchronized void clear() {
		Arrays.fill(chars, ' ');
		Arrays.fill(attrs, DEFAULT_ATTR);
		setFields(new HostField[0]);
		markChanged(0, chars.length - 1);
	}

	public void put(int offset, char ch, int attr) {
		chars[offset] = ch;
		attrs[offset] = attr;
		markChanged(offset, offset);
	}

	/** Records cells start..end (inclusive, no wrap) as changed. */
	public synchronized void markChanged(int start, int end) {
		dirtyStart = dirtyStart < 0 ? start : Math.min(dirtyStart, start);
		dirtyEnd = Math.max(dirtyEnd, end);
	}

	public synchronized void setFields(HostField[] list) {
		Arrays.sort(list, (a, b) -> a.position - b.position);
		fields = new HostFields(list);
		fieldsChanged = true;
	}

	public HostFields getFields() {
		return fields;
	}

	public void setCursor(int x, int y) {
		setCursorOffset(y * width + x);
	}

	public synchronized void setCursorOffset(int offset) {
		int size = width * height;
		offset = (offset % size + size) % size;
		if (offset != cursor)
			cursorChanged = true;
		cursor = offset;
	}

	public int getCursorOffset() {
		return cursor;
	}

	/** The field whose data cells contain the offset, or null. */
	public HostField getField(int offset) {
		for (HostField f : fields.getAll())
			if (f.contains(offset, chars.length))
				return f;
		return null;
	}

	public HostField getFieldAbsolute(int x, int y) {
		return x < 0 || y < 0 || x >= width || y >= height ? null : getField(y * width + x);
	}

	public HostField getFieldRelative(int x, int y) {
		Rect r = getCurrentPopupWindow();
		return r == null ? getFieldAbsolute(x, y) : getFieldAbsolute(x + r.x, y + r.y);
	}

	/** The field containing the cell, else the first field starting after it (no wrap), or null. */
	public HostField getFirstFieldAbsolute(int x, int y) {
		int offset = y * width + x;
		HostField f = getFieldAbsolute(x, y);
		if (f != null)
			return f;
		for (HostField g : fields.getAll())
			if (g.position > offset)
				return g;
		return null;
	}

	public HostField getFirstFieldRelative(int x, int y) {
		Rect r = getCurrentPopupWindow();
		return r == null ? getFirstFieldAbsolute(x, y) : getFirstFieldAbsolute(x + r.x, y + r.y);
	}

	/** Number of cells from startOffset up to (excluding) endOffset, wrapping at the screen end. */
	public int getLengthExclusive(int startOffset, int endOffset) {
		int size = width * height;
		return ((endOffset - startOffset) % size + size) % size;
	}

	/** Text of len cells from (x, y), cut at the screen end; nulls read as blanks, hidden cells too if blankHidden. */
	public String getStringAbsolute(int x, int y, int len, boolean blankHidden) {
		int start = y * width + x;
		if (x < 0 || y < 0 || start >= chars.length)
			return "";
		int end = Math.min(chars.length, start + len);
		StringBuilder sb = new StringBuilder(end - start);
		for (int i = start; i < end; i++) {
			char c = chars[i];
			if (c == 0 || blankHidden && (attrs[i] & 0xF) == (attrs[i] >> 4 & 0xF))
				c = ' ';
			sb.append(c);
		}
		return sb.toString();
	}

	/** Finds the framed windows drawn on the screen; Rect (frame included) instances of unchanged windows are kept. */
	public synchronized void analyzePopupWindows() {
		Rect current = getCurrentPopupWindow();
		ArrayList<Rect> found = new ArrayList<>();
		for (int y = 0; y + 2 < height; y++)
			for (int x = 0; x + 3 < width; x++) {
				if (!isFrame(x, y) || !isHorizontal(x + 1, y) || !isFrame(x, y + 1) || onBorder(found, x, y))
					continue;
				int y2 = y + 1;
				while (y2 + 1 < height && isFrame(x, y2 + 1))
					y2++;
				int x2 = x + 1;
				while (x2 + 1 < width && isFrame(x2 + 1, y2))
					x2++;
				if (x2 - x < 3 || y2 - y < 2 || !isFrame(x2, y) || x2 - x + 1 == width && y2 - y + 1 == height)
					continue;
				boolean sides = true;
				for (int r = y + 1; r < y2 && sides; r++)
					sides = isFrame(x2, r);
				if (sides)
					found.add(stable(x, y, x2 - x + 1, y2 - y + 1));
			}
		popups = found.toArray(new Rect[found.size()]);
		currentPopup = found.indexOf(current);
		if (currentPopup < 0)
			currentPopup = popups.length - 1;
	}

	private Rect stable(int x, int y, int cx, int cy) {
		for (Rect r : popups)
			if (r.x == x && r.y == y && r.cx == cx && r.cy == cy)
				return r;
		return new Rect(x, y, cx, cy);
	}

	private static boolean onBorder(ArrayList<Rect> found, int x, int y) {
		for (Rect r : found)
			if (x >= r.x && x < r.x + r.cx && y >= r.y && y < r.y + r.cy && (x == r.x || y == r.y || x == r.x + r.cx - 1 || y == r.y + r.cy - 1))
				return true;
		return false;
	}

	private boolean isFrame(int x, int y) {
		return FRAME.indexOf(chars[y * width + x]) >= 0;
	}

	private boolean isHorizontal(int x, int y) {
		return HORIZONTAL.indexOf(chars[y * width + x]) >= 0;
	}

	public int getPopupWindowCount() {
		return popups.length;
	}

	public Rect getPopupWindow(int index) {
		return popups[index];
	}

	public Rect[] getPopupWindows() {
		return popups;
	}

	public Rect getCurrentPopupWindow() {
		return currentPopup >= 0 && currentPopup < popups.length ? popups[currentPopup] : null;
	}

	public int getCurrentPopupWindowIndex() {
		return currentPopup;
	}

	public void setCurrentPopupWindow(int index) {
		currentPopup = index;
	}

	/**
	 * Remote message 96 (the chars come with message 4): unsigned width, height, cursor offset, field count, per field
	 * unsigned position, length, type, flags (1 protected, 2 hidden, 4 field exit, 8 upper case, 16 modified).
	 */
	public synchronized void initialize(ReadTransaction data) {
		int w = data.readUnsigned(), h = data.readUnsigned();
		setSize(w, h);
		setCursorOffset(data.readUnsigned());
		HostField[] list = new HostField[data.readUnsigned()];
		for (int i = 0; i < list.length; i++) {
			HostField f = list[i] = new HostField(data.readUnsigned(), data.readUnsigned(), w);
			f.type = data.readUnsigned();
			int flags = data.readUnsigned();
			f.isProtected = (flags & 1) != 0;
			f.isHidden = (flags & 2) != 0;
			f.isFieldExitRequired = (flags & 4) != 0;
			f.isLowerTranslatedToUpper = (flags & 8) != 0;
			f.isModified = (flags & 16) != 0;
		}
		setFields(list);
		analyzePopupWindows();
	}
}
