// Replacement of the missing runtime library's IPropErrorItem: one error attached to a prop.
package com.galvedor.prop;

public interface IPropErrorItem {
	String getID();

	/** 1 warning, 2 error. */
	int getSeverity();
}
