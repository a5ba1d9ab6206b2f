/*
 * Holds the terminal plugin's preferences as public fields and keeps three copies of them in step:
 * the field values, the Eclipse preference store, and one shared TerminalSettings object read by
 * the terminal. Defaults are set per preference page in applyDefaults, registered with the store,
 * and then replaced by stored values when the first no-arg instance is built. saveToStore writes
 * one page's fields back to the store. Each load or save ends in saveTerminalSettings, which
 * copies a subset of the fields into TerminalSettings. That subset includes the remapped keys
 * parsed from keyboardMap.
 */
package com.zaltenex.term;

import com.galvedor.prop.Atom;
import com.galvedor.prop.ByteArrayProp;
import com.galvedor.term.TerminalKeys;
import com.galvedor.term.prop.TerminalSettings;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Serves both as the Eclipse preference initializer, through initializeDefaultPreferences, and as
 * the value holder reached through getInstance or built per page with PluginPreference(int).
 */
public class PluginPreference extends AbstractPreferenceInitializer implements TerminalKeys {

	/**
	 * Store key for the auto-create flag; no default is registered for it, so doAutoCreateVSFields
	 * reads false until setAutoCreateVSFields stores a value.
	 */
	public static final String AUTO_CREATE_VS_FIELDS = "autoCreateVSFields";

	/**
	 * Page ids choose which group of fields applyDefaults resets and saveToStore writes;
	 * applyDefaults also treats any negative page as every page.
	 */
	public static final int P_TERM_GENERAL = 1; // General
	public static final int P_TERM_EDIT = 2; // Copy&Paste
	public static final int P_TERM_FONT = 3; // Font
	public static final int P_TERM_SCREEN_COLORS = 4; // Screen colors
	public static final int P_TERM_RECTANGLE_COLORS = 5; // Rectangle colors
	public static final int P_TERM_KEYBOARD = 9; // Keyboard
	public static final int P_TERM_HOTSPOTS = 6; // Hot spots
	public static final int P_SESSIONS = 7; // Sessions
	public static final int P_PREVIEW = 8; // Preview

	/**
	 * Indexes into TERM_RECTANGLE_TYPES and the rectangle color arrays, for example 3 is "iExact
	 * rectangle", 12 is "fMarked field" and 23 is the last entry, "Host field dotted line".
	 */
	public static final int TERM_INDEX_ID_UNDEFINED = 2;
	public static final int TERM_INDEX_ID_EXACT_RECTANGLE = 3;
	public static final int TERM_INDEX_MARKED_FIELD_COLOR = 12;
	public static final int TERM_INDEX_DECORATION_COLOR = 20;
	public static final int TERM_INDEX_NON_ACTIVE_WINDOW_COLOR = 21;
	public static final int TERM_INDEX_POPUP_WINDOW_COLOR = 22;
	public static final int TERM_INDEX_HOST_FIELD_DOTS_COLOR = 23;

	/**
	 * Holds 24 names in the same positions as defaultRectangleColors and rectangleColors;
	 * loadFromStore sizes rectangleColors from the defaults, so both tables must keep equal
	 * length.
	 */
	public static final String[] TERM_RECTANGLE_TYPES = new String[] {
		"Selection border", "Selection background", "iUndefined", "iExact rectangle",
		"iAlphanumeric", "iAlphanumeric without space", "iNumeric (0-9)", "iNumeric (0-9, +-,.;)",
		"iNo space", "iOnly space", "iField: same position and length", "iNot rectangle contents",
		"fMarked field", "fAlphanumeric", "fNumeric", "fLimited alphanumeric",
		"fOther numeric", "fSigned numeric", "f3270 numeric", "fContinued",
		"fDecoration", "Non-active screen area", "Pop-up window", "Host field dotted line" };

	/**
	 * Holds one packed int per entry of TERM_RECTANGLE_TYPES, in the same order; applyDefaults
	 * hands out clones, so changing an instance's rectangleColors leaves this table unchanged.
	 */
	private static final int[] defaultRectangleColors = new int[] {
		0xE147A1FB, 0x40B2D1EF, 0x807C7C7C, 0x80B20000,
		0x8000B200, 0x8000B200, 0x800000B2, 0x800000B2,
		0x80B2B200, 0x80B2B200, 0x8000B2B2, 0x80B20000,
		0x807C7C7C, 0x8000B200, 0x8000B200, 0x8000B200,
		0x8000B200, 0x8000B200, 0x8000B200, 0x8000B200,
		0xD0FFFF00, 0x807C7C7C, 0x80FFFF00, 0x80C0C0C0
	};

