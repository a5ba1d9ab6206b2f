package com.zaltenex.term.internal;

import com.zaltenex.term.PluginPreference;
import com.zaltenex.term.TermUtil;
import com.zaltenex.term.prop.EditorTerminalProps;
import com.zaltenex.term.server.EditorActiveTerminalSession;
import com.galvedor.Position;
import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ByteArrayProp;
import com.galvedor.term.HostKeyEvent;
import com.galvedor.term.HostScreen;
import com.galvedor.term.HostSession;
import com.galvedor.term.HostState;
import com.galvedor.term.TerminalKeys;
import com.galvedor.term.prop.HostSessionProps;
import com.galvedor.term.prop.TerminalSettings;
import com.galvedor.term.remote.ScreenCompression;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.ui.PlatformUI;

/**
 * A terminal object encapsulates the terminal settings and the host screen.
 */
public class Terminal implements TerminalWindowListener
{
	static boolean debugEnabled = false;

	static void debugLog(String s)
	{
		if (debugEnabled)
			System.out.println(s);
	}
	private final EditorActiveTerminalSession session;
	final HostSessionProps sessionProps;
	private TerminalSettings settings;					// Current terminal options
	private final ScreenCompression screenCompression;	// Used during screen communication

	int width;										// Current screen width
	int height;										// Current screen height
	int cursorX;									// Current cursor x position
	int cursorY;									// Current cursor y position
	char[] characters;								// Current screen characters
	int[] attributes;								// Current screen attributes
	TerminalWindow terminalWindow;

	private TerminalFieldSet localEditor;		// Keeps track of local editor fields (if any)
	/** Map with key scan code as key and a byte array as value, indexed by the modifier bits (1 = shift, 2 = ctrl, 4 = alt) */
	private HashMap<Integer, byte[]> terminalMap;
	private boolean typeAheadEnabled;					// Setting
	private boolean alarmEnabled;						// Setting
	private boolean autoReset;							// Setting
	boolean smartInsert;						// Setting
	private boolean pcInsertMode;						// Setting
	/** Current insert mode state. This is meaningless in simple terminal connections. */
	boolean insertMode;
	private String wordSeparators = "";				// Keyword separator characters or empty if none, sent by host in local edit mode
	private ArrayList<Object> typeAheadBuffer;		// Type ahead buffer (disable by setting to null)
	private boolean hostLocked;						// Locks input from host commands => ignore type ahead etc
	private boolean keyboardBlocked;					// Locks keyboard => allow ctrl/alt keys, no characters
	private boolean localMode;
	private boolean linkHotSpotEnabled;
	private boolean keyHotSpotEnabled;
	private final ArrayList<HotSpot> hotSpots = new ArrayList<>();
	/** List of HotSpot objects on each separate row */
	private final List<HotSpot>[] hotSpotsByRow = new List[43];

	/** To share limited amount of screen data with the remote listener code */
	private HostScreen hostScreen;

	/** Null if the terminal is driven by the remote session properties */
	private HostSession hostSession;

	private final HashSet<ITerminalListener> listeners = new HashSet<>();
	private TerminalStatusBar statusBar;

	/**
	 * Setup terminal property listener.
	 */
	private final EventListener propListener = new EventListener()
		{
			@Override
			public void onEvent(GEvent event)
			{
				// Only remote-induced changes carry host transactions. Local adds to sessionProps
				// must not trigger a read of the queue.
				if (event.isRemoteInduced())
					processHostTransactions();
			}
		};
	/**
	 * Set while a refresh task is queued in the display event queue, so that only one refresh task
	 * is scheduled at a time.
	 */
	private boolean refreshPending;
	/**
	 * Reload the terminal preferences and refresh the screen. Called on the SWT thread when the
	 * terminal preferences change.
	 */
	private final Runnable refreshTask = () ->
		{
			synchronized (Terminal.this)
				{
					refreshPending = false;
				}
			refreshSettings();
			if (terminalWindow != null)
				terminalWindow.applySettings(settings);
		};
	private final EventListener settingsListener = event ->
		{
			synchronized (Terminal.this)
				{
					// Coalesces bursts of settings events into a single queued refresh. The flag
					// is cleared inside refreshTask before it reloads, so a change that arrives
					// during the reload schedules another refresh.
					if (refreshPending)
						return; // -----
					refreshPending = true;

					// Settings events may arrive on any thread. The refresh touches the SWT
					// window, so it runs on the display thread.
					PlatformUI.getWorkbench().getDisplay().asyncExec(refreshTask);
				}
		};

