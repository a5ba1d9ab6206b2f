// Replacement of the missing IDE framework's project manager: one ModuleModel per open module project, kept in step with the workspace.
package com.zaltenex.project;

import com.zaltenex.plugin.PluginDescriptor;
import com.zaltenex.plugin.PluginManager;

import java.util.HashMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

public class ProjectManager implements IResourceChangeListener {
	private static ProjectManager instance;
	private final HashMap<IProject, ModuleModel> models = new HashMap<IProject, ModuleModel>();

	public static synchronized ProjectManager getInstance() {
		if (instance == null) {
			instance = new ProjectManager();
			ResourcesPlugin.getWorkspace().addResourceChangeListener(instance,
					IResourceChangeEvent.POST_CHANGE | IResourceChangeEvent.PRE_CLOSE | IResourceChangeEvent.PRE_DELETE);
		}
		return instance;
	}

	public static boolean isModuleProject(IProject project) {
		try {
			return project.isAccessible() && project.hasNature(ModuleNature.NATURE_ID);
		}
		catch (CoreException e) {
			return false;
		}
	}

	/** The model of a module project, built (and initialised by the plug-ins) on first use; null for other projects. */
	public ModuleModel getModuleModel(IProject project) {
		ModuleModel model;
		synchronized (this) {
			model = models.get(project);
			if (model != null || !isModuleProject(project)) {
				return model;
			}
			model = new ModuleModel(project);
			models.put(project, model);
		}
		for (PluginDescriptor d : PluginManager.getDescriptors()) {
			model.initialize(d);
		}
		return model;
	}

	/** Initialises every module project for a newly registered plug-in. */
	public void initialize(PluginDescriptor descriptor) {
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			ModuleModel model = getModuleModel(project);
			if (model != null) {
				model.initialize(descriptor);
			}
		}
	}

	private void dispose(IProject project, boolean deconfigured) {
		ModuleModel model;
		synchronized (this) {
			model = models.remove(project);
		}
		if (model != null) {
			PluginManager.onModuleDisposed(model, deconfigured);
			model.dispose();
		}
	}

	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		if (event.getType() != IResourceChangeEvent.POST_CHANGE) {
			dispose((IProject) event.getResource(), false);
			return;
		}
		for (IResourceDelta delta : event.getDelta().getAffectedChildren()) {
			IProject project = (IProject) delta.getResource();
			ModuleModel model;
			synchronized (this) {
				model = models.get(project);
			}
			if (model != null && !isModuleProject(project)) {
				dispose(project, project.isAccessible());
			} else if (model != null) {
				model.processDelta(delta);
			} else if (delta.getKind() == IResourceDelta.ADDED || (delta.getFlags() & (IResourceDelta.OPEN | IResourceDelta.DESCRIPTION)) != 0) {
				getModuleModel(project);
			}
			PluginManager.onProjectChanged(delta);
		}
	}
}