	/**
	 * Holds 16 names matching defaultScreenColors by position; saveTerminalSettings writes exactly
	 * 16 entries as color.0 to color.15.
	 */
	public static final String[] SCREEN_COLOR_NAMES = new String[] {
		"Background", "Dark blue", "Dark green", "Dark cyan",
		"Dark red", "Magenta", "Brown", "Pale gray",
		"Dark gray", "Bright blue", "Bright green", "Bright cyan",
		"Bright red", "Pink", "Yellow", "White"
	};

	/**
	 * The array itself is public and mutable, but applyDefaults clones it, so instances never
	 * share it.
	 */
	public static final int[] defaultScreenColors = new int[] {
		0x00000000, 0x009191FF, 0x006EFF6E, 0x0080FFFF,
		0x00FF4040, 0x00FF6EFF, 0x00FFFF00, 0x00E0E0E0,
		0x00AAAAAA, 0x00CCCCFF, 0x00CCFFCC, 0x00CCFFFF,
		0x00FF8080, 0x00FFCCFF, 0x00FFFFCC, 0x00FFFFFF
	};

	// Pairs of key code and display name
	public static final Object[] keyNamesTable = new Object[] {
		63, "Attention",
		93, "Backspace",
		89, "Backward Word Tab",
		1, "Clear",
		69, "Cmd Key",
		15, "Cursor Down",
		67, "Cursor Down Fast",
		8, "Cursor Left",
		60, "Cursor Left Fast",
		18, "Cursor Right",
		70, "Cursor Right Fast",
		14, "Cursor Up",
		66, "Cursor Up Fast",
		2, "Delete",
		71, "Destructive Backspace",
		97, "Duplicate (3270 only)",
		45, "End",
		3, "Enter",
		4, "Erase EOF",
		56, "Erase Input",
		55, "Field Exit",
		98, "Field Mark (3270 only)",
		90, "Field Minus (3270: Minus Sign)",
		91, "Field Plus (3270: Plus Sign)",
		88, "Forward Word Tab",
		5, "Help",
		19, "Home",
		6, "Insert",
		58, "Insert Toggle",
		0, "Left Tab",
		9, "New Line",
		95, "Minus Sign",
		50, "PA1",
		51, "PA2",
		52, "PA3",
		49, "Page Down",
		48, "Page Up",
		20, "PF1",
		21, "PF2",
		22, "PF3",
		23, "PF4",
		24, "PF5",
		25, "PF6",
		26, "PF7",
		27, "PF8",
		28, "PF9",
		29, "PF10",
		30, "PF11",
		31, "PF12",
		32, "PF13",
		33, "PF14",
		34, "PF15",
		35, "PF16",
		36, "PF17",
		37, "PF18",
		38, "PF19",
		39, "PF20",
		40, "PF21",
		41, "PF22",
		42, "PF23",
		43, "PF24",
		96, "Plus Sign",
		11, "Print",
		87, "Print PC",
		65, "Print PS",
		92, "Record Backspace",
		12, "Reset",
		13, "Right Tab",
		57, "System Request",
		53, "Test",
		54, "Word Delete"
	};

	/**
	 * Set by the first no-arg constructor call, or by getInstance when nothing has set it yet.
	 */
	private static PluginPreference instance;
	/**
	 * One object shared by all instances; whichever instance calls saveTerminalSettings overwrites
	 * its properties with that instance's field values.
	 */
	private static final TerminalSettings terminalSettings = new TerminalSettings(Atom.SETTINGS);

	/**
	 * The first call runs the no-arg constructor, which registers defaults and loads the store;
	 * later calls return that same object.
	 */
	public static PluginPreference getInstance() {
		if (instance == null)
			instance = new PluginPreference();
		return instance;
	}

	/**
	 * Each field is saved under a store key of the same name, except showActiveScreenArea, which
	 * uses the key "showActiveScreen"; registerDefaults, loadFromStore and saveToStore must agree
	 * on every key.
	 */
	public boolean showScreenIdentifications;
	public boolean showScreenFields;
	public boolean isExactRectangleContents;
	public boolean showHiddenText;
	public boolean showHostFields;
	public boolean doMoveWrap;
	public boolean doSizeWrap;

	public boolean showPopupWindows;
	public boolean showActiveScreenArea;
	public boolean showRectangleTooltip;
	public boolean showHiddenTextEE;
	public boolean showHostFieldsEE;
	public boolean showPopupWindowsEE;
	public boolean doOutlinePresentationSpace;
	public boolean doBoxDrawing;
	public boolean doSoundAlarm;
	public int blinkSpeed;

	public int cursorHeight;
	public int cursorHeightInsertMode;
	public boolean doVerticalRuleCursor;
	public boolean doHorizontalRuleCursor;
	/**
	 * saveTerminalSettings passes this value through as "ruleCursorStyle", while the two flags
	 * above are combined into the "ruleCursor" bitmask.
	 */
	public int lineTypeRuleCursor;

