// Replacement of the missing runtime library's EEScreen: one captured screen and its .ee file format.
package com.galvedor.term.ee;

/*
 * .ee file layout (binary, big-endian, java.io.DataOutput):
 *   4 bytes   magic "EE01"
 *   byte      0 = 3270, 1 = 5250
 *   short     width, height, cursor x, cursor y
 *   char[]    width * height characters, row-major (UTF-16)
 *   int[]     width * height cell attributes as HostScreen's: bits 0-3 foreground, 4-7 background colour index,
 *             0x400 underline, bits 8-15 second attribute byte
 *   short     field count, then per field: int position (y * width + x of the first data cell), int length,
 *             byte attribute, boolean underlined
 * Field attribute byte: 0x80 always, 0x20 protected; 3270: 0x40 always, 0x10 numeric, 0x0C both = hidden (0x08 intensified);
 * 5250: (attr & 0x0E) 0 any, 2 alpha-only, 4 numeric-shift, 6 numeric-only, 10 digits-only, 14 signed-numeric; 0x40 hidden.
 */

import com.galvedor.Position;
import com.galvedor.term.HostField;
import com.galvedor.term.HostScreen;
import com.galvedor.term.HostSession;
import com.galvedor.term.prop.TerminalProps;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class EEScreen {
	private static final int MAGIC = 0x45453031; // "EE01"

	String fileName;
	final boolean is3270;
	final int width, height;
	int cursorX, cursorY;
	final char[] characters;
	final int[] attributes;
	EEField[] fields;

	/** Reads a .ee file. */
	public EEScreen(String fileName) throws IOException {
		this.fileName = fileName;
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(fileName)))) {
			if (in.readInt() != MAGIC)
				throw new IOException("Not a screen capture file: " + fileName);
			is3270 = in.readByte() == 0;
			width = in.readShort();
			height = in.readShort();
			cursorX = in.readShort();
			cursorY = in.readShort();
			characters = new char[width * height];
			attributes = new int[width * height];
			for (int i = 0; i < characters.length; i++)
				characters[i] = in.readChar();
			for (int i = 0; i < attributes.length; i++)
				attributes[i] = in.readInt();
			fields = new EEField[in.readShort()];
			for (int i = 0; i < fields.length; i++)
				fields[i] = new EEField(in.readInt(), in.readInt(), in.readUnsignedByte(), in.readBoolean());
		}
	}

	/** Copy of the current screen of a session (a live 3270/5250 session or a replayed capture). */
	public EEScreen(HostSession session) {
		HostScreen screen = session.getScreen();
		Position cursor = session.getCursor();
		width = screen.getWidth();
		height = screen.getHeight();
		cursorX = cursor.x;
		cursorY = cursor.y;
		characters = screen.getCharacters().clone();
		attributes = screen.getAttributes().clone();
		if (session.getPeer() instanceof HostSessionEE ee) {
			is3270 = ee.is3270();
			fields = ee.getFields();
			return;
		}
		is3270 = session.getType() == TerminalProps.Type.T3270;
		HostField[] hostFields = screen.getFields().getAll();
		fields = new EEField[hostFields.length];
		for (int i = 0; i < fields.length; i++) {
			HostField f = hostFields[i];
			// 3270: the field attribute byte has the same protected/numeric/display bits; 5250: the FFW's shift bits 8-10
			int attr = is3270 ? 0xC0 | f.attribute & 0x3C | (f.isHidden ? 0x0C : 0) : 0x80 | (f.attribute >> 7) & 0x0E | (f.isHidden ? 0x40 : 0);
			fields[i] = new EEField(f.position, f.length, f.isProtected ? attr | 0x20 : attr, false);
			fields[i].isUnderlined = isUnderlined(fields[i]);
		}
	}

	public void write(String fileName) throws IOException {
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(fileName))) {
			write(out);
		}
		this.fileName = fileName;
	}

	public void write(OutputStream os) throws IOException {
		DataOutputStream out = new DataOutputStream(os);
		out.writeInt(MAGIC);
		out.writeByte(is3270 ? 0 : 1);
		out.writeShort(width);
		out.writeShort(height);
		out.writeShort(cursorX);
		out.writeShort(cursorY);
		for (char c : characters)
			out.writeChar(c);
		for (int a : attributes)
			out.writeInt(a);
		out.writeShort(fields.length);
		for (EEField f : fields) {
			out.writeInt(f.position);
			out.writeInt(f.length);
			out.writeByte(f.attribute);
			out.writeBoolean(f.isUnderlined);
		}
		out.flush();
	}

	public EEField[] getFields() {
		return fields;
	}

	public String getFileName() {
		return fileName;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public boolean is3270() {
		return is3270;
	}

	/** A field is underlined by its flag or by the underline attribute of its first cell. */
	public boolean isUnderlined(EEField field) {
		return field.isUnderlined || field.length > 0 && (attributes[field.position % attributes.length] & 0x400) != 0;
	}
}
