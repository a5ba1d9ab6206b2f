/*
 * Bundle activator for the terminal plugin that ties its editors, sessions, icons and module
 * lifecycle into the workbench. On start it binds three property editor setups to the bundle
 * context, registers the plugin descriptor, a marker and the quick fixers once, loads saved
 * sessions from sessions.xml in the state location and registers them as a root property. On stop
 * it updates session state, saves the same file, then disposes and unregisters the container.
 * Between those calls it caches SWT icons by file name, loads the AWT warning and error images on
 * demand, contributes the new-screen wizard and perspective layout, and passes module setup and
 * disposal to TerminalModule. The static instance is set by the constructor and cleared in stop,
 * and static helpers such as startupUI depend on it.
 */
package com.zaltenex.term;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.ImageRegistry;
import com.zaltenex.java.JavaRootContainer;
import com.zaltenex.navigator.ActionProvider;
import com.zaltenex.plugin.IPluginInitialize;
import com.zaltenex.plugin.PluginDescriptor;
import com.zaltenex.plugin.PluginManager;
import com.zaltenex.project.IModuleDisposeListener;
import com.zaltenex.project.IModulePerspective;
import com.zaltenex.project.IProjectListener;
import com.zaltenex.project.ModuleFolder;
import com.zaltenex.project.ModuleFolderPropCnr;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.prop.PropMarker;
import com.zaltenex.prop.PropertyEditorSetup;
import com.zaltenex.quickfix.QuickFixer;
import com.zaltenex.term.capture.CaptureAdapterFactory;
import com.zaltenex.term.capture.CaptureEditor;
import com.zaltenex.term.project.CloseProjectQuickFixer;
import com.zaltenex.term.project.TerminalManager;
import com.zaltenex.term.project.TerminalModule;
import com.zaltenex.term.prop.EditorScreenProp;
import com.zaltenex.term.prop.EditorSessionsProp;
import com.zaltenex.term.prop.EditorTerminalActionActor;
import com.zaltenex.term.prop.quickfixer.DeleteRect;
import com.zaltenex.term.recording.RecordingEditor;
import com.zaltenex.term.screen.NewScreenWizard;
import com.zaltenex.term.screen.ScreenEditor;
import com.zaltenex.term.server.EditorActiveTerminalSession;
import com.zaltenex.term.server.RemoteTerminalView;
import com.zaltenex.term.session.NewSessionWizard;
import com.zaltenex.term.session.SessionsView;
import com.galvedor.ILog;
import com.galvedor.IPluginDescriptor;
import com.galvedor.XMLUtilities;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.server.prop.IServerApplicationSetup;
import com.galvedor.server.prop.IServerApplicationSetupProvider;
import com.galvedor.term.prop.ScreenProp;
import com.galvedor.term.server.Descriptor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.xml.transform.TransformerException;

import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.e4.compatibility.ModeledPageLayout;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.w3c.dom.Document;

/**
 * The main plugin class to be used in the desktop.
 */
public class PluginActivator extends AbstractUIPlugin implements IPluginInitialize, IModuleDisposeListener, IModulePerspective, IProjectListener, IServerApplicationSetupProvider {
	//The shared instance.
	private static PluginActivator instance;
	
	/**
	 * The id of the plugin.
	 */
	public static final String PLUGIN_ID = "com.zaltenex.term";
	
	/**
	 * The raw cast lets a Descriptor be typed as a screen-prop descriptor; it is passed to the
	 * PluginDescriptor built in registerPlugin.
	 */
	private static final IPluginDescriptor<ScreenProp> screenDescriptor = (IPluginDescriptor) new Descriptor();

	/**
	 * Set by registerPlugin and null until then, so getModuleContainer and getPluginDescriptor
	 * depend on that call having run.
	 */
	private static PluginDescriptor pluginDescriptor;

