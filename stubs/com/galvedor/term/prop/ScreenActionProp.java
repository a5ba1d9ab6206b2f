// Replacement of the missing runtime library's ScreenActionProp: an action of a screen (VS action link, selection field and strings, key to send).
package com.galvedor.term.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.ReferenceProp;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.term.KeyboardRemapper;

public class ScreenActionProp extends PropCnr {
	public ScreenActionProp() {
	}

	public ScreenActionProp(Atom name) {
		super(name);
	}

	public ScreenProp getScreen() {
		return ScreenFieldProp.getScreen(this);
	}

	/** The VSAction named by the reference in "vsAction", or null. */
	public VSAction getVSAction() {
		GProp<?> target = ReferenceProp.resolve(this, value("vsAction"));
		return target instanceof VSAction ? (VSAction) target : null;
	}

	/** The field named in "selFld", by its path below the screen's fields (ScreenFieldProp.getRelativePropName) or a full reference. */
	public ScreenFieldProp getSelectionField() {
		String name = value("selFld");
		ScreenProp screen = getScreen();
		if (name == null || screen == null || screen.getFields() == null) {
			return null;
		}
		GProp<?> p = screen.getFields();
		for (String seg : name.split("\\.")) {
			p = p instanceof PropCnr ? ((PropCnr) p).getProp(seg) : null;
		}
		if (p == null) {
			p = ReferenceProp.resolve(this, name);
		}
		return p instanceof ScreenFieldProp ? (ScreenFieldProp) p : null;
	}

	public boolean isSingleSelectionField() {
		return getBool("single");
	}

	public boolean isSelectionRequired() {
		return getBool("selReq");
	}

	public String getSelectionString() {
		return getString("selStr");
	}

	public String getUnselectionString() {
		return getString("unselStr");
	}

	/** Name of the host key in "sendKey" (a host key code), null when none is set. */
	public String getSendKeyDescription() {
		return containsProp("sendKey") ? KeyboardRemapper.getKeyName(getInt("sendKey")) : null;
	}

	private String value(String name) {
		GProp<?> p = getProp(name);
		Object v = p == null ? null : p.getValue();
		return v == null ? null : v.toString();
	}
}
