// Replacement of the missing IDE framework's module model: one per module project, with the plug-ins' module folders and the
// module settings (a prop tree in .settings/com.zaltenex.module.xml).
package com.zaltenex.project;

import com.galvedor.XMLUtilities;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.zaltenex.Activator;
import com.zaltenex.plugin.PluginDescriptor;
import com.zaltenex.plugin.PluginManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.widgets.Shell;

public class ModuleModel {
	private final IProject project;
	private final HashMap<PluginDescriptor, ModuleFolder> folders = new HashMap<PluginDescriptor, ModuleFolder>();
	private final HashSet<PluginDescriptor> initialized = new HashSet<PluginDescriptor>();
	private PropCnr settings;

	ModuleModel(IProject project) {
		this.project = project;
	}

	public IProject getProject() {
		return project;
	}

	/** The plug-in's folder of this module, or null when the project has no such folder (not configured for it). */
	public synchronized ModuleFolder getModuleFolder(PluginDescriptor descriptor) {
		if (descriptor == null || project == null) {
			return null;
		}
		ModuleFolder mf = folders.get(descriptor);
		IFolder folder = project.getFolder(descriptor.getFolderName());
		if (mf == null && folder.exists()) {
			folders.put(descriptor, mf = new ModuleFolder(descriptor, folder));
		}
		return mf;
	}

	/** The module folder that is the resource, or that holds it as a data file of its plug-in; null if none. */
	public ModuleFolder findModuleFolder(IResource r) {
		for (PluginDescriptor d : PluginManager.getDescriptors()) {
			ModuleFolder mf = getModuleFolder(d);
			if (mf != null && (mf.getFolder().equals(r)
					|| r instanceof IFile && r.getName().endsWith(d.getFileExtension()) && mf.getFolder().getFullPath().isPrefixOf(r.getFullPath()))) {
				return mf;
			}
		}
		return null;
	}

	void initialize(PluginDescriptor descriptor) {
		boolean first;
		synchronized (this) {
			first = initialized.add(descriptor);
		}
		if (first) {
			PluginManager.initializeModule(descriptor, this);
		}
	}

	void processDelta(IResourceDelta projectDelta) {
		for (PluginDescriptor d : PluginManager.getDescriptors()) {
			IResourceDelta delta = projectDelta.findMember(project.getFolder(d.getFolderName()).getProjectRelativePath());
			ModuleFolder mf;
			synchronized (this) {
				mf = folders.get(d);
			}
			if (delta == null) {
				continue;
			}
			if (mf == null && delta.getKind() == IResourceDelta.ADDED) {
				// The folder appeared: the plug-in now finds it, so it initialises the module again.
				PluginManager.initializeModule(d, this);
			} else if (mf != null && delta.getKind() == IResourceDelta.REMOVED) {
				mf.getContainer().clear();
				synchronized (this) {
					folders.remove(d);
				}
			} else if (mf != null) {
				mf.getContainer().processDelta(delta);
			}
		}
	}

	synchronized void dispose() {
		for (ModuleFolder mf : folders.values()) {
			mf.getContainer().clear();
		}
		folders.clear();
	}

	private IFile settingsFile() {
		return project.getFile(".settings/com.zaltenex.module.xml");
	}

	public synchronized PropCnr getSettings() throws PropException {
		if (settings == null) {
			IFile file = settingsFile();
			if (file.exists()) {
				try (InputStream in = file.getContents(true)) {
					settings = XMLUtilities.loadProps(in);
				}
				catch (IOException | CoreException e) {
					throw new PropException("Failed reading the module settings '" + file.getFullPath() + "'", e);
				}
			} else {
				settings = new PropCnr(Atom.SETTINGS);
			}
		}
		return settings;
	}

	/** Writes the settings; null on success, else the failure (already shown to the user). */
	public Exception saveSettings(Shell shell) {
		IFile file = settingsFile();
		try {
			ByteArrayInputStream in = new ByteArrayInputStream(Activator.createInputData(getSettings()));
			if (file.exists()) {
				file.setContents(in, true, true, null);
			} else {
				IFolder folder = (IFolder) file.getParent();
				if (!folder.exists()) {
					folder.create(true, true, null);
				}
				file.create(in, true, null);
			}
			return null;
		}
		catch (Exception e) {
			Activator.openError(shell, "Module Settings", "Failed saving the module settings '" + file.getFullPath() + "'.", e);
			return e;
		}
	}
}
