// Replacement of the missing runtime library's Rect: a character-cell rectangle (e.g. a pop-up window).
package com.galvedor;

public class Rect {
	public int x, y, cx, cy;

	public Rect(int x, int y, int cx, int cy) {
		this.x = x;
		this.y = y;
		this.cx = cx;
		this.cy = cy;
	}

	public boolean isInside(Position p) {
		return p.x >= x && p.y >= y && p.x < x + cx && p.y < y + cy;
	}
}
