// Replacement of the missing runtime library's EEField: one field of a captured screen (attribute bits: see EEScreen).
package com.galvedor.term.ee;

public class EEField implements Comparable<EEField> {
	/** First data cell (y * width + x), number of data cells (may wrap rows) and capture attribute byte. */
	public int position, length, attribute;
	public boolean isUnderlined;

	public EEField(int position, int length, int attribute, boolean isUnderlined) {
		this.position = position;
		this.length = length;
		this.attribute = attribute;
		this.isUnderlined = isUnderlined;
	}

	@Override
	public int compareTo(EEField o) {
		return position != o.position ? Integer.compare(position, o.position) : Integer.compare(length, o.length);
	}
}
