// Replacement of the missing runtime library's IDropdownMenuInitializer: adds entries to a drop-down menu each time it opens.
package com.galvedor.swt;

public interface IDropdownMenuInitializer {
	void onInitialize(DropdownSelectionListener listener);
}
