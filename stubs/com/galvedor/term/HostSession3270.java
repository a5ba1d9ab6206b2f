// Replacement of the missing runtime library's 3270 client data stream: Write/Erase-Write(-Alternate), WCC, orders, Read Buffer/Modified.
package com.galvedor.term;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

class HostSession3270 extends TelnetPeer implements TerminalKeys {
	private static final int SF = 0x1D, SFE = 0x29, SBA = 0x11, SA = 0x28, MF = 0x2C, IC = 0x13, PT = 0x05, RA = 0x3C, EUA = 0x12, GE = 0x08;
	private static final int NO_AID = 0x60, AID_ENTER = 0x7D, AID_CLEAR = 0x6D, AID_PA1 = 0x6C, AID_PA2 = 0x6E, AID_PA3 = 0x6B;
	/** The 6-bit codes of 12-bit buffer addresses and of field attributes. */
	private static final int[] CODE = { 0x40, 0xC1, 0xC2, 0xC3, 0xC4, 0xC5, 0xC6, 0xC7, 0xC8, 0xC9, 0x4A, 0x4B, 0x4C, 0x4D, 0x4E, 0x4F,
		0x50, 0xD1, 0xD2, 0xD3, 0xD4, 0xD5, 0xD6, 0xD7, 0xD8, 0xD9, 0x5A, 0x5B, 0x5C, 0x5D, 0x5E, 0x5F,
		0x60, 0x61, 0xE2, 0xE3, 0xE4, 0xE5, 0xE6, 0xE7, 0xE8, 0xE9, 0x6A, 0x6B, 0x6C, 0x6D, 0x6E, 0x6F,
		0xF0, 0xF1, 0xF2, 0xF3, 0xF4, 0xF5, 0xF6, 0xF7, 0xF8, 0xF9, 0x7A, 0x7B, 0x7C, 0x7D, 0x7E, 0x7F };
	/** Colour index of the 3270 colours 0xF1 blue .. 0xF7 white. */
	private static final int[] COLORS = { 9, 12, 13, 2, 11, 14, 15 };
	// The PF keys' AIDs: PF1-PF24
	private static final int[] PF = { 0xF1, 0xF2, 0xF3, 0xF4, 0xF5, 0xF6, 0xF7, 0xF8, 0xF9, 0x7A, 0x7B, 0x7C,
		0xC1, 0xC2, 0xC3, 0xC4, 0xC5, 0xC6, 0xC7, 0xC8, 0xC9, 0x4A, 0x4B, 0x4C };

	// Per cell: field attribute (-1 none), and the extended colour/highlighting of cells (field attribute cells: of the field)
	private int[] fa, color, hilite;
	private int aid = NO_AID;

	HostSession3270(HostSession session) {
		super(session, true);
		resize(80, 24);
	}

	private void resize(int width, int height) {
		session.getScreen().setSize(width, height);
		fa = new int[width * height];
		color = new int[fa.length];
		hilite = new int[fa.length];
		Arrays.fill(fa, -1);
	}

	/** Alternate (Erase/Write Alternate) size of the terminal model: -3 80x32, -4 80x43, -5 132x27, else 80x24. */
	private int[] alternateSize() {
		String model = session.getInfo();
		if (model == null) {
			String[] types = session.getProps().getTerminalTypes();
			model = types != null && types.length > 0 ? types[0] : "";
		}
		return model.matches(".*-3(-E)?") ? new int[] { 80, 32 } : model.matches(".*-4(-E)?") ? new int[] { 80, 43 }
			: model.matches(".*-5(-E)?") ? new int[] { 132, 27 } : new int[] { 80, 24 };
	}

