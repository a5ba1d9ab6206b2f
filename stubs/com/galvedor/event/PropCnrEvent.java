// Replacement of the missing runtime library's PropCnrEvent: a change of a container's children.
package com.galvedor.event;

import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

public class PropCnrEvent extends GEvent {
	private final PropCnr container;

	public PropCnrEvent(GProp<?> source, int id, PropCnr container, boolean remoteInduced) {
		super(source, id, remoteInduced);
		this.container = container;
	}

	public PropCnr getContainer() {
		return container;
	}
}
