// Replacement of the missing runtime library's GEvent: a prop event with a stable id table (see the constants).
package com.galvedor.event;

import com.galvedor.prop.GProp;

public class GEvent {
	/** Value of a prop without a parent changed; source = the prop. */
	public static final int VALUE_CHANGED = 0;
	/** Value of a child leaf changed (also its creation by set*); source = the container, target = the child. */
	public static final int ATTR_CHANGED = 1;
	/** Child added (PropCnrEvent); source = the child. */
	public static final int PROP_ADDED = 2;
	/** Children changed in bulk (PropCnrEvent); source = the container. Also follows a single removal. */
	public static final int PROPS_CHANGED = 3;
	/** Prop renamed; source = the prop. */
	public static final int PROP_RENAMED = 4;
	/** Child removed (PropCnrEvent); source = the removed prop. */
	public static final int PROP_REMOVED = 5;
	/** Children reordered; source = the container. */
	public static final int PROPS_REORDERED = 6;
	/** Child replaced by another of the same name (PropCnrEvent); source = the new child. */
	public static final int PROP_REPLACED = 7;
	/** Error items of a prop changed; source = the prop. */
	public static final int PROP_ERROR = 8;
	/** Prop disposed; source = the prop. */
	public static final int PROP_DISPOSED = 10;
	/** All children replaced by copies of another container's (replaceProps); source = the container. */
	public static final int PROPS_REPLACED = 11;
	/** Verification result of a prop changed; source = the prop. */
	public static final int VERIFY_STATE = 15;
	/** The project's own 'verified state changed' broadcast. */
	public static final int VERIFIED = 999;

	private final GProp<?> source, target;
	private final int id;
	private final boolean remoteInduced;

	public GEvent(GProp<?> source, int id, boolean remoteInduced) {
		this(source, source, id, remoteInduced);
	}

	public GEvent(GProp<?> source, GProp<?> target, int id, boolean remoteInduced) {
		this.source = source;
		this.target = target;
		this.id = id;
		this.remoteInduced = remoteInduced;
	}

	public int getEventID() {
		return id;
	}

	public GProp<?> getSource() {
		return source;
	}

	public GProp<?> getEventTarget() {
		return target;
	}

	public boolean isRemoteInduced() {
		return remoteInduced;
	}

	/** Changes of the model (not errors, disposal or verification results) ask for a new verification. */
	public boolean isVerifyEvent() {
		return id <= PROP_REPLACED || id == PROPS_REPLACED;
	}
}
