// Replacement of the missing runtime library's HostSession: one emulated terminal session (state, keyboard, clipboard, events).
package com.galvedor.term;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import com.galvedor.Position;
import com.galvedor.SystemConfig;
import com.galvedor.term.ee.HostSessionEE;
import com.galvedor.term.prop.TerminalProps;

/**
 * State machine: disconnected -> connecting -> connected (<-> suspended) -> disconnected; a connection lost while
 * connected turns into reconnecting when the props ask for automatic reconnect. connect()/disconnect()/perform*() never
 * block: telnet peers open on the owner's worker, EE peers synchronously. Listener callbacks come on the thread that
 * caused them (I/O thread for host data, caller thread for keyboard input). Peers use the public methods listed in
 * HostSessionPeer.
 */
public class HostSession implements TerminalKeys {
	private static final int ACTIVE = HostState.CONNECTED | HostState.CONNECTING | HostState.RECONNECTING;

	private final TerminalProps props;
	private final HostSessionOwner owner;
	private final CopyOnWriteArrayList<HostSessionListener> listeners = new CopyOnWriteArrayList<>();
	private final HostScreen screen = new HostScreen();
	private final KeyboardRemapper remapper;
	private final HostSessionPeer peer;
	private final ReentrantLock lock = new ReentrantLock();
	private final ArrayList<Object> typeAhead = new ArrayList<>();
	private int depth;
	private boolean hostUpdate, useTypeAhead, userDisconnect, wasConnected;
	private volatile boolean processing;
	private volatile int state;
	private int reconnects;
	private String lastError, info;
	private Throwable lastException;

	public HostSession(String name, TerminalProps props, HostSessionOwner owner) {
		this.props = props;
		this.owner = owner;
		listeners.add(owner);
		TerminalProps.Type type = props.getTerminalType();
		remapper = new KeyboardRemapper(type == TerminalProps.Type.T5250);
		if (type == TerminalProps.Type.T3270)
			peer = new HostSession3270(this);
		else if (type == TerminalProps.Type.T5250)
			peer = new HostSession5250(this);
		else if (type == TerminalProps.Type.EE && (props.getCaptureFileName() != null || props.getEEMFileName() != null))
			peer = new HostSessionEE(this);
		else if (type == TerminalProps.Type.EE) // no capture or recording yet: an empty screen
			peer = new EmptyHostSession(this, null);
		else
			peer = new EmptyHostSession(this, "Session '" + name + "' has no terminal type");
	}

	public TerminalProps.Type getType() {
		return props.getTerminalType();
	}

	public TerminalProps getProps() {
		return props;
	}

	public HostSessionOwner getOwner() {
		return owner;
	}

	public HostSessionPeer getPeer() {
		return peer;
	}

	public HostScreen getScreen() {
		return screen;
	}

	public KeyboardRemapper getKeyboardRemapper() {
		return remapper;
	}

