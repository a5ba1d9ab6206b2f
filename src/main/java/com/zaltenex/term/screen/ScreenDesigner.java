/*
 * Draws designer rectangles over a terminal canvas and lets the user move, resize or copy them
 * with the mouse, passing every other input to the TerminalWindow. Property events from the
 * assigned PropCnr are merged into one asynchronous repaint through repainter. paint stores the
 * cell geometry, clears paintedRectangles and delegates to editor.paint; paintFieldRect appends
 * each rectangle it draws and records its handle pixels, which getMouseHandle then searches. A
 * left-button drag is armed in mouseDown, tracked in mouseMove, and committed as one
 * UndoTransaction in mouseUp, or reverted by cancelDrag when Escape is pressed. A tooltip shows
 * either the rectangle under the pointer or the host field at that cell.
 */
package com.zaltenex.term.screen;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.UndoTransaction;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.term.ITermEditor;
import com.zaltenex.term.PluginPreference;
import com.zaltenex.term.capture.CaptureEditor;
import com.zaltenex.term.capture.prop.CaptureFieldProp;
import com.zaltenex.term.internal.IScreenDesigner;
import com.zaltenex.term.internal.TerminalWindow;
import com.zaltenex.term.prop.EditorScreenIdentificationProp;
import com.zaltenex.term.prop.IScreenRectangle;
import com.zaltenex.term.prop.ScreenRectangleInfo;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.StringProp;
import com.galvedor.term.HostField;
import com.galvedor.term.HostSession;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

