// Replacement of the missing runtime library's PropAttrEvent: a value change (old and new value are not kept: no receiver reads them).
package com.galvedor.event;

import com.galvedor.prop.GProp;

public class PropAttrEvent extends GEvent {
	public PropAttrEvent(GProp<?> source, int id, Object oldValue, Object newValue, boolean remoteInduced) {
		super(source, id, remoteInduced);
	}
}
