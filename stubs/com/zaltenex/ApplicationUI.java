// Replacement of the missing IDE framework's shared UI resources: colours, fonts, images and DPI scaling (UI thread).
package com.zaltenex;

import java.util.HashMap;

import org.eclipse.jface.preference.JFacePreferences;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class ApplicationUI {
	private static volatile ApplicationUI instance;

	public final Color widgetBackground, entryFieldForeground, disabledForeground, errorForeground, errorBackground;
	public final Image imageAction, imageActions, imageWarning, imageError, imageAdd, imageShow, imageVirtualSpace, imageWizard;

	private final Display display;
	private final double scaleX, scaleY;
	private final HashMap<Object, Font> fonts = new HashMap<Object, Font>();
	private final HashMap<ImageDescriptor, Image> images = new HashMap<ImageDescriptor, Image>();

	/** Built on the UI thread at first use. */
	public static ApplicationUI getInstance() {
		if (instance == null) {
			Display display = Display.getDefault();
			display.syncExec(() -> {
				if (instance == null) {
					instance = new ApplicationUI(display);
				}
			});
		}
		return instance;
	}

	private ApplicationUI(Display display) {
		this.display = display;
		scaleX = display.getDPI().x / 96.0;
		scaleY = display.getDPI().y / 96.0;
		widgetBackground = display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
		entryFieldForeground = display.getSystemColor(SWT.COLOR_LIST_FOREGROUND);
		disabledForeground = display.getSystemColor(SWT.COLOR_WIDGET_DISABLED_FOREGROUND);
		Color error = JFaceResources.getColorRegistry().get(JFacePreferences.ERROR_COLOR);
		errorForeground = error != null ? error : display.getSystemColor(SWT.COLOR_RED);
		errorBackground = new Color(display, 255, 225, 225);
		ISharedImages si = PlatformUI.getWorkbench().getSharedImages();
		imageWarning = si.getImage(ISharedImages.IMG_OBJS_WARN_TSK);
		imageError = si.getImage(ISharedImages.IMG_OBJS_ERROR_TSK);
		imageAdd = si.getImage(ISharedImages.IMG_OBJ_ADD);
		imageAction = icon("action.png");
		imageActions = icon("actions.png");
		imageShow = icon("show.png");
		imageVirtualSpace = icon("virtual_space.png");
		imageWizard = icon("wizard.png");
	}

	private Image icon(String fileName) {
		ImageDescriptor id = ImageRegistry.getInstance().get(fileName);
		return id != null ? getImage(id) : null;
	}

	public int cx(int x) {
		return (int) Math.round(x * scaleX);
	}

	public int cy(int y) {
		return (int) Math.round(y * scaleY);
	}

	/** Height of one property editor row: the text height of the dialog font plus padding. */
	public int cyProperty() {
		GC gc = new GC(display);
		try {
			gc.setFont(JFaceResources.getDialogFont());
			return gc.getFontMetrics().getHeight() + cy(8);
		}
		finally {
			gc.dispose();
		}
	}

	public void applyHeaderGradient(Control control) {
		Color top = display.getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT);
		if (control instanceof CLabel) {
			((CLabel) control).setBackground(new Color[] {top, widgetBackground}, new int[] {100}, true);
		} else {
			control.setBackground(top);
		}
	}

	public Font getBoldFont() {
		return JFaceResources.getFontRegistry().getBold(JFaceResources.DIALOG_FONT);
	}

	public Font getItalicFont() {
		return JFaceResources.getFontRegistry().getItalic(JFaceResources.DIALOG_FONT);
	}

	public Font getFixedFont() {
		return JFaceResources.getTextFont();
	}

	public synchronized Font getFont(String name, int height, int style) {
		return fonts.computeIfAbsent(name + '/' + height + '/' + style, k -> new Font(display, name, height, style));
	}

	public synchronized Image getImage(ImageDescriptor descriptor) {
		return images.computeIfAbsent(descriptor, d -> d.createImage(false, display));
	}

	/** Small overlay for a prop tree error severity (1 warning, 2 error); null for none. */
	public Image getErrorImageDecoration(int severity) {
		String name = severity >= 2 ? ISharedImages.IMG_DEC_FIELD_ERROR : severity == 1 ? ISharedImages.IMG_DEC_FIELD_WARNING : null;
		return name != null ? PlatformUI.getWorkbench().getSharedImages().getImage(name) : null;
	}

	public Image getErrorImage(int severity) {
		return severity >= 2 ? imageError : severity == 1 ? imageWarning : null;
	}
}
