// Replacement of the missing runtime library's 5250 client data stream: Write To Display, Clear Unit, format table, Read MDT/Input Fields.
package com.galvedor.term;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

class HostSession5250 extends TelnetPeer implements TerminalKeys {
	private static final int ESC = 0x04, SOH = 0x01, RA = 0x02, EA = 0x03, TD = 0x10, SBA = 0x11, WEA = 0x12, IC = 0x13, MC = 0x14, WDSF = 0x15, SF = 0x1D;
	private static final int READ_MDT = 0x52, READ_INPUT = 0x42, PUT_GET = 0x03;
	/** Colour index of the screen attributes 0x20-0x3F by bits 0x18 and 0x02: green/white, red, turquoise/yellow, pink/blue. */
	private static final int[] COLORS = { 2, 15, 12, 12, 11, 14, 13, 9 };
	// PF1-PF24 AIDs
	private static final int[] PF = { 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3A, 0x3B, 0x3C,
		0xB1, 0xB2, 0xB3, 0xB4, 0xB5, 0xB6, 0xB7, 0xB8, 0xB9, 0xBA, 0xBB, 0xBC };

	// Per cell: the screen attribute byte written there (-1 none)
	private int[] sa;
	private int read = READ_MDT;

	HostSession5250(HostSession session) {
		super(session, false);
		clearUnit(80, 24);
	}

	private void clearUnit(int width, int height) {
		HostScreen screen = session.getScreen();
		screen.setSize(width, height);
		screen.clear();
		Arrays.fill(screen.getCharacters(), (char) 0);
		sa = new int[width * height];
		Arrays.fill(sa, -1);
		screen.setCursorOffset(0);
	}

	@Override
	void process(byte[] r) {
		if (r.length < 10 || r[2] != 0x12 || r[3] != (byte) 0xA0)
			throw new IllegalArgumentException("Not a 5250 record");
		int opcode = r[9] & 0xFF;
		if (opcode == 0x0B || opcode == 0x0C)
			session.setMessageWaiting(opcode == 0x0B);
		HostScreen screen = session.getScreen();
		for (int i = 6 + (r[6] & 0xFF); i + 1 < r.length;) {
			if (r[i] != ESC)
				throw new IllegalArgumentException("5250 command expected at " + i);
			int command = r[i + 1] & 0xFF;
			i += 2;
			switch (command) {
				case 0x40: // Clear Unit
				case 0x20: // Clear Unit Alternate
					if (command == 0x20 && r[i++] == 0)
						clearUnit(132, 27);
					else
						clearUnit(80, 24);
					screen.markChanged(0, sa.length - 1);
					break;
				case 0x50: // Clear Format Table
					screen.setFields(new HostField[0]);
					break;
				case 0x11: // Write To Display
				case 0x21: // Write Error Code
					i = write(r, i, command == 0x21);
					break;
				case READ_MDT: case READ_INPUT: case 0x82:
					read = command;
					control(r[i + 1] & 0xFF);
					i += 2;
					session.setKeyboardLocked(false);
					break;
				default: // Save/Restore Screen, Read Immediate, Write Structured Field...: not supported by this terminal
					return;
			}
		}
	}