	/**
	 * Create a terminal object with the provided properties.
	 *
	 * @param session
	 * @param sessionProps
	 */
	public Terminal(EditorActiveTerminalSession session, HostSessionProps sessionProps)
	{
		this.session = session;
		this.sessionProps = sessionProps;
		hostSession = null;

		hostScreen = new HostScreen();
		settings = loadSettings(null);
		terminalMap = new HashMap<>();
		screenCompression = new ScreenCompression();

		// Always initialize to system default fixed size until we are informed by the host.
		width = 80;
		height = 24;
		characters = new char[width * height];
		attributes = new int[width * height];

		refreshSettings();
		clear();

		// Remote comms are not setup if we are created with a host session instead.
		if (hostSession == null)
			{
				// Setup terminal property listener.
				sessionProps.addPropListener(propListener);
				// Make sure we don't miss any updates.
				processHostTransactions();
			}
	}

	/**
	 * Create a terminal object using the provided properties (used by the host session editor).
	 *
	 * @param hostSession
	 * @param props
	 */
	public Terminal(HostSession hostSession, EditorTerminalProps props)
	{
		sessionProps = null;
		session = null;

		this.hostSession = hostSession;
		hostScreen = hostSession.getScreen();
		settings = loadSettings(props);
		terminalMap = hostSession.getKeyboardRemapper().getTerminalMap();
		screenCompression = null;

		width = hostScreen.getWidth();
		height = hostScreen.getHeight();
		characters = hostScreen.getCharacters();
		attributes = hostScreen.getAttributes();
		Position cursor = hostSession.getCursor();
		cursorX = cursor.x;
		cursorY = cursor.y;

		refreshSettings();
	}

	public void addListener(ITerminalListener listener)
	{
		listeners.add(listener);
	}

	public void removeListener(ITerminalListener listener)
	{
		listeners.remove(listener);
	}

	private TerminalSettings loadSettings(EditorTerminalProps props)
	{
		// Create hot spot lists
		for (int i = hotSpotsByRow.length; --i >= 0;)
		{
			hotSpotsByRow[i] = new ArrayList<>();
		}

		hotSpots.clear();
		hotSpots.add(new Hyperlink());
		hotSpots.add(new KeyHotSpot());

		TerminalSettings newSettings = props != null ? props.getProp(Atom.SETTINGS, TerminalSettings.class) : null;
		if (newSettings == null)
			newSettings = PluginPreference.getInstance().getTerminalSettings();

		// settingsListener is removed again in switchProperties and dispose. Without that, the
		// preference object would keep this terminal reachable and keep queueing refreshes.
		newSettings.addPropListener(settingsListener);

		return newSettings;
	}

	public void switchProperties(HostSession hostSession, EditorTerminalProps props)
	{
		this.settings.removePropListener(settingsListener);
		this.hostSession = hostSession;
		this.hostScreen = hostSession.getScreen();
		this.settings = loadSettings(props);
		this.terminalMap = hostSession.getKeyboardRemapper().getTerminalMap();

		width = hostScreen.getWidth();
		height = hostScreen.getHeight();
		characters = hostScreen.getCharacters();
		attributes = hostScreen.getAttributes();
		Position cursor = hostSession.getCursor();
		cursorX = cursor.x;
		cursorY = cursor.y;

		refreshSettings();
	}

	public HostSession getHostSession()
	{
		return hostSession;
	}

	public TerminalSettings getSettings()
	{
		return settings;
	}

	/**
	 * Create the terminal window.
	 */
	public void createTerminal(Canvas canvas, TerminalStatusBar statusBar, IScreenDesigner designer)
	{
		this.statusBar = statusBar;
		terminalWindow = new TerminalWindow(canvas, statusBar, designer, width, height, cursorX, cursorY, characters, attributes, this, settings);
		terminalWindow.setInsertModeAllowed(true);
		if (keyHotSpotEnabled || linkHotSpotEnabled)
		{ // Apply settings
			terminalWindow.setHotSpots(hotSpotsByRow);
		}
	}

	/**
	 * Process incoming terminal messages and set the corresponding terminal state variables. Nothing
	 * is processed until the terminal window has been created.
	 */
	private void processHostTransactions()
	{
		// Host transactions stay queued in sessionProps until createTerminal has built the window,
		// because most handlers below dereference terminalWindow.
		if (terminalWindow == null)
			return; // ---
		ReadTransaction data;
		while (true)
		{
			// Drains every pending transaction. A null result means the queue is empty.
			data = sessionProps.get();
			if (data == null)
				break; // ---

			handleHostTransaction(data);
		}
	}