	public int clipboardParsing;
	public boolean doClipboardPrompt;
	public boolean doClipboardSaveSpacing;
	public boolean doPasteTextWrapping;

	public boolean doAutoReset;
	public boolean doTypeAhead;
	public boolean doSmartInsert;
	public boolean doPCInsertMode;

	public String fontName;
	public boolean doAntiAlias;
	public boolean doBoldFont;
	public boolean doAutoFont;
	public boolean doAspectFont;
	/**
	 * Sent to TerminalSettings as 0 whenever doAutoFont is set, so the stored size only reaches
	 * the terminal with auto font off.
	 */
	public int fontSize;

	public boolean doLinks;
	public String linksInitialText;

	public boolean doKeys;
	public String keysInitialText;

	/**
	 * Both arrays are null until applyDefaults covers their page or loadFromStore fills them;
	 * positions follow the matching names tables.
	 */
	public int[] rectangleColors;
	public int[] screenColors;
	public boolean connectOpen;
	public boolean reconnectAtRestart;

	/**
	 * These initializers repeat the P_PREVIEW values in applyDefaults, so an instance built for
	 * another page still starts with the preview defaults.
	 */
	public int cxCharCapturePreview = 7;
	public int cyCharCapturePreview = 16;
	public boolean doCapturePreviewAntiAlias = false;
	public int cxCharRecordingPreview = 3;
	public int cyCharRecordingPreview = 6;
	public boolean doRecordingPreviewAntiAlias = false;
	public boolean doPreviewConnect = false;
	public boolean doShowTooltipForUnconnectedSession = true;
	public boolean doShowTooltipRecordedScreens = true;
	public int maxTooltipRecordingScreensPerLine = 4;
	public int maxTooltipRecordingScreenLines = 3;
	/** Remapped keys "awtKey:hex,hex,...;..." (host key per modifier combination); empty keeps the defaults. */
	public String keyboardMap = "";

	/**
	 * Every instance first gets all defaults. Only the first one becomes the singleton and then
	 * loads the store. registerDefaults must run before loadFromStore so that keys never stored
	 * read back these defaults and not the store's false, 0 or empty string.
	 */
	public PluginPreference() {
		applyDefaults(-1);
		if (instance == null) {
			instance = this;
			registerDefaults();
			loadFromStore();
		}
	}
	/**
	 * Resets only the given page's fields and does not touch the store or the singleton; fields of
	 * other pages keep their Java defaults or initializers, for example null arrays and strings.
	 */
	public PluginPreference(int page) {
		applyDefaults(page);
	}

	/**
	 * A negative page resets everything; a page id resets only its block, and an unknown positive
	 * id resets nothing.
	 */
	private void applyDefaults(int page) {
		if (page < 0 || page == P_TERM_GENERAL) {
			showHiddenText = false;
			showScreenIdentifications = true;
			showScreenFields = true;
			showHostFields = true;
			showPopupWindows = true;
			showActiveScreenArea = true;
			showRectangleTooltip = true;
			showHiddenTextEE = true;
			showHostFieldsEE = true;
			showPopupWindowsEE = false;
			doMoveWrap = false;
			doSizeWrap = false;
			isExactRectangleContents = true;
			doOutlinePresentationSpace = true;
			doBoxDrawing = true;
			doSoundAlarm = true;
			blinkSpeed = 300;
			cursorHeight = 40;
			cursorHeightInsertMode = 100;
			doVerticalRuleCursor = false;
			doHorizontalRuleCursor = false;
			lineTypeRuleCursor = 0;
		}
		if (page < 0 || page == P_TERM_EDIT) {
			clipboardParsing = 2;
			doClipboardPrompt = false;
			doClipboardSaveSpacing = false;
			doPasteTextWrapping = false;
			doAutoReset = false;
			doTypeAhead = true;
			doSmartInsert = true;
			doPCInsertMode = true;
		}
		if (page < 0 || page == P_TERM_FONT) {
			// Uses Lucida Console when TermUtil.hasFont reports it, otherwise the logical
			// Monospaced font, so the default depends on the fonts present at run time.
			fontName = TermUtil.hasFont("Lucida Console") ? "Lucida Console" : "Monospaced";
			doAntiAlias = false;
			doBoldFont = false;
			doAutoFont = true;
			doAspectFont = true;
			fontSize = 14;
		}
		if (page < 0 || page == P_TERM_SCREEN_COLORS) {
			// Cloning keeps later edits to this instance's colors out of the shared default
			// tables.
			screenColors = defaultScreenColors.clone();
		}
		if (page < 0 || page == P_TERM_RECTANGLE_COLORS) {
			rectangleColors = defaultRectangleColors.clone();
		}
		if (page < 0 || page == P_TERM_HOTSPOTS) {
			doLinks = true;
			doKeys = true;
			linksInitialText = "http://,https://,ftp://,mailto:";
			keysInitialText = "|20|F#=,PF#=§|3|§|63|Attn=§|1|Clear=§|5|Help=§|50|PA1=§|51|PA2=§|52|PA3=§|48|PageUp,PgUp,Page Up§|49|PageDown,PgDn,Page Down§";
		}
		if (page < 0 || page == P_SESSIONS) {
			connectOpen = true;
			reconnectAtRestart = true;
		}
		if (page < 0 || page == P_PREVIEW) {
			cxCharCapturePreview = 7;
			cyCharCapturePreview = 16;
			doCapturePreviewAntiAlias = false;
			cxCharRecordingPreview = 3;
			cyCharRecordingPreview = 6;
			doRecordingPreviewAntiAlias = false;
			doPreviewConnect = false;
			doShowTooltipForUnconnectedSession = true;
			doShowTooltipRecordedScreens = true;
			maxTooltipRecordingScreensPerLine = 4;
			maxTooltipRecordingScreenLines = 3;
		}
		// An empty map means no keys are remapped, and getKeyboardMap then returns an empty map.
		if (page < 0 || page == P_TERM_KEYBOARD)
			keyboardMap = "";
	}