	@Override
	void process(byte[] r) throws IOException {
		if (r.length == 0)
			return;
		HostScreen screen = session.getScreen();
		switch (r[0] & 0xFF) {
			case 0xF5: case 0x05: // Erase/Write
			case 0x7E: case 0x0D: // Erase/Write Alternate
				int[] size = (r[0] & 0xFF) == 0x7E || r[0] == 0x0D ? alternateSize() : new int[] { 80, 24 };
				resize(size[0], size[1]);
				erase();
				screen.setCursorOffset(0);
				write(r);
				break;
			case 0xF1: case 0x01: // Write
				write(r);
				break;
			case 0x6F: case 0x0F: // Erase All Unprotected
				for (HostField f : screen.getFields().getAll())
					if (!f.isProtected) {
						nulls(f.position, f.length);
						f.isModified = false;
						fa[(f.position - 1 + fa.length) % fa.length] &= ~1;
					}
				refreshFields();
				screen.setCursorOffset(firstInput());
				aid = NO_AID;
				session.setKeyboardLocked(false);
				break;
			case 0xF2: case 0x02: // Read Buffer
				send(readBuffer());
				break;
			case 0xF6: case 0x06: // Read Modified
			case 0x6E: case 0x0E: // Read Modified All
				send(readModified(aid, (r[0] & 0xFF) == 0x6E || r[0] == 0x0E));
				break;
			default: // Write Structured Field and others: not supported by this terminal
				break;
		}
	}

	private void erase() {
		HostScreen screen = session.getScreen();
		screen.clear();
		Arrays.fill(screen.getCharacters(), (char) 0);
		Arrays.fill(fa, -1);
		Arrays.fill(color, 0);
		Arrays.fill(hilite, 0);
	}

	private void nulls(int start, int length) {
		char[] chars = session.getScreen().getCharacters();
		for (int i = 0; i < length; i++)
			chars[(start + i) % chars.length] = 0;
	}

	private int address(byte b1, byte b2) {
		int a = (b1 & 0xC0) == 0 ? (b1 & 0x3F) << 8 | b2 & 0xFF : (b1 & 0x3F) << 6 | b2 & 0x3F;
		return a % fa.length;
	}

	/** Applies the WCC and orders of a Write record. */
	private void write(byte[] r) {
		HostScreen screen = session.getScreen();
		char[] chars = screen.getCharacters();
		int size = fa.length, wcc = r.length > 1 ? r[1] & 0xFF : 0;
		foldModified();
		if ((wcc & 0x01) != 0) // reset MDT
			for (int i = 0; i < size; i++)
				if (fa[i] >= 0)
					fa[i] &= ~1;
		int ba = screen.getCursorOffset(), cursor = -1, saColor = 0, saHilite = 0;
		boolean data = false;
		for (int i = 2; i < r.length; i++) {
			int b = r[i] & 0xFF;
			boolean wasData = data;
			data = false;
			switch (b) {
				case SF:
					field(ba, r[++i] & 0x3F, 0, 0);
					ba = (ba + 1) % size;
					break;
				case SFE: case MF:
					int attr = b == MF && fa[ba] >= 0 ? fa[ba] : 0, c = b == MF ? color[ba] : 0, h = b == MF ? hilite[ba] : 0;
					for (int n = r[++i] & 0xFF; n > 0; n--, i += 2) {
						int type = r[i + 1] & 0xFF, value = r[i + 2] & 0xFF;
						if (type == 0xC0)
							attr = value & 0x3F;
						else if (type == 0x42)
							c = value;
						else if (type == 0x41)
							h = value;
					}
					if (b == SFE || fa[ba] >= 0)
						field(ba, attr, c, h);
					ba = (ba + 1) % size;
					break;
				case SBA:
					ba = address(r[i + 1], r[i + 2]);
					i += 2;
					break;
				case SA:
					int type = r[i + 1] & 0xFF, value = r[i + 2] & 0xFF;
					i += 2;
					if (type == 0x42 || type == 0)
						saColor = type == 0 ? 0 : value;
					if (type == 0x41 || type == 0)
						saHilite = type == 0 ? 0 : value;
					break;
				case IC:
					cursor = ba;
					break;
				case PT:
					for (int n = 0; wasData && n < size && fa[ba] < 0; n++, ba = (ba + 1) % size)
						chars[ba] = 0; // nulls to the end of the field
					int next = nextInput(ba);
					ba = next >= 0 ? next : 0;
					break;
				case RA: case EUA:
					int to = address(r[i + 1], r[i + 2]);
					i += 2;
					char ch = 0;
					if (b == RA) {
						int g = r[++i] & 0xFF;
						ch = toChar(g == GE ? r[++i] : g);
					}
					do {
						if (b == RA)
							put(ba, ch, saColor, saHilite);
						else if (fa[ba] < 0 && !isProtected(ba))
							chars[ba] = 0;
						ba = (ba + 1) % size;
					} while (ba != to);
					break;
				default:
					put(ba, toChar(b == GE ? r[++i] : (byte) b), saColor, saHilite);
					ba = (ba + 1) % size;
					data = true;
			}
		}
		rebuild();
		if (cursor >= 0)
			screen.setCursorOffset(cursor);
		screen.markChanged(0, size - 1);
		screen.analyzePopupWindows();
		if ((wcc & 0x04) != 0)
			session.soundAlarm();
		if ((wcc & 0x08) != 0)
			session.hostPrintPage();
		if ((wcc & 0x02) != 0) { // keyboard restore
			aid = NO_AID;
			session.setKeyboardLocked(false);
		}
	}