	/**
	 * Update cached terminal settings and notify the terminal window that the settings
	 * have been modified if applicable.
	 */
	private void refreshSettings()
	{
		typeAheadEnabled = settings.getBool("typeAhead", true);
		alarmEnabled = settings.getBool("alarm", true);
		autoReset = settings.getBool("autoReset");
		smartInsert = settings.getBool("smartInsert", true);
		pcInsertMode = settings.getBool("pcInsertMode");
		linkHotSpotEnabled = settings.getBool("linkHotSpot");
		keyHotSpotEnabled = settings.getBool("keyHotSpot");

		String linkString = settings.getString("linkString", "");
		String keyString = settings.getString("keyString", "");
		for (HotSpot hotSpot : hotSpots)
		{
			if (hotSpot instanceof Hyperlink)
			{
				hotSpot.initialize(linkString, linkHotSpotEnabled);
			}
			else if (hotSpot instanceof KeyHotSpot)
			{
				hotSpot.initialize(keyString, keyHotSpotEnabled);
			}
		}

		if (terminalWindow != null)
			terminalWindow.applySettings(settings);

		// Remove all existing colored hot spots
		for (int i = hotSpotsByRow.length; --i >= 0;)
		{
			hotSpotsByRow[i].clear();
		}
		// A zero dimension would make updateHotSpots divide by zero and pass a range of 0..-1.
		if (width != 0 && height != 0) // i.e. host screen info available
			updateHotSpots(0, width * height - 1);

		// The remapped keys of the settings ("kbdKey.0" upward) lie over the session's default map.
		// They are read from index 0 upward and stop at the first index missing a key or a byte
		// array, so numbering gaps cut them short.
		if (settings.containsProp("kbdKey.0"))
		{
			for (int i = 0; true; i++)
			{
				int key = settings.getInt("kbdKey." + i, -1);
				ByteArrayProp value = settings.getProp("kbdMap." + i, ByteArrayProp.class);

				if (key >= 0 && value != null)
					terminalMap.put(key, value.getByteArray());
				else
					break; // foreach
			}
		}
	}

	/**
	 * Map key code to local scan code.
	 *
	 * @param keyCode - local scan code
	 * @param shiftKey
	 * @param controlKey
	 * @param altKey
	 * @return scan code to send to the host or -1 for none
	 */
	private int mapKey(int keyCode, boolean shiftKey, boolean controlKey, boolean altKey)
	{
		// Look up scan code to send to host
		byte[] codes = terminalMap.get(keyCode);
		if (codes == null)
		{
			// Some unassigned key codes fall back to the mapping of another key code
			if (keyCode == 4113)
				return mapKey(17, shiftKey, controlKey, altKey);

			if (keyCode == 4106)
				return mapKey(10, shiftKey, controlKey, altKey);

			return -1; // key not assigned => ignore
		}

		int i = 0;
		if (shiftKey)
			i |= 1;
		if (controlKey)
			i |= 2;
		if (altKey)
			i |= 4;

		// The modifier bits select one of eight entries, e.g. shift+alt = 1|4 = 5. The byte is
		// read unsigned so that 0xff, meaning unassigned, compares as 255 rather than -1.
		int code = codes[i] & 0xff;

		return code != TerminalKeys.KEY_UNASSIGNED ? code : -1; // return -1 if not assigned
	}

	@Override
	public boolean onActivateMenu(boolean fromMouse)
	{
		for (ITerminalListener listener : listeners)
		{
			if (listener.onActivateMenu(fromMouse))
				return true; // -----
		}

		return false;
	}

	@Override
	public boolean onPopup(int x, int y)
	{
		for (ITerminalListener listener : listeners)
		{
			if (listener.onPopup(x, y))
				return true; // -----
		}

		return false;
	}

	public void clear()
	{
		for (int i = characters.length; --i >= 0;)
		{
			characters[i] = ' ';
			attributes[i] = HostScreen.DEFAULT_ATTR;
		}
		for (int i = hotSpotsByRow.length; --i >= 0;)
		{
			hotSpotsByRow[i].clear();
		}

		if (terminalWindow != null)
		{
			terminalWindow.repaint();
			terminalWindow.update();
		}
	}

	/**
	 * Clear type-ahead buffer if visual type-ahead is enabled. This method will also clear the buffer
	 * if it has not yet been created.
	 */
	void clearTypeAhead()
	{
		typeAheadBuffer = typeAheadEnabled ? new ArrayList<>() : null;
	}

	/**
	 * Revert the cursor to replace mode unless PC insert mode is set.
	 */
	void resetInsertMode()
	{
		// pcInsertMode = true => do nothing, ie. keep existing fields and local user preferences.
		if (!pcInsertMode && insertMode)
		{
			if (localEditor != null)
				localEditor.modified = true;
			insertMode = false;
			terminalWindow.setInsertMode(false);
		}
	}