	public void addListener(HostSessionListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void removeListener(HostSessionListener listener) {
		listeners.remove(listener);
	}

	//
	// State
	//

	public int getSessionState() {
		return state;
	}

	private boolean is(int bits) {
		return (state & bits) != 0;
	}

	public boolean isConnected() {
		return is(HostState.CONNECTED);
	}

	public boolean isConnecting() {
		return is(HostState.CONNECTING);
	}

	public boolean isReconnecting() {
		return is(HostState.RECONNECTING);
	}

	public boolean isSuspended() {
		return is(HostState.SUSPENDED);
	}

	public boolean isDisconnected() {
		return !is(ACTIVE);
	}

	public boolean isLocked() {
		return is(HostState.LOCKED);
	}

	public boolean inInsertMode() {
		return is(HostState.INSERT);
	}

	public boolean isKeyboardInputAllowed() {
		return isConnected() && !is(HostState.LOCKED | HostState.SUSPENDED);
	}

	public boolean isProcessingDataStream() {
		return processing;
	}

	public boolean isFieldFormatted() {
		return screen.getFields().getAll().length > 0;
	}

	public boolean canConnect() {
		return owner.isConnectEnabled();
	}

	public boolean canDisconnect() {
		return owner.isDisconnectEnabled();
	}

	public boolean canSuspend() {
		return owner.isSuspendEnabled();
	}

	public boolean canResume() {
		return owner.isResumeEnabled();
	}

	public synchronized String getLastError(boolean clear) {
		String error = lastError;
		if (clear)
			lastError = null;
		return error;
	}

	public Throwable getLastException() {
		return lastException;
	}

	/** Status-bar indicator: the negotiated device name or the replayed file. */
	public String getInfo() {
		return info;
	}

	private void setState(int set, int clear) {
		synchronized (this) {
			int old = state;
			state = old & ~clear | set;
			if (state == old)
				return;
		}
		fireState();
	}

	private void fireState() {
		for (HostSessionListener l : listeners)
			l.onStateChange(peer);
	}

	//
	// Connection
	//

	public void connect() {
		synchronized (this) {
			if (is(ACTIVE))
				return;
			userDisconnect = wasConnected = false;
			lastException = null;
			lastError = null;
			reconnects = 0;
		}
		setState(HostState.CONNECTING | HostState.LOCKED, 0);
		open();
	}

	private void open() {
		if (peer instanceof HostSessionEE || peer instanceof EmptyHostSession) {
			openPeer();
			return;
		}
		try {
			owner.getWorker().execute(this::openPeer);
		}
		catch (IOException e) {
			peerClosed(e);
		}
	}

	private void openPeer() {
		try {
			peer.open();
		}
		catch (Exception e) {
			peerClosed(e);
		}
	}

	public void disconnect() {
		boolean connected;
		synchronized (this) {
			if (!is(ACTIVE))
				return;
			userDisconnect = true;
			connected = isConnected();
			state = 0;
		}
		peer.close();
		if (connected)
			for (HostSessionListener l : listeners)
				l.onConnectChange(peer, false);
		fireState();
	}

	public void performSuspend() {
		if (isConnected())
			setState(HostState.SUSPENDED, 0);
	}

	public void performResume() {
		if (!isSuspended())
			return;
		setState(0, HostState.SUSPENDED);
		peer.resume();
	}

	/** Peer: the session is up (secure = TLS; info = negotiated device or replayed file). */
	public void peerConnected(boolean secure, String info) {
		synchronized (this) {
			if (!is(HostState.CONNECTING | HostState.RECONNECTING))
				return;
			wasConnected = true;
			reconnects = 0;
			lastError = null;
			lastException = null;
			this.info = info;
			state = HostState.CONNECTED | (secure ? HostState.SECURE : 0);
		}
		for (HostSessionListener l : listeners)
			l.onConnectChange(peer, true);
		fireState();
		// Present the current screen to the listeners as a new one (screen matching starts on connect)
		beginUpdate(true);
		screen.markChanged(0, screen.getCharacters().length - 1);
		endUpdate();
	}

	/** Peer: the connection is gone (null or EOFException = closed normally, else the failure). */
	public void peerClosed(Throwable error) {
		boolean connected, retry;
		synchronized (this) {
			if (!is(ACTIVE))
				return;
			connected = isConnected();
			lastException = error;
			if (error != null && !(error instanceof EOFException))
				lastError = error.getMessage() != null ? error.getMessage() : error.toString();
			int attempts = props.getAutoReconnectAttempts();
			retry = !userDisconnect && wasConnected && props.doAutoReconnect() && (attempts <= 0 || reconnects < attempts);
			state = retry ? HostState.RECONNECTING | HostState.LOCKED : 0;
		}
		synchronized (typeAhead) {
			typeAhead.clear();
		}
		if (error != null)
			for (HostSessionListener l : listeners)
				l.onSessionFailure(peer, error);
		if (connected)
			for (HostSessionListener l : listeners)
				l.onConnectChange(peer, false);
		fireState();
		if (retry)
			try {
				owner.getWorker().schedule(this::reconnect, props.getAutoReconnectInterval() > 0 ? props.getAutoReconnectInterval() : 5000);
			}
			catch (IOException e) {
				userDisconnect = true; // no worker, no retries
				peerClosed(e);
			}
	}

	private void reconnect() {
		synchronized (this) {
			if (!isReconnecting())
				return;
			reconnects++;
		}
		openPeer();
	}

	//
	// Screen updates (peers and local input)
	//

	/** Starts a change of the screen; fromHost marks a host data stream. Pairs with endUpdate(). */
	public void beginUpdate(boolean fromHost) {
		lock.lock();
		hostUpdate = depth++ == 0 ? fromHost : hostUpdate | fromHost;
	}

	/** Ends a change and fires the recorded events (outside the lock). */
	public void endUpdate() {
		int start, end, width, height, cursor;
		boolean size, fields, moved, host;
		try {
			if (--depth > 0)
				return;
			synchronized (screen) {
				start = screen.dirtyStart;
				end = screen.dirtyEnd;
				size = screen.sizeChanged;
				fields = screen.fieldsChanged;
				moved = screen.cursorChanged;
				screen.dirtyStart = screen.dirtyEnd = -1;
				screen.sizeChanged = screen.fieldsChanged = screen.cursorChanged = false;
				width = screen.getWidth();
				height = screen.getHeight();
				cursor = screen.getCursorOffset();
			}
			host = hostUpdate;
		}
		finally {
			lock.unlock();
		}
		if (host) {
			processing = true;
			owner.onHostDataStreamProcessing(peer, true);
			for (HostSessionListener l : listeners)
				l.onHostDataStreamProcessing(peer, true, 0);
		}
		for (HostSessionListener l : listeners) {
			if (size)
				l.onScreenSizeChange(peer, width, height);
			if (start >= 0)
				l.onScreenChange(peer, start, end);
			if (fields)
				l.onFieldChange(peer);
			if (moved || size)
				l.onCursorPositionChange(peer, cursor % width, cursor / width);
		}
		if (host) {
			processing = false;
			int events = owner.onHostDataStreamProcessing(peer, false) | (start >= 0 || size ? 1 : 0) | (fields ? 2 : 0);
			for (HostSessionListener l : listeners)
				l.onHostDataStreamProcessing(peer, false, events);
		}
	}

	/** Peer: locks or unlocks the keyboard; unlocking replays the type-ahead keys. */
	public void setKeyboardLocked(boolean locked) {
		if (locked) {
			setState(HostState.LOCKED, HostState.WAITING);
			return;
		}
		setState(0, HostState.LOCKED | HostState.WAITING);
		Object[] keys;
		synchronized (typeAhead) {
			keys = typeAhead.toArray();
			typeAhead.clear();
		}
		for (Object key : keys)
			if (key instanceof Integer)
				sendKey((Integer) key, true);
			else
				sendCharacterString((String) key);
	}

	public void setMessageWaiting(boolean on) {
		setState(on ? HostState.MESSAGE_WAITING : 0, on ? 0 : HostState.MESSAGE_WAITING);
	}

	public void soundAlarm() {
		for (HostSessionListener l : listeners)
			l.soundAlarm(peer);
	}

	/** Peer: the host asked to print the screen. */
	public void hostPrintPage() {
		owner.onHostPrintPage(peer);
	}

	/** Lets the peer rebuild the field list; reports no field change (the caller is handling one). */
	public void refreshHostFields() {
		lock.lock();
		try {
			peer.refreshFields();
			screen.fieldsChanged = false;
		}
		finally {
			lock.unlock();
		}
	}

	//
	// Keyboard
	//

	public Position getCursor() {
		int offset = screen.getCursorOffset(), width = screen.getWidth();
		return new Position(offset % width, offset / width);
	}

	public void setCursor(int x, int y) {
		beginUpdate(false);
		try {
			screen.setCursor(x, y);
		}
		finally {
			endUpdate();
		}
	}

	/** Types the characters at the cursor into the unprotected fields. */
	public void sendCharacterString(String text) {
		if (!isConnected() || isSuspended())
			return;
		if (isLocked()) {
			if (useTypeAhead)
				synchronized (typeAhead) {
					typeAhead.add(text);
				}
			else
				soundAlarm();
			return;
		}
		beginUpdate(false);
		try {
			for (int i = 0; i < text.length(); i++)
				if (!type(text.charAt(i))) {
					soundAlarm();
					break;
				}
		}
		finally {
			endUpdate();
		}
	}

	/** Handles a host key code (TerminalKeys): local editing here, attention keys through the peer. */
	public void sendKey(int key, boolean typeAheadEnabled) {
		useTypeAhead = typeAheadEnabled;
		if (!isConnected() || isSuspended())
			return;
		if (key == KEY_RESET) {
			synchronized (typeAhead) {
				typeAhead.clear();
			}
			setState(0, HostState.INSERT | (is(HostState.WAITING) ? 0 : HostState.LOCKED));
			return;
		}
		if (isLocked() && key != KEY_ATTENTION && key != KEY_SYSREQ) {
			if (typeAheadEnabled)
				synchronized (typeAhead) {
					typeAhead.add(key);
				}
			else
				soundAlarm();
			return;
		}
		if (key == KEY_INSERT || key == KEY_INSERT_TOGGLE) {
			if (inInsertMode())
				setState(0, HostState.INSERT);
			else
				setState(HostState.INSERT, 0);
			return;
		}
		if (key == KEY_PRINT || key == KEY_PRINT_PS || key == KEY_PRINT_PC) {
			printSession(null);
			return;
		}
		beginUpdate(false);
		boolean ok;
		try {
			ok = editKey(key);
		}
		finally {
			endUpdate();
		}
		if (ok)
			return;
		int before = state & (HostState.LOCKED | HostState.WAITING);
		setState(HostState.LOCKED | HostState.WAITING, HostState.INSERT);
		try {
			ok = peer.sendAid(key);
		}
		catch (IOException e) {
			ok = false;
			peerClosed(e);
		}
		if (!ok) {
			setState(before, (HostState.LOCKED | HostState.WAITING) & ~before);
			soundAlarm();
		}
	}

	/** Local editing keys; false for keys that go to the host. */
	private boolean editKey(int key) {
		int size = screen.getWidth() * screen.getHeight(), width = screen.getWidth();
		int cursor = screen.getCursorOffset();
		HostField field = screen.getField(cursor);
		boolean input = field != null && !field.isProtected;
		switch (key) {
			case KEY_CURSOR_LEFT: case KEY_CURSOR_LEFT_FAST:
				screen.setCursorOffset(cursor - (key == KEY_CURSOR_LEFT ? 1 : 2));
				return true;
			case KEY_CURSOR_RIGHT: case KEY_CURSOR_RIGHT_FAST:
				screen.setCursorOffset(cursor + (key == KEY_CURSOR_RIGHT ? 1 : 2));
				return true;
			case KEY_CURSOR_UP: case KEY_CURSOR_UP_FAST:
				screen.setCursorOffset(cursor - width * (key == KEY_CURSOR_UP ? 1 : 2));
				return true;
			case KEY_CURSOR_DOWN: case KEY_CURSOR_DOWN_FAST:
				screen.setCursorOffset(cursor + width * (key == KEY_CURSOR_DOWN ? 1 : 2));
				return true;
			case KEY_RIGHT_TAB:
				screen.setCursorOffset(nextInput(cursor + 1, false));
				return true;
			case KEY_LEFT_TAB:
				screen.setCursorOffset(input && cursor != field.position ? field.position : nextInput(cursor - 1, true));
				return true;
			case KEY_HOME:
				screen.setCursorOffset(nextInput(0, false));
				return true;
			case KEY_NEW_LINE:
				screen.setCursorOffset(nextInput((cursor / width + 1) * width % size, false));
				return true;
			case KEY_END:
				if (input) {
					int n = field.length;
					while (n > 0 && isBlank(screen.getCharacters()[(field.position + n - 1) % size]))
						n--;
					screen.setCursorOffset(field.position + Math.min(n, field.length - 1));
				}
				return true;
			case KEY_DELETE:
				deleteAt(field, cursor);
				return true;
			case KEY_BACKSPACE: case KEY_DESTRUCTIVE_BACKSPACE:
				if (input && cursor != field.position) {
					screen.setCursorOffset(cursor - 1);
					deleteAt(field, cursor - 1);
				}
				return true;
			case KEY_ERASE_EOF:
				if (input)
					erase(field, cursor);
				return true;
			case KEY_ERASE_INPUT:
				for (HostField f : screen.getFields().getAll())
					if (!f.isProtected) {
						erase(f, f.position);
						f.isModified = false;
					}
				screen.setCursorOffset(nextInput(0, false));
				return true;
			case KEY_FIELD_EXIT: case KEY_FIELD_PLUS: case KEY_FIELD_MINUS:
				if (!input)
					return true;
				erase(field, cursor);
				adjust(field, key == KEY_FIELD_MINUS);
				screen.setCursorOffset(nextInput(field.position + field.length, false));
				return true;
			case KEY_MINUS_SIGN: case KEY_PLUS_SIGN:
				if (!type(key == KEY_MINUS_SIGN ? '-' : '+'))
					soundAlarm();
				return true;
			default:
				return false;
		}
	}

	private static boolean isBlank(char c) {
		return c == ' ' || c == 0;
	}

	/** Start of the first unprotected field at or after (before, if backward) the offset, wrapping; the offset itself if none. */
	private int nextInput(int offset, boolean backward) {
		int size = screen.getWidth() * screen.getHeight();
		offset = (offset % size + size) % size;
		HostField best = null;
		int bestDistance = size;
		for (HostField f : screen.getFields().getAll()) {
			if (f.isProtected || f.length == 0)
				continue;
			int distance = ((backward ? offset - f.position : f.position - offset) % size + size) % size;
			if (distance < bestDistance) {
				best = f;
				bestDistance = distance;
			}
		}
		return best != null ? best.position : offset;
	}

	/** Types one character at the cursor; false if the cursor is not in an input field or the field refuses it. */
	private boolean type(char c) {
		int size = screen.getWidth() * screen.getHeight();
		int cursor = screen.getCursorOffset();
		HostField field = screen.getField(cursor);
		if (field == null ? isFieldFormatted() : field.isProtected)
			return false;
		if (field == null) {
			screen.put(cursor, c, screen.getAttributes()[cursor]);
			screen.setCursorOffset(cursor + 1);
			return true;
		}
		boolean numeric = field.type == 2 || field.type == 5 || field.type == 6 && !props.do3270NumericFieldOverride();
		if (numeric && !Character.isDigit(c) && "+-,. ".indexOf(c) < 0)
			return false;
		if (field.isLowerTranslatedToUpper)
			c = Character.toUpperCase(c);
		char[] chars = screen.getCharacters();
		int end = (field.position + field.length - 1) % size;
		if (inInsertMode()) {
			if (!isBlank(chars[end]))
				return false;
			for (int i = end; i != cursor; i = (i - 1 + size) % size)
				chars[i] = chars[(i - 1 + size) % size];
			markChanged(cursor, end);
		}
		screen.put(cursor, c, screen.getAttributes()[cursor]);
		field.isModified = true;
		if (cursor != end)
			screen.setCursorOffset(cursor + 1);
		else if (!field.isFieldExitRequired)
			screen.setCursorOffset(nextInput(cursor + 1, false));
		return true;
	}

	private void markChanged(int start, int end) {
		if (end >= start)
			screen.markChanged(start, end);
		else
			screen.markChanged(0, screen.getCharacters().length - 1);
	}

	/** Deletes the character at the offset, shifting the rest of the field left. */
	private void deleteAt(HostField field, int offset) {
		if (field == null || field.isProtected)
			return;
		int size = screen.getCharacters().length;
		char[] chars = screen.getCharacters();
		int end = (field.position + field.length - 1) % size;
		for (int i = offset; i != end; i = (i + 1) % size)
			chars[i] = chars[(i + 1) % size];
		chars[end] = 0;
		field.isModified = true;
		markChanged(offset, end);
	}

	/** Nulls the field from the offset to its end. */
	private void erase(HostField field, int offset) {
		int size = screen.getCharacters().length;
		int end = (field.position + field.length - 1) % size;
		for (int i = offset; ; i = (i + 1) % size) {
			screen.getCharacters()[i] = 0;
			if (i == end)
				break;
		}
		field.isModified = true;
		markChanged(offset, end);
	}

	/** 5250 field exit: right adjust (zero or blank fill) and the sign of signed numeric fields. */
	private void adjust(HostField field, boolean minus) {
		int size = screen.getCharacters().length;
		char[] chars = screen.getCharacters();
		int n = field.type == 5 ? field.length - 1 : field.length;
		if (field.adjust == 5 || field.adjust == 6 || field.type == 5) {
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < n; i++) {
				char c = chars[(field.position + i) % size];
				if (!isBlank(c))
					text.append(c);
			}
			char fill = field.adjust == 6 ? ' ' : '0';
			while (text.length() < n)
				text.insert(0, fill);
			for (int i = 0; i < n; i++)
				chars[(field.position + i) % size] = text.charAt(i);
		}
		if (field.type == 5)
			chars[(field.position + n) % size] = minus ? '-' : ' ';
		markChanged(field.position, (field.position + field.length - 1) % size);
	}

