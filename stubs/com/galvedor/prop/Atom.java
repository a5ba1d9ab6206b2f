// Replacement of the missing runtime library's Atom: an interned prop name, compared with ==.
package com.galvedor.prop;

import java.util.concurrent.ConcurrentHashMap;

public final class Atom {
	private static final ConcurrentHashMap<String, Atom> atoms = new ConcurrentHashMap<>();

	public static final Atom ACTIONS = get("actions");
	public static final Atom CLASS = get("class");
	public static final Atom DATA_CONTAINER = get("dataContainer");
	public static final Atom DESCR = get("descr");
	public static final Atom FIELDS = get("fields");
	public static final Atom HEIGHT = get("height");
	public static final Atom IDS = get("ids");
	public static final Atom POPUP = get("popup");
	public static final Atom REFERENCE = get("reference");
	public static final Atom SETTINGS = get("settings");
	public static final Atom SYSTEM = get("system");
	public static final Atom VALUE = get("value");
	public static final Atom VIRTUALSPACE = get("virtualSpace");
	public static final Atom WIDTH = get("width");

	private final String name;

	private Atom(String name) {
		this.name = name;
	}

	public static Atom get(String name) {
		return atoms.computeIfAbsent(name, Atom::new);
	}

	@Override
	public String toString() {
		return name;
	}
}