	@Override
	public void sendKey(HostKeyEvent event)
	{
		boolean reset = false;
		int code = -1;

		synchronized (this)
			{
				if (event == null)
					code = TerminalKeys.KEY_RESET; // Mouse click
				else
					{
						int key = event.getKey();

						// Key code 115 with Ctrl or Alt, and without Shift, is dropped before
						// mapping so that the window-close shortcut never reaches the host.
						if (key == KeyEvent.VK_F4 && !event.isShiftDown && (event.isControlDown || event.isAltDown))
							return; // Disable the Ctrl+F4 and Alt+F4 shortcuts

						code = mapKey(key, event.isShiftDown, event.isControlDown, event.isAltDown);
					}

				if (hostSession == null)
					{
						if (localEditor != null) // Local editor in use?
							{
								if (code < 0)
									{
										softBeep(); // Function key not assigned?
										return; // ---
									}

								if (code == TerminalKeys.KEY_RESET)
									event = null; // Pretend a mouse click
								else if (!keyboardBlocked) // Do not allow any keys to be inserted if keyboard locked
									{
										// Buffer the key while input is not allowed or earlier keys are pending
										if (typeAheadBuffer != null && (!isKeyboardAllowed() || !typeAheadBuffer.isEmpty()))
											{
												typeAheadBuffer.add(event);
												return; // ---
											}

										// Let the local editor handle the key
										if (localEditor.handleKey(code, cursorX + cursorY * width))
											return; // ---

										// Not handled by the local editor => pass through and send it to host
									}
								else if (autoReset)
									{
										reset = true;
									}
								else if (code != TerminalKeys.KEY_ATTENTION && code != TerminalKeys.KEY_SYSREQ)
									{
										softBeep(); // Locked / hourglass
										return; // ----
									}
							}
						else if (localMode) // In local mode
							{
								if (typeAheadBuffer != null && (!typeAheadBuffer.isEmpty() || !isKeyboardAllowed()))
									{
										if (code < 0)
											{
												softBeep(); // Function key not assigned?
												return; // ---
											}

										if (code != TerminalKeys.KEY_RESET)
											{
												typeAheadBuffer.add(event);
												return; // ---
											}

										event = null;
									}
							}
					}
			}

		// In a host session editor the key goes straight to the session. The type-ahead and local
		// editor logic above applies only to remote sessions.
		if (hostSession != null)
			{
				if (code < 0)
					softBeep(); // Function key not assigned
				else
					hostSession.sendKey(code, typeAheadEnabled);
				return; // ------
			}

		// A mouse click, or a key sent in autoReset mode, discards any buffered type-ahead and
		// leaves insert mode.
		if (event == null || reset)
			{
				clearTypeAhead();
				if (localEditor != null)
					resetInsertMode();
			}
		// Pending local field edits must reach the host before the key, so the host applies them
		// in order.
		flushLocalEditor();
		SendTransaction message = new SendTransaction();
		if (event == null)
			{
				// Mouse click or <RETURN>: let the host place the cursor
				message.appendByte(2);
			}
		else
			{
				message.appendByte(0);
				message.appendUShort(event.getSendKey());
				if (reset) // Key pressed in autoReset mode
					{
						SendTransaction resetMessage = new SendTransaction();
						resetMessage.appendByte(2);
						// In autoReset mode a cursor message (code 2) is queued before the key
						// message, so the host sees the reset before the keystroke.
						sessionProps.add(resetMessage);
					}
			}
		sessionProps.add(message);
	}

	@Override
	public void sendHostKey(int code)
	{
		if (hostSession != null)
			{
				hostSession.sendKey(code, typeAheadEnabled);
				return; // ----
			}

		// Lock the keyboard for the keys that are handled by the host
		if (code == TerminalKeys.KEY_RESET)
			clearTypeAhead();
		// These host key codes lock input locally until the host reports a new state, so
		// type-ahead buffers any keys typed in the meantime.
		if ((code >= TerminalKeys.KEY_PF1 && code <= TerminalKeys.KEY_PF24)
				|| code == TerminalKeys.KEY_ENTER
				|| code == TerminalKeys.KEY_PAGE_UP || code == TerminalKeys.KEY_PAGE_DOWN
				|| code == TerminalKeys.KEY_PA1 || code == TerminalKeys.KEY_PA2
				|| code == TerminalKeys.KEY_PA3 || code == TerminalKeys.KEY_CLEAR
				|| code == TerminalKeys.KEY_SYSREQ || code == TerminalKeys.KEY_ATTENTION
				|| code == TerminalKeys.KEY_HELP || code == TerminalKeys.KEY_TEST
				|| code == TerminalKeys.KEY_RECORD_BACKSPACE)
			{
				hostLocked = true;
				terminalWindow.setInputLocked(true);
			}
		flushLocalEditor();
		SendTransaction message = new SendTransaction();
		message.appendByte(5);
		message.appendByte(code);
		sessionProps.add(message);
	}

