package com.zaltenex.term.internal;

import java.awt.Graphics2D;

import org.eclipse.swt.graphics.Rectangle;

/**
 * Draws the terminal screen and reports its cursor, hotspot and marking state.
 */
public interface IScreenDesigner {
    /**
     * Overrides the default terminal window handler
     * @param w window instance to use
     */
    public void setTerminalWindow(TerminalWindow w);

    /**
     * Draw the screen contents to a graphics handler.
     *
     * @param graphics the graphics object to render to
     * @param relX x upper left corner (usually 0 or horizontal scrollbar offset)
     * @param relY y upper left corner (usually 0 or vertical scrollbar offset)
     * @param cX width in pixels of one character
     * @param cY height in pixels of one character
     * @param charWidth width in pixels of a character glyph
     * @param lineHeight height in pixels of a character glyph
     * @param columns number of screen columns
     * @param rows number of screen rows
     * @param r clipping to use (or null for none)
     */
    public void paint(Graphics2D graphics, int relX, int relY, int cX, int cY, int charWidth, int lineHeight, int columns, int rows, Rectangle r);

    /**
     * <p>Creates and returns a flag indicating whether the terminal should draw a cursor.</p>
     * 
     * @return the boolean flag
     */
    public boolean isCursorPresent();
    
    /**
     * <p>Returns if hotspots should be rendered.</p>
     * 
     * @return the boolean flag
     */
    public boolean isHotSpotEnabled();

    /**
     * <p>Creates and returns a rectangle describing the current text marking
     * points on the screen.</p>
     * 
     * 
     * @return the rectangle of marking constraints
     */
    public Rectangle getMarkingConstraints();


    /**
     * Called by the writer when a mouse double-click detects.
     * @param x x position relative of screen
     * @param y y position relative of screen
     */
    public void onDoubleClick(int x, int y);
}