	private void field(int ba, int attr, int c, int h) {
		fa[ba] = attr;
		color[ba] = c;
		hilite[ba] = h;
		session.getScreen().getCharacters()[ba] = ' ';
	}

	private void put(int ba, char ch, int c, int h) {
		fa[ba] = -1;
		color[ba] = c;
		hilite[ba] = h;
		session.getScreen().getCharacters()[ba] = ch;
	}

	/** The field attribute governing the cell (-1: unformatted screen). */
	private int attributeOf(int offset) {
		for (int i = 0; i < fa.length; i++) {
			int a = fa[(offset - i + fa.length) % fa.length];
			if (a >= 0)
				return a;
		}
		return -1;
	}

	private boolean isProtected(int offset) {
		int a = attributeOf(offset);
		return a >= 0 && (a & 0x20) != 0;
	}

	/** First data cell of the first unprotected field after the offset, -1 if none. */
	private int nextInput(int offset) {
		for (int i = 0; i < fa.length; i++) {
			int p = (offset + i) % fa.length;
			if (fa[p] >= 0 && (fa[p] & 0x20) == 0 && fa[(p + 1) % fa.length] < 0)
				return (p + 1) % fa.length;
		}
		return -1;
	}

	private int firstInput() {
		int p = nextInput(fa.length - 1);
		return p >= 0 ? p : 0;
	}

	/** Rebuilds the screen's fields and display attributes from the field attributes, keeping typed MDTs. */
	@Override
	protected void refreshFields() {
		foldModified();
		rebuild();
	}

	/** Copies the MDTs set by typing into the field attributes. */
	private void foldModified() {
		for (HostField f : session.getScreen().getFields().getAll()) {
			int p = (f.position - 1 + fa.length) % fa.length;
			if (f.isModified && fa[p] >= 0)
				fa[p] |= 1;
		}
	}