	@Override
	public void sendCharacter(char ch)
	{
		if (hostSession != null)
			{
				hostSession.sendCharacterString(new String(new char[]
					{ ch }));
				return; // ----
			}

		boolean reset = false;

		synchronized (this)
			{
				if (localEditor != null) // Local editor in use?
					{
						if (!keyboardBlocked) // Do not allow any keys to be inserted if keyboard locked
							{
								if (typeAheadBuffer != null && (!typeAheadBuffer.isEmpty() || !isKeyboardAllowed()))
									{
										typeAheadBuffer.add(ch);
										return; // ---
									}

								// Let the local editor insert the character
								if (localEditor.insertCharacter(ch, cursorX + cursorY * width))
									return; // ---

								// Can only edit within local fields (if not => send host and let it fail on typed data)
							}
						else if (autoReset)
							{
								reset = true;
							}
					}
				else if (localMode)
					{
						if (typeAheadBuffer != null && (!typeAheadBuffer.isEmpty() || !isKeyboardAllowed()))
							{
								typeAheadBuffer.add(ch);
								return; // ---
							}
					}
			}

		sendCharacterToHost(ch, reset);
	}

	private void sendCharacterToHost(char ch, boolean reset)
	{
		flushLocalEditor();
		SendTransaction message = new SendTransaction();
		// Code 7 sends a character in local mode followed by the insert mode flag. Code 1 sends
		// only the character.
		message.appendByte(localMode ? 7 : 1);
		message.appendString(new String(new char[]
			{ ch }));
		if (localMode)
			message.appendBoolean(insertMode);
		if (reset) // Character entered while keyboard locked
			{
				// Send a cursor message first and reset the type ahead
				SendTransaction cursor = new SendTransaction();
				cursor.appendByte(2);
				sessionProps.add(cursor);
				clearTypeAhead();
			}
		sessionProps.add(message);
	}

	private void sendCursorToHost(int cx, int cy)
	{
		flushLocalEditor();
		SendTransaction message = new SendTransaction();
		message.appendByte(2);
		message.appendByte(cx);
		message.appendByte(cy);
		sessionProps.add(message);
	}

	@Override
	public boolean setCursor(int x, int y)
	{
		if (hostSession != null) // Move cursor through the host session
			{
				hostSession.setCursor(x, y);
				return true;
			}

		synchronized (this)
			{
				// The new position is sent to the host before the local editor is asked, so the
				// host learns of the move even when the editor keeps the cursor inside a field.
				sendCursorToHost(x, y);

				if (localEditor != null)
					{
						int status = localEditor.moveCursor(x, y);
						// A status of 0 or more returns early and leaves hostScreen's cursor
						// unchanged.
						if (status == 0)
							return true; // moved inside an existing edit field
						if (status > 0)
							return false; // moved outside current edit field (to separator)
						// status < 0 => move outside all current fields
					}
			}

		hostScreen.setCursor(x, y);
		return true;
	}

	/**
	 * Resize the host screen.
	 *
	 * @param newWidth New host screen width
	 * @param newHeight New host screen height
	 */
	private void resizeScreen(int newWidth, int newHeight)
	{
		if (newWidth != width || newHeight != height)
			{
				synchronized (this)
					{
						width = newWidth;
						height = newHeight;
						// The arrays are reallocated only when the size actually changes. clear()
						// then blanks the new arrays and the hot spot rows.
						int screenSize = width * height;
						characters = new char[screenSize];
						attributes = new int[screenSize];

						clear();
					}

				if (terminalWindow != null)
					terminalWindow.setScreenSize(newWidth, newHeight, characters, attributes);
			}

		// The host screen size is set even when unchanged, keeping hostScreen in step with every
		// size message.
		hostScreen.setSize(newWidth, newHeight);
	}