public class ScreenDesigner implements IScreenDesigner, FocusListener,
		KeyListener, MouseListener, MouseMoveListener {

	public final static Container imageObserver = new Container();

	private final ITermEditor editor;
	/**
	 * Set by setTerminalWindow; the focus, key and mouse handlers all dereference it.
	 */
	private TerminalWindow terminalWindow;
	private Canvas canvas;
	private PropCnr propCnr;

	/**
	 * Geometry captured by the last paint call. Mouse hit tests, drag deltas, moveRectangle
	 * clamping and repaintRect all read these values, so they are zero until the first paint.
	 */
	private int originX;
	private int originY;
	private int cellWidth;
	private int cellHeight;
	private int fieldHeight;
	private int columns;
	private int rows;

	/**
	 * Rectangles drawn by paintFieldRect since paint last cleared the list, in drawing order;
	 * getMouseHandle returns the first one that reports a hit.
	 */
	private final ArrayList<IScreenRectangle> paintedRectangles = new ArrayList<IScreenRectangle>();

	/**
	 * Guarded by the lock on propListener: the listener's synchronized (this) and the synchronized
	 * (propListener) in repainter lock the same object.
	 */
	private boolean repaintPending;
	/**
	 * True only while mouseMove applies moveRectangle, so property events fired by setRectangle
	 * during a drag do not queue extra repaints; mouseMove calls terminalWindow.update itself.
	 */
	private boolean moving;
	/**
	 * Set for structural or attribute events so the next repainter run rebuilds capture fields
	 * once, however many such events arrived.
	 */
	private boolean fieldsChanged;

	private final EventListener propListener = new EventListener() {
		@Override
		public void onEvent(GEvent gEvent) {
			// Structural and attribute events mark fieldsChanged and fall through to the repaint
			// scheduling shared with value-only events. Any other event ID only reaches the verify
			// check below.
			switch (gEvent.getEventID()) {
			case GEvent.ATTR_CHANGED:
			case GEvent.PROP_ADDED:
			case GEvent.PROPS_CHANGED:
			case GEvent.PROPS_REORDERED:
			case GEvent.PROP_REPLACED:
			case GEvent.PROPS_REPLACED:
				fieldsChanged = true;
				// FALL THROUGH
			case GEvent.VALUE_CHANGED:
			case GEvent.PROP_RENAMED:
			case GEvent.PROP_ERROR:
			case GEvent.PROP_DISPOSED:
			case GEvent.VERIFY_STATE:
				// At most one repaint is queued at a time: the flag is set under the lock and
				// cleared by repainter on the UI thread, so a burst of events between those two
				// points produces a single asyncExec.
				if (editor.getTerminalComposite() != null && !moving) {
					synchronized (this) {
						if (!repaintPending) {
							repaintPending = true;
							Display.getDefault().asyncExec(repainter);
						}
					}
				}
				break;
			}
			// The verify request is queued for any event that reports itself as a verify event,
			// whatever its ID.
			if (gEvent.isVerifyEvent())
				PropHelper.queueVerify(propCnr);
		}
	};

	public final Runnable repainter = new Runnable() {
		@Override
		public void run() {
			// The asynchronous run can arrive after the canvas is gone.
			if (canvas.isDisposed())
				return;
			// The flag is cleared before any work is done, so an event that arrives during the
			// rebuild or redraw schedules a further pass instead of being lost.
			synchronized (propListener) {
				repaintPending = false;
			}
			if (fieldsChanged) {
				fieldsChanged = false;
				if (editor instanceof CaptureEditor)
					((CaptureEditor) editor).rebuildFields();
			}

			editor.updateToolStates();
			canvas.redraw();
		}
	};

	// Mouse drag variables
	private int dragStartX, dragStartY;
	/**
	 * -1 means no drag. mouseDown sets 0 when a handle is pressed, and the first mouseMove
	 * promotes it: 2 for any handle except 0, and for handle 0 either 1, or 3 when Control is
	 * held.
	 */
	private int dragMode = -1; // 0 - before dragging, 1 - moving, 2 - sizing, 3
								// -
								// copying
	private int dragHandle; // One of the rectangle handles
	/**
	 * dragRectangles, originalBounds and wrappedFlags are parallel lists with the same index
	 * order. originalBounds holds the bounds at drag start, so each move is computed from the
	 * start position and errors do not accumulate.
	 */
	private final ArrayList<IScreenRectangle> dragRectangles = new ArrayList<IScreenRectangle>();
	/**
	 * While copying, holds the original rectangles; dragRectangles then holds their clones.
	 */
	private final ArrayList<IScreenRectangle> copySources = new ArrayList<IScreenRectangle>();
	private final ArrayList<Rectangle> originalBounds = new ArrayList<Rectangle>();
	private final ArrayList<Boolean> wrappedFlags = new ArrayList<Boolean>();
	/**
	 * Selection built on a press inside a rectangle and applied on mouseUp; any mouse move or an
	 * Escape in between discards it.
	 */
	private StructuredSelection pendingSelection;

	/**
	 * Last cursor applied, so setHandleCursor calls setCursor only when the shape changes.
	 */
	private int cursorShape = SWT.CURSOR_ARROW;
	/**
	 * drawLine uses entry lineStyle - 1 for styles 1 to 7, one character per pixel step: a '1'
	 * plots the pixel and a '0' skips it.
	 */
	private final static String[] dashPatterns = {
			"10", "111000", "111111000000",
			"111111110000011100000",
			"11100011100000000",
			"1111111111110000",
			"11111111000111000111000" };

	/**
	 * Index 0 is the border color, the rectangle's color type selects the fill color, and the
	 * decoration index is used for sizing handles.
	 */
	private final int rectangleColors[];

	public ScreenDesigner(ITermEditor editor) {
		this.editor = editor;
		rectangleColors = PluginPreference.getInstance().rectangleColors;
	}

	/**
	 * Requires editor.getTerminalComposite() to be non-null. Registers this object for focus, key,
	 * mouse and mouse-move events on that canvas and attaches the rectangle/host-field tooltip.
	 */
	@Override
	public void setTerminalWindow(TerminalWindow window) {
		terminalWindow = window;

		canvas = editor.getTerminalComposite().getCanvas();
		canvas.addFocusListener(this);
		canvas.addKeyListener(this);
		canvas.addMouseListener(this);
		canvas.addMouseMoveListener(this);

		new ScreenTooltip(canvas);
	}

	/**
	 * The listener added here is removed again in dispose.
	 */
	public void assignProperty(PropCnr propCnr) {
		this.propCnr = propCnr;
		propCnr.addPropListener(propListener);
	}

	public void dispose() {
		if (propCnr != null)
			propCnr.removePropListener(propListener);
	}

	@Override
	public void focusGained(FocusEvent e) {
		terminalWindow.focusGained(e);
	}

	@Override
	public void focusLost(FocusEvent e) {
		terminalWindow.focusLost(e);
	}

	@Override
	public boolean isCursorPresent() {
		return editor.isCursorPresent();
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// Escape is consumed only when cancelDrag actually reverted a drag; with no drag, or one
		// that is armed but has not moved, the key goes to the terminal.
		if (e.keyCode == SWT.ESC && cancelDrag())
			return;
		terminalWindow.doKeyPressed(e);
	}

	@Override
	public void keyReleased(KeyEvent e) {
		terminalWindow.doKeyReleased(e);
	}

	@Override
	public void mouseDown(MouseEvent e) {
		// Only the left button selects or drags rectangles; other buttons go straight to the
		// terminal.
		if (e.button != 1) {
			terminalWindow.mouseDown(e);
			return;
		}

		pendingSelection = null;

		// A CaptureEditor allows rectangle interaction only in edit mode; every other editor
		// always allows it.
		boolean isEdit = true;
		if (editor instanceof CaptureEditor)
			isEdit = ((CaptureEditor) editor).isEditMode;

		dragMode = -1;
		if (isEdit) {
			IScreenRectangle rect[] = new IScreenRectangle[1];
			// Hit test against the rectangles from the last paint; rect[0] receives the rectangle
			// that was hit.
			int handle = getMouseHandle(e.x, e.y, rect);
			if (handle >= 0) {
				boolean isShiftClick = (e.stateMask & SWT.SHIFT) != 0;
				boolean isControlClick = (e.stateMask & SWT.CONTROL) != 0;
				TreeViewer viewer = editor.getViewer();
				ArrayList<DesignerProp> selectedProps;
				// Handle 5 is the inside of a rectangle
				if (!isShiftClick && !isControlClick
						&& handle == 5) {
					selectedProps = new ArrayList<DesignerProp>();
				} else {
					selectedProps = Activator.getSelectedProps(viewer
							.getSelection());
				}
				DesignerProp prop = ((IPropDesigner) rect[0]).getDesigner();
				// Control toggles membership, except on handle 0 (the border of a selected
				// rectangle), where the rectangle is only added so the drag still includes it.
				if (!isControlClick) {
					selectedProps.add(prop);
				} else {
					// Toggle the selection, except on a move border
					if (handle != 0
							&& !selectedProps.remove(prop))
						selectedProps.add(prop);
				}

				pendingSelection = new StructuredSelection(
						selectedProps.toArray());

				// Inside a rectangle the selection is applied on mouse up
				if (handle == 5) {
					terminalWindow.mouseDown(e);
					return;
				}

				// On a border or sizing handle the selection applies at once, and the drag is
				// armed over every selected rectangle, not only the one that was hit.
				viewer.setSelection(pendingSelection, true);
				pendingSelection = null;

				dragRectangles.clear();
				originalBounds.clear();
				wrappedFlags.clear();
				for (DesignerProp designerProp : selectedProps) {
					// Selected props whose container is not a rectangle take no part in the drag.
					if (designerProp.getPropCnr() instanceof IScreenRectangle) {
						IScreenRectangle rect2 = (IScreenRectangle) designerProp
								.getPropCnr();
						dragRectangles.add(rect2);
						originalBounds.add(rect2.getRectangle());
					}
				}
				// If none of the selected props is a rectangle, dragMode stays -1 and the press is
				// consumed without reaching the terminal.
				if (!dragRectangles.isEmpty()) {
					dragMode = 0;
					dragHandle = handle;
					dragStartX = e.x;
					dragStartY = e.y;
					// The mouse is captured so moves and the release keep arriving here even
					// outside the canvas; wrappedFlags records each rectangle's wrap state at drag
					// start.
					terminalWindow.setCapture(true);
					terminalWindow.setMoveSize(true);
					for (IScreenRectangle rect2 : dragRectangles)
						wrappedFlags.add(isWrapped(rect2));
				}
				return;
			}
		}

		// No handle was hit, or editing is off: any previous drag state is dropped and the press
		// goes to the terminal.
		dragRectangles.clear();
		originalBounds.clear();
		wrappedFlags.clear();
		dragMode = -1;
		terminalWindow.mouseDown(e);
	}

	@Override
	public void mouseDoubleClick(MouseEvent e) {
		if (e.button != 1) {
			terminalWindow.mouseDoubleClick(e);
			return;
		}
		// The double click is forwarded only when no drag set is armed, and any armed drag is
		// abandoned.
		if (dragRectangles.isEmpty())
			terminalWindow.mouseDoubleClick(e);
		dragMode = -1;
	}

	@Override
	public void mouseUp(MouseEvent e) {
		if (e.button != 1) {
			terminalWindow.mouseUp(e);
			return;
		}

		// Applies the selection deferred by a press inside a rectangle.
		if (pendingSelection != null) {
			editor.getViewer().setSelection(pendingSelection, true);
			pendingSelection = null;
		}

		terminalWindow.setMoveSize(false);

		// STOP dragging rectangle

		if (!dragRectangles.isEmpty() && dragMode >= 0) {
			// Change coordinates of selections

			int count = dragRectangles.size();
			if (count > 0) {

				ArrayList<DesignerProp> selectedProps = new ArrayList<DesignerProp>();
				String s = (count > 1 ? "rectangles" : "rectangle");

				// Copy rectangle

				if (dragMode == 3) {

					UndoTransaction ut = new UndoTransaction("Mouse copy " + s,
							editor.getUndoContext());
					// Iterates from the last rectangle to the first; selectedProps therefore ends
					// up in reverse drag order.
					for (int i = count; --i >= 0;) {
						PropCnr r = (PropCnr) dragRectangles.get(i);

						// The preview clone added in mouseMove is taken out of its parent, cloned
						// again, and the fresh clone is added through PropHelper.doAdd inside the
						// transaction, so the add becomes part of the undoable copy.
						PropCnr parent = r.getParent();
						parent.removeProp2(r);

						PropCnr clone = null;
						try {
							clone = r.clone();
						} catch (CloneNotSupportedException ex) {
							throw new InternalError("Shouldnt't be", ex);
						}

						// Update EditorScreenIdentificationProp

						if (clone instanceof EditorScreenIdentificationProp) {
							EditorScreenIdentificationProp prop = (EditorScreenIdentificationProp) clone;
							if (prop.getType() == 0) {
								HostSession session = editor.getHostSession();
								if (session != null) {
									int xOffset, yOffset;
									xOffset = yOffset = 0;
									Rectangle constraints = editor
											.getMarkingConstraints();
									if (constraints != null) {
										xOffset = constraints.x;
										yOffset = constraints.y;
									}

									String match = prop
											.getMatchString(session.getScreen(),
													xOffset, yOffset);
									prop.setMatchString(match);
								}
							}
						}

						PropHelper.doAdd("Mouse copy rectangle", parent,
								clone, editor, false);
						selectedProps.add(((IPropDesigner) clone).getDesigner());
					}
					ut.commit();

					// Edit rectangle

				} else {

					UndoTransaction ut = new UndoTransaction("Mouse edit " + s,
							editor.getUndoContext());
					for (int i = count; --i >= 0;) {

						PropCnr r = (PropCnr) dragRectangles.get(i);
						// Capture fields keep their width in "length" and are one row high.
						boolean capture = r instanceof CaptureFieldProp;
						// The final bounds are read first, then the rectangle is reset to its
						// start bounds, so PropHelper.setValue changes the properties from their
						// starting values to the dragged ones.
						Rectangle dragged = dragRectangles.get(i).getRectangle();
						int x1 = dragged.x;
						int y1 = dragged.y;
						int cx1 = dragged.width;
						int cy1 = dragged.height;

						dragRectangles.get(i).setRectangle(originalBounds.get(i));

						ArrayList<GProp> props = new ArrayList<GProp>();
						ArrayList<Object> values = new ArrayList<Object>();
						props.add(r.getProp("x"));
						values.add(x1);
						props.add(r.getProp("y"));
						values.add(y1);
						props.add(r.getProp(capture ? "length" : "cx"));
						values.add(cx1);
						if (!capture) {
							props.add(r.getProp("cy"));
							values.add(cy1);
						}

						// The match text is recomputed only for type 0 identification props in a
						// ScreenEditor that has the update-rectangle option checked, using the
						// popup offsets and the new bounds.
						if (r instanceof EditorScreenIdentificationProp
								&& editor instanceof ScreenEditor) {

							ScreenEditor se = (ScreenEditor) editor;
							if (se.isUpdateRectangleChecked()) {

								EditorScreenIdentificationProp prop = (EditorScreenIdentificationProp) r;
								if (prop.getType() == 0) {

									StringProp matchProp = ((StringProp) r
											.getProp(Atom.get("match")));

									HostSession session = editor
											.getHostSession();
									if (matchProp != null && session != null) {

										String matchString = prop
												.getMatchString(
														session.getScreen(),
														se.xPopupOffset,
														se.yPopupOffset, x1, y1,
														cx1, cy1);

										props.add(matchProp);
										values.add(matchString);
									}
								}
							}
						}

						PropHelper.setValue("Mouse editor rectangle", props
								.toArray(new GProp[props.size()]), values
								.toArray(), editor);

						selectedProps.add(((IPropDesigner) r).getDesigner());
					}
					ut.commit();
				}

				// After the refresh the result is reselected: the new clones after a copy, the
				// edited rectangles otherwise.
				editor.getViewer().refresh();
				PropHelper.setSelection(editor.getViewer(), selectedProps);
			}

			terminalWindow.setCapture(false);

			// Restores the hover cursor for the position where the button was released.
			setHandleCursor(getMouseHandle(e.x, e.y, null));
			dragRectangles.clear();
			copySources.clear();
			originalBounds.clear();
			wrappedFlags.clear();
			dragMode = -1;
		} else {
			terminalWindow.mouseUp(e);
		}
	}

	/**
	 * Returns false, leaving Escape to the terminal, when no drag has started moving. A copy is
	 * reverted by removing the clones and reselecting the originals; a move or resize by restoring
	 * each start bound.
	 */
	private boolean cancelDrag() {
		pendingSelection = null;
		if (dragRectangles.isEmpty() || dragMode <= 0)
			return false;

		// Revert back

		if (dragMode == 3) {
			for (IScreenRectangle ser : dragRectangles) {
				PropCnr p = (PropCnr) ser;
				p.getParent().removeProp2(p);
			}
			TreeViewer v = editor.getViewer();
			v.refresh();
			v.setSelection(new StructuredSelection(PropHelper
					.getDesignerProps(copySources
							.toArray(new GProp[copySources.size()]))), true);
		} else {
			int size = dragRectangles.size();
			while (--size >= 0) {
				dragRectangles.get(size).setRectangle(originalBounds.get(size));
			}
		}

		terminalWindow.setCapture(false);

		// There is no mouse event here, so the cursor shape is computed from the current pointer
		// location.
		Point p = terminalWindow.getCursorLocation();
		setHandleCursor(getMouseHandle(p.x, p.y, null));
		dragRectangles.clear();
		copySources.clear();
		originalBounds.clear();
		wrappedFlags.clear();
		dragMode = -1;

		terminalWindow.repaint();
		canvas.getShell().update();
		return true;
	}

	/**
	 * Maps a handle code to a system cursor; codes follow a numeric keypad layout (7 top-left
	 * through 3 bottom-right, 5 inside) plus 0 for a move border. Returns false only for codes
	 * with no handle, such as -1.
	 */
	private boolean setHandleCursor(int handle) {
		boolean hotspot = true;
		int cursorMode;
		switch (handle) {
		default:
			cursorMode = SWT.CURSOR_ARROW;
			hotspot = false;
			break;
		case 0: // Border of a selected rectangle
			cursorMode = SWT.CURSOR_SIZEALL;
			break;
		case 7: // Top left
			cursorMode = SWT.CURSOR_SIZENW;
			break;
		case 8: // Top
			cursorMode = SWT.CURSOR_SIZEN;
			break;
		case 9: // Top right
			cursorMode = SWT.CURSOR_SIZENE;
			break;
		case 4: // Left
			cursorMode = SWT.CURSOR_SIZEW;
			break;
		case 5: // Inside the rectangle
			cursorMode = SWT.CURSOR_HAND;
			break;
		case 6: // Right
			cursorMode = SWT.CURSOR_SIZEE;
			break;
		case 1: // Bottom left
			cursorMode = SWT.CURSOR_SIZESW;
			break;
		case 2: // Bottom
			cursorMode = SWT.CURSOR_SIZES;
			break;
		case 3: // Bottom right
			cursorMode = SWT.CURSOR_SIZESE;
			break;
		}
		if (cursorShape != cursorMode) {
			cursorShape = cursorMode;
			canvas.setCursor(canvas.getDisplay().getSystemCursor(cursorShape));
		}
		return hotspot;
	}

	@Override
	public void mouseMove(MouseEvent e) {
		// Any move cancels a selection deferred from mouseDown.
		pendingSelection = null;
		if (dragMode == 0) {
			if (dragHandle != 0)
				dragMode = 2;
			else {
				this.dragMode = (e.stateMask & SWT.CONTROL) != 0 ? 3
						: 1;

				// Make a duplicate

				if (dragMode == 3) {
					GProp cloneArray[] = new GProp[dragRectangles.size()];
					copySources.clear();
					int i = 0;
					for (IScreenRectangle r : dragRectangles) {
						PropCnr p = (PropCnr) r;
						copySources.add(r);
						try {
							cloneArray[i++] = p.clone();
						} catch (CloneNotSupportedException ex) {
							cancelDrag();
							Activator.openError(canvas.getShell(),
									"Copy rectangle error",
									"Failed copying rectangle", ex);
							return;
						}
					}

					// The drag list is switched to the clones, each renamed to a fresh atom and
					// added to the original's parent; originalBounds is refilled from the clones,
					// while wrappedFlags keeps the values captured for the originals in the same
					// order.
					try {
						dragRectangles.clear();
						originalBounds.clear();
						i = 0;
						for (IScreenRectangle r : copySources) {
							PropCnr p = (PropCnr) r;
							PropCnr cnr = p.getParent();
							GProp cloneProp = cloneArray[i++];
							cloneProp.renameProp((cloneProp instanceof EditorScreenIdentificationProp) ? cnr
									.createUniqueAtom("")
									: cnr.createCopyOfAtom(p.getPropAtom()));
							cnr.addProp(cloneProp);
							IScreenRectangle sr = (IScreenRectangle) cloneProp;
							dragRectangles.add(sr);
							originalBounds.add(sr.getRectangle());
						}
					} catch (PropException ex) {
						cancelDrag();
						Activator.openError(canvas.getShell(),
								"Copy rectangle error",
								"Failed copying rectangle", ex);
					}

					TreeViewer v = editor.getViewer();
					v.refresh();
					v.setSelection(new StructuredSelection(PropHelper
							.getDesignerProps(cloneArray).toArray()), true);
					terminalWindow.repaint();
					canvas.getShell().update();
				}
			}
		}

		if (dragMode > 0) {
			setHandleCursor(dragHandle);
			// Pixel offset is converted to whole cells, rounded half away from zero. With
			// cellWidth 8: an offset of -13 gives (13 + 4) / 8 = 2, so dx = -2; an offset of 3
			// gives (3 + 4) / 8 = 0.
			int dx = (e.x - dragStartX) < 0 ? -1 : 1;
			dx *= (Math.abs(e.x - dragStartX) + cellWidth / 2) / cellWidth;
			int dy = ((e.y - dragStartY) < 0 ? -1 : 1);
			dy *= (Math.abs(e.y - dragStartY) + cellHeight / 2) / cellHeight;
			this.moving = true;
			int size = dragRectangles.size();
			while (--size >= 0)
				moveRectangle(dragRectangles.get(size),
						originalBounds.get(size), dx, dy, wrappedFlags
								.get(size));
			this.moving = false;
			terminalWindow.update();
			return;
		}

		// Outside a drag the cursor follows the handle under the pointer, but only while editing
		// is allowed.
		boolean isEdit = true;
		if (editor instanceof CaptureEditor)
			isEdit = ((CaptureEditor) editor).isEditMode;

		setHandleCursor(isEdit ? getMouseHandle(e.x, e.y, null)
				: -1);

		terminalWindow.mouseMove(e);
	}

	/**
	 * Computes new bounds from the drag-start bounds plus the cell deltas dx and dy, according to
	 * dragMode and dragHandle. Limits come from the marking constraints' size, or the full screen
	 * when there are none. Only the old and new areas are repainted, and only when the bounds
	 * changed.
	 */
	private void moveRectangle(IScreenRectangle rect, Rectangle originalBounds,
			int dx, int dy, boolean wrapRow) {

		// Set bounds

		Rectangle mc = getMarkingConstraints();
		Rectangle bounds = rect.getRectangle();

		int maxWidth, maxHeight;
		int x, y, cx, cy;
		if (mc == null) {
			maxWidth = columns;
			maxHeight = rows;
		} else {
			maxWidth = mc.width;
			maxHeight = mc.height;
		}

		// Set move,size wrap flags

		boolean isPopup = false;
		boolean sizeWrap = true;
		boolean moveWrap = true;

		// In a ScreenEditor, popups never wrap and the editor's options decide the rest; other
		// editors allow wrapping for both moves and resizes.
		if (editor instanceof ScreenEditor) {
			ScreenEditor se = ((ScreenEditor) editor);
			isPopup = se.screenProp.isPopup();
			sizeWrap = !isPopup && se.sizeWrap;
			moveWrap = !isPopup && se.moveWrap;
		}

		// Wrap on width>screen

		boolean wasWrapped = isWrapped(rect);

		// When wrapLine is set the rectangle is treated as a run of characters in row-major order,
		// with linear position x + y * columns.
		boolean wrapLine = wasWrapped || wrapRow || rect.mustWrap();
		x = originalBounds.x;
		y = originalBounds.y;
		cx = originalBounds.width;
		cy = originalBounds.height;

		switch (dragMode) {
		case 1: // Move
		case 3: // Copy

			// A one-row rectangle becomes wrappable when moved, if move wrapping is enabled.
			if (!wrapRow && moveWrap
					&& (originalBounds.height == 1) && !isPopup)
				wrapLine = true;
			x += dx;
			y += dy;

			// A negative column borrows from earlier rows: with 80 columns, x = -3, y = 2 becomes
			// x = 77, y = 1. On row 0, x may stay negative and the second loop raises y until the
			// linear position is at least 0.
			if (wrapLine) {
				while (x < 0 && y > 0) {
					x += columns;
					y--;
				}
				// May be < 0 * (was caught in previous loop)
				while ((x + y * columns) < 0 && y < rows) {
					y++;
				}
			} else {
				if (x < 0)
					x = 0;
				else if (x + cx >= maxWidth)
					x = maxWidth - cx;
			}

			if (y < 0)
				y = 0;
			else if (wrapLine) {
				// Rows are pulled up until the run ends inside the screen: 80 columns, 24 rows, x
				// = 70, y = 23, cx = 20 gives 1930 > 1920, so y becomes 22 and the run wraps onto
				// row 23.
				while ((x + y * columns + cx) > (columns * rows) && y > 0) {
					y--;
				}
			} else if ((y + cy) >= maxHeight)
				y = maxHeight - cy;

			break;
		case 2: // Size

			// Dragging the top-left or bottom-right handle of a one-row rectangle turns on
			// wrapping, if size wrapping is enabled.
			if (!wrapRow && originalBounds.height == 1
					&& (dragHandle == 7 || dragHandle == 3)
					&& !isPopup && sizeWrap)
				wrapLine = true;

			// Drag top left or bottom right
			if (wrapLine && dragHandle == 7) {
				int pos2 = x + y * columns + cx - 1;
				int x2 = pos2 % columns;
				int y2 = pos2 / columns;
				y = Math.min(Math.max(y + dy, 0), y2);
				x = Math.min(Math.max(x + dx, 0), y == y2 ? x2
						: columns - 1);
				cx = pos2 + 1 - x - y * columns;
				break;
			}
			// The start stays fixed and the last cell moves, never before the start. With 80
			// columns, x = 10, y = 2, cx = 5: pos2 = 174 at (14, 2); dx = 3, dy = 1 moves the end
			// to (17, 3), so cx = 258 - 170 = 88.
			if (wrapLine && dragHandle == 3) {
				int pos2 = x + y * columns;
				pos2 += cx - 1;
				int y2 = pos2 / columns;
				int x2 = pos2 % columns;
				y2 = Math.min(Math.max((y2 + dy), y), rows - 1);
				x2 = Math.min(Math.max((x2 + dx), y2 == y ? x : 0),
						columns - 1);
				pos2 = x2 + y2 * columns + 1;
				cx = pos2 - (x + y * columns);
				break;
			}

			// Handle left edge

			if (dragHandle == 7
					|| dragHandle == 4
					|| dragHandle == 1) {

				int x2 = x;
				x = Math.max(0, Math.min(x + dx, wrapLine ? columns - 1 : x
						+ cx - 1));
				cx += x2 - x;
			}

			// Handle right edge

			if (dragHandle == 9
					|| dragHandle == 6
					|| dragHandle == 3) {

				// pos2 becomes the column of the last cell, and cx is bounded so that cell stays
				// within its own row. Without wrapping, the width stays at least 1 and ends at
				// maxWidth.
				if (wrapLine) {
					int pos2 = x + y * columns + cx - 1;
					pos2 = pos2 % columns;
					cx = Math.max(cx - pos2, Math.min(cx + dx, cx - pos2
							+ columns - 1));
				} else
					cx = Math.max(1, Math.min(cx + dx, maxWidth - x));
			}

			// Handle top edge

			if (dragHandle == 7
					|| dragHandle == 8
					|| dragHandle == 9) {

				// y2 is the row of the last cell, one less when the start column lies right of the
				// end column. The top row is clamped between 0 and y2, and each row moved up adds
				// columns cells: with 80 columns, x = 10, y = 2, cx = 5 and dy = -1, y becomes 1
				// and cx becomes 85.
				if (wrapLine) {
					int pos2 = x + y * columns + cx - 1;
					int y2 = pos2 / columns;
					if (x > (pos2 % columns))
						y2--;

					// May be cx-1 if only one line

					y2 = Math.max(0, Math.min(y + dy, y2));
					cx += columns * (y - y2);
					y = y2;
				} else {
					// dy is clamped so that y stays at least 0 and cy at least 1.
					if (dy < 0)
						dy = Math.max(-y, dy);
					else
						dy = Math.min(cy - 1, dy);

					y += dy;
					cy -= dy;
				}
			}

			// Handle bottom edge

			if (dragHandle == 1
					|| dragHandle == 2
					|| dragHandle == 3) {

				// x2 holds the lowest allowed end row: y, or y + 1 when the start column lies
				// right of the end column. The end row is clamped to rows - 1, and cx changes by
				// columns cells per row moved.
				if (wrapLine) {
					int pos2 = x + y * columns + cx - 1;
					int x2 = (x > (pos2 % columns)) ? y + 1 : y;
					int y2 = pos2 / columns;
					y2 = Math.min(rows - 1, Math.max(x2, y2 + dy));
					cx += columns * (y2 - pos2 / columns);
				} else {
					cy += dy;
					if (cy < 1)
						cy = 1;
					else if ((y + cy) > maxHeight)
						cy = maxHeight - y;
				}
			}

			break;
		}

		Rectangle bounds2 = new Rectangle(x, y, cx, cy);
		rect.setRectangle(bounds2);

		// The old area is repainted with its old wrap state and the new one with the wrap state
		// used for the move.
		if (!bounds2.equals(bounds)) {
			repaintRect(bounds, wasWrapped);
			repaintRect(bounds2, wrapLine);
		}
	}

	/**
	 * Converts cell bounds to a pixel area with a 2-pixel margin for handles. A wrapped run
	 * repaints full-width rows from rect.y: with 80 columns, x = 70 and width 20 cover (89 / 80 +
	 * 1) = 2 rows. Each side is at least 17 pixels.
	 */
	private void repaintRect(Rectangle rect, boolean wrapLine) {

		int x1, y1, cx1, cy1;
		if (wrapLine) {
			x1 = originX - 2;
			y1 = originY + rect.y * cellHeight - 2;

			cx1 = columns * cellWidth + 4;
			cy1 = ((rect.x + rect.width - 1) / (columns) + 1) * cellHeight
					+ 4;
		} else {
			int mx, my;
			mx = my = 0;
			Rectangle r = editor.getMarkingConstraints();
			if (r != null) {
				mx = r.x;
				my = r.y;
			}

			x1 = originX + (rect.x + mx) * cellWidth - 2;
			y1 = originY + (rect.y + my) * cellHeight - 2;
			cx1 = rect.width * cellWidth + 4;
			cy1 = rect.height * cellHeight + 4;
		}
		terminalWindow.repaintPixelRect(x1, y1, Math.max(17, cx1), Math.max(17,
				cy1));
	}

	@Override
	public Rectangle getMarkingConstraints() {
		return editor.getMarkingConstraints();
	}

	@Override
	public boolean isHotSpotEnabled() {
		return editor.isHotSpotEnabled();
	}

	/**
	 * Plots styles 1 to 7 pixel by pixel along the longer axis, using the dash pattern indexed by
	 * counter; style 8 draws nothing and any other style draws a solid line. The advanced counter
	 * is returned so a following segment can continue the dash phase.
	 */
	public static int drawLine(Graphics2D g, int x1, int y1, int x2, int y2,
			int lineStyle, int counter) {

		// Style 8 draws nothing
		if (lineStyle != 8) {

			if (lineStyle > 0 && lineStyle <= 8) {
				int dx = x2 - x1;
				int dy = y2 - y1;
				int len = Math.max(Math.abs(dx), Math.abs(dy));
				String pattern = dashPatterns[lineStyle - 1];
				int patternLen = pattern.length();

				int x3 = x1;
				int y3 = y1;
				double counter2 = 0;
				while (true) {
					if (pattern.charAt(counter % patternLen) == '1')
						g.drawLine(x3, y3, x3, y3);
					// A zero-length segment plots its start point and stops here, before any
					// division by len.
					if (x3 == x2 && y3 == y2)
						break;
					counter2++;
					x3 = x1 + (int) Math.round((counter2 * dx) / len);
					y3 = y1 + (int) Math.round((counter2 * dy) / len);
					counter++;
				}
			} else {
				g.drawLine(x1, y1, x2, y2);
			}
		}

		return counter;
	}

	@Override
	public void paint(Graphics2D g, int originX, int originY, int cellWidth,
			int cellHeight, int fontHeight, int fieldHeight,
			int numberOfColumns, int numberOfRows, Rectangle repaintArea) {

		// Store last variables

		this.originX = originX;
		// Cell geometry is stored before the connection check, so hit testing and repaint math use
		// current values even when nothing is drawn.
		this.originY = originY;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		this.fieldHeight = fieldHeight;
		this.columns = numberOfColumns;
		this.rows = numberOfRows;

		// With no connected session the list stays empty, so getMouseHandle finds no rectangle.
		paintedRectangles.clear();

		HostSession session = editor.getHostSession();
		if (session == null || !session.isConnected()) {
			return;
		}

		editor.paint(g, originX, originY, cellWidth, cellHeight, fontHeight,
				fieldHeight, numberOfColumns, numberOfRows, repaintArea);
	}

	/**
	 * A LinkedHashSet keeps the viewer's selection order and drops duplicates.
	 */
	public LinkedHashSet<IScreenRectangle> getSelectedRectProps() {
		LinkedHashSet<IScreenRectangle> selectedRectangles = new LinkedHashSet<IScreenRectangle>();
		for (GProp p : Activator.getSelectedGProps(editor.getViewer()
				.getSelection())) {
			if (p instanceof IScreenRectangle)
				selectedRectangles.add((IScreenRectangle) p);
		}
		return selectedRectangles;
	}

	/**
	 * Returns the handle code of the first painted rectangle whose info reports a non-zero hit,
	 * storing that rectangle in rect[0] when an array is passed, or -1 when nothing is hit.
	 */
	public int getMouseHandle(int x, int y, IScreenRectangle rect[]) {
		for (IScreenRectangle r : paintedRectangles) {
			ScreenRectangleInfo info = r.getRectInfo();
			int handle = info.getHandle(x, y);
			if (handle != 0) {
				// Inside a selected rectangle, a 4-pixel band along the edges of any of its drawn
				// pieces becomes handle 0, the move border.
				if ((handle == 5)
						&& getSelectedRectProps().contains(r)) {

					// The border of a selected rectangle is the move handle

					for (Rectangle bounds : info.rectangles) {

						if (bounds.contains(x, y)
								&& (y < bounds.y + 4
										|| x < bounds.x + 4
										|| x >= bounds.x + bounds.width - 4 || y >= bounds.y
										+ bounds.height - 4)) {

							handle = 0;
							break;
						}
					}
				}
				if (rect != null)
					rect[0] = r;
				return handle;
			}
		}
		return -1;
	}

	public void paintFieldRect(Graphics2D g, IScreenRectangle r,
			boolean isSelected, Rectangle repaintArea, boolean isSimulation,
			int xOffset, int yOffset) {

		// Rectangles with zero width or height are neither drawn nor added to paintedRectangles.
		int width = r.getWidth();
		int height = r.getHeight();
		if (width == 0 || height == 0)
			return;

		// Bit 0x10000 marks selection; the sizing-handle bits listed in drawRectangle are added
		// below.
		int modes = (isSelected ? 0x10000 : 0);
		int colorMode = r.getColorType();

		int x = r.getX() + xOffset;
		int y = r.getY() + yOffset;

		Color lineColor = new Color(rectangleColors[0], true);
		Color emptyColor = new Color(rectangleColors[colorMode], true);
		Color textColor = new Color(rectangleColors[PluginPreference.TERM_INDEX_DECORATION_COLOR], true);

		// Paint

		ScreenRectangleInfo info = r.getRectInfo();

		// A wrapped rectangle is drawn as one-row pieces, one per screen row. With 80 columns, x =
		// 70 and width 20 give a piece of 10 cells at (70, y) and another of 10 cells at (0, y +
		// 1); a row past the last wraps to row 0.
		if (isWrapped(r)) {
			ArrayList<Rectangle> list = new ArrayList<Rectangle>();

			boolean paintBorder = true;

			// 0x0160000 = top left, top and left handles (first line only)
			// 0x1A00000 = right, bottom and bottom right handles (last line)
			modes |= 0x0160000;
			int width2;
			while (width > 0) {
				// The piece that finishes the run also gets the right, bottom and bottom-right
				// handle bits.
				if (width + x > columns) {
					width2 = columns - x;
				} else {
					width2 = width;
					modes |= 0x1A00000;
				}

				list.add(drawRectangle(info, g, x, y, width2, 1, emptyColor,
						lineColor, textColor, modes, isSelected,
						repaintArea, paintBorder, (width <= width2),
						isSimulation));
				paintBorder = false;
				width -= width2;
				x = 0;
				if (++y >= rows)
					y = 0;
				// After the first piece, the first-line handle bits are cleared; only that piece
				// gets the left border.
				modes &= (0x1fe0000 ^ 0x0160000);
			}
			// The pixel rectangle of each piece is kept in info.rectangles for getMouseHandle's
			// border test.
			info.rectangles = list.toArray(new Rectangle[list.size()]);
		} else {
			info.rectangles = new Rectangle[] { drawRectangle(info, g, x, y,
					width, height, emptyColor, lineColor, textColor,
					modes | 0x1fe0000, isSelected, repaintArea, true, true,
					isSimulation) };
		}

		paintedRectangles.add(r);
	}

	/**
	 * In a ScreenEditor, a rectangle is wrapped when it is one row high and runs past the screen
	 * width; for any other editor every rectangle counts as wrapped.
	 */
	public boolean isWrapped(IScreenRectangle rect) {
		boolean wrap = true;
		if (editor instanceof ScreenEditor) {
			ScreenEditor se = (ScreenEditor) editor;
			wrap = rect.getHeight() == 1
					&& rect.getX() + rect.getWidth() > se.screenProp
							.getWidth();
		}
		return wrap;
	}

	private Rectangle drawRectangle(ScreenRectangleInfo info, Graphics2D g,
			int x, int y, int width, int height, Color emptyColor,
			Color lineColor, Color textColor, int modes, boolean isSelected,
			Rectangle repaintArea, boolean isLeftEdge, boolean isRightEdge,
			boolean isSimulation) {

		// 0x20000 = Top left sizing handle
		// 0x40000 = Top sizing handle
		// 0x80000 = Top right sizing handle
		// 0x100000 = Left sizing handle
		// 0x200000 = Right sizing handle
		// 0x400000 = Bottom left sizing handle
		// 0x800000 = Bottom sizing handle
		// 0x1000000 = Bottom right sizing handle

		int x1 = originX + x * cellWidth;
		// cx1 and cy1 are inclusive extents for drawRect. The last row is fieldHeight tall rather
		// than cellHeight: with cellHeight 16, fieldHeight 14 and height 2, cy1 = 16 + 14 - 1 =
		// 29.
		int y1 = originY + y * cellHeight;
		int cx1 = width * cellWidth - 1;
		int cy1 = (height - 1) * cellHeight + fieldHeight - 1;
		// Drawing is skipped when the area, with its 2-pixel handle margin, lies outside
		// repaintArea; handle positions are still recorded below.
		boolean intersects = repaintArea.intersects(new Rectangle(x1 - 2, y1 - 2, cx1 + 4, cy1 + 4));

		// Fill rectangle

		if (intersects) {
			// In simulation, a selected rectangle gets a plain frame, and an unselected one gets a
			// dotted underline with short end ticks drawn in dash style 1.
			if (isSimulation) {
				if (isSelected) {
					// 0x10000 = Draw "focus" frame
					g.setColor(lineColor);
					if (isLeftEdge && isRightEdge)
						g.drawRect(x1, y1, cx1, cy1);
					else {
						g.drawLine(x1, y1, x1 + cx1, y1);
						g.drawLine(x1, y1 + cy1, x1 + cx1, y1 + cy1);
						if (isLeftEdge)
							g.drawLine(x1, y1 + 1, x1, y1 + cy1 - 1);
						if (isRightEdge)
							g.drawLine(x1 + cx1, y1 + 1, x1 + cx1, y1 + cy1 - 1);
					}
				} else {
					g.setColor(emptyColor);
					int i = x1 + 1;
					int j = x1 + cx1 - 1;
					int k = y1 + cy1 - 1;
					int l = k - Math.min(4, cellHeight / 2);
					if (isLeftEdge)
						drawLine(g, i, l, i, k - 1, 1, 0);
					drawLine(g, i, k, j, k, 1, 0);
					if (isRightEdge)
						drawLine(g, j, l, j, k - 1, 1, 0);
				}
			} else {
				g.setColor(emptyColor);
				// Unselected rectangles are filled inside a 1-pixel border; selected ones get a
				// 2-pixel border with a smaller fill. Sides that continue on another row are left
				// open.
				if (!isSelected) {
					int i = x1 + (isLeftEdge ? 1 : 0);
					int j = cx1 + 1 + (isLeftEdge ? -1 : 0);
					if (isRightEdge)
						j--;
					g.fillRect(i, y1 + 1, j, cy1 - 1);
					g.setColor(lineColor);
					if (isLeftEdge && isRightEdge)
						g.drawRect(x1, y1, cx1, cy1);
					else {
						g.drawLine(x1, y1, x1 + cx1, y1);
						g.drawLine(x1, y1 + cy1, x1 + cx1, y1 + cy1);
						if (isLeftEdge)
							g.drawLine(x1, y1 + 1, x1, y1 + cy1 - 1);
						if (isRightEdge)
							g.drawLine(x1 + cx1, y1 + 1, x1 + cx1, y1 + cy1 - 1);
					}
				} else {
					int i = x1 + (isLeftEdge ? 2 : 0);
					int j = cx1 + 1 + (isLeftEdge ? -2 : 0);
					if (isRightEdge)
						j -= 2;
					g.fillRect(i, y1 + 2, j, cy1 - 3);
					g.setColor(lineColor);
					if (isLeftEdge && isRightEdge) {
						g.drawRect(x1 + 1, y1 + 1, cx1 - 2, cy1 - 2);
						g.drawRect(x1, y1, cx1, cy1);
					} else {
						g.drawRect(x1, y1, cx1, 1);
						g.drawRect(x1, y1 + cy1 - 1, cx1, 1);
						if (isLeftEdge)
							g.drawRect(x1, y1 + 2, 1, cy1 - 4);
						if (isRightEdge)
							g.drawRect(x1 + cx1 - 1, y1 + 2, 1, cy1 - 4);
					}
				}
			}
		}

		if (isSelected) {

			// Draw sizing handles

			if ((modes & 0x20000) != 0)
				drawHandle(info, 7, g,
						textColor, x1 - 2, y1 - 2, intersects);
			// The middle handles are drawn only when the side is longer than 9 pixels, so they do
			// not overlap the corner handles.
			if ((modes & 0x40000) != 0 && cx1 > 9)
				drawHandle(info, 8, g, textColor, x1
						+ cx1 / 2 - 2, y1 - 2, intersects);
			if ((modes & 0x80000) != 0)
				drawHandle(info, 9, g,
						textColor, x1 + cx1 - 1, y1 - 2, intersects);
			if ((modes & 0x100000) != 0 && cy1 > 9)
				drawHandle(info, 4, g, textColor,
						x1 - 2, y1 + cy1 / 2 - 2, intersects);
			if ((modes & 0x200000) != 0 && cy1 > 9)
				drawHandle(info, 6, g, textColor,
						x1 + cx1 - 1, y1 + cy1 / 2 - 2, intersects);
			if ((modes & 0x400000) != 0)
				drawHandle(info, 1, g,
						textColor, x1 - 2, y1 + cy1 - 1, intersects);
			if ((modes & 0x800000) != 0 && cx1 > 9)
				drawHandle(info, 2, g,
						textColor, x1 + cx1 / 2 - 2, y1 + cy1 - 1, intersects);
			if ((modes & 0x1000000) != 0)
				drawHandle(info, 3, g,
						textColor, x1 + cx1 - 1, y1 + cy1 - 1, intersects);
		}

		// One is added back to each extent to give the full pixel bounds used for hit testing.
		return new Rectangle(x1, y1, cx1 + 1, cy1 + 1);
	}

	/**
	 * Draws a 4-by-4 handle only inside the repaint area, but always saves its position so hit
	 * testing still works after a partial repaint.
	 */
	public void drawHandle(ScreenRectangleInfo info, int itemID, Graphics2D g,
			Color color, int x, int y, boolean intersects) {
		if (intersects) {
			g.setColor(color);
			g.fillRect(x, y, 4, 4);
		}
		info.saveHandle(itemID, x, y);
	}

	public boolean hasMark() {
		// Reports no mark when no terminal window has been set.
		return (terminalWindow == null || !terminalWindow.hasMark()) ? false
				: true;
	}

	public boolean hasSingleMark() {
		return (terminalWindow == null || !terminalWindow.hasSingleMark()) ? false
				: true;
	}

	@Override
	public void onDoubleClick(int x, int y) {
		editor.onDoubleClick(x, y);
	}

	private class ScreenTooltip extends ToolTip {

		private ScreenTooltip(Canvas canvas) {
			super(canvas, 0, false);
			setShift(new Point(8, 20));
		}

		/**
		 * @return Host field bounded at tip position or null
		 */
		private HostField findHostField(Event event) {
			HostField hostField = null;
			if (editor instanceof ScreenEditor && cellWidth > 0
					&& editor.getHostSession() != null) {
				// Converts pointer pixels to a cell; the cellWidth > 0 check keeps this from
				// running before the first paint has set the geometry.
				int x = (event.x - originX) / cellWidth;
				int y = (event.y - originY) / cellHeight;
				if (x >= 0 && y >= 0 && x < columns && y < rows) {
					hostField = editor.getHostSession().getScreen()
							.getFieldAbsolute(x, y);
				}
			}
			return hostField;
		}

		@Override
		protected Object getToolTipArea(Event event) {
			// No tooltip while a drag is moving or when tooltip text is turned off; a rectangle
			// under the pointer takes precedence over the host field.
			if (dragMode > 0 || !editor.isTooltipTextShown()) {
				hide();
				return null;
			}
			IScreenRectangle[] rect = new IScreenRectangle[1];
			if (getMouseHandle(event.x, event.y, rect) >= 0 && rect[0] != null)
				return rect[0];

			return findHostField(event);
		}

		@Override
		protected boolean shouldCreateToolTip(Event event) {
			if (dragMode > 0 || !editor.isTooltipTextShown()) {
				return false;
			}
			return super.shouldCreateToolTip(event);
		}

		@Override
		protected Composite createToolTipContentArea(Event event,
				Composite parent) {

			if (parent.isDisposed()) {
				return null;
			}

			IScreenRectangle[] rect = new IScreenRectangle[1];
			// Content follows the same lookup order as getToolTipArea: the rectangle's own tooltip
			// first, then the host field details.
			if (getMouseHandle(event.x, event.y, rect) >= 0 && rect[0] != null)
				return rect[0].createToolTip(parent, editor);

			HostField hostField = findHostField(event);
			if (hostField != null) {
				return createHostFieldToolTip(hostField, parent);
			}
			return null;
		}
	}

	/**
	 * Builds a two-column grid of label and value pairs under a bold header and a separator that
	 * span both columns. The first pair of each group carries a larger vertical indent to separate
	 * the groups.
	 */
	public static Composite createHostFieldToolTip(HostField hostField,
			Composite parent) {
		Composite top = new Composite(parent, SWT.NONE);

		GridLayout layout = new GridLayout(2, false);
		layout.verticalSpacing = 2;
		layout.horizontalSpacing = 8;
		layout.marginHeight = 4;
		layout.marginWidth = 8;
		top.setLayout(layout);

		Label label = new Label(top, SWT.NONE);
		label.setText("Host field:");
		label.setFont(ApplicationUI.getInstance().getBoldFont());
		label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false,
				false, 2, 1));
		new Label(top, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(SWT.FILL,
				SWT.CENTER, true, false, 2, 1));

		GridData labelGridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		GridData valueGridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		valueGridData.verticalIndent = 4;
		labelGridData.verticalIndent = 4;

		label = new Label(top, SWT.NONE);
		label.setText("Type:");
		label.setLayoutData(labelGridData);

		label = new Label(top, SWT.NONE);
		label.setText(hostField.getTypeString());
		label.setLayoutData(valueGridData);

		label = new Label(top, SWT.NONE);
		label.setText("Justification:");

		label = new Label(top, SWT.NONE);
		label.setText(hostField.getJustificationString());

		labelGridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		valueGridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		valueGridData.verticalIndent = 10;
		labelGridData.verticalIndent = 10;

		label = new Label(top, SWT.NONE);
		label.setLayoutData(labelGridData);
		label.setText("X:");

		label = new Label(top, SWT.NONE);
		label.setLayoutData(valueGridData);
		label.setText(Integer.toString(hostField.x));

		label = new Label(top, SWT.NONE);
		label.setText("Y:");

		label = new Label(top, SWT.NONE);
		label.setText(Integer.toString(hostField.y));

		label = new Label(top, SWT.NONE);
		label.setText("Position:");

		label = new Label(top, SWT.NONE);
		label.setText(Integer.toString(hostField.position));

		label = new Label(top, SWT.NONE);
		label.setText("Length:");

		label = new Label(top, SWT.NONE);
		label.setText(Integer.toString(hostField.length));

		labelGridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		valueGridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		valueGridData.verticalIndent = 10;
		labelGridData.verticalIndent = 10;

		label = new Label(top, SWT.NONE);
		label.setLayoutData(labelGridData);
		label.setText("Protected:");

		label = new Label(top, SWT.NONE);
		label.setLayoutData(valueGridData);
		label.setText(Boolean.toString(hostField.isProtected));

		label = new Label(top, SWT.NONE);
		label.setText("Hidden:");

		label = new Label(top, SWT.NONE);
		label.setText(Boolean.toString(hostField.isHidden));

		label = new Label(top, SWT.NONE);
		label.setText("Field exit:");

		label = new Label(top, SWT.NONE);
		label.setText(Boolean.toString(hostField.isFieldExitRequired));

		label = new Label(top, SWT.NONE);
		label.setText("Upper case:");

		label = new Label(top, SWT.NONE);
		label.setText(Boolean.toString(hostField.isLowerTranslatedToUpper));

		return top;
	}
}
