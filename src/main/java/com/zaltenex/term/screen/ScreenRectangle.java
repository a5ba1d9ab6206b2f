/*
 * Mutable holder pairing a screen rectangle's position, extent and type with a property.
 */
package com.zaltenex.term.screen;

import com.galvedor.prop.PropCnr;

public class ScreenRectangle
{
	public int x;
	public int y;
	public int cx;
	public int cy;
	public int type;
	public PropCnr property;
}
