/*
 * Lazily created singleton holding the SWT images of the terminal UI, each loaded through
 * PluginActivator.loadIcon by a field initializer when the instance is built. Some loads also
 * register the image for a prop class, and images that fail to load stay null. The instance must
 * first be requested on the workbench display thread. Its constructor then fills twelve rotation
 * frames and triggers the loading of the AWT images.
 */
package com.zaltenex.term;

import com.zaltenex.term.prop.EditorScreenFieldProp;
import com.zaltenex.term.prop.EditorScreenFieldsProp;
import com.zaltenex.term.prop.EditorScreenIdentificationProp;
import com.zaltenex.term.prop.EditorScreenIdentificationsProp;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PlatformUI;

/**
 * Provide access to common ApplicationUI resources.
 * Access will generally be through the singleton getInstance method.
 * 
 *
 */
public class PluginApplicationUI {
	/**
	 * The shared Singleton instance.
	 */
	private static PluginApplicationUI instance;
	
	/**
	 * Field initializers run inside the private constructor before its body, and so run on the SWT
	 * thread.
	 */
	public final Image imageScreen = PluginActivator.loadIcon("screen.png");
	
	/**
	 * Passing the prop class also registers the descriptor for that class in the image registry.
	 */
	public final Image imageIdentifications = PluginActivator.loadIcon(EditorScreenIdentificationsProp.class, "identifications.png");
	
	public final Image imageIdentification = PluginActivator.loadIcon(EditorScreenIdentificationProp.class, "identification.png");
	
	public final Image imageExactRectangle = PluginActivator.loadIcon("exact_rectangle.png");
	
	public final Image imageFields = PluginActivator.loadIcon(EditorScreenFieldsProp.class, "fields.gif");
	
	public final Image imageContinuedField = PluginActivator.loadIcon("continued_field.gif");
	
	public final Image imageField = PluginActivator.loadIcon(EditorScreenFieldProp.class, "field.gif");
	
	public final Image imageFieldGroup = PluginActivator.loadIcon("field_group.gif");

	public final Image imageActionGroup = PluginActivator.loadIcon("action_group.gif");
	
	public final Image imageTerminal = PluginActivator.loadIcon("terminal.png");
	
	public final Image imageNewHost = PluginActivator.loadIcon("new_host.png");
	
	public final Image imageHost = PluginActivator.loadIcon("host.png");
	
	public final Image imageHosts = PluginActivator.loadIcon("hosts.png");
	
	/**
	 * Reuses the host image instead of loading its own.
	 */
	public final Image imageTerminalServer = imageHost;
	
	public final Image imageSessionConfig = PluginActivator.loadIcon("session_config.png");
	
	public final Image imageConnect = PluginActivator.loadIcon("run.gif");
	
	public final Image imageDisconnect = PluginActivator.loadIcon("terminate.gif");
	
	public final Image imageSSL = PluginActivator.loadIcon("termssl.png");

	public final Image imageCapture = PluginActivator.loadIcon("capture.gif");
	
	public final Image imageCaptures = PluginActivator.loadIcon("captures.png");
	
	public final Image imageRecording = PluginActivator.loadIcon("recording.png");
	
	public final Image imageChangeSession = PluginActivator.loadIcon("change_session.gif");
	
	public final Image imageHostField = PluginActivator.loadIcon("host_field.gif");
	
	public final Image imageLogic = PluginActivator.loadIcon("logic.gif");
	
	/**
	 * Filled by the constructor with rot0.png through rot11.png.
	 */
	public final Image[] imagesRotation = new Image[12];
	
	/**
	 * Returns the shared instance of the ApplicationUI class.
	 * @return An application instance.
	 */
	public static synchronized PluginApplicationUI getInstance() {
		// Synchronized so that threads racing on the first call still create only one instance.
		if(instance == null) {
			// Check if the instance is created in UI or other thread
			if(PlatformUI.getWorkbench().getDisplay().getThread() != Thread.currentThread()) {
				// Only creation is limited to the display thread; once the instance exists, any
				// thread can read it.
				throw new InternalError("Cannot create ApplicationUI instance: not SWT thread");
			}
			instance = new PluginApplicationUI();
		}
		return instance;
	}
	
	private PluginApplicationUI() {
		// Counts down from 11 to 0, so index i holds rot plus i plus .png.
		for(int i=imagesRotation.length;--i>=0;) {
			imagesRotation[i] = PluginActivator.loadIcon("rot" + i + ".png");
		}
		// Needs the activator instance to exist, since startupUI dereferences it.
		PluginActivator.startupUI();
	}
}
