// Replacement of the missing runtime library's ScreenIdentificationProp: one identification rectangle of a screen and its matching rules (types 0-9).
package com.galvedor.term.prop;

import com.galvedor.Rect;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.term.HostField;
import com.galvedor.term.HostScreen;

public class ScreenIdentificationProp extends PropCnr {
	public static final String[] TYPES = {
			"exact rectangle",
			"alphanumeric",
			"alphanumeric without space",
			"numeric digits",
			"numeric signed value",
			"no space",
			"only space",
			"field: same position and length",
			"not rectangle contents",
			"not pop-up window"
	};

	public ScreenIdentificationProp() {
	}

	public ScreenIdentificationProp(Atom name) {
		super(name);
	}

	public int getType() {
		return getInt("type");
	}

	public String getMatchString() {
		return getString("match");
	}

	public void setMatchString(String match) {
		setString("match", match);
	}

	/**
	 * True when the rectangle, placed at the pop-up offset (0, 0 for full screens), satisfies its type on the
	 * screen. Types 0 and 8 without a match string never match.
	 */
	public boolean isMatching(HostScreen screen, int xOffset, int yOffset) {
		int type = getType();
		String match = getMatchString();
		if ((type == 0 || type == 8) && match == null) {
			return false;
		}
		return isMatchingLax(type, match, getInt("x"), getInt("y"), getInt("cx"), type == 7 ? 1 : getInt("cy"), screen,
				xOffset, yOffset);
	}

	/**
	 * Matching of a rectangle of the given type; with a null match string types 0 and 8 only check that the
	 * rectangle lies on the screen. Type 9 (its x, y absolute) fails when another pop-up window of the size
	 * cx x cy is open at a position other than the offset.
	 */
	public static boolean isMatchingLax(int type, String match, int x, int y, int cx, int cy, HostScreen screen,
			int xOffset, int yOffset) {
		if (type == 9) {
			for (Rect r : screen.getPopupWindows()) {
				if ((r.x != xOffset || r.y != yOffset) && r.cx == cx && r.cy == cy) {
					return false;
				}
			}
			return true;
		}
		x += xOffset;
		y += yOffset;
		if (cx <= 0 || cy <= 0 || x < 0 || y < 0 || y + cy > screen.getHeight()) {
			return false;
		}
		if (type == 7) {
			HostField field = screen.getFieldAbsolute(x, y);
			return field != null && field.x == x && field.y == y && field.length == cx;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < cy; i++) {
			sb.append(screen.getStringAbsolute(x, y + i, cx, true));
		}
		String s = sb.toString();
		if (s.length() != cx * cy) {
			return false;
		}
		switch (type) {
		case 0:
			return match == null || s.equals(match);
		case 8:
			return match == null || !s.equals(match);
		case 6:
			return s.isBlank();
		case 5:
			return s.chars().noneMatch(c -> c <= ' ');
		case 2:
			return s.chars().allMatch(Character::isLetterOrDigit);
		case 1:
			return !s.isBlank() && s.chars().allMatch(c -> c <= ' ' || Character.isLetterOrDigit(c));
		case 3:
			return s.chars().anyMatch(Character::isDigit) && s.chars().allMatch(c -> c <= ' ' || c >= '0' && c <= '9');
		case 4:
			return s.chars().anyMatch(Character::isDigit)
					&& s.chars().allMatch(c -> c <= ' ' || c >= '0' && c <= '9' || "+-,.;".indexOf(c) >= 0);
		default:
			return false;
		}
	}
}