	/**
	 * Process one transaction from the host (command + data).
	 *
	 * @param data Terminal command (one byte) + data (optional)
	 * @throws InternalError - Thrown if protocol violation detected
	 */
	private void handleHostTransaction(ReadTransaction data)
	{
		int remoteCode = data.readByte();
		int start, end, count;
		char[] chars;
		int screenSize;

		debugLog("$$$ Terminal: code " + remoteCode + " - from host");

		switch (remoteCode)
			{
				case 1: // Screen size
					synchronized (this)
						{
							// A resize discards the local editor, because its field offsets refer
							// to the old geometry.
							localEditor = null;
						}
					resizeScreen(data.readByte(), data.readByte());

					debugLog("$$$ Terminal: Screen size x,y = " + width + "," + height);
					break;

				case 2: // Cursor position
					cursorX = data.readByte();
					cursorY = data.readByte();
					synchronized (this)
						{
							if (localEditor != null)
								localEditor.clearCursorMoved();
						}
					terminalWindow.setCursorPosition(cursorX, cursorY);
					debugLog("$$$ Terminal: Set cursor x,y = " + cursorX + "," + cursorY + " - from host");
					break;

				case 95: // Clear screen
					synchronized (this)
						{
							localEditor = null; // No local fields after physical screen replaced
						}
					clear();
					terminalWindow.commitMarks(true);
					terminalWindow.setCursorPosition(0, 0);
					debugLog("$$$ Terminal: Clear screen - from host");
					break;

				case 4: // Screen data
					start = data.readUnsigned();
					end = data.readUnsigned();
					screenSize = characters.length;
					// Screen data covers the inclusive range start..end and may wrap past the last
					// cell back to 0. The count is that length modulo the screen size, e.g.
					// 80x24=1920 cells with start=1900 and end=19 gives (19+1920-1900)%1920+1 = 40
					// cells.
					count = (end + screenSize - start) % screenSize + 1;

					chars = screenCompression.unpackChars(data.readString().toCharArray());
					byte[] attr1 = screenCompression.unpackBytes(data.readBytes(data.readUnsigned()));
					byte[] attr2 = screenCompression.unpackBytes(data.readBytes(data.readUnsigned()));

					// All three unpacked arrays must match the computed cell count exactly,
					// otherwise the copy loop below would read past a shorter array or leave cells
					// stale.
					if (chars.length != attr1.length || chars.length != attr2.length || chars.length != count)
						throw new InternalError("Sanity: chars=" + chars.length + " attr1=" + attr1.length + " attr2=" + attr2.length);

					synchronized (this)
						{
							// Store new field to local data structures using wrap-around if applicable
							int k = 0;
							for (int i = start; k < count;)
								{
									characters[i] = chars[k];
									// Each screen attribute packs attr2 into the high byte and
									// attr1 into the low byte, so attr1=0x1F with attr2=0x02 gives
									// 0x021F.
									attributes[i] = ((attr2[k] & 0xff) << 8) | (attr1[k] & 0xff);
									k++;
									// The index wraps to 0 after the last cell, matching the
									// wrap-around count computed above.
									i = (i + 1) % screenSize;
								}
						}

					debugLog("$$$ Terminal: onHostScreenChange " + start + "->" + end + ": " + new String(chars));
					// All changed lines in the current host update
					if (end < start)
						{
							updateHotSpots(start, screenSize - 1);
							updateHotSpots(0, end);
							terminalWindow.setHotSpots(hotSpotsByRow);
							terminalWindow.repaintText(start, screenSize - 1);
							terminalWindow.repaintText(0, end);
						}
					else
						{
							updateHotSpots(start, end);
							terminalWindow.setHotSpots(hotSpotsByRow);
							terminalWindow.repaintText(start, end);
						}
					terminalWindow.update();
					break;

				case 11: // Local editor started
					localMode = true;
					localEditor = new TerminalFieldSet(this, data);
					break;

				// Code 12 resends the unacknowledged edits and ends the editor. If no editor
				// exists, the payload is skipped so that the next read starts on a command byte.
				case 12:
					if (localEditor == null)
						data.skipBytes(data.getRemainingReadSize()); // Ignore since no longer applicable => clean data queue
					else
						{
							localEditor.resendUnacknowledged(data);
							localEditor = null; // => subsequent data passed straight through and does nothing
						}
					break;

				case 13:
					if (localEditor == null)
						data.skipBytes(data.getRemainingReadSize()); // Ignore since no longer applicable => clean data queue
					else
						localEditor.acknowledge(data);
					break;

				case 14: // Word separators
					wordSeparators = data.readString();
					break;

				case 16:
					clearTypeAhead();
					break;

				case 17: // Local editor ended
					localMode = false;
					clearTypeAhead();
					break;

				case 15: // Input locked
					hostLocked = true;
					keyboardBlocked = true;
					terminalWindow.setInputLocked(true);
					clearTypeAhead();
					break;

				case 99: // Status bar message
					int state = data.readUnsigned();
					statusBar.setMessage(state, data.readString(), data.readString());
					terminalWindow.setCursorVisible(true);
					// A state without the input inhibited bit (4) ends the lock of a host key or of
					// message 15; the keys typed meanwhile then go their usual way in order, so a
					// key that locks again buffers the rest.
					if ((state & HostState.LOCKED) == 0 && hostLocked)
						{
							hostLocked = keyboardBlocked = false;
							ArrayList<Object> keys = typeAheadBuffer;
							clearTypeAhead();
							if (keys != null)
								for (Object key : keys)
									{
										if (key instanceof Character)
											sendCharacter((Character) key);
										else
											sendKey((HostKeyEvent) key);
									}
						}
					break;

				case 96: // Host screen data
					hostScreen.initialize(data);
					break;

				case 97: // Alarm requested by the host
					soundAlarm(true);
					break;

				case 6: // Available monospaced fonts
					SendTransaction response = new SendTransaction();
					response.appendByte(6);
					for (String familyName : TermUtil.getAvailableMonospacedFonts())
						response.appendString(familyName);
					// Empty name terminates the list
					response.appendString("");
					sessionProps.add(response);
					break;

				case 5: // Marks
					switch (data.readByte())
						{
							case 0:
								terminalWindow.commitMarks(true);
								break;

							case 1:
								terminalWindow.markAll();
								break;

							case 2:
								{
									SendTransaction sendBack = new SendTransaction();
									sendBack.appendByte(5);
									Rectangle[] marks = terminalWindow.getMarks();
									// With no marks, a zero rectangle is reported. Otherwise only
									// the last mark is sent back.
									Rectangle mark = marks.length == 0 ? new Rectangle(0, 0, 0, 0) : marks[marks.length - 1];
									sendBack.appendByte(mark.x);
									sendBack.appendByte(mark.y);
									sendBack.appendSigned(mark.width);
									sendBack.appendSigned(mark.height);
									sessionProps.add(sendBack);
								}
								break;
						}
					break;

				case 9:
					terminalWindow.flash();
					break;

				// Any unknown code aborts processing, because the rest of the payload cannot be
				// parsed.
				default:
					throw new InternalError("Unknown Terminal code = " + remoteCode);
			}
	}

