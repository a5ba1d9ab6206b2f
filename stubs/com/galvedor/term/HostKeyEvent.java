// Replacement of the missing runtime library's HostKeyEvent: a key press in java.awt KeyEvent.VK_* codes with its modifiers.
package com.galvedor.term;

public class HostKeyEvent {
	public final boolean isShiftDown, isControlDown, isAltDown;
	private final int key;

	public HostKeyEvent(int vk, boolean shift, boolean ctrl, boolean alt) {
		this(vk, shift, ctrl, alt, false);
	}

	/** extended: right Ctrl or keypad Enter, looked up as vk | 0x1000. */
	public HostKeyEvent(int vk, boolean shift, boolean ctrl, boolean alt, boolean extended) {
		key = extended ? vk | 0x1000 : vk;
		isShiftDown = shift;
		isControlDown = ctrl;
		isAltDown = alt;
	}

	public int getKey() {
		return key;
	}

	/** 16 bits: key in bits 0-12, 0x2000 shift, 0x4000 ctrl, 0x8000 alt. */
	public int getSendKey() {
		return (key & 0x1FFF) | (isShiftDown ? 0x2000 : 0) | (isControlDown ? 0x4000 : 0) | (isAltDown ? 0x8000 : 0);
	}
}