	/** Applies a Write To Display (CC1 CC2 orders) or Write Error Code (orders on the last row); returns the next command's index. */
	private int write(byte[] r, int i, boolean error) {
		HostScreen screen = session.getScreen();
		char[] chars = screen.getCharacters();
		int width = screen.getWidth(), size = chars.length;
		ArrayList<HostField> fields = new ArrayList<>(Arrays.asList(screen.getFields().getAll()));
		int cc1 = 0, cc2 = 0, ba = error ? size - width : screen.getCursorOffset(), cursor = -1;
		if (!error) {
			cc1 = r[i] & 0xFF;
			cc2 = r[i + 1] & 0xFF;
			i += 2;
			if ((cc1 & 0xE0) != 0)
				session.setKeyboardLocked(true);
			// CC1: 0x40/0x60 reset MDTs, 0x80 null the modified fields, 0xA0/0xE0 reset MDTs and null all, 0xC0 both for the modified
			int reset = cc1 & 0xE0;
			for (HostField f : fields)
				if (!f.isProtected) {
					if (reset == 0xA0 || reset == 0xE0 || (reset == 0x80 || reset == 0xC0) && f.isModified)
						for (int n = 0; n < f.length; n++)
							chars[(f.position + n) % size] = 0;
					if (reset >= 0x40 && reset != 0x80)
						f.isModified = false;
				}
		}
		for (; i < r.length && r[i] != ESC; i++) {
			int b = r[i] & 0xFF;
			switch (b) {
				case SOH:
					i += r[i + 1] & 0xFF;
					i++;
					break;
				case SBA: case IC: case MC:
					int a = ((r[i + 1] & 0xFF) - 1) * width + (r[i + 2] & 0xFF) - 1;
					i += 2;
					if (b == SBA)
						ba = a;
					else
						cursor = a;
					break;
				case RA: case EA:
					int to = ((r[i + 1] & 0xFF) - 1) * width + (r[i + 2] & 0xFF) - 1;
					i += 2;
					char ch = 0;
					if (b == RA)
						ch = toChar(r[++i]);
					else
						i += r[i + 1] & 0xFF; // attribute types
					for (; ba <= to && ba < size; ba++)
						put(ba, ch);
					break;
				case TD:
					int n = (r[i + 1] & 0xFF) << 8 | r[i + 2] & 0xFF;
					i += 2;
					for (; n > 0; n--, ba++)
						put(ba, toChar(r[++i]));
					break;
				case WEA:
					i += 2;
					break;
				case WDSF:
					i += ((r[i + 1] & 0xFF) << 8 | r[i + 2] & 0xFF);
					break;
				case SF:
					int ffw = -1, j = i + 1;
					if ((r[j] & 0xC0) == 0x40) {
						ffw = (r[j] & 0xFF) << 8 | r[j + 1] & 0xFF;
						j += 2;
					}
					while ((r[j] & 0xC0) == 0x80) // field control words
						j += 2;
					int attr = r[j] & 0xFF, length = (r[j + 1] & 0xFF) << 8 | r[j + 2] & 0xFF;
					i = j + 2;
					sa[ba] = attr;
					chars[ba] = ' ';
					int start = (ba + 1) % size;
					fields.removeIf(f -> f.position == start);
					fields.add(field(start, length, width, ffw, attr));
					ba++;
					break;
				default:
					if (b >= 0x20 && b < 0x40) {
						sa[ba] = b;
						chars[ba] = ' ';
					}
					else
						put(ba, toChar(b));
					ba++;
			}
			ba %= size;
		}
		screen.setFields(fields.toArray(new HostField[fields.size()]));
		attributes();
		screen.markChanged(0, size - 1);
		screen.analyzePopupWindows();
		if (error)
			session.setKeyboardLocked(true);
		else if (cursor >= 0)
			screen.setCursorOffset(cursor);
		else if ((cc2 & 0x08) != 0)
			for (HostField f : fields)
				if (!f.isProtected) {
					screen.setCursorOffset(f.position);
					break;
				}
		control(cc2);
		return i;
	}

	private void put(int ba, char ch) {
		sa[ba] = -1;
		session.getScreen().getCharacters()[ba] = ch;
	}

	/** CC2: 0x08 unlock the keyboard, 0x04 alarm, 0x02 message waiting off, 0x01 on. */
	private void control(int cc2) {
		if ((cc2 & 0x04) != 0)
			session.soundAlarm();
		if ((cc2 & 0x03) != 0)
			session.setMessageWaiting((cc2 & 0x01) != 0);
		if ((cc2 & 0x08) != 0)
			session.setKeyboardLocked(false);
	}

