// Replacement of the missing runtime library's PropError: the error items of one prop, one per id.
package com.galvedor.prop;

import java.util.LinkedHashMap;

public class PropError {
	private final LinkedHashMap<String, IPropErrorItem> items = new LinkedHashMap<>();

	synchronized void put(IPropErrorItem item) {
		items.put(item.getID(), item);
	}

	synchronized boolean remove(String id) {
		return items.remove(id) != null;
	}

	public synchronized IPropErrorItem[] getAll() {
		return items.values().toArray(new IPropErrorItem[items.size()]);
	}

	synchronized int getSeverity() {
		int s = 0;
		for (IPropErrorItem i : items.values())
			s = Math.max(s, i.getSeverity());
		return s;
	}
}
