// Replacement of the missing IDE framework's plug-in manager: keeps the registered plug-ins and calls them through the
// interfaces they implement (module initialisation, New menu, perspective, workspace changes, module disposal).
package com.zaltenex.plugin;

import com.galvedor.ILog;
import com.galvedor.XMLUtilities;
import com.zaltenex.project.IModuleDisposeListener;
import com.zaltenex.project.IModulePerspective;
import com.zaltenex.project.IProjectListener;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.menus.CommandContributionItem;

public class PluginManager {
	private static final List<PluginDescriptor> descriptors = new CopyOnWriteArrayList<PluginDescriptor>();

	public static void register(PluginDescriptor descriptor) {
		XMLUtilities.registerSchema(descriptor.schemaResource, descriptor.plugin.getClass().getClassLoader());
		descriptors.add(descriptor);
		// Deferred: the registering plug-in keeps its descriptor only after this call returns.
		Job job = new Job("Initialize module projects") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				ProjectManager.getInstance().initialize(descriptor);
				return Status.OK_STATUS;
			}
		};
		job.setSystem(true);
		job.schedule(100);
	}

	public static List<PluginDescriptor> getDescriptors() {
		return descriptors;
	}

	public static void initializeModule(PluginDescriptor d, ModuleModel model) {
		try {
			d.initializer.initializeModule(model);
		}
		catch (CoreException e) {
			ILog.SEVERE(PluginManager.class, "Failed initializing module " + model.getProject().getName() + " for " + d.name, e);
		}
	}

	public static void createNewWizards(ArrayList<CommandContributionItem> list) {
		for (PluginDescriptor d : descriptors) {
			d.initializer.createNewWizards(list);
		}
	}

	public static void onInitialLayout(IPageLayout layout, IFolderLayout sideA, IFolderLayout sideB, IFolderLayout bottom) {
		for (PluginDescriptor d : descriptors) {
			if (d.plugin instanceof IModulePerspective) {
				((IModulePerspective) d.plugin).onInitialLayout(layout, sideA, sideB, bottom);
			}
		}
	}

	public static void onProjectChanged(IResourceDelta projectDelta) {
		for (PluginDescriptor d : descriptors) {
			if (d.plugin instanceof IProjectListener) {
				((IProjectListener) d.plugin).onProjectChanged(projectDelta);
			}
		}
	}

	public static void onModuleDisposed(ModuleModel model, boolean deconfigured) {
		for (PluginDescriptor d : descriptors) {
			if (d.plugin instanceof IModuleDisposeListener) {
				IModuleDisposeListener l = (IModuleDisposeListener) d.plugin;
				if (deconfigured) {
					l.onModuleProjectDeconfigured(model);
				} else {
					l.onModuleProjectDisposed(model);
				}
			}
		}
	}
}
