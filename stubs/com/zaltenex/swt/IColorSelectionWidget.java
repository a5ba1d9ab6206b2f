// Replacement of the missing IDE framework's IColorSelectionWidget: told when a ColorSelectionWidget gets a new colour.
package com.zaltenex.swt;

public interface IColorSelectionWidget {
	void onNewColor(ColorSelectionWidget widget, int color);
}