	/**
	 * Starts as an empty system container and is replaced in start when sessions.xml loads;
	 * whichever object ends up here is the one registered, saved and disposed.
	 */
	private EditorSessionsProp sessions = new EditorSessionsProp(Atom.SYSTEM);

	/**
	 * Built in the static initializer from an English resource bundle named after the matching
	 * editor class, together with this plugin's class loader.
	 */
	public static final PropertyEditorSetup setupScreen;

	public static final PropertyEditorSetup setupCapture;
	
	public static final PropertyEditorSetup setupRecording;
	
	public static final PropertyEditorSetup setupMonitor;

	/**
	 * Guards registerPlugin so the descriptor, marker and quick fixers are registered only once,
	 * even if start runs again.
	 */
	private static boolean pluginRegistered;
	
	/**
	 * Keyed by file name only, so loading a cached name again for a different prop class returns
	 * the cached image without registering that class.
	 */
	private static HashMap<String, Image> iconCache = new HashMap<String, Image>();

	/**
	 * Null until startupUI loads it; startupUI treats null here as not yet loaded.
	 */
	public static java.awt.Image awtImageWarning;

	public static java.awt.Image awtImageError;
	
	static {
		ClassLoader cl = PluginActivator.class.getClassLoader();
		// ResourceBundle.getBundle throws MissingResourceException when a bundle is absent, which
		// would make class initialization of this activator fail.
		setupScreen = new PropertyEditorSetup(ResourceBundle.getBundle(ScreenEditor.class.getName(), Locale.ENGLISH), cl);
		setupCapture = new PropertyEditorSetup(ResourceBundle.getBundle(CaptureEditor.class.getName(), Locale.ENGLISH), cl);
		setupRecording = new PropertyEditorSetup(ResourceBundle.getBundle(RecordingEditor.class.getName(), Locale.ENGLISH), cl);
		setupMonitor = new PropertyEditorSetup(ResourceBundle.getBundle(EditorActiveTerminalSession.class.getName(), Locale.ENGLISH), cl);
	}

	/**
	 * The constructor.
	 */
	public PluginActivator() {
		// Set on construction, before start, and cleared in stop; getInstance and getDefault both
		// return it, and startupUI dereferences it.
		instance = this;
		CaptureAdapterFactory.initialize();
	}