	private HostField field(int position, int length, int width, int ffw, int attr) {
		HostField f = new HostField(position, length, width);
		f.attribute = Math.max(ffw, 0);
		f.isProtected = ffw < 0 || (ffw & 0x2000) != 0;
		f.isModified = (ffw & 0x0800) != 0 && ffw > 0;
		f.isHidden = (attr & 0x07) == 0x07;
		f.isFieldExitRequired = ffw > 0 && (ffw & 0x40) != 0;
		f.isLowerTranslatedToUpper = ffw > 0 && (ffw & 0x20) != 0;
		f.adjust = ffw > 0 ? ffw & 0x07 : 0;
		// Shift/edit bits: alpha shift, alpha only, numeric shift, numeric only, katakana, digits only, I/O, signed numeric
		f.type = ffw < 0 ? 1 : new int[] { 1, 3, 4, 2, 1, 2, 1, 5 }[ffw >> 8 & 0x07];
		return f;
	}

	/** Display attributes from the screen attribute bytes (each applies up to the next one). */
	private void attributes() {
		int[] attrs = session.getScreen().getAttributes();
		int a = 0x20;
		for (int i = 0; i < sa.length; i++) {
			if (sa[i] >= 0) {
				a = sa[i];
				attrs[i] = HostScreen.DEFAULT_ATTR;
				continue;
			}
			int fg = COLORS[(a >> 2 & 0x06) | (a >> 1 & 0x01)];
			attrs[i] = (a & 0x07) == 0x07 ? 0 : (a & 0x01) != 0 ? fg << 4 : (a & 0x04) != 0 ? fg | HostScreen.UNDERLINE : fg;
		}
	}

	@Override
	protected boolean sendAid(int key) throws IOException {
		if (key == KEY_ATTENTION || key == KEY_SYSREQ) {
			send(header(key == KEY_ATTENTION ? 0x40 : 0x04, 0).toByteArray(), 10);
			return true;
		}
		int aid = key >= KEY_PF1 && key <= KEY_PF24 ? PF[key - KEY_PF1] : key == KEY_ENTER ? 0xF1 : key == KEY_CLEAR ? 0xBD
			: key == KEY_HELP ? 0xF3 : key == KEY_PAGE_UP ? 0xF4 : key == KEY_PAGE_DOWN ? 0xF5 : key == KEY_RECORD_BACKSPACE ? 0xF8 : -1;
		if (aid < 0)
			return false;
		session.beginUpdate(false);
		try {
			byte[] data = response(aid).toByteArray();
			send(data, data.length);
		}
		finally {
			session.endUpdate();
		}
		return true;
	}

	/** The 10-byte TN5250 record header (GDS length patched by response). */
	private static ByteArrayOutputStream header(int flags, int opcode) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] { 0, 10, 0x12, (byte) 0xA0, 0, 0, 4, (byte) flags, 0, (byte) opcode });
		return out;
	}

	/** Put/Get record: cursor row, column, AID, then SBA row column + data of each modified (Read MDT) or each input field. */
	ByteArrayOutputStream response(int aid) {
		HostScreen screen = session.getScreen();
		char[] chars = screen.getCharacters();
		int width = screen.getWidth(), cursor = screen.getCursorOffset();
		ByteArrayOutputStream out = header(0, PUT_GET);
		out.write(cursor / width + 1);
		out.write(cursor % width + 1);
		out.write(aid);
		if (aid != 0xBD && aid != 0xF3 && aid != 0xF8)
			for (HostField f : screen.getFields().getAll()) {
				if (f.isProtected || read != READ_INPUT && !f.isModified)
					continue;
				out.write(SBA);
				out.write(f.y + 1);
				out.write(f.x + 1);
				int n = f.length;
				while (read != READ_INPUT && n > 0 && chars[(f.position + n - 1) % chars.length] == 0)
					n--;
				boolean negative = f.type == 5 && chars[(f.position + f.length - 1) % chars.length] == '-';
				if (f.type == 5)
					n = Math.min(n, f.length - 1);
				for (int k = 0; k < n; k++) {
					char c = chars[(f.position + k) % chars.length];
					int b = toHost(c == 0 ? ' ' : c) & 0xFF;
					out.write(negative && k == n - 1 ? b & 0x0F | 0xD0 : b);
				}
			}
		byte[] data = out.toByteArray();
		data[0] = (byte) (data.length >> 8);
		data[1] = (byte) data.length;
		out.reset();
		out.writeBytes(data);
		return out;
	}
}