	/**
	 * Called by Eclipse as the initializer. Building a new instance also makes it the singleton
	 * and loads the store if none exists yet. The explicit registerDefaults then sets the defaults
	 * again, which leaves the same values.
	 */
	public void initializeDefaultPreferences() {
		new PluginPreference().registerDefaults();
	}

	/**
	 * Put defaults in PreferenceStore.
	 *
	 */
	private void registerDefaults() {
		// setDefault only sets the value the store returns for a key with no stored value; it
		// never overwrites a user setting.
		IPreferenceStore store = PluginActivator.getInstance().getPreferenceStore();
		store.setDefault("showHiddenText", showHiddenText);
		store.setDefault("showHostFields", showHostFields);
		store.setDefault("showScreenIdentifications", showScreenIdentifications);
		store.setDefault("showScreenFields", showScreenFields);
		store.setDefault("showPopupWindows", showPopupWindows);
		store.setDefault("showActiveScreen", showActiveScreenArea);
		store.setDefault("showRectangleTooltip", showRectangleTooltip);
		store.setDefault("showHiddenTextEE", showHiddenTextEE);
		store.setDefault("showHostFieldsEE", showHostFieldsEE);
		store.setDefault("showPopupWindowsEE", showPopupWindowsEE);
		store.setDefault("isExactRectangleContents", isExactRectangleContents);
		store.setDefault("doMoveWrap", doMoveWrap);
		store.setDefault("doSizeWrap", doSizeWrap);
		store.setDefault("doOutlinePresentationSpace", doOutlinePresentationSpace);
		store.setDefault("doBoxDrawing", doBoxDrawing);
		store.setDefault("doSoundAlarm", doSoundAlarm);
		store.setDefault("blinkSpeed", blinkSpeed);
		store.setDefault("cursorHeight", cursorHeight);
		store.setDefault("cursorHeightInsertMode", cursorHeightInsertMode);
		store.setDefault("doVerticalRuleCursor", doVerticalRuleCursor);
		store.setDefault("doHorizontalRuleCursor", doHorizontalRuleCursor);
		store.setDefault("lineTypeRuleCursor", lineTypeRuleCursor);
		store.setDefault("clipboardParsing", clipboardParsing);
		store.setDefault("doClipboardPrompt", doClipboardPrompt);
		store.setDefault("doClipboardSaveSpacing", doClipboardSaveSpacing);
		store.setDefault("doPasteTextWrapping", doPasteTextWrapping);
		store.setDefault("doAutoReset", doAutoReset);
		store.setDefault("doTypeAhead", doTypeAhead);
		store.setDefault("doSmartInsert", doSmartInsert);
		store.setDefault("doPCInsertMode", doPCInsertMode);
		store.setDefault("fontName", fontName);
		store.setDefault("doAntiAlias", doAntiAlias);
		store.setDefault("doBoldFont", doBoldFont);
		store.setDefault("doAutoFont", doAutoFont);
		store.setDefault("doAspectFont", doAspectFont);
		store.setDefault("fontSize", fontSize);
		store.setDefault("doLinks", doLinks);
		store.setDefault("doKeys", doKeys);
		store.setDefault("linksInitialText", linksInitialText);
		store.setDefault("keysInitialText", keysInitialText);
		// Colors are stored as tab-separated hex without leading zeros. The long mask keeps
		// negative ints unsigned, so -1 becomes 4294967295 and is written as "ffffffff", while 0
		// is written as "0".
		String s = "";
		for (int n : screenColors) {
			if (!s.isEmpty())
				s += "\t";
			s += Long.toHexString(n & 0xFFFFFFFFL);
		}
		store.setDefault("screenColors", s );
		s = "";
		for (int n : rectangleColors) {
			if (!s.isEmpty())
				s += "\t";
			s += Long.toHexString(n & 0xFFFFFFFFL);
		}
		store.setDefault("rectangleColors", s);
		store.setDefault("connectOpen", connectOpen);
		store.setDefault("reconnectAtRestart", reconnectAtRestart);
		// This default is also set again inside doUpdateRectangle, so that getter reads true even
		// if registerDefaults has not run.
		store.setDefault("updateRectangle", true);
		 // Preview
		store.setDefault("cxCharCapturePreview", cxCharCapturePreview);
		store.setDefault("cyCharCapturePreview", cyCharCapturePreview);
		store.setDefault("doCapturePreviewAntiAlias", doCapturePreviewAntiAlias);
		store.setDefault("cxCharRecordingPreview", cxCharRecordingPreview);
		store.setDefault("cyCharRecordingPreview", cyCharRecordingPreview);
		store.setDefault("doRecordingPreviewAntiAlias", doRecordingPreviewAntiAlias);
		store.setDefault("doPreviewConnect", doPreviewConnect);
		store.setDefault("doShowTooltipForUnconnectedSession", doShowTooltipForUnconnectedSession);
		store.setDefault("doShowTooltipRecordedScreens", doShowTooltipRecordedScreens);
		store.setDefault("maxTooltipRecordingScreensPerLine", maxTooltipRecordingScreensPerLine);
		store.setDefault("maxTooltipRecordingScreenLines", maxTooltipRecordingScreenLines);
		store.setDefault("keyboardMap", keyboardMap);
	}

