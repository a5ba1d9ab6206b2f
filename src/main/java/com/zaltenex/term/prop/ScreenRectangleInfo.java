package com.zaltenex.term.prop;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Hit-testing data for a screen rectangle: up to ten handle positions plus the rectangles they
 * belong to.
 */
public class ScreenRectangleInfo {
    
    public final Point[] handles = new Point[10];
    
    public Rectangle[] rectangles;
    
    public ScreenRectangleInfo() {
        super();
    }
    
    /**
     * Reuses any Point already at the index, so references handed out earlier follow the new
     * position; an index outside 0..9 throws.
     */
    public void saveHandle(int index, int ptX, int ptY) {
        Point handle = handles[index];
        if(handle == null) {
            handle = new Point(ptX, ptY);
        }else {
            handle.x = ptX;
            handle.y = ptY;
        }
        handles[index] = handle;
    }
    
    /**
     * Gets the handle at the specified point.
     * 
     * @param x Point x.
     * @param y Point y.
     * 
     * @return the handle index if a handle is found, 5 if a rectangle is found, otherwise 0.
     */
    public int getHandle(int x, int y) {
        int index = 0;
        for(Point point : handles) {
            if(point != null) {
                // Each handle is a 4x4 pixel square whose top-left corner is the stored point; a
                // handle at (10,20) is hit for x 10..13 and y 20..23.
                if(x >= point.x && y >= point.y && x < point.x + 4 && y < point.y + 4) {
                    // A hit on handle 0 also returns 0, the same as no hit at all.
                    return index;
                }
            }
            index++;
        }
        if(rectangles != null) {
            for(Rectangle r : rectangles) {
                if(r.contains(x, y)) {
                    // Handles are checked before rectangles, so a handle overlapping a rectangle
                    // wins.
                    return 5;
                }
            }
        }
        return 0;
    }
    
}
