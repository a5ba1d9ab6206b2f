/*
 * Renders a host terminal screen onto an SWT canvas and turns keyboard and mouse input into host
 * key events and character-rectangle marks. The caller supplies the character and attribute
 * arrays, indexed as x + y * screenWidth. paintControl draws them into an offscreen Graphics2D
 * buffer: updateMetrics first derives the cell size from the canvas size, then paintCells
 * recomputes the centring margins. Key handlers translate SWT key codes to AWT virtual key codes
 * and pass them to the listener. Mouse and shift-arrow handlers build marks in character units,
 * which paintScreen draws over the cells. A display timer running run toggles the blinking cursor;
 * setCursorVisible starts it.
 */
package com.zaltenex.term.internal;

import com.zaltenex.swt.GraphicsGC;
import com.zaltenex.term.PluginPreference;
import com.zaltenex.term.TermUtil;
import com.galvedor.term.HostKeyEvent;
import com.galvedor.term.HostScreen;
import com.galvedor.term.prop.TerminalSettings;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;

/**
 * Registers itself on the canvas as paint, focus and dispose listener, and as key and mouse
 * listener only when no designer is given. It is also the Runnable that the blink timer
 * reschedules.
 */
public class TerminalWindow implements Runnable, DisposeListener, FocusListener, KeyListener, MouseListener,
		MouseMoveListener, PaintListener {
	/**
	 * Zero-length result that getMarks returns whenever there is no complete mark, so no array is
	 * allocated for the empty case.
	 */
	private static final Rectangle[] EMPTY_MARKS = new Rectangle[0];
	private String fontName;
	private Font font;
	private Font defaultFont;
	private boolean bold;
	private boolean antiAlias;	// text anti-aliasing
	private boolean fontAspect;
	/**
	 * Sixteen-entry palette; the low nibble of an attribute word indexes the foreground colour and
	 * the next nibble the background colour.
	 */
	private Color[] colors;
	private int screenWidth;
	private int screenHeight;
	private int cursorX;
	private int cursorY;
	/**
	 * Cell pitch in pixels, at least charWidth and widened to width / screenWidth so the grid
	 * fills the canvas; every pixel-to-cell conversion divides by it.
	 */
	private int fontWidth;
	private int fontHeight;
	/**
	 * Glyph width taken from the font; drawChar centres glyphs inside the possibly wider fontWidth
	 * cell.
	 */
	private int charWidth;
	/**
	 * Font line height. Cells are fontHeight tall, but underline, cursor block, box-line centres
	 * and mark bottoms use lineHeight.
	 */
	private int lineHeight;
	/**
	 * Offsets that centre the grid on the canvas. They are recomputed in paintCells on every
	 * paint, so they stay 0 until the first paint.
	 */
	private int leftMargin;
	private int topMargin;
	private int ascent;
	/**
	 * Screen text in row-major order at index x + y * screenWidth; the array is held as given and
	 * replaced in setScreenSize.
	 */
	private char chars[];
	/**
	 * Per-cell attribute words at the same indices as chars: bits 0-3 hold the foreground colour,
	 * bits 4-7 the background colour, plus the HostScreen.UNDERLINE flag.
	 */
	private int[] attributes;
	/**
	 * Current blink phase; paintCells draws the cursor block only while this is on.
	 */
	private boolean cursorBlinkOn;
	private boolean cursorVisible;
	private TerminalWindowListener	listener;
	private boolean showHiddenText;
	private boolean scalableFont;
	/**
	 * Blink interval in milliseconds for timerExec. With 0, run keeps the phase on and the timer
	 * is never rescheduled.
	 */
	private int blinkSpeed;
	/**
	 * Cursor block height as a percentage of lineHeight in overwrite mode; cursorHeightInsert is
	 * the same for insert mode.
	 */
	private int cursorHeight;
	private int cursorHeightInsert;
	private boolean outline;
	/**
	 * Bit set: 1 draws a vertical rule through the cursor column, 2 a horizontal rule under the
	 * cursor row; 0 draws neither.
	 */
	private int ruleCursor;
	private int ruleCursorStyle;
	/**
	 * One list per screen row, indexed by y; null means there are no hot spots at all.
	 */
	private List<HotSpot>[] hotSpots;
	private final TerminalStatusBar statusBar;
	private boolean insertModeAllowed;
	private final Canvas canvas;
	/**
	 * Canvas size at the last metric computation. Resetting lastWidth to 0 forces updateMetrics to
	 * recompute on the next paint.
	 */
	private int lastWidth;
	private int lastHeight;
	/**
	 * The last entry is the one being dragged or extended. A zero-width last entry is a press not
	 * yet dragged, which getMarks, hasMark and hasSingleMark leave out.
	 */
	private final ArrayList<Rectangle> marks = new ArrayList<Rectangle>();		// marked character rectangles
	private int markState;		// 0 = none, 1 = drag, 2 = key
	private boolean shiftDown;
	private boolean hostKeyPending;			// Ctrl key was down
	private boolean mouseMoved;				// true after mouse was moved since the last button press
	private long lastFocusTime;				// nanos when last focus gained
	private IScreenDesigner designer;
	/**
	 * Holds pixels during a mouse drag (markState 1) and cells during a shift-arrow mark
	 * (markState 2).
	 */
	private int markX;						// saved for mouse or key selection
	private int markY;
	private boolean moveSizing;
	/**
	 * When false, focusGained does not stamp lastFocusTime, so the click that gave focus is not
	 * swallowed by doMouseDown.
	 */
	private boolean focusProcessing = true;
	/**
	 * Set on a mouse press when there were no marks or shift was down; only then may a plain click
	 * move the cursor on release.
	 */
	private boolean clickMayClear;
	private boolean previewMode;

	/** Offscreen buffer used for painting. */
	private final GraphicsGC buffer = new GraphicsGC();

	/**
	 * Width of "W" in defaultFont, measured lazily in updateMetrics; 0 means not yet measured.
	 */
	private double baseCharWidth;

	private double baseCharHeight;

	/**
	 * Builds a fresh palette on each call, so applySettings can overwrite entries without changing
	 * any other window's colours.
	 */
	private static Color[] defaultColors() {
		Color ca[] = new Color[16];
		ca[ 0]	= new Color(0x000000);		//   0,   0,   0		(black)
		ca[ 1]	= new Color(0x9191ff);		// 145, 145, 255	(blue)
		ca[ 2]	= new Color(0x6eff6e);		// 110, 255, 110	(green)
		ca[ 3]	= new Color(0x80ffff);		// 128, 255, 255	(cyan)
		ca[ 4]	= new Color(0xff4040);		// 255,  64,  64	(red)
		ca[ 5]	= new Color(0xff6eff);		// 255, 110, 255	(magenta)
		ca[ 6]	= new Color(0xffff00);		// 255, 255,   0	(yellow)
		ca[ 7]	= new Color(0xe0e0e0);		// 224, 224, 224	(light gray)
		ca[ 8]	= new Color(0xaaaaaa);		// 170, 170, 170	(gray)
		ca[ 9]	= new Color(0xccccff);		// 204, 204, 255	(light blue)
		ca[10]	= new Color(0xccffcc);		// 204, 255, 204	(light green)
		ca[11]	= new Color(0xccffff);		// 204, 255, 255	(light cyan)
		ca[12]	= new Color(0xff8080);		// 255, 128, 128	(light red)
		ca[13]	= new Color(0xffccff);		// 255, 204, 255	(light magenta)
		ca[14]	= new Color(0xffffcc);		// 255, 255, 204	(light yellow)
		ca[15]	= new Color(0xffffff);		// white
		return ca;
	}

	/**
	 * Mouse and key listeners are attached only when there is no designer; with a designer, the
	 * designer is handed this window instead. applySettings casts the canvas parent to
	 * ScrolledComposite, so the canvas must sit directly inside one.
	 */
	public TerminalWindow(Canvas canvas, TerminalStatusBar statusBar, IScreenDesigner designer, int screenWidth, int screenHeight, int cursorX, int cursorY, char[] chars, int[] attributes, TerminalWindowListener listener, TerminalSettings settings) {
		this.canvas = canvas;
		this.statusBar = statusBar;
		this.designer = designer;
		if (designer == null) {			// real terminal screen?
			canvas.addMouseListener(this);
			canvas.addMouseMoveListener(this);
			canvas.addKeyListener(this);
		}
		else designer.setTerminalWindow(this);
		canvas.addPaintListener(this);
		canvas.addFocusListener(this);
		canvas.addDisposeListener(this);
		this.chars = chars;
		this.attributes = attributes;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.cursorX = cursorX;
		this.cursorY = cursorY;
		this.listener = listener;
		applySettings(settings);
		if (statusBar != null) statusBar.updateCursorPosition(cursorX, cursorY);
	}

	void initialize() {}
	
	/**
	 * Rebuilds palette, cursor and font state from the settings, then resizes the scrolled parent.
	 * Colour keys are color.0 to color.15, and a negative or absent value keeps the default. A
	 * fontSize of 0 selects a scalable font that updateMetrics sizes to the canvas. Any other size
	 * fixes charWidth, lineHeight and ascent here from the font metrics.
	 */
	void applySettings(TerminalSettings props) {
		colors = defaultColors();
		for (int i = colors.length; --i >= 0;) {
			int rgb = props.getInt("color."+i, -1);
			if (rgb >= 0)
				colors[i] = new Color(rgb);
		}
		blinkSpeed = props.getInt("blinkSpeed", 300);
		ruleCursor = props.getInt("ruleCursor");
		ruleCursorStyle = props.getInt("ruleCursorStyle");
		cursorHeight = props.getInt("cursorHeight", 40);
		cursorHeightInsert = props.getInt("cursorHeightInsert", 100);
		outline = props.getBool("outline", true);
		bold = props.getBool("fontBold");
		antiAlias = props.getBool("fontAntiAlias", true);
		fontAspect = props.getBool("fontAspect", true);
		fontName = props.getString("fontName", "Consolas");
		// Falls back to Monospaced, then Courier, when the named font is not installed.
		if (! TermUtil.hasFont(fontName)) {
			fontName = "Monospaced";
			if (! TermUtil.hasFont(fontName))
				fontName = "Courier";
		}
		int fontSize = props.getInt("fontSize");
		scalableFont = fontSize == 0;
		// Without a status bar the font is always scalable, plain and Monospaced (or Courier), and
		// anti-aliasing follows previewMode, overriding the settings read above.
		if (statusBar == null) {
			scalableFont = true;
			antiAlias = true;
			fontAspect = true;
			bold = false;
			fontName = "Monospaced";
			if (! TermUtil.hasFont(fontName))
				fontName = "Courier";
			antiAlias = previewMode;
		}
		if (scalableFont) {
			// The 14-point font is only a base from which updateMetrics derives the drawn font for
			// each canvas size. Zeroing baseCharWidth makes the next resize measure the new font.
			defaultFont = new Font(fontName, bold? Font.BOLD: Font.PLAIN, 14);
			baseCharWidth = 0;
		}
		else {
			font = new Font(fontName, bold? Font.BOLD: Font.PLAIN, fontSize);
			FontMetrics fm = TermUtil.getFontMetrics(font);
			// The floor of 1 keeps later divisions by the cell size away from zero.
			charWidth = Math.max(fm.charWidth('W'), 1);
			lineHeight = Math.max(fm.getHeight(), 1);
			ascent = fm.getAscent();
		}
		// Hiding and then restoring the cursor repaints it with the new settings and restarts the
		// blink timer at the new speed if it was visible. If it was hidden, both calls change
		// nothing.
		boolean visible = cursorVisible;
		setCursorVisible(false);
		setCursorVisible(visible);

		lastWidth = 0;
		ScrolledComposite sc = ((ScrolledComposite) canvas.getParent());
		// computeSize(0, 0) is the minimum size. With a fixed 9x18 font on an 80x24 screen it is
		// 720x432; with a scalable font it is one pixel per cell.
		sc.setMinSize(computeSize(0, 0));
		canvas.redraw();
		sc.layout();
	}

	/**
	 * The same flag sets both anti-aliasing and previewMode, which applySettings reads later for
	 * windows without a status bar.
	 */
	public void setPreview(boolean antiAlias) {
		this.antiAlias = antiAlias;
		previewMode = antiAlias;
		canvas.redraw();
	}

	void setHotSpots(List<HotSpot>[] hotSpots) {
		this.hotSpots = hotSpots;
	}

	public int getScreenWidth() { return screenWidth; }

	public int getScreenHeight() { return screenHeight; }

	public int getTopMargin() { return topMargin; }

	public int getLeftMargin() { return leftMargin; }

	public int getFontWidth() { return fontWidth; }

	public int getFontHeight() { return fontHeight; }

	@Override
	public void keyPressed(KeyEvent e) {
			doKeyPressed(e);
	}

	/**
	 * Maps SWT key codes to AWT VK codes for sendKey. Control characters go through
	 * sendControlKey, arrows through handleArrowKey and printable characters through
	 * sendCharacter. A Ctrl press alone only sets hostKeyPending, and any other key press clears
	 * it. A Ctrl release therefore dispatches VK_CONTROL only when no other key was pressed in
	 * between.
	 */
	public void doKeyPressed(KeyEvent e) {
		int		ch;
		int		mod;
		boolean	shiftDown;
		boolean	ctrlDown;
		boolean	altDown;

		ch = e.keyCode;
		mod = e.stateMask;
		shiftDown = (mod & SWT.SHIFT) != 0;
		ctrlDown = (mod & SWT.CTRL) != 0;
		altDown = (mod & SWT.ALT) != 0;
			hostKeyPending = ch == SWT.CTRL;
			if (hostKeyPending) return;
			switch (ch) {
				// Enter on either keyboard becomes LF, so the '\n' branch of sendControlKey
				// reports it as VK_ENTER.
				case SWT.CR:
				case SWT.KEYPAD_CR:
					ch = SWT.LF;
					//$FALL-THROUGH$
				case SWT.BS:
				case SWT.TAB:
				case SWT.ESC:
				case SWT.LF:
					sendControlKey (ch, shiftDown, ctrlDown, altDown, e);
					return;
				// DEL is passed to sendKey with its SWT code unchanged.
				case SWT.DEL: break;
				case SWT.F1:  ch = java.awt.event.KeyEvent.VK_F1; break;
				case SWT.F2:  ch = java.awt.event.KeyEvent.VK_F2; break;
				case SWT.F3:  ch = java.awt.event.KeyEvent.VK_F3; break;
				case SWT.F4:  ch = java.awt.event.KeyEvent.VK_F4; break;
				case SWT.F5:  ch = java.awt.event.KeyEvent.VK_F5; break;
				case SWT.F6:  ch = java.awt.event.KeyEvent.VK_F6; break;
				case SWT.F7:  ch = java.awt.event.KeyEvent.VK_F7; break;
				case SWT.F8:  ch = java.awt.event.KeyEvent.VK_F8; break;
				case SWT.F9:  ch = java.awt.event.KeyEvent.VK_F9; break;
				case SWT.F10: ch = java.awt.event.KeyEvent.VK_F10; break;
				case SWT.F11: ch = java.awt.event.KeyEvent.VK_F11; break;
				case SWT.F12: ch = java.awt.event.KeyEvent.VK_F12; break;
				case SWT.ARROW_UP: handleArrowKey(java.awt.event.KeyEvent.VK_UP, shiftDown, ctrlDown, altDown); return;
				case SWT.ARROW_DOWN: handleArrowKey(java.awt.event.KeyEvent.VK_DOWN, shiftDown, ctrlDown, altDown); return;
				case SWT.ARROW_LEFT: handleArrowKey(java.awt.event.KeyEvent.VK_LEFT, shiftDown, ctrlDown, altDown); return;
				case SWT.ARROW_RIGHT: handleArrowKey(java.awt.event.KeyEvent.VK_RIGHT, shiftDown, ctrlDown, altDown); return;
				case SWT.HOME: ch = java.awt.event.KeyEvent.VK_HOME; break;
				case SWT.END:  ch = java.awt.event.KeyEvent.VK_END; break;
				case SWT.PAGE_DOWN: ch = java.awt.event.KeyEvent.VK_PAGE_DOWN; break;
				case SWT.PAGE_UP: ch = java.awt.event.KeyEvent.VK_PAGE_UP; break;
				case SWT.INSERT:  ch = java.awt.event.KeyEvent.VK_INSERT; break;
				case SWT.PAUSE:
				case SWT.BREAK:  ch = java.awt.event.KeyEvent.VK_PAUSE; break;
				case SWT.F13: ch = java.awt.event.KeyEvent.VK_F13; break;
				case SWT.F14: ch = java.awt.event.KeyEvent.VK_F14; break;
				case SWT.F15: ch = java.awt.event.KeyEvent.VK_F15; break;
				case SWT.F16: ch = java.awt.event.KeyEvent.VK_F16; break;
				case SWT.F17: ch = java.awt.event.KeyEvent.VK_F17; break;
				case SWT.F18: ch = java.awt.event.KeyEvent.VK_F18; break;
				case SWT.F19: ch = java.awt.event.KeyEvent.VK_F19; break;
				case SWT.F20: ch = java.awt.event.KeyEvent.VK_F20; break;
				case SWT.SCROLL_LOCK: ch = java.awt.event.KeyEvent.VK_SCROLL_LOCK; break;
				default: {
					if ((e.character == '+' || e.character == '-') && e.keyLocation == SWT.KEYPAD) { // GTK: keyCode KEYPAD_ADD/SUBTRACT
						ch = e.character == '+'? java.awt.event.KeyEvent.VK_ADD: java.awt.event.KeyEvent.VK_SUBTRACT;
						sendKey (ch, shiftDown, ctrlDown, altDown);
						return;
					}
					// Printable characters are sent when Ctrl is up (shifted ones too); Ctrl
					// combinations and dead keys are dropped here.
					if (! ctrlDown && e.character >= ' ' && e.character != SWT.DEL)
						sendCharacter(e.character);
					return;
				}
			}
			// Function, navigation and other mapped keys reach this point with ch already holding
			// the AWT code.
			sendKey (ch, shiftDown, ctrlDown, altDown);
			return;
	}

	@Override
	public void keyReleased(KeyEvent e) {
		doKeyReleased(e);
	}

	/**
	 * Ctrl released right after being pressed alone sends VK_CONTROL with Ctrl set; the last
	 * argument is true unless the key reports SWT.LEFT as its location. Releasing Shift zeroes
	 * markState, ending a keyboard or drag mark so the next shift-arrow starts a new one. Print
	 * Screen is sent on release with Ctrl set.
	 */
	public void doKeyReleased(KeyEvent e) {
		int	ch;
		int	mod;
		boolean	shiftDown;
		boolean	altDown;
		boolean	wasPending;

		// hostKeyPending is cleared on every release, so a later Ctrl release without a fresh
		// press sends nothing.
		wasPending = hostKeyPending;
		hostKeyPending = false;
		ch = e.keyCode;
		mod = e.stateMask;
		shiftDown = (mod & SWT.SHIFT) != 0;
		altDown = (mod & SWT.ALT) != 0;

		if (ch == SWT.CTRL && wasPending)
			dispatchKey(new HostKeyEvent(java.awt.event.KeyEvent.VK_CONTROL, shiftDown, true, altDown, e.keyLocation != SWT.LEFT));
		else if (ch == SWT.SHIFT)
			markState = 0;
		else if (ch == SWT.PRINT_SCREEN)
			dispatchKey(new HostKeyEvent (java.awt.event.KeyEvent.VK_PRINTSCREEN, shiftDown, true, altDown));
	}

	private void sendKey(int ch, boolean shiftDown, boolean ctrlDown, boolean altDown) {
		dispatchKey(new HostKeyEvent(ch, shiftDown, ctrlDown, altDown));
	}

	/**
	 * Keypad Enter is accepted whatever character it reports. Enter goes out as VK_ENTER, with a
	 * flag for keypad origin. BS, TAB and ESC go through sendKey with their SWT codes. Modifiers
	 * are re-read from stateMask rather than taken from the arguments.
	 */
	private void sendControlKey(int ch, boolean shiftDown, boolean ctrlDown, boolean altDown, KeyEvent e) {
		if (e.character == e.keyCode || e.keyCode == SWT.KEYPAD_CR) {                                          // only when the key produced its own character
			int	mod = e.stateMask;
			if (ch == '\n')
				dispatchKey (new HostKeyEvent (java.awt.event.KeyEvent.VK_ENTER,
								(mod & SWT.SHIFT) != 0, (mod & SWT.CTRL) != 0, (mod & SWT.ALT) != 0, e.keyLocation == SWT.KEYPAD));
			else
				sendKey(ch, (mod & SWT.SHIFT) != 0, (mod & SWT.CTRL) != 0, (mod & SWT.ALT) != 0);
		}
	}

	private void handleArrowKey(int ch, boolean shiftDown, boolean ctrlDown, boolean altDown) {
		if (! shiftDown) {
			markState = 0;			// cancel any active mark
			sendKey(ch, shiftDown, ctrlDown, altDown);
		}
		else
			extendMark(ch);			// else build marking rectangle
	}

	/**
	 * Shift-arrow marking in character units. The first press (markState 0) clears all marks and
	 * starts a 1x1 mark at the cursor. Each later press moves the free corner markX/markY one cell
	 * and rebuilds the last mark as the span between that corner and the cursor, clamped to the
	 * designer's constraints or the whole screen. Example: with the cursor at (10,5), the first
	 * shift-right starts the mark and two more move markX to 12, giving x 10 and width 3.
	 */
	private void extendMark(int ch) {
		if (! listener.isMarkAllowed())
			return;
		if (markState == 0) {
			commitMarks(true);			// clear existing marks
			Rectangle r = new Rectangle((markX = cursorX), (markY = cursorY), 1, 1);
			marks.add(r);
			markState = 2;
			repaintCharRect(r);
			// update paints the new mark at once, before onMarkChange is called.
			update();
			listener.onMarkChange();
		}
		else if (markState == 2) {
			if (marks.isEmpty())
				return;			// none active?
			switch (ch) {
				case java.awt.event.KeyEvent.VK_LEFT:
					--markX;
					break;
				case java.awt.event.KeyEvent.VK_RIGHT:
					++markX;
					break;
				case java.awt.event.KeyEvent.VK_UP:
					--markY;
					break;
				case java.awt.event.KeyEvent.VK_DOWN:
					++markY;
					break;
				default:
					return;
			}
			Rectangle bounds = designer != null? designer.getMarkingConstraints(): null;
			if (bounds == null)
				bounds = new Rectangle(0, 0, screenWidth, screenHeight);
			if (markX < bounds.x)
				markX = bounds.x;
			if (markX >= bounds.x + bounds.width)
				markX = bounds.x + bounds.width - 1;
			if (markY < bounds.y)
				markY = bounds.y;
			if (markY >= bounds.y + bounds.height)
				markY = bounds.y + bounds.height - 1;

			// Corners are clamped again after ordering, so a cursor outside the constraints is
			// pulled onto their edge as well.
			int x1 = Math.max (Math.min (Math.min (markX, cursorX), bounds.x + bounds.width - 1), bounds.x);
			int y1 = Math.max (Math.min (Math.min (markY, cursorY), bounds.y + bounds.height - 1), bounds.y);
			int x2 = Math.max (Math.min (Math.max (markX, cursorX), bounds.x + bounds.width - 1), bounds.x);
			int y2 = Math.max (Math.min (Math.max (markY, cursorY), bounds.y + bounds.height - 1), bounds.y);
			setMarkBounds (marks.get (marks.size () - 1), x1, y1, x2 - x1 + 1, y2 - y1 + 1);
		}
	}

	/**
	 * Pixel point at the bottom-left of the cursor's text line; the bottom uses lineHeight, not
	 * fontHeight.
	 */
	public Point getCursorPoint() {
		return new Point(cursorX * fontWidth + leftMargin, cursorY * fontHeight + topMargin + lineHeight);
	}
	
	public void setCapture(boolean b) {
		canvas.setCapture(b);
	}

	// Marking ..................................................................

	/** Called to start mark. See {@link org.eclipse.swt.events.MouseListener#mouseDown(org.eclipse.swt.events.MouseEvent)}. */
	@Override
	public void mouseDown(MouseEvent e) {
		// fontWidth is 0 until the first paint computes metrics; returning here avoids dividing by
		// it below.
		if (fontWidth == 0)
			return;
		doMouseDown(e);
	}

	/**
	 * Starts a drag mark (markState 1) by adding a zero-size rectangle at the pressed cell and
	 * saving the press point in pixels. A press is ignored if it comes within 50 ms of a focus
	 * stamp, uses any button but the first, arrives while marking is not allowed, or falls during
	 * a drag. In those cases the hot spot pointer is not updated either. With shift held,
	 * commitMarks(false) keeps earlier marks, so a new rectangle is added to them.
	 */
	public void doMouseDown(MouseEvent e) {
		Rectangle		bounds;
		int				left;
		int				top;
		int				width;
		int				height;
		int				x;
		int				y;
		mouseMoved = false;
		shiftDown = (e.stateMask & SWT.SHIFT) != 0;
		// The stamp is consumed, so only the first press after a focus gain is checked; with a
		// stamp of 0 the difference is huge and the press proceeds.
		long lastFocusTime = this.lastFocusTime;
		this.lastFocusTime = 0;
		if (System.nanoTime() - lastFocusTime < 50000000L)			// less than 50ms?
			return;
		if (e.button != 1 || ! listener.isMarkAllowed() || markState == 1)
			return;
		clickMayClear = marks.isEmpty() || shiftDown;
		setCapture(true);
		commitMarks(false);								// clear previous marks unless shift is down
		bounds = designer != null? designer.getMarkingConstraints(): null;
		if (bounds == null) {
			left = 0;
			top = 0;
			width = screenWidth;
			height = screenHeight;
		}
		else
		{
			left = bounds.x;
			top = bounds.y;
			width = bounds.width;
			height = bounds.height;
		}
		// Integer division truncates toward zero, so a point less than one cell left of the margin
		// still maps to column 0. Example: leftMargin 5, fontWidth 9, x 50 gives cell 5.
		x = (e.x - leftMargin) / fontWidth;
		y = (e.y - topMargin) / fontHeight;
		if (x >= left && y >= top && x < left + width && y < top + height) {
			markX = e.x;
			markY = e.y;
			markState = 1;
			marks.add(new Rectangle(x, y, 0, 0));
			listener.onMarkChange();
		}
		handleHotSpot(e.x, e.y, 0);
	}

	/** Called to start mark by word. See {@link org.eclipse.swt.events.MouseListener#mouseDoubleClick(org.eclipse.swt.events.MouseEvent)}. */
	@Override
	public void mouseDoubleClick(MouseEvent e) {
		setCapture(false);
		if (fontWidth == 0)
			return;
		doMouseDoubleClick(e);
	}

	/**
	 * Acts only with a designer. commitMarks(false) first clears marks unless shift is held. A
	 * last mark with zero width or height, left by the first click of the pair, is then dropped.
	 * Finally the double-clicked cell goes to designer.onDoubleClick if it lies inside the marking
	 * constraints or the screen.
	 */
	public void doMouseDoubleClick(MouseEvent e) {
		Rectangle		bounds;
		int				left;
		int				top;
		int				width;
		int				height;
		int				x;
		int				y;
								
		commitMarks(false);
		if (designer != null) {
			int count = marks.size();
			if (count > 0) {
				Rectangle r = marks.get(count - 1);
				if (r.width == 0 || r.height == 0) {
					marks.remove(count - 1);
					markState = 0;
				}
			}
			bounds = designer != null? designer.getMarkingConstraints(): null;
			if (bounds == null) {
				left = 0;
				top = 0;
				width = screenWidth;
				height = screenHeight;
			}
			else
			{
				left = bounds.x;
				top = bounds.y;
				width = bounds.width;
				height = bounds.height;
			}
			x = (e.x - leftMargin) / fontWidth;
			y = (e.y - topMargin) / fontHeight;
			if (x >= left && y >= top && x < left + width && y < top + height)
				designer.onDoubleClick(x, y);
		}
	}

	/** Called to commit marks. See {@link org.eclipse.swt.events.MouseListener#mouseUp(org.eclipse.swt.events.MouseEvent)}. */
	@Override
	public void mouseUp(MouseEvent e) {
		if (e.button != 1 || fontWidth == 0)
			return;
		doMouseUp(e);
		setCapture(false);
	}

	/** Called to commit marks. See {@link org.eclipse.swt.events.MouseListener#mouseUp(org.eclipse.swt.events.MouseEvent)}. */
	public void doMouseUp(MouseEvent e) {
		// Finishes a drag. A press that never grew a mark (0x0) counts as a click: the placeholder
		// is removed and, unless a hot spot was activated, the cursor moves to that cell when
		// clickMayClear is set and the listener's setCursor agrees. Otherwise the mark end is
		// taken from the release point. Keyboard marks (markState 2) are left untouched.
		int		last = marks.size();
		Rectangle r;

		if (--last < 0)
			return;					// no marks active?
		r = marks.get(last);
		if (markState == 1) {				// mark being dragged?
			if (r.width == 0 && r.height == 0) {
				marks.remove(last);
				if (! handleHotSpot (e.x, e.y, 2)) {
					if (clickMayClear && listener.setCursor (r.x, r.y))
						setCursorPosition (r.x, r.y);
				}
			}
			else
				updateMarkEnd (e.x, e.y);
			markState = 0;
		}
	}

	/** Called to extend mark. See {@link org.eclipse.swt.events.MouseMoveListener#mouseMove(org.eclipse.swt.events.MouseEvent)}. */
	@Override
	public void mouseMove(MouseEvent e) {
		if (fontWidth == 0)
			return;
		mouseMoved = true;
		// Only a move with button 1 held during a drag extends the mark; the hot spot check runs
		// on every move to keep the pointer shape current.
		if ((e.stateMask & SWT.BUTTON1) != 0 && markState == 1 && ! marks.isEmpty())
			updateMarkEnd (e.x, e.y);
		handleHotSpot(e.x, e.y, 1);
	}

	/**
	 * Updates the mouse cursor over hot spots and activates a spot on release.
	 * @param mode 0=pressed, 1=moved, 2=release
	 * @return whether the mouse is over a hot spot
	 */
	private boolean handleHotSpot(int pixelX, int pixelY, int mode) {
		// Converts the pixel to a cell and searches that row's hot spots. Pressing or moving over
		// a spot only shows the hand pointer. A release activates the spot only if the mouse has
		// not moved since the press, showing a wait pointer for 200 ms. Outside any spot, or after
		// a moved release, the pointer is reset and false is returned.
		if (designer != null && ! designer.isHotSpotEnabled())
			return false;
		int charX = (pixelX - leftMargin) / fontWidth;
		int charY = (pixelY - topMargin) / fontHeight;
		// hotSpots is indexed by row, so the row range check also guards the array access.
		if (hotSpots != null && charX >= 0 && charY >= 0 && charX < screenWidth && charY < screenHeight) {
			for (HotSpot spot: hotSpots[charY])
				if (spot.isInside(charX)) {
					canvas.setCursor(canvas.getDisplay().getSystemCursor(SWT.CURSOR_HAND));
					if (mode != 2)			// only a release activates the spot
						return true;
					if (! mouseMoved) {
						canvas.setCursor(canvas.getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
						canvas.getDisplay().timerExec(200, () -> canvas.setCursor(null));
						spot.activate(this);
						return true;
					}
					break;
				}
		}
		canvas.setCursor(null);
		return false;
	}

	/**
	 * Works from pixels: orders the press point and the current point, converts both to cells,
	 * clamps them to the bounds and stores the last mark as x, y, width, height. Example: press at
	 * pixel 20, drag to 60, leftMargin 2, fontWidth 9 gives cells 2 and 6, so x 2 and width 5.
	 */
	private void updateMarkEnd(int pixelX, int pixelY) {
		Rectangle bounds = designer != null? designer.getMarkingConstraints(): null;
		if (bounds == null)
			bounds = new Rectangle(0, 0, screenWidth, screenHeight);

		int x1 = Math.min(markX, pixelX);
		int y1 = Math.min(markY, pixelY);
		int x2 = Math.max(markX, pixelX);
		int y2 = Math.max(markY, pixelY);
		x1 = Math.max(Math.min((x1 - leftMargin) / fontWidth, bounds.x + bounds.width - 1), bounds.x);
		y1 = Math.max(Math.min((y1 - topMargin) / fontHeight, bounds.y + bounds.height - 1), bounds.y);
		x2 = Math.max(Math.min((x2 - leftMargin) / fontWidth, bounds.x + bounds.width - 1), bounds.x) - x1 + 1;	// width and height
		y2 = Math.max(Math.min((y2 - topMargin) / fontHeight, bounds.y + bounds.height - 1), bounds.y) - y1 + 1;
		setMarkBounds(marks.get(marks.size() - 1), x1, y1, x2, y2);
	}

	/**
	 * Repaints the union of the old and new rectangles, so cells that leave the mark are redrawn
	 * as well as cells that join it. An unchanged rectangle causes no repaint and no notification.
	 */
	private void setMarkBounds(Rectangle r, int x, int y, int w, int h) {
		if (r.x == x && r.y == y && r.width == w && r.height == h)
			return;

		Rectangle old = new Rectangle(x, y, w, h);
		old.add(r);
		r.x = x;
		r.y = y;
		r.width = w;
		r.height = h;
		repaintCharRect(old);
		update();
		listener.onMarkChange();
	}

	public void addMark(int x, int y, int w, int h) {
		addMark(new Rectangle(x, y, w, h));
	}

	/**
	 * The rectangle object itself is kept in the list, so later changes made by the caller change
	 * the mark.
	 */
	public void addMark(Rectangle r) {
		marks.add(r);
		repaintCharRect(r);
		update();
		listener.onMarkChange();
	}

	/**
	 * Removes only the first rectangle equal in all four fields. Returning right after the removal
	 * means the for-each iterator is never advanced over the changed list.
	 */
	public boolean removeMark(int x, int y, int w, int h) {
		for (Rectangle r: marks)
			if (r.x == x && r.y == y && r.width == w && r.height == h) {
			marks.remove(r);
			repaintCharRect(r);
			update();
			listener.onMarkChange();
			return true;
		}
		return false;
	}

	/**
	 * Clears all marks when forced or when shift is not held. The first rectangle is grown to the
	 * union of all of them so their whole area can be repainted in one call.
	 */
	void commitMarks(boolean forced) {
		if ((forced || ! shiftDown) && ! marks.isEmpty()) {
			Rectangle r = marks.get(0);
			for (int i = marks.size(); --i > 0;)	// merge the rectangles
				r.add(marks.get(i));
			markState = 0;
			marks.clear();
			repaintCharRect(r);
			update();
			listener.onMarkChange();
		}
	}

	/**
	 * Replaces all marks with one covering the designer's marking constraints or, without them,
	 * the whole screen. A full repaint is used because the old marks are already gone from the
	 * list.
	 */
	void markAll() {
		marks.clear();
		Rectangle r = designer != null? designer.getMarkingConstraints(): null;
		if (r == null)
			r = new Rectangle(0, 0, screenWidth, screenHeight);
		marks.add(r);
		markState = 0;
		repaint();
		update();
		listener.onMarkChange();
	}

	@Override
	public void widgetDisposed(DisposeEvent event) {
		if (buffer != null)
			buffer.dispose();
	}

	// ..........................................................................

	@Override
	public void paintControl(PaintEvent e) {
		// Paints only the clip region: the buffer is prepared for those bounds, drawn with AWT and
		// copied to the SWT GC. Errors while painting are printed, and the buffer is still
		// transferred so the paint completes.
		GC gc = e.gc;
		Rectangle bounds = gc.getClipping();
		buffer.initialize(bounds);
		Graphics2D g2d = buffer.getGraphics();
		try {
			updateMetrics(g2d);
			paintScreen(g2d, bounds);
		}
		catch (Throwable err) {
			err.printStackTrace();
		}
		buffer.transfer(gc, bounds);
		g2d.dispose();
	}

	public void onNewSize(int width, int height) {}

	// Compute minimum size for current font and terminal size.
	public Point computeSize(int wHint, int hHint) {
		return scalableFont? new Point(Math.max(wHint, screenWidth), Math.max(hHint, screenHeight)): new Point(Math.max(wHint, screenWidth * charWidth), Math.max(hHint, screenHeight * lineHeight));
	}

	/**
	 * Recomputes cell sizes only when the canvas size changes; a zero-sized canvas leaves the
	 * previous values in place.
	 */
	private void updateMetrics(Graphics2D g2d) {
		Point size = canvas.getSize();
		int width = size.x;
		int height = size.y;

		if (width == 0 || height == 0) return;
		if (lastWidth != width || lastHeight != height) {
			lastWidth = width;
			lastHeight = height;
			if (scalableFont) {
				if (fontAspect) {
					// The base "W" bounds are measured once per default font, at 14 points, and
					// reused for every resize; applySettings clears them when it sets the font.
					if (baseCharWidth == 0) {
						Rectangle2D bounds = defaultFont.getStringBounds("W", g2d.getFontRenderContext());
						baseCharWidth = bounds.getWidth();
						baseCharHeight = bounds.getHeight();
					}
					// Picks the zoom from whichever dimension is tighter. Example: base "W" 8x16
					// on an 80x24 screen gives 640x384. On an 800x400 canvas, 400*640 < 384*800,
					// so zoom is 400/384, about 1.04, giving charWidth 8 and lineHeight 16.
					double zoomx = width;
					double fullWidth = baseCharWidth * screenWidth;
					double fullHeight = baseCharHeight * screenHeight;
					if (height * fullWidth < fullHeight * zoomx) {
						zoomx = height;
						fullWidth = fullHeight;
					}
					double zoom = zoomx / fullWidth;
					charWidth = Math.max(1, (int) Math.floor(baseCharWidth * zoom));
					lineHeight = Math.max(1, (int) Math.floor(baseCharHeight * zoom));
				}
				else {
					charWidth = Math.max(1, width / screenWidth);
					lineHeight = Math.max(1, height / screenHeight);
				}
				// deriveFont fits the base font to the cell, and the ascent for the text baseline
				// comes from that derived font.
				font = TermUtil.deriveFont(g2d, defaultFont, charWidth, lineHeight);
				ascent = g2d.getFontMetrics(font).getAscent();
			}
			// Cells widen to fill the canvas even when the font is smaller: width 800, 80 columns
			// and charWidth 8 give fontWidth 10.
			fontWidth = Math.max(charWidth, width / screenWidth);
			fontHeight = Math.max(lineHeight, height / screenHeight);
		}
	}

	public void repaint() {
		if (! canvas.isDisposed())
			canvas.redraw();
	}

	public void update() {
		if (! canvas.isDisposed())
			canvas.update();
	}

	/**
	 * Mouse pointer position mapped from display coordinates to canvas coordinates.
	 */
	public Point getCursorLocation() {
		Display display = canvas.getDisplay();
		Point location = display.getCursorLocation();
		return display.map(null, canvas, location);
	}

	public void repaintPixelRect(Rectangle r) {
		canvas.redraw(r.x, r.y, r.width, r.height, false);
	}

	public void repaintPixelRect(int x, int y, int width, int height) {
		canvas.redraw(x, y, width, height, false);
	}

	public void repaintCharRect(Rectangle charBounds) {
		repaintCharRect(charBounds.x, charBounds.y, charBounds.width, charBounds.height);
	}

	/**
	 * Converts cells to pixels with the current margins and cell size. Before the first metric
	 * computation the cell size is 0, so the area is empty.
	 */
	public void repaintCharRect(int x, int y, int width, int height) {
		repaintPixelRect(leftMargin + x * fontWidth, topMargin + y * fontHeight, width * fontWidth, height * fontHeight);
	}

	/**
	 * Paints in layers: cells and text, then the XOR rule-cursor lines, then the designer overlay,
	 * then the marks. Each mark is filled with rectangleColors[1] and outlined with
	 * rectangleColors[0], both with alpha. While disconnected, the rule cursor and the marks are
	 * skipped.
	 */
	private void paintScreen(Graphics2D g, Rectangle bounds) {
		TermUtil.setTextAntiAlias(g, antiAlias);
		if (fontWidth == 0) return;	// metrics not yet known
		g.setFont(font);
		paintCells(g, bounds);
		if (cursorVisible && ! listener.isDisconnected() && ruleCursor > 0) {
			g.setXORMode(Color.white);
			g.setColor(Color.black);
			int lineXCursor = cursorX * fontWidth + leftMargin;
			// The horizontal rule sits one pixel below the baseline, but never lower than the last
			// pixel row of the text line.
			int lineYCursor = cursorY * fontHeight + topMargin + Math.min(ascent + 1, lineHeight - 1);
			if ((ruleCursor & 1) != 0) {
				drawRuleCursor(g, lineXCursor, topMargin, lineXCursor, screenHeight * fontHeight + topMargin - 1, 0, 1);
			}
			if ((ruleCursor & 2) != 0) {
				drawRuleCursor(g, leftMargin, lineYCursor, screenWidth * fontWidth + leftMargin - 1, lineYCursor, 1, 0);
			}
			g.setPaintMode();
		}
		if (designer != null)
			designer.paint(g, leftMargin, topMargin, fontWidth, fontHeight, charWidth, lineHeight, screenWidth, screenHeight, bounds);
		if (marks.isEmpty() || listener.isDisconnected())
			return;		// no rectangle?

		int[] rectangleColors = PluginPreference.getInstance().rectangleColors;

		for (Rectangle r: marks) {
			// Min and max allow negative widths, and the height stops at lineHeight inside the
			// bottom row. Example: mark (2,1,3,2) with fontWidth 10, fontHeight 20, lineHeight 18
			// and zero margins gives x 20, y 20, width 30, height 38.
			int x = Math.min(r.x, r.x + r.width) * fontWidth + leftMargin;
			int y = Math.min(r.y, r.y + r.height) * fontHeight + topMargin;
			int width = Math.max(r.x, r.x + r.width) * fontWidth + leftMargin - x;
			int height = Math.max(r.y, r.y + r.height) * fontHeight + topMargin - y - fontHeight + lineHeight;
			g.setColor(new Color(rectangleColors[1], true));
			g.fillRect(x + 1, y + 1, width - 2, height - 2);
			g.setColor(new Color(rectangleColors[0], true));
			g.drawRect(x, y, width - 1, height - 1);
		}
	}

	// Draws the rule cursor line in the configured style; xmod/ymod give the direction.
	private void drawRuleCursor(Graphics2D g2d, int x1, int y1, int x2, int y2, int xmod, int ymod) {
		// Works along whichever axis has xmod or ymod set to 1. Style 1 repeats every 6 pixels.
		// Styles 2 to 4 repeat every 24 pixels, with dashes starting at offsets 0; 0 and 9; and 0,
		// 6 and 12. A style outside 0 to 4 draws nothing.
		int xdiff;
		int ydiff;

		switch (ruleCursorStyle) {
			case 0:													// solid line
				g2d.drawLine(x1, y1, x2, y2);
				break;
			case 1:													// 3 pixels on, 3 pixels off, 3 pixels on,...
				xdiff = xmod * 3;
				ydiff = ymod * 3;
				while (x1 < x2|| y1 < y2) {
					g2d.drawLine(x1, y1, Math.min(x1 + xdiff - xmod, x2), Math.min(y1 + ydiff - ymod, y2));
					x1 += xdiff << 1;
					y1 += ydiff << 1;
				}
				break;
			case 2:													// single dashes
				xdiff = xmod * 5;
				ydiff = ymod * 5;
				int xplus = xdiff * 5 - xmod;
				int yplus = ydiff * 5 - ymod;
				while (x1 < x2|| y1 < y2) {
					g2d.drawLine(x1, y1, Math.min(x1 + xdiff, x2), Math.min(y1 + ydiff, y2));
					x1 += xplus;
					y1 += yplus;
				}
				break;
			case 3:													// pairs of dashes
				xdiff = xmod * 5;
				int xdiff2 = (xmod << 2) + xdiff;
				xplus = xdiff * 5 - xmod;
				ydiff = ymod * 5;
				int ydiff2 = (ymod << 2) + ydiff;
				yplus = ydiff * 5 - ymod;
				while (x1 < x2|| y1 < y2) {
					g2d.drawLine(x1, y1, Math.min(x1 + xdiff, x2), Math.min(y1 + ydiff, y2));
					int x1r = x1 + xdiff2;
					int y1r = y1 + ydiff2;
					if (x1r <= x2 && y1r <= y2)
						g2d.drawLine(x1r, y1r, Math.min(x1r + xdiff, x2), Math.min(y1r + ydiff, y2));
					x1 += xplus;
					y1 += yplus;
				}
				break;
			case 4:													// groups of three short dashes
				xdiff = xmod * 5;
				xdiff2 = xmod * 6;
				xplus = xdiff * 5 - xmod;
				ydiff = ymod * 5;
				ydiff2 = ymod * 6;
				yplus = ydiff * 5 - ymod;
				while (x1 < x2|| y1 < y2) {
					g2d.drawLine(x1, y1, Math.min(x1 + xmod * 2, x2), Math.min(y1 + ymod * 2, y2));
					int x1r = x1 + xdiff2;
					int y1r = y1 + ydiff2;
					if (x1r <= x2 && y1r <= y2) {
						g2d.drawLine(x1r, y1r, Math.min(x1r + xmod * 2, x2), Math.min(y1r + ymod * 2, y2));
						x1r += xdiff2;
						y1r += ydiff2;
						if (x1r <= x2 && y1r <= y2)
							g2d.drawLine(x1r, y1r, Math.min(x1r + xmod * 2, x2), Math.min(y1r + ymod * 2, y2));
					}
					x1 += xplus;
					y1 += yplus;
				}
		}
	}

	/**
	 * Makes two passes over each row in the clip. The first fills every background (plus hot spot
	 * backgrounds). The second draws text, underline, hot spot decorations and the blinking
	 * cursor, so a later cell's background never covers a glyph reaching past its own cell. Only
	 * cells overlapping the clip bounds are visited.
	 */
	private void paintCells(Graphics2D g, Rectangle bounds) {
		Point	size = canvas.getSize();
		int		width = size.x;
		int		height = size.y;
		int		x1;
		int		y1;
		int		x2;
		int		y2;

		int		widthScreen = screenWidth;
		int		heightScreen = screenHeight;
		g.setColor(colors[0]);																	// background color
		g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
		int		fullWidth = screenWidth * fontWidth;
		int		fullHeight = screenHeight * fontHeight;
		// Example: a canvas 820 pixels wide with 80 columns of 10 pixels gives leftMargin 10.
		leftMargin = Math.max(0, (width - fullWidth) / 2);	// center the screen
		topMargin = Math.max(0, (height - fullHeight) / 2);
		// A clip starting left of or above the grid gives a negative quotient, which is clamped to
		// 0.
		x1 = Math.max(0, (bounds.x - leftMargin) / fontWidth);
		y1 = Math.max(0, (bounds.y - topMargin) / fontHeight);
		int		y2diff = lineHeight - 1;
		char[]	ca = new char[1];			// cache
		boolean	blinkOn = cursorBlinkOn && ! listener.isDisconnected();
		
		if (x1 < widthScreen && y1 < heightScreen) {
			x2 = Math.min((bounds.x + bounds.width - 1 - leftMargin) / fontWidth, widthScreen - 1);
			y2 = Math.min((bounds.y + bounds.height - 1 - topMargin) / fontHeight, heightScreen - 1);
			int		index;
			int		x3;
			int		y3 = y1 * fontHeight + topMargin;
			for (int y = y1; y <= y2; ++y) {
				index = x1 + y * widthScreen;
				int x3a = x1 * fontWidth + leftMargin;
				x3 = x3a;
				List<HotSpot> spots = hotSpots == null? null: hotSpots[y];
				HotSpot spot = null;
				for (int x = x1; x <= x2; ++x) {
					// A spot found for one cell is kept while it still covers the next, so the
					// row's list is searched again only after leaving a spot.
					if (spot != null) if (! spot.isInside(x))
						spot = null;
					if (spot == null && spots != null)
						for (HotSpot s: spots)
							if (s.isInside(x)) {
								spot = s;
								break;
							}
					
					int c = this.attributes[index];
					int back = (c >> 4) & 0xf;
					g.setColor(colors[back]);
					fillCell(g, x, y, x3, y3, fontWidth, fontHeight);
					if (spot != null)
						spot.fillCharBackground(g, x, y, x3, y3, fontWidth, lineHeight);
					x3 += fontWidth;
					++index;
				}
				index = x1 + y * widthScreen;
				x3 = x3a;
				spot = null;
				for (int x = x1; x <= x2; ++x) {
					if (spot != null) if (! spot.isInside(x))
						spot = null;
					if (spot == null && spots != null)
						for (HotSpot s: spots)
							if (s.isInside(x)) {
								spot = s;
								break;
							}

					int		c = attributes[index];
					// Hidden text (foreground equal to background) is given foreground colour 4
					// when showHiddenText is on; on a background of 4 it stays hidden.
					if (showHiddenText && (c & 0xf) == ((c >> 4) & 0xf))
							c = (c & 0xf0) | 4;																// red on the same background
					// Cells whose foreground equals their background draw neither text nor
					// underline.
					if ((c & 0xf) != ((c >> 4) & 0xf)) {		// is any text?
						g.setColor(colors[c & 0xf]);
						if (spot != null)
							spot.setTextColor(g, x, y, x3, y3, fontWidth, fontHeight);
						ca[0] = chars[index];
						drawChar(g, ca, x3, y3 + ascent, index, x, y, y3);
						if ((c & HostScreen.UNDERLINE) != 0) {
							g.drawLine(x3, y3 + y2diff, x3 + fontWidth - 1, y3 + y2diff);
						}
					}
					if (spot != null)
						spot.postPaint(g, x, y, x3, y3, fontWidth, fontHeight);
					paintCellOverlay(g, x, y, x3, y3, fontWidth, fontHeight);
					// The cursor is an XOR block at the bottom of the line, cursorHeight or
					// cursorHeightInsert percent of lineHeight and at least 1 pixel tall. Example:
					// lineHeight 18 at 40 percent gives 7 pixels.
					if (blinkOn && x == cursorX && y == cursorY) {
						int ch = isInsertMode()? cursorHeightInsert: cursorHeight;
						int h = Math.max(1, lineHeight * ch / 100);
						g.setXORMode(Color.white);
						g.setColor(Color.black);
						g.fillRect(x3, y3 + lineHeight - h, fontWidth, h);
						g.setPaintMode();
					}
					x3 += fontWidth;
					++index;
				}
				y3 += fontHeight;
			}
		}
		// The frame is drawn one pixel outside the grid in palette colour 1.
		if (outline) {
			g.setColor(colors[1]);
			g.drawRect(leftMargin - 1, topMargin - 1, fullWidth + 1, fullHeight + 1);
		}
	}

	private static void fillCell(Graphics2D g2d, int x, int y, int x1, int y1, int fontWidth, int fontHeight) {
		g2d.fillRect(x1, y1, fontWidth, fontHeight);
	}

	private void paintCellOverlay(Graphics2D g2d, int x, int y, int x1, int y1, int fontWidth, int fontHeight) {}

	// Draw box characters.
	private boolean drawBoxChar(Graphics2D g2d, char chx, int index, int x, int y, int x3, int y3) {
		// Draws box characters as lines through the cell centre instead of font glyphs. The first
		// switch turns U+2572 into a vertical line, corner or tee, judged by U+2571 to its left or
		// right and U+2572 above and below, and turns U+2571 into a horizontal line. The second
		// switch draws the result. Characters with no case return false so that drawChar draws the
		// glyph.
		int		xMid = x3 + fontWidth / 2;
		int		yMid = y3 + lineHeight / 2;
		int		xPlus = x3 + fontWidth;
		int		yPlus = y3 + fontHeight;
		switch (chx) {
			case '\u2572':
				// Each neighbour read is preceded by an x or y boundary test, so index ±1 and
				// ±screenWidth stay inside the array.
				if (x < screenWidth - 1 && chars[index + 1] == '\u2571') {
					if (y > 0 && chars[index - screenWidth] == '\u2572' &&	 y < screenHeight - 1 && chars[index + screenWidth] == '\u2572') {
						chx = '\u251c';
						break;
					}
					else if (y > 0 && chars[index - screenWidth] == '\u2572') {
						chx = '\u2514';
						break;
					}
					else if (y < screenHeight - 1 && chars[index + screenWidth] == '\u2572') {
						chx = '\u250c';
						break;
					}
				}
				if (x > 0 && chars[index - 1] == '\u2571') {
					if (y > 0 && chars[index - screenWidth] == '\u2572' && y < screenHeight - 1 && chars[index + screenWidth] == '\u2572') {
						chx = '\u2524';
					}
					else if (y > 0 && chars[index - screenWidth] == '\u2572')
						chx = '\u2518';
					else if (y < screenHeight - 1 && chars[index + screenWidth] == '\u2572')
						chx = '\u2510';
					else
						chx = '\u2502';
				}
				else
					chx = '\u2502';
				break;
			case '\u2571':
				chx = '\u2500';
				break;
			}

		// Vertical strokes run the full fontHeight down to yPlus so they join the cell below,
		// while the horizontal middle uses lineHeight.
		switch (chx) {
			case '\u2502':
				g2d.drawLine(xMid, y3, xMid, yPlus);
				return true;
			case '\u2514':
				g2d.drawLine(xMid, y3, xMid, yMid);
				g2d.drawLine(xMid, yMid, xPlus, yMid);
				return true;
			case '\u251c':
				g2d.drawLine(xMid, y3, xMid, yPlus);
				g2d.drawLine(xMid, yMid, xPlus, yMid);
				return true;
			case '\u2518':
				g2d.drawLine(xMid, y3, xMid, yMid);
				g2d.drawLine(x3, yMid, xMid, yMid);
				return true;
			case '\u2500':
				g2d.drawLine(x3, yMid, xPlus, yMid);
				return true;
			case '\u250c':
				g2d.drawLine(xMid, yMid, xPlus, yMid);
				g2d.drawLine(xMid, yMid, xMid, yPlus);
				return true;
			case '\u2510':
				g2d.drawLine(x3, yMid, xMid, yMid);
				g2d.drawLine(xMid, yMid, xMid, yPlus);
				return true;
			case '\u2524':
				g2d.drawLine(xMid, y3, xMid, yPlus);
				g2d.drawLine(x3, yMid, xMid, yMid);
				return true;
			case '\u252c':
				g2d.drawLine(x3, yMid, xPlus, yMid);
				g2d.drawLine(xMid, yMid, xMid, yPlus);
				return true;
			case '\u2534':
				g2d.drawLine(xMid, y3, xMid, yMid);
				g2d.drawLine(x3, yMid, xPlus, yMid);
				return true;
			case '\u253c':
				g2d.drawLine(x3, yMid, xPlus, yMid);
				g2d.drawLine(xMid, y3, xMid, yPlus);
				return true;
			default:
				return false;
		}
	}

	/**
	 * Also stamps lastFocusTime, so a mouse press within the next 50 ms is ignored whatever the
	 * flag.
	 */
	public void setFocusProcessing(boolean flag) {
		focusProcessing = flag;
		lastFocusTime = System.nanoTime();
	}

	/** Called to show cursor. See {@link org.eclipse.swt.events.FocusListener#focusGained(FocusEvent)}. */
	@Override
	public void focusGained(FocusEvent e) {
		// The stamp lets doMouseDown ignore the click that gave the canvas focus.
		if (focusProcessing)
			lastFocusTime = System.nanoTime();
		setCursorVisible(true);
		if (statusBar != null) statusBar.updateKeyState(0);
	}

	/** Called to hide cursor. See {@link org.eclipse.swt.events.FocusListener#focusLost(FocusEvent)}. */
	@Override
	public void focusLost(FocusEvent e) {
		setCursorVisible(false);
	}

	/**
	 * While moving or sizing, the cursor is hidden and setCursorVisible refuses to show it.
	 * Afterwards it reappears only if the canvas has focus.
	 */
	public void setMoveSize(boolean b) {
		moveSizing = b;
		if (b)
			setCursorVisible(false);
		else if (canvas.isFocusControl())
			setCursorVisible(true);
	}
	
	// Cursor blink timer.
	@Override
	public void run() {
		// Timer callback that toggles the blink phase. With blinkSpeed 0 the phase stays on; it is
		// forced off when the designer reports no cursor or while disconnected. The callback
		// reschedules itself only while the cursor stays visible, so hiding the cursor ends the
		// chain at the next tick.
		if (canvas.isDisposed() || ! cursorVisible || moveSizing)
			return;
		boolean oldVis = cursorBlinkOn;
		cursorBlinkOn = ! cursorBlinkOn || blinkSpeed == 0;
		if (cursorBlinkOn && (designer != null && ! designer.isCursorPresent() || listener.isDisconnected()))
			cursorBlinkOn = false;
		if (oldVis != cursorBlinkOn)
			repaintCursor();
		if (cursorVisible && blinkSpeed > 0)
			canvas.getDisplay().timerExec(blinkSpeed, this);
	}

	// Returns whether the cursor visibility changed.
	public boolean setCursorVisible(boolean flag) {
		// A request to show is turned into hide during move-sizing, when the designer reports no
		// cursor, or while disconnected. Showing starts with the blink phase on and schedules the
		// timer when blinkSpeed is positive.
		if (moveSizing)
			flag = false;
		if (flag && (designer != null && ! designer.isCursorPresent() || listener.isDisconnected()))
			flag = false;
		if (cursorVisible != flag) {
			cursorVisible = flag;
			cursorBlinkOn = flag;
			if (flag && blinkSpeed > 0)
				canvas.getDisplay().timerExec(blinkSpeed, this);
			repaintCursor();
			return true;
		}
		return false;
	}

	/**
	 * With rule cursors the whole column and/or row strip is redrawn, because the rules span the
	 * grid; otherwise only the cursor cell. canvas.update paints it at once.
	 */
	private void repaintCursor() {
		int x = cursorX * fontWidth + leftMargin;
		int y = cursorY * fontHeight + topMargin;
		if (ruleCursor > 0) {
			if ((ruleCursor & 1) != 0)
				repaintPixelRect(x, 0, fontWidth, canvas.getSize().y);
			if ((ruleCursor & 2) != 0)
				repaintPixelRect(0, y, canvas.getSize().x, fontHeight);
		}
		else
			repaintPixelRect(x, y, fontWidth, fontHeight);
		canvas.update();
	}

	// Sets visible cursor position for presentation only.
	void setCursorPosition(int newX, int newY) {
		// Ignores an unchanged position and coordinates past the right or bottom edge. Hides the
		// cursor at the old cell, moves it, then shows it again if it was visible. The extra
		// repaintCursor covers cases where setCursorVisible did no repaint, such as a cursor that
		// was already hidden.
		if (cursorX == newX && cursorY == newY || newX >= screenWidth || newY >= screenHeight)
			return;
		boolean	wasVisible = cursorVisible;
		boolean	modified = false;
		if (! setCursorVisible(false)) modified = true;
		cursorX = newX;
		cursorY = newY;
		if (wasVisible) {
			if (! setCursorVisible(true)) modified = true;
		}
		else modified = true;
		if (modified) repaintCursor();
		if (statusBar != null) statusBar.updateCursorPosition(cursorX, cursorY);
	}

	/**
	 * Repaints the cells from offset1 to offset2, both indices into chars. Within one row only
	 * that span is redrawn, widened 2 pixels to the left; across rows the full width of every
	 * touched row is redrawn. Example: 80 columns, offsets 85 to 90 give row 1, starting at cell
	 * 5, 6 cells wide.
	 */
	public void repaintText(int offset1, int offset2) {
		try {
			int xa = screenWidth;
			int y1 = offset1 / xa;
			int y2 = offset2 / xa;
			if (y2 >= screenHeight) y2 = screenHeight - 1;
			if (y1 == y2)
				repaintPixelRect((offset1 % xa) * fontWidth + leftMargin - 2, y1 * fontHeight + topMargin, ((offset2 - offset1) + 1) * fontWidth + 2, fontHeight);
			else
				repaintPixelRect(leftMargin, y1 * fontHeight + topMargin, xa * fontWidth, (y2 - y1 + 1) * fontHeight);
		}
		catch (Throwable err) {
			err.printStackTrace();
		}
	}

	void setSpinning(boolean busy) {
		if (statusBar != null) statusBar.setSpinning(busy);
	}

	// Shows that the host holds the keyboard until it answers.
	void setInputLocked(boolean locked) {
		setSpinning(locked);
	}

	// The cursor's shape follows the insert mode: repaint it where it stands.
	void setCursorChanged(boolean changed) {
		if (changed) repaintCursor();
	}

	// Visual bell: the screen lights up for a moment.
	void flash() {
		// Draws a translucent white layer straight onto the canvas outside the paint cycle; the
		// redraw 100 ms later restores the screen through the normal paint.
		GC gc = new GC(canvas);
		gc.setAlpha(96);
		gc.setBackground(canvas.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		gc.fillRectangle(canvas.getClientArea());
		gc.dispose();
		canvas.getDisplay().timerExec(100, () -> { if (! canvas.isDisposed()) repaint(); });
	}

	/**
	 * Uses the status bar's spinner when there is one, otherwise asks the listener.
	 */
	boolean isBusy() {
		return statusBar != null? statusBar.isSpinning(): listener.isLocked();
	}

	void setInsertModeAllowed(boolean flag) {
		insertModeAllowed = flag;
	}

	public void setInsertMode(boolean flag) {
		applyInsertMode(flag, false);
	}

	/**
	 * Insert mode is held by the status bar, or by the listener when there is none; this only
	 * updates the status bar and redraws the cursor at the height for the new mode. Nothing
	 * happens unless insert mode is allowed or forced and the mode actually changes.
	 */
	private void applyInsertMode(boolean flag, boolean force) {
		if ((insertModeAllowed || force) && flag != isInsertMode()) {
			if (statusBar != null) statusBar.setInsertMode(flag);
			boolean visible = cursorVisible;
			setCursorVisible(false);
			setCursorVisible(visible);
		}
	}

	boolean isInsertMode() {
		return statusBar != null? statusBar.isInsertMode(): listener.inInsertMode();
	}

	// Dispatches the supplied HostKeyEvent.
	private void dispatchKey(HostKeyEvent event) {
		listener.sendKey(event);
	}

	// Dispatches the supplied host key.
	void sendHostKey(int hostKey) {
		listener.sendHostKey(hostKey);
	}

	/**
	 * True only when the last mark has positive width, so a press not yet dragged does not count.
	 */
	public boolean hasMark() {
		if (! marks.isEmpty() && marks.get(marks.size() - 1).width > 0)
			return true;
		return false;
	}

	/**
	 * True for exactly one mark, not counting a zero-width last entry left by a pending press.
	 */
	public boolean hasSingleMark() {
		int i = marks.size();
		if (i > 0 && marks.get(i - 1).width == 0)
			--i;
		if (i == 1)
			return true;
		return false;
	}

	/**
	 * Returns copies, so callers cannot alter the live marks; a zero-width last entry is left out.
	 */
	public Rectangle[] getMarks() {
		int i = marks.size();
		if (i > 0 && marks.get(i - 1).width == 0)
			--i;
		if (i == 0)
			return EMPTY_MARKS;
		Rectangle[] rs = new Rectangle[i];
		for (; --i >= 0;) {
			Rectangle r = marks.get(i);
			rs[i] = new Rectangle(r.x, r.y, r.width, r.height);
		}
		return rs;
	}

	// Sends a typed character.
	private void sendCharacter(char character) {
		listener.sendCharacter(character);
	}

	/**
	 * Adopts the new arrays and size and drops every mark. It then forces a metric recomputation,
	 * resizes the scrolled parent and paints at once. Errors are printed, not thrown.
	 */
	public void setScreenSize(int newWidth, int newHeight, char[] chars, int[] attributes) {
		try {
			commitMarks(true);
			this.chars = chars;
			this.attributes = attributes;
			screenWidth = newWidth;
			screenHeight = newHeight;
			if (screenHeight == 25)
				System.err.println("WRONG SCREEN SIZE = " + newWidth + "x" + newHeight);
			lastWidth = 0;
			ScrolledComposite sc = ((ScrolledComposite) canvas.getParent());
			sc.setMinSize(computeSize(0, 0));
			canvas.redraw();
			sc.layout();
			sc.update();
			canvas.update();
		}
		catch (Throwable err) {
			err.printStackTrace();
		}
	}

	// Draws a single character, using lines for box characters.
	private void drawChar(Graphics2D g, char[] ch, int left, int baseline, int index, int x, int y, int top) {
		// Characters from U+2500 to U+2572 are tried as line drawings first; NUL and space draw
		// nothing. Glyphs are centred in the cell: fontWidth 10 and charWidth 8 shift them 1 pixel
		// right.
		char c = ch[0];
		if (c >= 0x2500 && c <= 0x2572 && drawBoxChar(g, c, index, x, y, left, top))
			return;
		if (c != 0 && c != ' ')
			g.drawChars(ch, 0, 1, left + (fontWidth - charWidth) / 2, baseline);
	}

	public String getFontName() {
		return fontName;
	}

	// Shows text whose foreground color equals its background color.
	public void setShowHiddenText(boolean showHiddenText) {
		// Redraws only when the flag actually changes.
		if (this.showHiddenText != showHiddenText) {
			this.showHiddenText = showHiddenText;
			canvas.redraw();
			canvas.update();
		}
	}
}