	/**
	 * Reads every key back into the fields, relying on registerDefaults having run so missing keys
	 * yield the defaults, then copies the result into TerminalSettings.
	 */
	private void loadFromStore() {
		IPreferenceStore store = PluginActivator.getInstance().getPreferenceStore();
		showHiddenText = store.getBoolean("showHiddenText");
		showHostFields = store.getBoolean("showHostFields");
		showScreenIdentifications = store.getBoolean("showScreenIdentifications");
		showScreenFields = store.getBoolean("showScreenFields");
		showPopupWindows = store.getBoolean("showPopupWindows");
		showActiveScreenArea = store.getBoolean("showActiveScreen");
		showRectangleTooltip = store.getBoolean("showRectangleTooltip");
		showHiddenTextEE = store.getBoolean("showHiddenTextEE");
		showHostFieldsEE = store.getBoolean("showHostFieldsEE");
		showPopupWindowsEE = store.getBoolean("showPopupWindowsEE");
		isExactRectangleContents = store.getBoolean("isExactRectangleContents");
		doMoveWrap = store.getBoolean("doMoveWrap");
		doSizeWrap = store.getBoolean("doSizeWrap");
		doOutlinePresentationSpace = store.getBoolean("doOutlinePresentationSpace");
		doBoxDrawing = store.getBoolean("doBoxDrawing");
		doSoundAlarm = store.getBoolean("doSoundAlarm");
		blinkSpeed = store.getInt("blinkSpeed");
		cursorHeight = store.getInt("cursorHeight");
		cursorHeightInsertMode = store.getInt("cursorHeightInsertMode");
		doVerticalRuleCursor = store.getBoolean("doVerticalRuleCursor");
		doHorizontalRuleCursor = store.getBoolean("doHorizontalRuleCursor");
		lineTypeRuleCursor = store.getInt("lineTypeRuleCursor");
		clipboardParsing = store.getInt("clipboardParsing");
		doClipboardPrompt = store.getBoolean("doClipboardPrompt");
		doClipboardSaveSpacing = store.getBoolean("doClipboardSaveSpacing");
		doPasteTextWrapping = store.getBoolean("doPasteTextWrapping");
		doAutoReset = store.getBoolean("doAutoReset");
		doTypeAhead = store.getBoolean("doTypeAhead");
		doSmartInsert = store.getBoolean("doSmartInsert");
		doPCInsertMode = store.getBoolean("doPCInsertMode");
		fontName = store.getString("fontName");
		doAntiAlias = store.getBoolean("doAntiAlias");
		doBoldFont = store.getBoolean("doBoldFont");
		doAutoFont = store.getBoolean("doAutoFont");
		doAspectFont = store.getBoolean("doAspectFont");
		fontSize = store.getInt("fontSize");
		doLinks = store.getBoolean("doLinks");
		doKeys = store.getBoolean("doKeys");
		linksInitialText = store.getString("linksInitialText");
		keysInitialText = store.getString("keysInitialText");
		// If the store holds fewer tokens than the array length, the remaining colors stay 0;
		// extra tokens are ignored, and a token that is not hex makes Long.parseLong throw
		// NumberFormatException.
		screenColors = new int[defaultScreenColors.length];
		StringTokenizer tokens = new StringTokenizer(store.getString("screenColors"), "\t");
		int i = 0;
		while (tokens.hasMoreTokens() && i< screenColors.length) {
			// Parsing as long then casting restores the signed int, for example "ffffffff" parses
			// to 4294967295 and casts back to -1.
			screenColors[i++] = (int)Long.parseLong(tokens.nextToken(), 16);
		}
		rectangleColors = new int[defaultRectangleColors.length];
		tokens = new StringTokenizer(store.getString("rectangleColors"), "\t");
		i = 0;
		while (tokens.hasMoreTokens() && i < rectangleColors.length) {
			rectangleColors[i++] = (int)Long.parseLong(tokens.nextToken(), 16);
		}
		connectOpen = store.getBoolean("connectOpen");
		reconnectAtRestart = store.getBoolean("reconnectAtRestart");
		 // Preview
		cxCharCapturePreview = store.getInt("cxCharCapturePreview");
		cyCharCapturePreview = store.getInt("cyCharCapturePreview");
		doCapturePreviewAntiAlias = store.getBoolean("doCapturePreviewAntiAlias");
		cxCharRecordingPreview = store.getInt("cxCharRecordingPreview");
		cyCharRecordingPreview = store.getInt("cyCharRecordingPreview");
		doRecordingPreviewAntiAlias = store.getBoolean("doRecordingPreviewAntiAlias");
		doPreviewConnect = store.getBoolean("doPreviewConnect");
		doShowTooltipForUnconnectedSession = store.getBoolean("doShowTooltipForUnconnectedSession");
		doShowTooltipRecordedScreens = store.getBoolean("doShowTooltipRecordedScreens");
		maxTooltipRecordingScreensPerLine = store.getInt("maxTooltipRecordingScreensPerLine");
		maxTooltipRecordingScreenLines = store.getInt("maxTooltipRecordingScreenLines");
		keyboardMap = store.getString("keyboardMap");
		// Pushes the loaded values to the shared TerminalSettings before any caller reads it.
		saveTerminalSettings();
	}

