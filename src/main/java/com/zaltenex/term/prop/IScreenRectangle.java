package com.zaltenex.term.prop;

import com.zaltenex.term.ITermEditor;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/**
 * A rectangle on a terminal screen as handled by the editor. It covers position, size, color type
 * and saved info, and whether it is shown and passed verification.
 */
public interface IScreenRectangle {

	public boolean mustWrap();

	public int getX();

	public int getY();

	public int getWidth();

	public int getHeight();

	public Rectangle getRectangle();

	public void setRectangle(Rectangle rec);

	public int getColorType();

	public ScreenRectangleInfo getRectInfo();

	public void saveRectInfo(ScreenRectangleInfo rectInfo);

	/**
	 * @return false if the rectangle should not be shown
	 */
	public boolean isShown();

	/**
	 * @return true if the rectangle was verified successfully
	 */

	public boolean isVerifiedSuccessfully();

	public Composite createToolTip(Composite parent, ITermEditor editor);

}
