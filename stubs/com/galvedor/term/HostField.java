// Replacement of the missing runtime library's HostField: one field of the host screen (data cells after its attribute cell).
package com.galvedor.term;

public class HostField {
	private static final String[] TYPES = { "Undefined", "Alphanumeric", "Numeric", "Limited alphanumeric", "Other numeric",
		"Signed numeric", "3270 numeric", "Continued" };
	private static final String[] ADJUST = { "None", "None", "None", "None", "None", "Right adjust, zero fill",
		"Right adjust, blank fill", "Mandatory fill" };

	/** First data cell (x, y, position = y * width + x) and number of data cells (may wrap rows). */
	public int x, y, position, length;
	/** Screen-field type 0-7: 0 undefined, 1 alphanumeric, 2 numeric, 3 limited alphanumeric, 4 other numeric, 5 signed numeric, 6 3270 numeric, 7 continued. */
	public int type;
	public boolean isProtected, isHidden, isFieldExitRequired, isLowerTranslatedToUpper;
	/** Modified data tag. */
	public boolean isModified;
	/** Protocol attribute: the 3270 field attribute byte, or the 5250 field format word. */
	public int attribute;
	/** 5250 right-adjust / mandatory-fill code (0, 5, 6, 7). */
	public int adjust;

	public HostField(int position, int length, int width) {
		this.position = position;
		this.length = length;
		x = position % width;
		y = position / width;
	}

	/** Whether the cell offset lies in the field (fields may wrap past the last cell). */
	public boolean contains(int offset, int size) {
		return (offset - position + size) % size < length;
	}

	public String getTypeString() {
		return TYPES[type & 7];
	}

	public String getJustificationString() {
		return ADJUST[adjust & 7];
	}
}