	/**
	 * Writes only the store keys of the given page. An unknown page writes nothing, but
	 * TerminalSettings is still refreshed from all fields of this instance.
	 */
	public void saveToStore(int page) {
		IPreferenceStore store = PluginActivator.getInstance().getPreferenceStore();
		switch (page) {
		case P_TERM_GENERAL :
			store.setValue("showHiddenText", showHiddenText);
			store.setValue("showHostFields", showHostFields);
			store.setValue("showScreenIdentifications", showScreenIdentifications);
			store.setValue("showScreenFields", showScreenFields);
			store.setValue("showPopupWindows", showPopupWindows);
			store.setValue("showActiveScreen", showActiveScreenArea);
			store.setValue("showRectangleTooltip", showRectangleTooltip);
			store.setValue("showHiddenTextEE", showHiddenTextEE);
			store.setValue("showHostFieldsEE", showHostFieldsEE);
			store.setValue("showPopupWindowsEE", showPopupWindowsEE);
			store.setValue("isExactRectangleContents", isExactRectangleContents);
			store.setValue("doMoveWrap", doMoveWrap);
			store.setValue("doSizeWrap", doSizeWrap);
			store.setValue("doOutlinePresentationSpace", doOutlinePresentationSpace);
			store.setValue("doBoxDrawing", doBoxDrawing);
			store.setValue("doSoundAlarm", doSoundAlarm);
			store.setValue("blinkSpeed", blinkSpeed);
			store.setValue("cursorHeight", cursorHeight);
			store.setValue("cursorHeightInsertMode", cursorHeightInsertMode);
			store.setValue("doVerticalRuleCursor", doVerticalRuleCursor);
			store.setValue("doHorizontalRuleCursor", doHorizontalRuleCursor);
			store.setValue("lineTypeRuleCursor", lineTypeRuleCursor);
			break;
		case P_TERM_EDIT :
			store.setValue("clipboardParsing", clipboardParsing);
			store.setValue("doClipboardPrompt", doClipboardPrompt);
			store.setValue("doClipboardSaveSpacing", doClipboardSaveSpacing);
			store.setValue("doPasteTextWrapping", doPasteTextWrapping);
			store.setValue("doAutoReset", doAutoReset);
			store.setValue("doTypeAhead", doTypeAhead);
			store.setValue("doSmartInsert", doSmartInsert);
			store.setValue("doPCInsertMode", doPCInsertMode);
			break;
		case P_TERM_FONT :
			store.setValue("fontName", fontName);
			store.setValue("doAntiAlias", doAntiAlias);
			store.setValue("doBoldFont", doBoldFont);
			store.setValue("doAutoFont", doAutoFont);
			store.setValue("doAspectFont", doAspectFont);
			store.setValue("fontSize", fontSize);
			break;
		// The braces give each color case its own local string s.
		case P_TERM_SCREEN_COLORS : {
			String s = "";
			for (int n : screenColors) {
				if (!s.isEmpty())
					s += "\t";
				s += Long.toHexString(n & 0xFFFFFFFFL);
			}
			store.setValue("screenColors", s );
			break; }
		case P_TERM_RECTANGLE_COLORS : {
			String s = "";
			for (int n : rectangleColors) {
				if (!s.isEmpty())
					s += "\t";
				s += Long.toHexString(n & 0xFFFFFFFFL);
			}
			store.setValue("rectangleColors", s );
			break; }
		case P_TERM_HOTSPOTS :
			store.setValue("doLinks", doLinks);
			store.setValue("doKeys", doKeys);
			store.setValue("linksInitialText", linksInitialText);
			store.setValue("keysInitialText", keysInitialText);
			break;
		case P_SESSIONS :
			store.setValue("connectOpen", connectOpen);
			store.setValue("reconnectAtRestart", reconnectAtRestart);
			break;
		case P_PREVIEW :
			store.setValue("cxCharCapturePreview", cxCharCapturePreview);
			store.setValue("cyCharCapturePreview", cyCharCapturePreview);
			store.setValue("doCapturePreviewAntiAlias", doCapturePreviewAntiAlias);
			store.setValue("cxCharRecordingPreview", cxCharRecordingPreview);
			store.setValue("cyCharRecordingPreview", cyCharRecordingPreview);
			store.setValue("doRecordingPreviewAntiAlias", doRecordingPreviewAntiAlias);
			store.setValue("doPreviewConnect", doPreviewConnect);
			store.setValue("doShowTooltipForUnconnectedSession", doShowTooltipForUnconnectedSession);
			store.setValue("doShowTooltipRecordedScreens", doShowTooltipRecordedScreens);
			store.setValue("maxTooltipRecordingScreensPerLine", maxTooltipRecordingScreensPerLine);
			store.setValue("maxTooltipRecordingScreenLines", maxTooltipRecordingScreenLines);
			break;
		case P_TERM_KEYBOARD :
			store.setValue("keyboardMap", keyboardMap);
			break;
		}
		// saveTerminalSettings reads fields from every page, not only the saved one, so this
		// instance's other fields reach TerminalSettings as well.
		saveTerminalSettings();
	}

