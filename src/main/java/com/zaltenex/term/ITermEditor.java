package com.zaltenex.term;

import com.zaltenex.prop.IPropUndoContext;
import com.zaltenex.prop.IPropertyEditorController;
import com.galvedor.prop.IPropUndoRedo;
import com.galvedor.term.HostSession;

import java.awt.Graphics2D;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Editor contract for a terminal view, combining property undo/redo context and property editor
 * control with access to the live host session.
 */
public interface ITermEditor extends IPropUndoContext, IPropertyEditorController, IPropUndoRedo {

	/**
	 * Returns the terminal composite view.
	 * @return The terminal composite view. 
	 */
	TerminalComposite getTerminalComposite();
	
	/**
	 * Returns the tree viewer.
	 * @return The tree viewer of this terminal editor.
	 */
	TreeViewer getViewer();
	
	/**
	 * Updates the state of this terminal editor and the tool bars.
	 *
	 */
	void updateToolStates();
	
	/**
	 * Returns the current host session.
	 * @return The host session of this terminal editor.
	 */
	HostSession getHostSession();
	
	/**
	 * Returns true if the tooltip text shall be displayed.
	 * @return true/false
	 */
	boolean isTooltipTextShown();
	
	/**
	 * When the valid HostSession has been set first time, the exact sizes 
	 * may be shown in marking box size display without disturbing the user interface.
	 * This method should return true as soon as the host session sent data as well. 
	 * @return True/false
	 */
	boolean isCursorPresent();
	
	/**
	 * Returns constraints if marking is in progress, otherwise null.
	 * @return A constraints or null.
	 */
	Rectangle getMarkingConstraints();
	
	/**
	 * Whether hot spots in the terminal view react to the user.
	 */
	boolean isHotSpotEnabled();
	
	/**
	 * Called with the position of a double click in the terminal view.
	 */
	void onDoubleClick(int x, int y);
	
	/**
	 * Paints onto the given AWT graphics a screen of columns by rows whose grid starts at originX,
	 * originY, with cells and character glyphs of the given sizes in pixels.
	 */
	void paint(Graphics2D g, int originX, int originY, int cellWidth, int cellHeight, int charWidth, int lineHeight, int columns, int rows, Rectangle clipBounds);
}
