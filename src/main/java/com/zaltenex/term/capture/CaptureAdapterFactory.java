/*
 * Lets the Eclipse adapter manager turn workspace files with extension "ee" or "eem", in any
 * letter case, into loaded screen-capture properties. initialize registers one factory for both
 * IResource and IFile. getAdapter loads the file through the current TerminalModel and returns the
 * designer for DesignerProp, or the properties themselves for IPropDesigner or GProp. Every other
 * case yields null, including no model, a load result of null, or an IOException.
 */
package com.zaltenex.term.capture;

import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.term.project.TerminalManager;
import com.zaltenex.term.project.TerminalModel;
import com.zaltenex.term.prop.EditorTerminalProps;
import com.galvedor.prop.GProp;

import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.Platform;

public class CaptureAdapterFactory implements IAdapterFactory {
	
	/** Adapter Types for which we can adapt the "source" object. */
	private static final Class<?>[] adapterTypes = {DesignerProp.class, IPropDesigner.class, GProp.class};
	
	/**
	 * Register our adapter with the platform
	 */
	public static final void initialize() {
		// One factory instance serves both registrations.
		CaptureAdapterFactory factory = new CaptureAdapterFactory();
		Platform.getAdapterManager().registerAdapters(factory,
					IResource.class);
		Platform.getAdapterManager().registerAdapters(factory,
					IFile.class);
	}
	
	/**
	 * Hidden Constructor
	 */
	private CaptureAdapterFactory() {
		super();
	}

	@Override
	public Class<?>[] getAdapterList() {
		return adapterTypes;
	}
	
	@Override
	public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
		if ( (adaptableObject instanceof IResource)) {
			IResource r = (IResource) adaptableObject;
			// Checks that the "source" object is an IFile
			if (r.getType() == IResource.FILE) {
				String ext = r.getFileExtension();
				if (ext != null &&
				   (ext.equalsIgnoreCase("ee") ||
					ext.equalsIgnoreCase("eem"))) {
					// getModel is called with no shell; if it yields no model, no adapter is
					// produced.
					TerminalModel model = TerminalManager.getInstance().getModel(null);
					if (model != null) {
						try {
							// Load IFile as Screen Capture
							EditorTerminalProps terminalProps = model.loadCapture((IFile) r);
							if (terminalProps == null) {
								return null;
							}
							// We are supposed to return an implementation of the requested class
							if (DesignerProp.class.equals(adapterType)) {
								// DesignerProp requests get the designer; the two other listed
								// types get the properties object itself.
								return adapterType.cast(terminalProps.getDesigner());
							}
							else if (IPropDesigner.class.equals(adapterType)
								 ||  GProp.class.equals(adapterType)) {
								return adapterType.cast(terminalProps);
							}
						}
						catch (IOException e) {
						}
					}
				}
			}
		}
		return null;
	}

}