	/**
	 * Copies the fields the terminal uses into the shared TerminalSettings. screenColors must hold
	 * at least 16 entries, and getKeyboardMap's parsing rules apply to keyboardMap.
	 */
	private void saveTerminalSettings() {
		for (int i = 0; i < 16; ++i)
			terminalSettings.setInt("color." + i, screenColors[i]);
		terminalSettings.setInt("blinkSpeed", blinkSpeed);
		// Vertical sets bit 1 and horizontal sets bit 2, so both on gives 3 and both off gives 0.
		terminalSettings.setInt("ruleCursor", (doVerticalRuleCursor ? 1 : 0) | (doHorizontalRuleCursor ? 2 : 0));
		terminalSettings.setInt("ruleCursorStyle", lineTypeRuleCursor);
		terminalSettings.setInt("cursorHeight", cursorHeight);
		terminalSettings.setInt("cursorHeightInsert", cursorHeightInsertMode);
		terminalSettings.setBool("outline", doOutlinePresentationSpace);
		terminalSettings.setBool("fontBold", doBoldFont);
		terminalSettings.setBool("fontAntiAlias", doAntiAlias);
		terminalSettings.setString("fontName", fontName);
		terminalSettings.setInt("fontSize", doAutoFont ? 0 : fontSize);
		terminalSettings.setBool("fontAspect", doAspectFont);
		terminalSettings.setBool("typeAhead", doTypeAhead);
		terminalSettings.setBool("alarm", doSoundAlarm);
		terminalSettings.setBool("autoReset", doAutoReset);
		terminalSettings.setBool("smartInsert", doSmartInsert);
		terminalSettings.setBool("pcInsertMode", doPCInsertMode);
		terminalSettings.setBool("linkHotSpot", doLinks);
		// A null text removes the property instead of storing an empty value.
		if (linksInitialText != null)
			terminalSettings.setString("linkString", linksInitialText);
		else
			terminalSettings.removeProp2("linkString");
		terminalSettings.setBool("keyHotSpot", doKeys);
		if (keysInitialText != null)
			terminalSettings.setString("keyString", keysInitialText);
		else
			terminalSettings.removeProp2("keyString");
		// Remapped keys as kbdKey.N (AWT key code) and kbdMap.N (host keys), numbered from 0.
		int i = 0;
		// Entries are numbered in keyboardMap order; for each index the old kbdMap prop is removed
		// before the new byte-array prop is added under the same atom name.
		for (Map.Entry<Integer, byte[]> entry : getKeyboardMap().entrySet()) {
			terminalSettings.setInt("kbdKey." + i, entry.getKey());
			terminalSettings.removeProp2("kbdMap." + i);
			terminalSettings.addProp2(new ByteArrayProp(Atom.get("kbdMap." + i++), entry.getValue()));
		}
		// Removes numbered props left from a longer earlier map and stops at the first index with
		// no kbdKey. With 3 old entries and 1 new one, index 0 is rewritten and indexes 1 and 2
		// are removed.
		for (; terminalSettings.containsProp("kbdKey." + i); i++) {
			terminalSettings.removeProp2("kbdKey." + i);
			terminalSettings.removeProp2("kbdMap." + i);
		}
	}

