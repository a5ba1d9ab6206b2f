// Replacement of the missing runtime library's Position: a 0-based column/row cell position.
package com.galvedor;

public class Position {
	public int x, y;

	public Position(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
