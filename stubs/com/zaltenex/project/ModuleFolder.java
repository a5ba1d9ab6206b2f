// Replacement of the missing IDE framework's module folder: the folder of one plug-in in a module project (e.g. "Screens").
package com.zaltenex.project;

import com.zaltenex.plugin.PluginDescriptor;

import org.eclipse.core.resources.IFolder;

public class ModuleFolder {
	private final PluginDescriptor descriptor;
	private final IFolder folder;
	private final ModuleFolderPropCnr container;

	ModuleFolder(PluginDescriptor descriptor, IFolder folder) {
		this.descriptor = descriptor;
		this.folder = folder;
		container = new ModuleFolderPropCnr(this);
	}

	public ModuleFolderPropCnr getContainer() {
		return container;
	}

	public IFolder getFolder() {
		return folder;
	}

	public PluginDescriptor getDescriptor() {
		return descriptor;
	}
}
