// Replacement of the missing runtime library's PropMgr: registry of named prop roots and resolver of references.
package com.galvedor.prop;

import java.util.concurrent.ConcurrentHashMap;

public class PropMgr {
	private final ConcurrentHashMap<String, PropCnr> roots = new ConcurrentHashMap<>();

	public void registerRoot(String name, PropCnr root) {
		roots.put(name, root);
	}

	public void unregisterRoot(String name, PropCnr root) {
		roots.remove(name, root);
	}

	/**
	 * Resolves a reference as made by GProp.getReferencePropName: "<root>:path" through the registered roots and the
	 * IPropRoot ancestors of context, a plain path below the topmost container of context. Null if not found.
	 */
	public GProp<?> resolve(GProp<?> context, String reference) {
		int colon = reference.indexOf(':');
		GProp<?> top = context;
		while (top.getParent() != null)
			top = top.getParent();
		if (colon >= 0) {
			String rootName = reference.substring(0, colon);
			top = roots.get(rootName);
			for (GProp<?> p = context; top == null && p != null; p = p.getParent())
				if (p instanceof IPropRoot)
					top = ((IPropRoot) p).getRootFromName(context, rootName);
			reference = reference.substring(colon + 1);
		}
		return top == null || reference.isEmpty() ? top : find(top, reference.split("\\."), 0);
	}

	/** Names may contain dots themselves: the longest matching run of segments wins. */
	private static GProp<?> find(GProp<?> cnr, String[] seg, int i) {
		if (i == seg.length)
			return cnr;
		if (!(cnr instanceof PropCnr))
			return null;
		PropCnr c = (PropCnr) cnr;
		for (int j = seg.length; j > i; j--) {
			String name = String.join(".", java.util.Arrays.copyOfRange(seg, i, j));
			GProp<?> child = c.usesPropIndex() && name.matches("\\d+") && Integer.parseInt(name) < c.getPropCount()
					? c.getProps()[Integer.parseInt(name)] : c.getProp(name);
			GProp<?> found = child == null ? null : find(child, seg, j);
			if (found != null)
				return found;
		}
		return null;
	}
}