	@Override
	public boolean isLocked()
	{
		// The busy state of the window counts only once a status bar has been attached through
		// createTerminal.
		return (hostSession != null) ? hostSession.isLocked() : hostLocked || statusBar != null && terminalWindow.isBusy();
	}

	@Override
	public boolean inInsertMode()
	{
		return hostSession != null ? hostSession.inInsertMode() : false;
	}

	/**
	 * Check whether the keyboard may be used or not.
	 *
	 * @return <code>true</code> if the keyboard is not locked
	 */
	boolean isKeyboardAllowed()
	{
		return hostSession != null ? hostSession.isKeyboardInputAllowed() : !hostLocked;
	}

	/**
	 * Update local cursor position variables (does not send position to host!)
	 *
	 * @param x New cursor x position
	 * @param y New cursor y position
	 */
	void setCursorPosition(int x, int y)
	{
		synchronized (this)
			{
				if (x != cursorX || y != cursorY)
					{
						cursorX = x;
						cursorY = y;
						terminalWindow.setCursorPosition(x, y);
					}
			}
	}

	/**
	 * Check if a character is a keyword separator character. The separator must be
	 * specified by the host application, clients must not use any predefined rules.
	 *
	 * @param ch Character
	 * @return <code>true</code> if separator character, otherwise <code>false</code>
	 */
	boolean isWordSeparator(char ch)
	{
		// When the host has sent no separators, every character counts as a separator.
		return wordSeparators.isEmpty() ? true : wordSeparators.indexOf(ch) >= 0;
	}

	/**
	 * Set off a soft beep sound on the computer user's desktop.
	 */
	void softBeep()
	{
		soundAlarm(false);
	}

	/**
	 * Play a beep. If the immediate parameter is true, the beep is only played if the alarm
	 * setting is set.
	 *
	 * @param immediate <code>true</code> if an alarm wanted
	 */
	public void soundAlarm(boolean immediate)
	{
		// Soft beeps always sound. Host alarms (immediate=true) sound only when the alarm setting
		// is on.
		if (!immediate || alarmEnabled)
			Toolkit.getDefaultToolkit().beep();
	}

	/**
	 * Flush the local editor. If a local editor field is present, all of its
	 * contents will be transmitted to the host.
	 */
	void flushLocalEditor()
	{
		// localEditor is copied to a local first, since host transactions may set it to null
		// concurrently.
		TerminalFieldSet local = localEditor;
		if (local != null) // Send any pending data
			local.sendChanges();
	}

	/**
	 * Create colored hot spots and apply wanted style attributes.
	 *
	 * @param start Start index of new text
	 * @param end End index of new text (inclusive)
	 */
	private void updateHotSpots(int start, int end)
	{
		char[] hostChars = hostScreen.getCharacters();
		// In remote mode hostScreen owns separate arrays, so the changed range is copied into
		// them. In editor mode they are the same arrays and nothing is copied.
		if (hostChars != characters)
			{
				// Update screen content so we always have a fresh screen.
				int[] hostAttr = hostScreen.getAttributes();
				for (int i = start; i <= end; i++)
					{
						hostChars[i] = characters[i];
						hostAttr[i] = attributes[i];
					}
			}

		// Rows are derived from cell offsets, e.g. with width 80, cells 150..170 give rows 1..2.
		int startRow = start / width;
		int endRow = end / width;

		for (int i = startRow; i <= endRow; i++)
			{
				/* Get up to date text */
				char[] line = new char[width];
				int index = i * width;
				System.arraycopy(characters, index, line, 0, width);

				// Apply colors to line
				for (int j = 0; j < width; j++)
					{
						int attr = attributes[index++];
						// Ignore characters with the same foreground and background color
						if ((attr & 0xf) == ((attr >> 4) & 0xf))
							{
								line[j] = 0;
							}
					}

				List<HotSpot> newList = new ArrayList<>();
				if (keyHotSpotEnabled || linkHotSpotEnabled)
					{
						for (HotSpot hotSpot : hotSpots)
							{
								newList.addAll(hotSpot.parse(line, hotSpotsByRow[i]));
							}
					}

				boolean inequal = false;
				int j = newList.size();

				// Compare new and old hot spots
				if (newList.size() == hotSpotsByRow[i].size())
					{
						while (--j >= 0)
							{
								if (!newList.get(j).equals(hotSpotsByRow[i].get(j)))
									{
										inequal = true;
										break; // while
									}
							}
					}
				else
					{
						inequal = true;
					}

				// Update if hot spots are different
				if (inequal)
					{
						hotSpotsByRow[i] = newList;

						if (terminalWindow != null)
							terminalWindow.repaintText(i * width, (i + 1) * width - 1);
					}
			}
	}