	private void rebuild() {
		HostScreen screen = session.getScreen();
		int size = fa.length;
		ArrayList<HostField> fields = new ArrayList<>();
		int first = -1;
		for (int i = 0; i < size; i++)
			if (fa[i] >= 0) {
				if (first < 0)
					first = i;
				int a = fa[i], length = 0;
				while (length < size - 1 && fa[(i + 1 + length) % size] < 0)
					length++;
				HostField f = new HostField((i + 1) % size, length, screen.getWidth());
				f.attribute = a;
				f.isProtected = (a & 0x20) != 0;
				f.isHidden = (a & 0x0C) == 0x0C;
				f.isModified = (a & 0x01) != 0;
				f.type = (a & 0x30) == 0x10 ? 6 : 1;
				fields.add(f);
			}
		screen.setFields(fields.toArray(new HostField[fields.size()]));
		// Display attributes: field colour (base 3270 colours unless extended), then the cells' own
		int[] attrs = screen.getAttributes();
		int a = -1, fc = 0, fh = 0;
		for (int n = 0; n < size; n++) {
			int i = ((first < 0 ? 0 : first) + n) % size;
			if (fa[i] >= 0) {
				a = fa[i];
				fc = color[i];
				fh = hilite[i];
				attrs[i] = HostScreen.DEFAULT_ATTR;
				continue;
			}
			boolean bright = (a & 0x0C) == 0x08, prot = a >= 0 && (a & 0x20) != 0;
			int c = color[i] >= 0xF1 && color[i] <= 0xF7 ? color[i] : fc;
			int h = hilite[i] != 0 ? hilite[i] : fh;
			int fg = c >= 0xF1 && c <= 0xF7 ? COLORS[c - 0xF1] : prot ? bright ? 15 : 9 : bright ? 12 : 2;
			attrs[i] = a >= 0 && (a & 0x0C) == 0x0C ? 0 : h == 0xF2 ? fg << 4 : h == 0xF4 ? fg | HostScreen.UNDERLINE : fg;
		}
	}

	@Override
	protected boolean sendAid(int key) throws IOException {
		int code = key >= KEY_PF1 && key <= KEY_PF24 ? PF[key - KEY_PF1] : key == KEY_PAGE_UP ? PF[6] : key == KEY_PAGE_DOWN ? PF[7]
			: key == KEY_ENTER ? AID_ENTER : key == KEY_CLEAR ? AID_CLEAR : key == KEY_PA1 ? AID_PA1 : key == KEY_PA2 ? AID_PA2
			: key == KEY_PA3 ? AID_PA3 : -1;
		if (code < 0)
			return false;
		aid = code;
		session.beginUpdate(false);
		try {
			if (code == AID_CLEAR) {
				resize(80, 24);
				erase();
				rebuild();
			}
			send(readModified(code, false));
		}
		finally {
			session.endUpdate();
		}
		return true;
	}

	private void send(ByteArrayOutputStream out) throws IOException {
		send(out.toByteArray(), out.size());
	}

	private void address(ByteArrayOutputStream out, int a) {
		out.write(CODE[a >> 6 & 0x3F]);
		out.write(CODE[a & 0x3F]);
	}

	/** AID, cursor and the modified fields (all of an unformatted screen), nulls suppressed; short read for Clear/PA keys. */
	ByteArrayOutputStream readModified(int aid, boolean all) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(aid);
		if (!all && (aid == AID_CLEAR || aid == AID_PA1 || aid == AID_PA2 || aid == AID_PA3))
			return out;
		HostScreen screen = session.getScreen();
		char[] chars = screen.getCharacters();
		address(out, screen.getCursorOffset());
		HostField[] fields = screen.getFields().getAll();
		if (fields.length == 0)
			data(out, chars, 0, chars.length);
		for (HostField f : fields)
			if (f.isModified) {
				out.write(SBA);
				address(out, f.position);
				data(out, chars, f.position, f.length);
			}
		return out;
	}

	private void data(ByteArrayOutputStream out, char[] chars, int start, int length) {
		for (int i = 0; i < length; i++) {
			char c = chars[(start + i) % chars.length];
			if (c != 0)
				out.write(toHost(c));
		}
	}

	/** AID, cursor and the whole buffer with SF orders for the field attributes. */
	private ByteArrayOutputStream readBuffer() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		HostScreen screen = session.getScreen();
		char[] chars = screen.getCharacters();
		out.write(aid);
		address(out, screen.getCursorOffset());
		for (int i = 0; i < chars.length; i++)
			if (fa[i] >= 0) {
				out.write(SF);
				out.write(CODE[fa[i] & 0x3F]);
			}
			else
				out.write(chars[i] == 0 ? 0 : toHost(chars[i]));
		return out;
	}
}