	/**
	 * Returns the default plugin activator.
	 * @return The default plugin activator.
	 */
	public static PluginActivator getInstance() {
		return instance;
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static PluginActivator getDefault() {
		return instance;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		ILog.INFO(getClass(), "Starting Bundle " + context.getBundle().getSymbolicName());
		super.start(context);
		// Only the screen, capture and recording setups receive the bundle context here;
		// setupMonitor is used as constructed.
		PluginActivator.setupScreen.assignBundleContext(context);
		PluginActivator.setupCapture.assignBundleContext(context);
		PluginActivator.setupRecording.assignBundleContext(context);
		registerPlugin();

		// The same path is written by saveSessions, so one file round-trips the sessions between
		// runs.
		File file = new File(getStateLocation().toFile(), "sessions.xml");
		if (file.exists() == true) {
			ILog.INFO(PluginActivator.class, "Loading sessions file '" + file.getAbsolutePath() + "'");
			try {
				// On success the loaded container replaces the default; a failed load, including a
				// cast failure for a file holding another prop type, is only logged and the empty
				// container stays in use.
				sessions = (EditorSessionsProp) Activator.loadPropertiesFile(file);
			}
			catch (Exception e) {
				ILog.SEVERE(PluginActivator.class, "Failed loading sessions file '" + file.getAbsolutePath() + "'", e);
			}
		}
		else {
			ILog.INFO(PluginActivator.class, "Sessions file '" + file.getAbsolutePath() + "' will be created at exit with new session settings");
		}
		// Registered after loading so the container actually in use is the one published; stop
		// unregisters the same key and object.
		Activator.registerRootProperty("$*TerminalSessions", sessions);
		// Previous sessions are reconnected only when the preference asks for it.
		if (PluginPreference.getInstance().reconnectAtRestart == true) {
			getSessionsContainer().onStartup();
		}
		// Startup.earlyStartup calls TerminalManager.onStartup as well.
		TerminalManager.onStartup();
	}

	/**
	 * Registers this plugin to the eclipse plugin manager
	 * @throws CoreException 
	 */
	public void registerPlugin() throws CoreException {
		if(pluginRegistered == true) {
			return;
		}
		// The flag is set before registering, so if the descriptor constructor or a register call
		// throws, later calls return without retrying.
		pluginRegistered = true;
		// Binds the screen descriptor, the schema path, EditorScreenProp and the screen file
		// extension together with labels and icons; getIcon may return null for a missing image.
		PluginDescriptor descriptor = new PluginDescriptor(this, this, "Legacy Terminal host connector", "Connector providing data exchange with a legacy terminal based host using terminal 3270 or 5250 screens", screenDescriptor, "com/galvedor/term/schema/properties.xml", EditorScreenProp.class, ".iiziScreen", getIcon("screen.png"), "Screen", "screen", getIcon("screen_package.png"), "Screens", "Terminal Screens");
		descriptor.registerActionActorProvider(EditorTerminalActionActor.ACTION_ACTOR_PROVIDER);
		PluginManager.register(descriptor);
		// Stored only after PluginManager.register returns, so getModuleContainer sees it only
		// once registration succeeded.
		pluginDescriptor = descriptor;
		PropMarker.registerMarker("com.zaltenex.term.multipleProject", true);
		QuickFixer.register("term.CloseProject", new CloseProjectQuickFixer());
		QuickFixer.register("term.DeleteRect", new DeleteRect());
	}
	
	/* (non-Javadoc)
	 * @see com.zaltenex.plugin.IPluginInitialize#initializeModule(com.zaltenex.project.ModuleModel)
	 */
	@Override
	public void initializeModule(ModuleModel model) throws CoreException {
		// Null means the model is null or has no folder for this plugin, and then no
		// TerminalModule is created; the new module is not kept here, and the dispose callbacks
		// look it up again through TerminalModule.getInstance with the same container.
		ModuleFolderPropCnr mr = getModuleContainer(model);
		if(mr != null) {
			new TerminalModule(mr);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.zaltenex.project.IModuleDisposeListener#onModuleProjectDisposed(com.zaltenex.project.ModuleModel)
	 */
	@Override
	public void onModuleProjectDisposed(ModuleModel model) { 
		// getModuleContainer may hand null to getInstance when the model has no folder for this
		// plugin; only a found module is disposed.
		TerminalModule tm = TerminalModule.getInstance(getModuleContainer(model));
		if(tm != null) {
			tm.dispose();
		}
	}
	
	/**
	 * Disposes the terminal module.
	 * @see com.zaltenex.project.IModuleDisposeListener#onModuleProjectDeconfigured(com.zaltenex.project.ModuleModel)
	 */
	@Override
	public void onModuleProjectDeconfigured(ModuleModel model) {
		TerminalModule tm = TerminalModule.getInstance(getModuleContainer(model));
		if(tm != null) {
			tm.dispose();
		}
	}
	
	/**
	 * Finds the folder this plugin owns in the module through pluginDescriptor; returns null for a
	 * null model or when no such folder exists.
	 */
	public ModuleFolderPropCnr getModuleContainer(ModuleModel model) {
		if(model == null) {
			return null;
		}
		ModuleFolder mf = model.getModuleFolder(pluginDescriptor);	    			
		return mf != null ? mf.getContainer() : null;
	}
	
	/* (non-Javadoc)
	 * @see com.zaltenex.plugin.IPluginInitialize#createNewWizards(java.util.ArrayList)
	 */
	@Override
	public void createNewWizards(ArrayList<CommandContributionItem> list) {
		IWorkbench workbench = PlatformUI.getWorkbench();
		// One push item runs the generic new-wizard command, with the screen wizard id passed as
		// its parameter.
		CommandContributionItemParameter contributionItemParameter = new CommandContributionItemParameter(workbench, null, "org.eclipse.ui.newWizard", CommandContributionItem.STYLE_PUSH);
		contributionItemParameter.label = "Screen";
		contributionItemParameter.mnemonic = "S";
		contributionItemParameter.icon = getIcon("new_screen.png");
		contributionItemParameter.parameters = ActionProvider.createMap("newWizardId", NewScreenWizard.WIZARD_ID);
		list.add(new CommandContributionItem(contributionItemParameter));
	}
	
	/**
	 * This method is called when the plug-in is stopped
	 */
	public void stop(BundleContext context) throws Exception {
		// This runs before saveSessions, so whatever it changes in the container is written out;
		// disposal comes only after the save.
		sessions.setSessionsConnectedState();
		saveSessions();
		sessions.dispose();
		Activator.unregisterRootProperty("$*TerminalSessions", sessions);
		ILog.INFO(getClass(), "Stopping Bundle " + context.getBundle().getSymbolicName());
		// From here on getInstance and getDefault return null.
		instance = null;
		super.stop(context);
	}

	/**
	 * Returns the exception instead of throwing it, or null on success, so callers must check the
	 * result to learn of a failure.
	 */
	public Exception saveSessions() {
		File file = new File(getStateLocation().toFile(), "sessions.xml");
		ILog.INFO(PluginActivator.class, "Saving sessions file '" + file.getAbsolutePath() + "'");
		// The document is built before the try block, so an exception from createDocument is not
		// caught here and propagates.
		Document document = Activator.designerFactory.createDocument(sessions);
		// try-with-resources closes the stream even when writing fails; opening FileOutputStream
		// truncates any existing file first.
		try (	BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(file))) {
			XMLUtilities.saveXMLDocument(document, os);
		}
		catch (IOException | TransformerException e) {
			ILog.SEVERE(JavaRootContainer.class, "Failed saving sessions to file '" + file.getAbsolutePath() + "'", e);
			return e;
		}
		return null;
	}

	/**
	 * @return Returns the sessionsContainer.
	 */
	public EditorSessionsProp getSessionsContainer() {
		return sessions;
	}

	/**
	 * Returns the plugin descriptor.
	 * @return The plugin descriptor.
	 */
	public static PluginDescriptor getPluginDescriptor() {
		return pluginDescriptor;
	}
	
	/**
	 * Loads the AWT images once, using a non-null awtImageWarning as the loaded mark; it reads the
	 * static instance, so the activator must already be constructed.
	 */
	public static void startupUI() {
		if(awtImageWarning != null) {
			return;
		}
		instance.loadAwtImages();
	}
	
	private void loadAwtImages() {
		awtImageWarning = loadAWTIcon("warning16.png");
		awtImageError = loadAWTIcon("error16.png");
	}
	
	public java.awt.Image loadAWTIcon(String fileName) {
		// Looks up icons/fileName inside the bundle and gives null when the entry is missing.
		java.net.URL url = FileLocator.find(getBundle(), new Path("icons/" + fileName), null);
		if (url == null) {
			return null;
		}
		ImageIcon imageIcon = new ImageIcon(url);
		// ImageIcon reports a height of -1 when the image could not be loaded, so a non-positive
		// height yields null.
		return imageIcon.getIconHeight() > 0 ? imageIcon.getImage() : null;		
	}

	/**
	 * Loads through the cache without registering any prop class.
	 */
	public static Image loadIcon(String fileName) {
		return loadImage(null, fileName);
	}

	/**
	 * Registers an image to the eclipse framework.
	 * @param prop The prop the image belongs to.
	 * @param imageName The file name of the image.
	 * @return An eclipse Image instance.
	 */
	public static Image loadIcon(Class<? extends GProp<?>> prop, String imageName) {
		return loadImage(prop, imageName);
	}

	/**
	 * A cache hit returns at once and skips both lookup and registration. On a miss the descriptor
	 * comes from the image registry, the SWT image from ApplicationUI, and the image is cached,
	 * and the descriptor is registered for prop only when prop is given.
	 */
	private static Image loadImage(Class<? extends GProp<?>> prop, String imageName) {
		Image image = iconCache.get(imageName);
		if(image == null) {
			ImageDescriptor descriptor = null;
			try {
				descriptor = getIcon(imageName);
				if(descriptor != null) {
					image = ApplicationUI.getInstance().getImage(descriptor);
					iconCache.put(imageName, image);
					if(prop != null) {
						ImageRegistry registry = ImageRegistry.getInstance();
						registry.register(prop, descriptor);
					}
				}
			}
			catch (Exception e) {}
			if(descriptor == null) {
				ILog.WARNING(PluginActivator.class, "Load image " + imageName + " failed");					
			}
		}
		// Null on any failure; nothing is cached in that case, so the next call tries again.
		return image;
	}
	
	/**
	 * Loads an image via the imageRegistry.
	 * @param imageFileName
	 * @return A plugin registered image descriptor, or null.
	 */
	public static ImageDescriptor getIcon(String imageFileName) {
		// Images are resolved by this plugin's id and the file name.
		return ImageRegistry.getInstance().get(PLUGIN_ID, imageFileName);
	}

	/**
	 * Sets up the initial perspective
	 * @param layout The page layout instance.
	 * @param sideA The side A folder layout instance.
	 * @param sideB The side B folder layout instance.
	 * @param bottom The bottom folder layout instance.
	 */
	@Override
	public void onInitialLayout(IPageLayout layout, IFolderLayout sideA, IFolderLayout sideB, IFolderLayout bottom) {
		// Adds the wizard and view shortcuts and places the sessions view in the bottom folder.
		layout.addNewWizardShortcut(NewScreenWizard.WIZARD_ID);
		layout.addNewWizardShortcut(NewSessionWizard.WIZARD_ID);
		layout.addShowViewShortcut(SessionsView.ID);
		bottom.addView(SessionsView.ID);
		try {
			// ModeledPageLayout is an internal e4 compatibility class; the instanceof test guards
			// the cast, and catching Throwable turns a class missing at runtime into a logged
			// warning.
			if(layout instanceof ModeledPageLayout) {
				ModeledPageLayout modeledLayout = (ModeledPageLayout)layout;
				String editorArea = layout.getEditorArea();
				// The ':*' suffix matches any secondary id, so every terminal view and remote
				// terminal view instance stacks into the editor area.
				modeledLayout.stackView(TerminalView.ID + ":*", editorArea, false);
				modeledLayout.stackView(RemoteTerminalView.ID + ":*", editorArea, false);
			}
		}
		catch (Throwable e) {
			ILog.WARNING(getClass(), "Failed to locate the e4 perspective ModeledPageLayout class", e);		
		}
	}

	/**
	 * Called by IProjectListener implementation.
	 * @see com.zaltenex.project.IProjectListener#onProjectChanged(org.eclipse.core.resources.IResourceDelta)
	 */
	@Override
	public void onProjectChanged(IResourceDelta delta) {
		// Resource changes are passed on to the TerminalManager singleton.
		TerminalManager.getInstance().onProjectChanged(delta);
	}

	/* (non-Javadoc)
	 * @see com.galvedor.server.prop.IServerApplicationSetupProvider#getServerApplicationSetupInstances(com.galvedor.prop.PropCnr)
	 */
	@Override
	public IServerApplicationSetup[] getServerApplicationSetupInstances(PropCnr container) {
		// The clone, not the live container, is renamed to default and returned as the only setup.
		EditorSessionsProp s = getSessionsContainer().clone();
		s.renameProp2(Atom.get("default"));
		return new IServerApplicationSetup[] { s };
	}
}
