package com.zaltenex.term.internal;

/**
 * Receives popup, menu and text marking events from the terminal.
 */
public interface ITerminalListener {
	/**
	 * Called when a popup is requested at the given position in the terminal.
	 * @param x x position
	 * @param y y position
	 */
	public boolean onPopup(int x, int y);

	/**
	 * Called when the user has tried to mark text in the terminal.
	 * It is the responsibility of the user of the IRawTerminal instance handle that
	 * and call the clipboard methods.
	 * @param fromMouse if true the user have tried to mark text using the mouse
	 */
	public boolean onActivateMenu(boolean fromMouse);
	
	/**
	 * Called whenever the marking point has been changed.
	 */
	public void onMarkChange();
}
