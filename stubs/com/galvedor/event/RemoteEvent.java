// Replacement of the missing runtime library's RemoteEvent: an event from the server side with a parameter container.
package com.galvedor.event;

import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

public class RemoteEvent extends GEvent {
	private final int localID;
	private final PropCnr parameters;

	public RemoteEvent(GProp<?> source, int localID, PropCnr parameters) {
		super(source, -1, true);
		this.localID = localID;
		this.parameters = parameters;
	}

	public int getLocalID() {
		return localID;
	}

	public PropCnr getParameters() {
		return parameters;
	}
}
