// Replacement of the missing runtime library's ScreenFieldProp: a field rectangle of a screen; child fields are its continuations on further lines.
package com.galvedor.term.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.VSComponentReference;

public class ScreenFieldProp extends PropCnr {
	private static final String[] TYPES = { "Undefined", "Alphanumeric", "Numeric", "Limited alphanumeric",
			"Other numeric", "Signed numeric", "3270 numeric", "Continued" };

	// InterfaceDefinition is IJavaInterfaceLinkEnabler.InterfaceDefinition (one here too would be ambiguous in EditorScreenFieldProp).

	public ScreenFieldProp() {
	}

	public ScreenFieldProp(Atom name) {
		super(name);
	}

	static ScreenProp getScreen(PropCnr p) {
		while (p != null && !(p instanceof ScreenProp)) {
			p = p.getParent();
		}
		return (ScreenProp) p;
	}

	public ScreenProp getScreen() {
		return getScreen(this);
	}

	public int getCX() {
		return getInt("cx");
	}

	public int getCY() {
		return getInt("cy");
	}

	/** Field type 0-7 (as HostField.type); a continuation has its field's type. */
	public String getTypeString() {
		int type = isContinuation() ? getParent().getInt("type") : getInt("type");
		return TYPES[type & 7];
	}

	public boolean isContinued() {
		return getProps(ScreenFieldProp.class).length > 0;
	}

	public boolean isContinuation() {
		return getParent() instanceof ScreenFieldProp;
	}

	/** Number of characters of the field including its continuations. */
	public int getTotalWidth() {
		int total = getCX() * getCY();
		for (ScreenFieldProp f : getProps(ScreenFieldProp.class)) {
			total += f.getTotalWidth();
		}
		return total;
	}

	/** Number of screen lines of the field including its continuations. */
	public int getLineCount() {
		int lines = getCY();
		for (ScreenFieldProp f : getProps(ScreenFieldProp.class)) {
			lines += f.getLineCount();
		}
		return lines;
	}

	/** The dotted name path of this field below fields, e.g. "group.field". */
	public String getRelativePropName(ScreenFieldsProp fields) {
		String name = getPropName();
		for (PropCnr p = getParent(); p != null && p != fields; p = p.getParent()) {
			name = p.getPropName() + '.' + name;
		}
		return name;
	}

	public VSComponentReference getVSComponentReference() {
		return getProp("vs", VSComponentReference.class);
	}

	public boolean hasRelateVirtualSpaceConnection() {
		VSComponentReference ref = getVSComponentReference();
		return ref != null && ref.getReference() != null && !ref.getReference().isEmpty();
	}

	public boolean isShown() {
		return getBool("show", true);
	}

	public boolean isVerifiedSuccessfully() {
		return true;
	}
}