	//
	// Clipboard and printing
	//

	/** Text of the rectangle, rows separated by line separators; parsing 0 = tab between fields, 1 = tab between words, 2 = as shown. */
	public String performCopy(int parsing, int x, int y, int width, int height) {
		StringBuilder text = new StringBuilder();
		for (int row = y; row < y + height && row < screen.getHeight(); row++) {
			if (row > y)
				text.append(SystemConfig.LINE_SEPARATOR);
			String line = screen.getStringAbsolute(x, row, Math.min(width, screen.getWidth() - x), true);
			if (parsing == 1)
				line = line.trim().replaceAll(" {2,}", "\t");
			else if (parsing == 0) {
				StringBuilder parsed = new StringBuilder();
				HostField last = null;
				for (int i = 0; i < line.length(); i++) {
					HostField f = screen.getFieldAbsolute(x + i, row);
					if (f != last && f != null && parsed.length() > 0)
						parsed.append('\t');
					last = f;
					parsed.append(line.charAt(i));
				}
				line = parsed.toString().replaceAll(" +\t", "\t").replaceAll("\t +", "\t").trim();
			}
			text.append(line);
		}
		return text.length() > 0 ? text.toString() : null;
	}

	/** Nulls the unprotected cells of the rectangle; true if any was cleared. */
	public boolean performClear(int x, int y, int width, int height) {
		boolean cleared = false;
		beginUpdate(false);
		try {
			for (int row = y; row < y + height && row < screen.getHeight(); row++)
				for (int col = x; col < x + width && col < screen.getWidth(); col++) {
					HostField f = screen.getFieldAbsolute(col, row);
					if (f != null && !f.isProtected) {
						screen.put(row * screen.getWidth() + col, (char) 0, screen.getAttributes()[row * screen.getWidth() + col]);
						f.isModified = cleared = true;
					}
				}
		}
		finally {
			endUpdate();
		}
		return cleared;
	}

