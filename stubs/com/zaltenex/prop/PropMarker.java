// Replacement of the missing IDE framework's PropMarker: problem markers on resources, from messages or from PropVerificationErrors
// (attribute com.zaltenex.propref names the prop; the quick fixes are in QuickFixer.MARKER_ATTRIBUTE).
package com.zaltenex.prop;

import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.project.ModuleFolderPropCnr;
import com.zaltenex.quickfix.QuickFixer;
import com.galvedor.ILog;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropVerificationError;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.Job;

public class PropMarker {
	/** The marker type of verification problems (declared in plugin.xml as a persistent problem marker). */
	public static final String PROBLEM = "com.zaltenex.term.propProblem";
	public static final String PROPREF = "com.zaltenex.propref";
	private static final Map<String, Boolean> types = new ConcurrentHashMap<>(Map.of(PROBLEM, true));

	private final String type, message, location;
	private final boolean persistent;
	private final String[] quickFixIds;
	private final int severity;
	private final String propRef;

	public PropMarker(String markerType, boolean persistent, String message, String location, String[] quickFixIds) {
		this(markerType, persistent, message, location, quickFixIds, IMarker.SEVERITY_ERROR, null);
	}

	private PropMarker(String type, boolean persistent, String message, String location, String[] quickFixIds, int severity, String propRef) {
		this.type = type;
		this.persistent = persistent;
		this.message = message;
		this.location = location;
		this.quickFixIds = quickFixIds;
		this.severity = severity;
		this.propRef = propRef;
	}

	/** Registers a marker type (its plugin.xml declaration makes it a problem marker) and whether its markers persist. */
	public static void registerMarker(String markerType, boolean persistent) {
		types.put(markerType, persistent);
	}

	/** Inside a resource change listener (tree locked) the marker is made afterwards by a job, and null is returned. */
	public IMarker createMarker(IResource resource) {
		if (ResourcesPlugin.getWorkspace().isTreeLocked()) {
			Job.create("Creating a marker on " + resource, m -> {
				createMarker(resource);
			}).schedule();
			return null;
		}
		try {
			IMarker m = resource.createMarker(type);
			m.setAttribute(IMarker.MESSAGE, message);
			m.setAttribute(IMarker.SEVERITY, severity);
			m.setAttribute(IMarker.LOCATION, location);
			m.setAttribute(IMarker.TRANSIENT, !types.getOrDefault(type, persistent));
			if (propRef != null)
				m.setAttribute(PROPREF, propRef);
			if (quickFixIds != null && quickFixIds.length > 0)
				m.setAttribute(QuickFixer.MARKER_ATTRIBUTE, String.join(",", quickFixIds));
			return m;
		}
		catch (CoreException e) {
			ILog.SEVERE(PropMarker.class, "Creating a marker on " + resource, e);
			return null;
		}
	}

	public static void deleteMarkers(IResource resource, String markerType) throws CoreException {
		resource.deleteMarkers(markerType, true, IResource.DEPTH_INFINITE);
	}

	/** Replaces the verification markers of file with one per error (a workspace operation of its own). */
	public static void updateProblemMarkers(IFile file, PropCnr root, List<PropVerificationError> errors) {
		try {
			ResourcesPlugin.getWorkspace().run(m -> {
				if (!file.exists())
					return;
				deleteMarkers(file, PROBLEM);
				for (PropVerificationError e : errors) {
					GProp<?> p = e.getProp();
					int severity = e.getSeverity() == PropVerificationError.Severity.ERROR ? IMarker.SEVERITY_ERROR : IMarker.SEVERITY_WARNING;
					new PropMarker(PROBLEM, true, e.getMessage(), p.getReferencePropName() + " (" + e.getFeature() + ")", e.getQuickFixIds(),
							severity, p.getReferencePropName()).createMarker(file);
				}
			}, file, 0, null);
		}
		catch (CoreException e) {
			ILog.SEVERE(PropMarker.class, "Updating the markers of " + file, e);
		}
	}

	/** The prop the marker points to (attribute com.zaltenex.propref), in the tree of its file; null if gone. */
	public static GProp<?> getProperty(IMarker marker) {
		String ref = marker.getAttribute(PROPREF, null);
		if (ref == null || !(marker.getResource() instanceof IFile))
			return null;
		IFile file = (IFile) marker.getResource();
		PropCnr root = PropEditorPart.getRootOf(file);
		if (root == null)
			root = ModuleFolderPropCnr.getDataRoot(file);
		if (root == null)
			return null;
		PropCnr top = root;
		while (top.getParent() != null)
			top = top.getParent();
		return find(top, ref);
	}

	private static GProp<?> find(GProp<?> p, String ref) {
		if (ref.equals(p.getReferencePropName()))
			return p;
		if (p instanceof PropCnr)
			for (GProp<?> c : ((PropCnr) p).getProps()) {
				GProp<?> r = find(c, ref);
				if (r != null)
					return r;
			}
		return null;
	}
}
