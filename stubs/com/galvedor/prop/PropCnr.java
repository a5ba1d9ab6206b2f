// Replacement of the missing runtime library's PropCnr: an ordered container of named props with typed attributes,
// events for its subtree, attachments, deep clone and the lifecycle hooks.
package com.galvedor.prop;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.galvedor.ILog;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropCnrEvent;

/**
 * Lifecycle: both constructors call addPredefinedProps() (so a new container has its fixed children; subclass fields
 * assigned there must not have initializers, which would run afterwards and reset them). After a load (XMLUtilities)
 * and on a clone, getPredefinedProps() re-binds such fields to the existing children. verify() checks the subtree.
 */
public class PropCnr extends GProp<Object> {
	private ArrayList<GProp<?>> props = new ArrayList<>();
	private CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
	private HashMap<String, Object> attachments = new HashMap<>();

	public PropCnr() {
		init();
	}

	public PropCnr(Atom atom) {
		super(atom);
		init();
	}

	private void init() {
		try {
			addPredefinedProps();
		} catch (PropException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Creates the fixed children of a new container (use maybeAddProp). */
	protected void addPredefinedProps() throws PropException {
	}

	/** Re-binds fields to the existing fixed children (after load and clone). */
	protected void getPredefinedProps() {
	}

	/** Classes of the children a user may add (editor, paste, drag). */
	public Class<?>[] getPossibleChildren() {
		return new Class<?>[0];
	}

	/** True when the children are shown and referenced by index rather than by name. */
	public boolean usesPropIndex() {
		return false;
	}

	// children

	synchronized int indexOf(GProp<?> p) {
		return props.indexOf(p);
	}

	public synchronized GProp<?> getProp(Atom atom) {
		for (GProp<?> p : props)
			if (p.atom == atom)
				return p;
		return null;
	}

	public GProp<?> getProp(String name) {
		return getProp(Atom.get(name));
	}

	public <P> P getProp(Atom atom, Class<P> cls) {
		GProp<?> p = getProp(atom);
		return cls.isInstance(p) ? cls.cast(p) : null;
	}

	public <P> P getProp(String name, Class<P> cls) {
		return getProp(Atom.get(name), cls);
	}

	public boolean containsProp(Atom atom) {
		return getProp(atom) != null;
	}

	public boolean containsProp(String name) {
		return getProp(name) != null;
	}

	public synchronized int getPropCount() {
		return props.size();
	}

	public synchronized GProp<?>[] getProps() {
		return props.toArray(new GProp<?>[props.size()]);
	}

	/** The children that are instances of cls, in an array of component type cls. */
	public <P> P[] getProps(Class<P> cls) {
		return getAllProps(cls, false);
	}

	/** Like getProps(Class), with recursive over the whole subtree (depth first). */
	@SuppressWarnings("unchecked")
	public <P> P[] getAllProps(Class<P> cls, boolean recursive) {
		List<Object> list = new ArrayList<>();
		collect(cls, recursive, list);
		return list.toArray((P[]) Array.newInstance(cls, list.size()));
	}

	private void collect(Class<?> cls, boolean recursive, List<Object> list) {
		for (GProp<?> p : getProps()) {
			if (cls.isInstance(p))
				list.add(p);
			if (recursive && p instanceof PropCnr)
				((PropCnr) p).collect(cls, true, list);
		}
	}

	/** Adds a child; fails if it has a parent, no name, or the name is taken. Fires PROP_ADDED. */
	public void addProp(IGProp<?> prop) throws PropException {
		GProp<?> p = (GProp<?>) prop;
		synchronized (this) {
			if (p.parent != null || p.atom == null)
				throw new PropException("Can't add " + p.getPropName() + (p.atom == null ? ": no name" : ": already in a container"));
			if (getProp(p.atom) != null)
				throw new PropException("A property named " + p.getPropName() + " already exists in " + getReferencePropName());
			props.add(p);
			p.parent = this;
		}
		onEvent(new PropCnrEvent(p, GEvent.PROP_ADDED, this, false));
	}

	public void addProp2(IGProp<?> prop) {
		try {
			addProp(prop);
		} catch (PropException e) {
			severe("addProp", e);
		}
	}

	/** Adds prop, or replaces the child of the same name in place (PROP_REPLACED). */
	public void setProp(IGProp<?> prop) {
		GProp<?> p = (GProp<?>) prop, old;
		synchronized (this) {
			if ((old = getProp(p.atom)) != null) {
				props.set(props.indexOf(old), p);
				old.parent = null;
				p.parent = this;
			}
		}
		if (old == null)
			addProp2(p);
		else
			onEvent(new PropCnrEvent(p, GEvent.PROP_REPLACED, this, false));
	}

	/** The existing child named like prop if it is of prop's class, else prop after adding (or replacing) it. */
	@SuppressWarnings("unchecked")
	public <P extends IGProp<?>> P maybeAddProp(P prop) throws PropException {
		GProp<?> old = getProp(prop.getPropAtom());
		if (prop.getClass().isInstance(old))
			return (P) old;
		if (old != null)
			setProp(prop);
		else
			addProp(prop);
		return prop;
	}

	/** Removes a child (not disposing it); fires PROP_REMOVED (source = the child) and PROPS_CHANGED. */
	public void removeProp2(IGProp<?> prop) {
		GProp<?> p = (GProp<?>) prop;
		synchronized (this) {
			if (p.parent != this)
				return;
			props.remove(p);
			p.parent = null;
		}
		onEvent(new PropCnrEvent(p, GEvent.PROP_REMOVED, this, false));
		onEvent(new PropCnrEvent(this, GEvent.PROPS_CHANGED, this, false));
	}

	public void removeProp2(String name) {
		GProp<?> p = getProp(name);
		if (p != null)
			removeProp2(p);
	}

	public void removeAllProps() throws PropException {
		synchronized (this) {
			for (GProp<?> p : props)
				p.parent = null;
			props.clear();
		}
		onEvent(new PropCnrEvent(this, GEvent.PROPS_CHANGED, this, false));
	}

	/** New order of all children, given by their names. */
	public void reorderProps(Atom[] order) throws PropException {
		synchronized (this) {
			ArrayList<GProp<?>> list = new ArrayList<>();
			for (Atom a : order) {
				GProp<?> p = getProp(a);
				if (p == null || list.contains(p))
					throw new PropException("Bad order: " + a);
				list.add(p);
			}
			if (list.size() != props.size())
				throw new PropException("The order doesn't name every child of " + getReferencePropName());
			props = list;
		}
		onEvent(new PropCnrEvent(this, GEvent.PROPS_REORDERED, this, false));
	}

	/** Replaces all children by clones of the children of other (PROPS_REPLACED). */
	public void replaceProps(PropCnr other) throws PropException, CloneNotSupportedException {
		ArrayList<GProp<?>> list = new ArrayList<>();
		for (GProp<?> p : other.getProps())
			list.add(p.clone());
		synchronized (this) {
			for (GProp<?> p : props)
				p.parent = null;
			props = list;
			for (GProp<?> p : list)
				p.parent = this;
		}
		getPredefinedProps();
		onEvent(new PropCnrEvent(this, GEvent.PROPS_REPLACED, this, false));
	}

	synchronized void rename(GProp<?> p, Atom atom) throws PropException {
		GProp<?> other = getProp(atom);
		if (other != null && other != p)
			throw new PropException("A property named " + atom + " already exists in " + getReferencePropName());
		p.atom = atom;
	}

	public void renameProp2(Atom atom) {
		try {
			renameProp(atom);
		} catch (PropException e) {
			severe("renameProp", e);
		}
	}

	public void renameProp2(String name) {
		renameProp2(Atom.get(name));
	}

	/** prefix itself when free and not empty, else prefix followed by the lowest free number from 1. */
	public synchronized Atom createUniqueAtom(String prefix) {
		Atom a = Atom.get(prefix.isEmpty() ? "1" : prefix);
		for (int i = 1; containsProp(a); i++)
			a = Atom.get(prefix + i);
		return a;
	}

	public Atom createCopyOfAtom(Atom atom) {
		return createUniqueAtom("CopyOf" + atom);
	}

	// typed attributes: values of child leaves

	private Object valueOf(Atom atom) {
		GProp<?> p = getProp(atom);
		return p == null ? null : p.value;
	}

	public int getInt(Atom atom, int def) {
		return valueOf(atom) instanceof Integer ? (Integer) valueOf(atom) : def;
	}

	public int getInt(Atom atom) {
		return getInt(atom, 0);
	}

	public int getInt(String name, int def) {
		return getInt(Atom.get(name), def);
	}

	public int getInt(String name) {
		return getInt(Atom.get(name), 0);
	}

	public boolean getBool(Atom atom, boolean def) {
		return valueOf(atom) instanceof Boolean ? (Boolean) valueOf(atom) : def;
	}

	public boolean getBool(Atom atom) {
		return getBool(atom, false);
	}

	public boolean getBool(String name, boolean def) {
		return getBool(Atom.get(name), def);
	}

	public boolean getBool(String name) {
		return getBool(Atom.get(name), false);
	}

	public String getString(String name, String def) {
		Object v = valueOf(Atom.get(name));
		return v instanceof String ? (String) v : def;
	}

	public String getString(String name) {
		return getString(name, null);
	}

	public String getDescription() {
		return getString(Atom.DESCR.toString());
	}

	/** Sets the value of the child leaf, creating it (or replacing one of another type) as needed. Fires ATTR_CHANGED. */
	@SuppressWarnings("unchecked")
	private <V> void setLeaf(Atom atom, V v, Class<? extends GProp<V>> cls, GProp<V> created) {
		GProp<?> p = getProp(atom);
		if (cls.isInstance(p)) {
			((GProp<V>) p).setValue(v);
			return;
		}
		synchronized (this) {
			if (p != null) {
				props.set(props.indexOf(p), created);
				p.parent = null;
			} else
				props.add(created);
			created.parent = this;
		}
		onEvent(new GEvent(this, created, GEvent.ATTR_CHANGED, false));
	}

	public void setInt(Atom atom, int v) {
		setLeaf(atom, v, IntProp.class, new IntProp(atom, v));
	}

	public void setInt(String name, int v) {
		setInt(Atom.get(name), v);
	}

	public void setBool(Atom atom, boolean v) {
		setLeaf(atom, v, BoolProp.class, new BoolProp(atom, v));
	}

	public void setBool(String name, boolean v) {
		setBool(Atom.get(name), v);
	}

	public void setString(String name, String v) {
		Atom atom = Atom.get(name);
		setLeaf(atom, v, StringProp.class, new StringProp(atom, v));
	}

	// events, attachments, errors

	public void addPropListener(EventListener l) {
		listeners.addIfAbsent(l);
	}

	public void removePropListener(EventListener l) {
		listeners.remove(l);
	}

	@Override
	public void onEvent(GEvent event) {
		if (event.getSource() == this)
			onEventSelf(event);
		for (EventListener l : listeners) {
			try {
				l.onEvent(event);
			} catch (RuntimeException e) {
				ILog.SEVERE(l.getClass(), "Event listener failed", e);
			}
		}
		PropCnr p = parent;
		if (p != null)
			p.onEvent(event);
	}

	/** Transient (neither persisted nor cloned) object stored under key. */
	public synchronized Object getAttachment(String key) {
		return attachments.get(key);
	}

	public synchronized void setAttachment(String key, Object value) {
		attachments.put(key, value);
	}

	@Override
	public int getPropTreeErrorSeverity(boolean includeChildren) {
		int s = super.getPropTreeErrorSeverity(false);
		if (includeChildren)
			for (GProp<?> p : getProps())
				s = Math.max(s, p.getPropTreeErrorSeverity(true));
		return s;
	}

	/** Verifies the children too; the result is about this container's own checks (the children's are in pv). */
	@Override
	public boolean verify(PropVerification pv) {
		for (GProp<?> p : getProps())
			p.verify(pv);
		return super.verify(pv);
	}

	/** Disposes this container, then the children, which stay in it (a cached container may be shown again); the listeners are dropped. */
	@Override
	public void dispose() {
		if (isDisposed())
			return;
		super.dispose();
		for (GProp<?> p : getProps())
			p.dispose();
		listeners.clear();
	}

	/** Deep copy: children cloned, no parent, listeners or attachments; getPredefinedProps() re-binds fields. */
	@Override
	public PropCnr clone() throws CloneNotSupportedException {
		PropCnr c = (PropCnr) super.clone();
		c.listeners = new CopyOnWriteArrayList<>();
		c.attachments = new HashMap<>();
		c.props = new ArrayList<>();
		for (GProp<?> p : getProps()) {
			GProp<?> q = p.clone();
			q.parent = c;
			c.props.add(q);
		}
		c.getPredefinedProps();
		return c;
	}
}
