// Replacement of the missing IDE framework's plug-in descriptor: what a plug-in keeps in module projects (its module folder and file type).
package com.zaltenex.plugin;

import com.galvedor.IPluginDescriptor;
import com.galvedor.prop.PropCnr;
import com.zaltenex.actionactor.IEditorActionActorProvider;

import java.util.ArrayList;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class PluginDescriptor {
	final AbstractUIPlugin plugin;
	final IPluginInitialize initializer;
	final String name, schemaResource, fileExtension, folderName;
	final ImageDescriptor fileImage, folderImage;
	private final ArrayList<IEditorActionActorProvider> actionActorProviders = new ArrayList<IEditorActionActorProvider>();

	public PluginDescriptor(AbstractUIPlugin plugin, IPluginInitialize initializer, String name, String description, IPluginDescriptor<?> runtimeDescriptor,
			String schemaResource, Class<? extends PropCnr> rootPropClass, String fileExtension, ImageDescriptor fileImage, String typeName, String typeId,
			ImageDescriptor folderImage, String folderName, String folderDescription) {
		this.plugin = plugin;
		this.initializer = initializer;
		this.name = name;
		this.schemaResource = schemaResource;
		this.fileExtension = fileExtension;
		this.fileImage = fileImage;
		this.folderImage = folderImage;
		this.folderName = folderName;
	}

	public void registerActionActorProvider(IEditorActionActorProvider provider) {
		actionActorProviders.add(provider);
	}

	public IEditorActionActorProvider[] getActionActorProviders() {
		return actionActorProviders.toArray(new IEditorActionActorProvider[actionActorProviders.size()]);
	}

	/** The module folder's name in a module project, e.g. "Screens". */
	public String getFolderName() {
		return folderName;
	}

	/** The data file extension with its dot. */
	public String getFileExtension() {
		return fileExtension;
	}

	public ImageDescriptor getFileImage() {
		return fileImage;
	}

	public ImageDescriptor getFolderImage() {
		return folderImage;
	}
}
