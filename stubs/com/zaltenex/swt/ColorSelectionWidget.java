// Replacement of the missing IDE framework's ColorSelectionWidget: a colour swatch shown in a table cell, with a drop-down
// palette (the display's 16 basic colours, an opacity spinner for ARGB colours, and the system colour dialog).
package com.zaltenex.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TableItem;

public class ColorSelectionWidget {
	private int color;
	private final boolean alpha;
	private final int minAlpha, frameRgb;
	private Shell shell;
	private TableItem item;
	private int column, width, height, margin;
	private Image image;
	private Object attachment;
	private IColorSelectionWidget listener;

	/** color: 0xRRGGBB, or 0xAARRGGBB when alpha (then the opacity can be chosen from minAlpha to 255); frameRgb: the swatch's frame. */
	public ColorSelectionWidget(int color, boolean alpha, int minAlpha, int frameRgb) {
		this.color = color;
		this.alpha = alpha;
		this.minAlpha = Math.max(0, minAlpha);
		this.frameRgb = frameRgb;
	}

	/** Shows the swatch (width x height, frame of margin pixels) as the image of item's column. */
	public void setWidget(Shell shell, TableItem item, int column, int width, int height, int margin) {
		this.shell = shell;
		this.item = item;
		this.column = column;
		this.width = width;
		this.height = height;
		this.margin = margin;
		item.addDisposeListener(e -> disposeImage());
		paint();
	}

	public void setAttachment(Object attachment) {
		this.attachment = attachment;
	}

	public Object getAttachment() {
		return attachment;
	}

	public void setSelectionListener(IColorSelectionWidget listener) {
		this.listener = listener;
	}

	/** Takes color as the new colour: repaints the swatch and tells the listener. */
	public void onNewColor(int color) {
		this.color = color;
		paint();
		if (listener != null)
			listener.onNewColor(this, color);
	}

	private static Color rgb(Display display, int c) {
		return new Color(display, (c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF);
	}

	private void paint() {
		if (item == null || item.isDisposed())
			return;
		Display display = item.getDisplay();
		Image img = new Image(display, width, height);
		GC gc = new GC(img);
		gc.setBackground(rgb(display, frameRgb));
		gc.fillRectangle(0, 0, width, height);
		Rectangle in = new Rectangle(margin, margin, width - 2 * margin, height - 2 * margin);
		if (alpha) {
			// A checkerboard under the colour shows its transparency.
			gc.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
			gc.fillRectangle(in);
			gc.setBackground(display.getSystemColor(SWT.COLOR_GRAY));
			for (int y = in.y, r = 0; y < in.y + in.height; y += 4, r++)
				for (int x = in.x + (r & 1) * 4; x < in.x + in.width; x += 8)
					gc.fillRectangle(x, y, Math.min(4, in.x + in.width - x), Math.min(4, in.y + in.height - y));
			gc.setAlpha(color >>> 24);
		}
		gc.setBackground(rgb(display, color));
		gc.fillRectangle(in);
		gc.dispose();
		item.setImage(column, img);
		disposeImage();
		image = img;
	}

	private void disposeImage() {
		if (image != null)
			image.dispose();
		image = null;
	}

	/** Opens the palette under the swatch; choosing a colour calls onNewColor. */
	public void showDropDown() {
		if (item == null || item.isDisposed())
			return;
		Display display = item.getDisplay();
		Shell popup = new Shell(shell, SWT.ON_TOP | SWT.TOOL);
		popup.setLayout(new GridLayout(8, true));
		Spinner opacity = null;
		if (alpha) {
			new Label(popup, SWT.NONE).setText("Opacity:");
			opacity = new Spinner(popup, SWT.BORDER);
			opacity.setValues(Math.max(minAlpha, color >>> 24), minAlpha, 255, 0, 1, 16);
			opacity.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 7, 1));
		}
		Spinner opacityControl = opacity;
		for (int id = SWT.COLOR_WHITE; id <= SWT.COLOR_DARK_GRAY; id++) {
			RGB rgb = display.getSystemColor(id).getRGB();
			Label swatch = new Label(popup, SWT.BORDER);
			swatch.setBackground(display.getSystemColor(id));
			swatch.setLayoutData(new GridData(height + 4, height + 4));
			swatch.addListener(SWT.MouseUp, e -> pick(popup, opacityControl, rgb));
		}
		Button other = new Button(popup, SWT.PUSH);
		other.setText("Other...");
		other.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 8, 1));
		boolean[] inDialog = { false };
		other.addListener(SWT.Selection, e -> {
			ColorDialog dialog = new ColorDialog(shell);
			dialog.setRGB(new RGB((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF));
			inDialog[0] = true;
			RGB rgb = dialog.open();
			inDialog[0] = false;
			if (rgb != null)
				pick(popup, opacityControl, rgb);
			else if (!popup.isDisposed())
				popup.dispose();
		});
		// Clicking elsewhere closes the palette.
		popup.addListener(SWT.Deactivate, e -> display.asyncExec(() -> {
			if (!inDialog[0] && !popup.isDisposed())
				popup.dispose();
		}));
		Rectangle cell = item.getBounds(column);
		popup.pack();
		popup.setLocation(item.getParent().toDisplay(cell.x, cell.y + cell.height));
		popup.open();
	}

	private void pick(Shell popup, Spinner opacity, RGB rgb) {
		int c = (rgb.red << 16) | (rgb.green << 8) | rgb.blue;
		if (opacity != null && !opacity.isDisposed())
			c |= opacity.getSelection() << 24;
		if (!popup.isDisposed())
			popup.dispose();
		onNewColor(c);
	}
}
