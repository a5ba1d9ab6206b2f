// Replacement of the missing runtime library's GProp: a named node of a prop tree (leaf value, parent link, events, errors).
package com.galvedor.prop;

import java.util.Objects;

import com.galvedor.ILog;
import com.galvedor.event.GEvent;

public abstract class GProp<T> implements IGProp<T>, Cloneable {
	Atom atom;
	volatile PropCnr parent;
	T value;
	private volatile boolean disposed;
	private PropError propError;

	protected GProp() {
	}

	protected GProp(Atom atom) {
		this.atom = atom;
	}

	protected GProp(Atom atom, T value) {
		this.atom = atom;
		this.value = value;
	}

	public Atom getPropAtom() {
		return atom;
	}

	public String getPropName() {
		return atom == null ? null : atom.toString();
	}

	public PropCnr getParent() {
		return parent;
	}

	public T getValue() {
		return value;
	}

	/** Fires ATTR_CHANGED on the parent (target = this), or VALUE_CHANGED on this prop when it has no parent. */
	public void setValue(T value) {
		if (Objects.deepEquals(this.value, value))
			return;
		this.value = value;
		PropCnr p = parent;
		if (p != null)
			p.onEvent(new GEvent(p, this, GEvent.ATTR_CHANGED, false));
		else
			onEvent(new GEvent(this, GEvent.VALUE_CHANGED, false));
	}

	/** Text form of the value for XML persistence; decode is the inverse. */
	String encode() {
		return value == null ? null : value.toString();
	}

	@SuppressWarnings("unchecked")
	void decode(String text) {
		value = (T) text;
	}

	/** Own index among the parent's children (0-based), -1 without a parent. */
	public int getPropIndex() {
		PropCnr p = parent;
		return p == null ? -1 : p.indexOf(this);
	}

	public boolean isDisposed() {
		return disposed;
	}

	/** Calls onPropDispose, fires PROP_DISPOSED (reaching the ancestors too), then detaches the prop from its parent unless that is disposed too. */
	public void dispose() {
		if (disposed)
			return;
		disposed = true;
		onPropDispose();
		onEvent(new GEvent(this, GEvent.PROP_DISPOSED, false));
		PropCnr p = parent;
		if (p != null && !p.isDisposed())
			p.removeProp2(this);
	}

	protected void onPropDispose() {
	}

	/** Called for every event whose source is this prop, before the listeners. */
	public void onEventSelf(GEvent event) {
	}

	/** Delivers an event raised at this prop: onEventSelf (own events), listeners, then up the ancestors. */
	public void onEvent(GEvent event) {
		if (event.getSource() == this)
			onEventSelf(event);
		PropCnr p = parent;
		if (p != null)
			p.onEvent(event);
	}

	public boolean isPropFolder() {
		return false;
	}

	public boolean isPropRoot() {
		return false;
	}

	/** Adds the findings about this prop to pv; false if there were errors. */
	public boolean verify(PropVerification pv) {
		return true;
	}

	public void renameProp(Atom newName) throws PropException {
		PropCnr p = parent;
		if (p != null)
			p.rename(this, newName);
		else
			atom = newName;
		onEvent(new GEvent(this, GEvent.PROP_RENAMED, false));
	}

	public PropError getPropError() {
		synchronized (this) {
			if (propError == null)
				propError = new PropError();
			return propError;
		}
	}

	public void addPropError(IPropErrorItem item) {
		getPropError().put(item);
		onEvent(new GEvent(this, GEvent.PROP_ERROR, false));
	}

	public void removePropError(String id) {
		if (getPropError().remove(id))
			onEvent(new GEvent(this, GEvent.PROP_ERROR, false));
	}

	/** 0 none, 1 warning, 2 error; of this prop, and with includeChildren of its whole subtree. */
	public int getPropTreeErrorSeverity(boolean includeChildren) {
		return getPropError().getSeverity();
	}

	/**
	 * The reference of this prop: "<root name>path" below an IPropRoot (e.g. "$*TerminalSessions:s1.descr"), else the
	 * dotted path below the topmost container (the prop's own name when it has no parent). Children of a container
	 * that usesPropIndex() are named by their index. PropMgr.resolve is the inverse.
	 */
	public String getReferencePropName() {
		String path = null;
		for (GProp<?> p = this;; p = p.parent) {
			if (p instanceof IPropRoot && ((IPropRoot) p).isPropRoot())
				return ((IPropRoot) p).getRootName(this) + (path == null ? "" : path);
			PropCnr q = p.parent;
			if (q == null)
				return path == null ? getPropName() : path;
			String seg = q.usesPropIndex() ? String.valueOf(p.getPropIndex()) : p.getPropName();
			path = path == null ? seg : seg + '.' + path;
		}
	}

	public void severe(String message, Throwable t) {
		ILog.SEVERE(getClass(), getReferencePropName() + ": " + message, t);
	}

	/** A detached copy: no parent, no error items, not disposed. */
	@Override
	@SuppressWarnings("unchecked")
	public GProp<T> clone() throws CloneNotSupportedException {
		GProp<T> c = (GProp<T>) super.clone();
		c.parent = null;
		c.propError = null;
		c.disposed = false;
		return c;
	}

	@Override
	public String toString() {
		return getPropName();
	}
}
