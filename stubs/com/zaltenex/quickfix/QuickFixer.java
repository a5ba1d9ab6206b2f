// Replacement of the missing IDE framework's QuickFixer: the registry of quick fixes by id, and the Problems view's
// marker resolution generator that offers the fixes whose ids a marker lists in its MARKER_ATTRIBUTE.
package com.zaltenex.quickfix;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IMarker;
import org.eclipse.ui.IMarkerResolution;
import org.eclipse.ui.IMarkerResolutionGenerator2;

public class QuickFixer implements IMarkerResolutionGenerator2 {
	/** Marker attribute: the ids of the marker's quick fixes, joined with commas (String.join(",", ids)). */
	public static final String MARKER_ATTRIBUTE = "com.zaltenex.quickfix";
	private static final Map<String, QuickFixAdapter> fixes = new ConcurrentHashMap<>();

	static {
		register(DeleteProperty.ID, new DeleteProperty());
	}

	public static void register(String id, QuickFixAdapter fix) {
		fixes.put(id, fix);
	}

	private static String[] ids(IMarker marker) {
		String ids = marker.getAttribute(MARKER_ATTRIBUTE, "");
		return ids.isEmpty() ? new String[0] : ids.split(",");
	}

	@Override
	public boolean hasResolutions(IMarker marker) {
		for (String id : ids(marker))
			if (fixes.containsKey(id))
				return true;
		return false;
	}

	/** A fresh instance of each registered fix the marker names (the registered one when its class has no public no-arg constructor), told the marker. */
	@Override
	public IMarkerResolution[] getResolutions(IMarker marker) {
		List<IMarkerResolution> list = new ArrayList<>();
		for (String id : ids(marker)) {
			QuickFixAdapter fix = fixes.get(id);
			if (fix == null)
				continue;
			try {
				fix = fix.getClass().getConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
			}
			fix.setMarker(marker);
			list.add(fix);
		}
		return list.toArray(new IMarkerResolution[0]);
	}
}
