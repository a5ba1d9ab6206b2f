// Replacement of the missing runtime library's KeyboardRemapper: default maps from AWT key codes to host key codes, key names.
package com.galvedor.term;

import java.util.HashMap;

public class KeyboardRemapper implements TerminalKeys {
	private static final String[] NAMES = new String[99];
	static {
		Object[] names = { 0, "Left Tab", 1, "Clear", 2, "Delete", 3, "Enter", 4, "Erase EOF", 5, "Help", 6, "Insert",
			8, "Cursor Left", 9, "New Line", 11, "Print", 12, "Reset", 13, "Right Tab", 14, "Cursor Up", 15, "Cursor Down",
			18, "Cursor Right", 19, "Home", 45, "End", 48, "Page Up", 49, "Page Down", 50, "PA1", 51, "PA2", 52, "PA3",
			53, "Test", 54, "Word Delete", 55, "Field Exit", 56, "Erase Input", 57, "System Request", 58, "Insert Toggle",
			60, "Cursor Left Fast", 63, "Attention", 65, "Print PS", 66, "Cursor Up Fast", 67, "Cursor Down Fast",
			69, "Cmd Key", 70, "Cursor Right Fast", 71, "Destructive Backspace", 87, "Print PC", 88, "Forward Word Tab",
			89, "Backward Word Tab", 90, "Field Minus", 91, "Field Plus", 92, "Record Backspace", 93, "Backspace",
			95, "Minus Sign", 96, "Plus Sign", 97, "Duplicate", 98, "Field Mark" };
		for (int i = 0; i < names.length; i += 2)
			NAMES[(Integer) names[i]] = (String) names[i + 1];
		for (int i = 1; i <= 24; i++)
			NAMES[KEY_PF1 + i - 1] = "PF" + i;
	}

	private final boolean is5250;

	public KeyboardRemapper(boolean is5250) {
		this.is5250 = is5250;
	}

	public static String getKeyName(int key) {
		String name = key >= 0 && key < NAMES.length ? NAMES[key] : null;
		return name != null ? name : "Key " + key;
	}

	/** A new mutable map: AWT key code (| 0x1000 right Ctrl / keypad Enter) to 8 host keys by modifiers 1 Shift, 2 Ctrl, 4 Alt. */
	public HashMap<Integer, byte[]> getTerminalMap() {
		HashMap<Integer, byte[]> map = new HashMap<>();
		put(map, 10, KEY_ENTER, is5250 ? KEY_FIELD_EXIT : KEY_NEW_LINE, -1, -1);
		put(map, 0x1000 | 17, KEY_ENTER, -1, -1, -1);
		put(map, 0x1000 | 10, KEY_ENTER, -1, -1, -1);
		put(map, 9, KEY_RIGHT_TAB, KEY_LEFT_TAB, -1, -1);
		put(map, 8, KEY_BACKSPACE, -1, is5250 ? KEY_ERASE_INPUT : -1, -1);
		put(map, 127, KEY_DELETE, -1, -1, -1);
		put(map, 155, KEY_INSERT_TOGGLE, -1, -1, -1);
		put(map, 36, KEY_HOME, -1, -1, -1);
		put(map, 35, KEY_END, -1, KEY_ERASE_EOF, KEY_ERASE_INPUT);
		put(map, 33, KEY_PAGE_UP, -1, -1, -1);
		put(map, 34, KEY_PAGE_DOWN, -1, -1, -1);
		put(map, 37, KEY_CURSOR_LEFT, -1, KEY_CURSOR_LEFT_FAST, -1);
		put(map, 38, KEY_CURSOR_UP, -1, KEY_CURSOR_UP_FAST, -1);
		put(map, 39, KEY_CURSOR_RIGHT, -1, KEY_CURSOR_RIGHT_FAST, -1);
		put(map, 40, KEY_CURSOR_DOWN, -1, KEY_CURSOR_DOWN_FAST, -1);
		put(map, 27, is5250 ? KEY_ATTENTION : KEY_CLEAR, KEY_SYSREQ, -1, -1);
		put(map, 19, KEY_CLEAR, -1, -1, -1);
		put(map, 145, is5250 ? KEY_HELP : KEY_RESET, -1, -1, -1);
		put(map, 154, KEY_PRINT, -1, KEY_PRINT, -1);
		put(map, 107, is5250 ? KEY_FIELD_PLUS : KEY_PLUS_SIGN, -1, -1, -1);
		put(map, 109, is5250 ? KEY_FIELD_MINUS : KEY_MINUS_SIGN, -1, -1, -1);
		for (int i = 0; i < 12; i++)
			put(map, 112 + i, KEY_PF1 + i, KEY_PF1 + 12 + i, -1, i < 3 && !is5250 ? KEY_PA1 + i : -1);
		for (int i = 0; i < 12; i++)
			put(map, 61440 + i, KEY_PF1 + 12 + i, -1, -1, -1);
		return map;
	}

	private static void put(HashMap<Integer, byte[]> map, int vk, int plain, int shift, int ctrl, int alt) {
		byte[] codes = { (byte) plain, (byte) shift, (byte) ctrl, -1, (byte) alt, -1, -1, -1 };
		map.put(vk, codes);
	}
}