	/**
	 * Transfer new screen data from the host screen object.
	 * This must be called every time the screen changes its content.
	 *
	 * @param start The first character offset
	 * @param end The last character offset
	 */
	public void updateScreenData(int start, int end)
	{
		// Offsets that wrap past the last cell are split into two ranges, as for host screen data.
		if (end < start)
			{
				// Handle the modulus behavior if the screen has wrapped
				updateHotSpots(start, characters.length - 1);
				updateHotSpots(0, end);
				if (terminalWindow != null)
					{
						terminalWindow.setHotSpots(hotSpotsByRow);
						terminalWindow.repaintText(start, characters.length - 1);
						terminalWindow.repaintText(0, end);
						terminalWindow.update();
					}
			}
		else
			{
				updateHotSpots(start, end);
				if (terminalWindow != null)
					{
						terminalWindow.setHotSpots(hotSpotsByRow);
						terminalWindow.repaintText(start, end);
						terminalWindow.update();
					}
			}
	}

	/**
	 * Force the screen to transfer all its content from the host screen object.
	 */
	public void refreshScreen()
	{
		updateScreenData(0, characters.length - 1);
	}

	/**
	 * Update the current screen size. This must be called every time after the
	 * host screen object has changed its size.
	 */
	public void updateScreenSize()
	{
		// Adopts the host screen's own arrays, so later host writes appear directly in this
		// terminal's view.
		width = hostScreen.getWidth();
		height = hostScreen.getHeight();
		characters = hostScreen.getCharacters();
		attributes = hostScreen.getAttributes();

		if (terminalWindow != null)
			terminalWindow.setScreenSize(width, height, characters, attributes);
	}

	/**
	 * Update the cursor position.
	 *
	 * @param x	The current cursor position
	 * @param y The current cursor position
	 */
	public void updateCursor(int x, int y)
	{
		if (terminalWindow != null) // handle offline
			terminalWindow.setCursorPosition(x, y);
	}

	/**
	 * Dispose the terminal.
	 */
	public void dispose()
	{
		settings.removePropListener(settingsListener);
		if (sessionProps != null)
			sessionProps.removePropListener(propListener);
	}

	/**
	 * Check if the terminal window has got a mark.
	 *
	 * @return <code>true</code> if terminal window has got a mark
	 */
	public boolean hasMark()
	{
		if (terminalWindow == null)
			return false;

		if (terminalWindow.hasMark())
			return true;

		return false;
	}

	/**
	 * Get an array of the rectangles that are marked in the terminal window.
	 *
	 * @return array of rectangles
	 */
	public Rectangle[] getMarks()
	{
		return terminalWindow.getMarks();
	}

	/**
	 * Remove all marks from the terminal window.
	 */
	public void removeMarks()
	{
		terminalWindow.commitMarks(true);
	}

	@Override
	public boolean isDisconnected()
	{
		if (hostSession != null) // Show offline if neither connected or connecting
			return !hostSession.isConnected() && !hostSession.isConnecting() && !hostSession.isReconnecting();
		if (session != null)
			return !session.isConnected();

		return true;
	}

	/**
	 * Select all text in the terminal window.
	 */
	public void selectAll()
	{
		if (terminalWindow != null)
			terminalWindow.markAll();
	}

	/**
	 * Fire a mark change event.
	 */
	@Override
	public void onMarkChange()
	{
		for (ITerminalListener listener : listeners)
		{
			listener.onMarkChange();
		}
	}

	public TerminalWindow getTerminalWindow()
	{
		return terminalWindow;
	}

	@Override
	public boolean isMarkAllowed()
	{
		return hostSession != null && hostSession.isConnected() || session != null && session.isConnected();
	}

	public int getCursorX()
	{
		return cursorX;
	}

	public int getCursorY()
	{
		return cursorY;
	}

	public boolean getInsertMode()
	{
		return insertMode;
	}

	public int[] getAttributes()
	{
		return attributes;
	}
}