	/** Types the text from the cursor; each line starts below the previous one; by fields: blanks move to the next field; wrap: continue in the next field. */
	public void performPaste(String text, boolean parseFieldsByTab, boolean wrapText) {
		if (!isKeyboardInputAllowed())
			return;
		beginUpdate(false);
		try {
			int width = screen.getWidth(), size = width * screen.getHeight();
			int start = screen.getCursorOffset();
			if (screen.getField(start) == null || screen.getField(start).isProtected)
				start = nextInput(start, false);
			for (String line : text.split("\r?\n|\r")) {
				screen.setCursorOffset(start);
				for (String part : parseFieldsByTab ? line.trim().split(" +") : new String[] { line }) {
					HostField field = screen.getField(screen.getCursorOffset());
					for (int i = 0; i < part.length(); i++) {
						if (!wrapText && !parseFieldsByTab && screen.getField(screen.getCursorOffset()) != field || !type(part.charAt(i)))
							break;
					}
					if (parseFieldsByTab)
						screen.setCursorOffset(nextInput(field != null ? field.position + field.length : screen.getCursorOffset(), false));
				}
				start = (start + width) % size;
			}
		}
		finally {
			endUpdate();
		}
	}

	/** Prints the screen: the owner's printing if it has one, else the system print dialog and the screen text. */
	public boolean printSession(Object printer) {
		if (owner.printSession(peer))
			return true;
		int width = screen.getWidth(), height = screen.getHeight();
		String[] rows = new String[height];
		for (int y = 0; y < height; y++)
			rows[y] = screen.getStringAbsolute(0, y, width, true);
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setPrintable((graphics, format, page) -> {
			if (page > 0)
				return Printable.NO_SUCH_PAGE;
			Graphics2D g = (Graphics2D) graphics;
			g.translate(format.getImageableX(), format.getImageableY());
			g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, (int) Math.min(10, format.getImageableWidth() / width / 0.6)));
			int line = g.getFontMetrics().getHeight();
			for (int y = 0; y < height; y++)
				g.drawString(rows[y], 0, (y + 1) * line);
			return Printable.PAGE_EXISTS;
		}, job.defaultPage(new PageFormat()));
		try {
			if (!job.printDialog())
				return false;
			job.print();
			return true;
		}
		catch (PrinterException | HeadlessException e) {
			lastError = e.getMessage();
			fireState();
			return false;
		}
	}
}