	/** The keys of keyboardMap: AWT key code to the host key of each modifier combination. */
	public LinkedHashMap<Integer, byte[]> getKeyboardMap() {
		// LinkedHashMap keeps the text order, which fixes the kbdKey numbering. If a key code
		// repeats, the later value wins but keeps the first position.
		LinkedHashMap<Integer, byte[]> map = new LinkedHashMap<>();
		for (String key : keyboardMap == null || keyboardMap.isEmpty() ? new String[0] : keyboardMap.split(";")) {
			// Everything after the first colon is split on commas, so "65:1,2" gives two codes for
			// key 65; a trailing ";" in keyboardMap is dropped by split.
			String[] codes = key.substring(key.indexOf(':') + 1).split(",");
			byte[] hostKeys = new byte[codes.length];
			for (int m = 0; m < codes.length; m++)
				hostKeys[m] = (byte) Integer.parseInt(codes[m], 16);
			// The text before the colon must be a decimal integer. An entry without a colon makes
			// substring(0, -1) throw StringIndexOutOfBoundsException, and a non-numeric key throws
			// NumberFormatException.
			map.put(Integer.valueOf(key.substring(0, key.indexOf(':'))), hostKeys);
		}
		return map;
	}

	/**
	 * Returns the shared object, whose contents are whatever the last saveTerminalSettings call
	 * wrote.
	 */
	public TerminalSettings getTerminalSettings() {
		return terminalSettings;
	}

	public static void setShowScreenCursor(boolean value) {
		PluginActivator.getInstance().getPreferenceStore().setValue("screenCursor", value);
	}

	/**
	 * No default is registered for "screenCursor", so this reads false until setShowScreenCursor
	 * stores a value.
	 */
	public static boolean doShowScreenCursor() {
		IPreferenceStore store = PluginActivator.getInstance().getPreferenceStore();
		return store.getBoolean("screenCursor");
	}

	public static void setShowScreenCursorEE(boolean value) {
		PluginActivator.getInstance().getPreferenceStore().setValue("screenCursorEE", value);
	}

	/**
	 * Sets the default on each call, so the key reads true until setShowScreenCursorEE stores a
	 * value.
	 */
	public static boolean doShowScreenCursorEE() {
		IPreferenceStore store = PluginActivator.getInstance().getPreferenceStore();
		store.setDefault("screenCursorEE", true);
		return store.getBoolean("screenCursorEE");
	}

	public static void setAutoCreateVSFields(boolean value) {
		PluginActivator.getInstance().getPreferenceStore().setValue(AUTO_CREATE_VS_FIELDS, value);
	}

	/**
	 * Reads false until a value is stored, because no default exists for this key.
	 */
	public static boolean doAutoCreateVSFields() {
		IPreferenceStore store = PluginActivator.getInstance().getPreferenceStore();
		return store.getBoolean(AUTO_CREATE_VS_FIELDS);
	}

	public static void setUpdateRectangle(boolean value) {
		PluginActivator.getInstance().getPreferenceStore().setValue("updateRectangle", value);
	}

	/**
	 * Sets the default again on each call, matching the true registered in registerDefaults.
	 */
	public static boolean doUpdateRectangle() {
		IPreferenceStore store = PluginActivator.getInstance().getPreferenceStore();
		store.setDefault("updateRectangle", true);
		return store.getBoolean("updateRectangle");
	}

	/**
	 * Updates both the singleton's field and the store. getInstance may build the singleton first,
	 * which loads the store before the new value is written.
	 */
	public static void setMoveWrap(boolean value) {
		getInstance().doMoveWrap = value;
		PluginActivator.getInstance().getPreferenceStore().setValue("doMoveWrap", value);
	}
	/**
	 * Works the same way as setMoveWrap for the size-wrap flag; neither flag is copied into
	 * TerminalSettings, so no refresh is done here.
	 */
	public static void setSizeWrap(boolean value) {
		getInstance().doSizeWrap = value;
		PluginActivator.getInstance().getPreferenceStore().setValue("doSizeWrap", value);
	}
}
