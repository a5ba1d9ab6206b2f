// Replacement of the missing runtime library's HostSessionEE: the peer of an EE session, replaying a capture (.ee) or a recording (.eem).
package com.galvedor.term.ee;

import com.galvedor.term.HostField;
import com.galvedor.term.HostScreen;
import com.galvedor.term.HostSession;
import com.galvedor.term.HostSessionPeer;
import com.galvedor.term.prop.TerminalProps;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * A single capture is shown as captured and may be edited (colours, fields, typed text) and saved back; an attention
 * key re-shows it unless in edit mode. A recording moves between its captures as its logic says (see EEMaster).
 */
public class HostSessionEE extends HostSessionPeer {
	private EEMaster master;
	private String current;
	private EEScreen screen;
	private boolean editMode;

	public HostSessionEE(HostSession session) {
		super(session);
	}

	@Override
	protected void open() throws IOException {
		TerminalProps props = session.getProps();
		String file = props.getEEMFileName() != null ? props.getEEMFileName() : props.getCaptureFileName();
		if (file == null)
			throw new IOException("No screen capture or recording file");
		if (props.getEEMFileName() != null) {
			master = new EEMaster(file);
			if (master.getInitialScreen() != null)
				show(master.getInitialScreen());
		} else
			show(new EEScreen(file));
		session.peerConnected(false, new File(file).getName());
	}

	@Override
	protected void close() {
	}

	@Override
	protected boolean sendAid(int key) throws IOException {
		String next = master == null ? null : master.next(current, key, session.getScreen().getCharacters(), session.getScreen().getWidth());
		if (next != null && master.getDelay() > 0)
			CompletableFuture.delayedExecutor(master.getDelay(), TimeUnit.MILLISECONDS).execute(() -> {
				try {
					show(next);
				} catch (IOException e) {
					session.peerClosed(e);
				}
			});
		else if (next != null)
			show(next);
		else {
			if (master == null && !editMode)
				show(screen);
			session.setKeyboardLocked(false);
		}
		return true;
	}

	@Override
	protected void refreshFields() {
		session.getScreen().setFields(hostFields());
	}

	private void show(String name) throws IOException {
		if (!master.screens.containsKey(name))
			throw new IOException("Recording " + master.getFileName() + " has no screen \"" + name + "\"");
		show(new EEScreen(master.screens.get(name)));
		current = name;
		session.setKeyboardLocked(false);
	}

	private void show(EEScreen s) {
		HostScreen hs = session.getScreen();
		session.beginUpdate(true);
		try {
			hs.setSize(s.width, s.height);
			System.arraycopy(s.characters, 0, hs.getCharacters(), 0, s.characters.length);
			System.arraycopy(s.attributes, 0, hs.getAttributes(), 0, s.attributes.length);
			hs.markChanged(0, s.characters.length - 1);
			screen = s;
			hs.setFields(hostFields());
			hs.setCursor(s.cursorX, s.cursorY);
			hs.analyzePopupWindows();
		} finally {
			session.endUpdate();
		}
	}

	private HostField[] hostFields() {
		HostField[] list = new HostField[getFields().length];
		for (int i = 0; i < list.length; i++) {
			EEField f = screen.fields[i];
			HostField h = list[i] = new HostField(f.position, f.length, screen.width);
			h.attribute = f.attribute;
			h.isProtected = (f.attribute & 0x20) != 0;
			h.isHidden = screen.is3270 ? (f.attribute & 0x0C) == 0x0C : (f.attribute & 0x40) != 0;
			// screen-field types: 1 alphanumeric, 2 numeric, 3 limited alphanumeric, 4 other numeric, 5 signed numeric, 6 3270 numeric
			h.type = screen.is3270 ? (f.attribute & 0x10) != 0 ? 6 : 1 : new int[] { 1, 3, 4, 2, 1, 2, 1, 5 }[(f.attribute & 0x0E) >> 1];
		}
		return list;
	}

	EEField[] getFields() {
		return screen == null ? new EEField[0] : screen.fields;
	}

	public String[] getCanonicalScreenFileNames() {
		String eem = session.getProps().getEEMFileName();
		if (master == null && eem != null)
			try {
				master = new EEMaster(eem); // asked before the session connects (Sessions view tooltip); open() reads it again
			} catch (IOException e) {
			}
		return master != null ? master.screens.values().toArray(new String[0]) : screen != null ? new String[] { screen.fileName } : new String[0];
	}

	/** Name of the shown screen of a recording. */
	public String getCurrentScreenName() {
		return current;
	}

	public String getCurrentCanonicalScreenFileName() {
		return master != null ? master.screens.get(current) : screen != null ? screen.fileName : null;
	}

	public boolean is3270() {
		return screen == null || screen.is3270;
	}

	public boolean isCaptureEditable() {
		return master == null && screen != null;
	}

	public boolean canEdit() {
		return isCaptureEditable() && new File(screen.fileName).canWrite();
	}

	public EEScreen getCaptureEditScreen() {
		return screen;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	public void setForeground(int x, int y, int length, int color) {
		setColor(x, y, length, color, 0);
	}

	public void setBackground(int x, int y, int length, int color) {
		setColor(x, y, length, color, 4);
	}

	private void setColor(int x, int y, int length, int color, int shift) {
		HostScreen hs = session.getScreen();
		int[] attrs = hs.getAttributes();
		int start = y * hs.getWidth() + x, end = Math.min(start + length, attrs.length) - 1;
		session.beginUpdate(false);
		for (int i = start; i <= end; i++)
			attrs[i] = attrs[i] & ~(0x0F << shift) | color << shift;
		hs.markChanged(start, end);
		session.endUpdate();
	}

	/** New capture fields (sorted by position); their underline is applied to the cells of the terminal attributes. */
	public void setRefreshedFields(EEField[] fields, int[] attributes) {
		session.beginUpdate(false);
		screen.fields = fields;
		for (EEField f : fields)
			for (int i = 0; i < f.length; i++) {
				int p = (f.position + i) % attributes.length;
				attributes[p] = f.isUnderlined ? attributes[p] | HostScreen.UNDERLINE : attributes[p] & ~HostScreen.UNDERLINE;
			}
		session.getScreen().markChanged(0, attributes.length - 1);
		refreshFields();
		session.endUpdate();
	}

	/** Writes the shown capture, with its edited cells, cursor and fields, back to its file. */
	public void saveEditedCapture() throws IOException {
		HostScreen hs = session.getScreen();
		System.arraycopy(hs.getCharacters(), 0, screen.characters, 0, screen.characters.length);
		System.arraycopy(hs.getAttributes(), 0, screen.attributes, 0, screen.attributes.length);
		screen.cursorX = hs.getCursorOffset() % screen.width;
		screen.cursorY = hs.getCursorOffset() / screen.width;
		screen.write(screen.fileName);
	}
}
