// Replacement of the missing runtime library's PropAttrEvent: a value change with its old and new value.
package com.galvedor.event;

import com.galvedor.prop.GProp;

public class PropAttrEvent extends GEvent {
	private final Object oldValue, newValue;

	public PropAttrEvent(GProp<?> source, int id, Object oldValue, Object newValue, boolean remoteInduced) {
		this(source, source, id, oldValue, newValue, remoteInduced);
	}

	public PropAttrEvent(GProp<?> source, GProp<?> target, int id, Object oldValue, Object newValue, boolean remoteInduced) {
		super(source, target, id, remoteInduced);
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public Object getOldValue() {
		return oldValue;
	}

	public Object getNewValue() {
		return newValue;
	}
}
