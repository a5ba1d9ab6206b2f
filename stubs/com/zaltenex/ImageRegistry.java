// Replacement of the missing IDE framework's image registry: bundle icons by file name (icons/) and default images of prop classes.
package com.zaltenex;

import java.net.URL;
import java.util.HashMap;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceLocator;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class ImageRegistry {
	private static ImageRegistry instance;

	public final ImageDescriptor idCut, idCutDisabled, idCopy, idCopyDisabled, idPaste, idPasteDisabled;

	private final HashMap<String, ImageDescriptor> files = new HashMap<String, ImageDescriptor>();
	private final HashMap<Class<?>, ImageDescriptor> classes = new HashMap<Class<?>, ImageDescriptor>();

	public static synchronized ImageRegistry getInstance() {
		if (instance == null) {
			instance = new ImageRegistry();
		}
		return instance;
	}

	private ImageRegistry() {
		ISharedImages si = PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getSharedImages() : null;
		idCut = shared(si, ISharedImages.IMG_TOOL_CUT);
		idCutDisabled = shared(si, ISharedImages.IMG_TOOL_CUT_DISABLED);
		idCopy = shared(si, ISharedImages.IMG_TOOL_COPY);
		idCopyDisabled = shared(si, ISharedImages.IMG_TOOL_COPY_DISABLED);
		idPaste = shared(si, ISharedImages.IMG_TOOL_PASTE);
		idPasteDisabled = shared(si, ISharedImages.IMG_TOOL_PASTE_DISABLED);
	}

	private static ImageDescriptor shared(ISharedImages si, String name) {
		return si != null ? si.getImageDescriptor(name) : null;
	}

	/** An icon of this bundle, icons/fileName; null if there is none. */
	public ImageDescriptor get(String fileName) {
		return get(Activator.PLUGIN_ID, fileName);
	}

	public synchronized ImageDescriptor get(String pluginId, String fileName) {
		String key = pluginId + '/' + fileName;
		if (!files.containsKey(key)) {
			ImageDescriptor id = ResourceLocator.imageDescriptorFromBundle(pluginId, "icons/" + fileName).orElse(null);
			URL url = ImageRegistry.class.getResource("/icons/" + fileName);
			files.put(key, id == null && url != null && Activator.PLUGIN_ID.equals(pluginId) ? ImageDescriptor.createFromURL(url) : id);
		}
		return files.get(key);
	}

	public synchronized void register(Class<?> propClass, ImageDescriptor descriptor) {
		classes.put(propClass, descriptor);
	}

	/** The image registered for the prop class or its nearest superclass; null if none. */
	public synchronized ImageDescriptor get(Class<?> propClass) {
		for (Class<?> c = propClass; c != null; c = c.getSuperclass()) {
			ImageDescriptor id = classes.get(c);
			if (id != null) {
				return id;
			}
		}
		return null;
	}
}
