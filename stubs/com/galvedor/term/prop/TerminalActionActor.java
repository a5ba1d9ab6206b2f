// Replacement of the missing runtime library's TerminalActionActor: the VS action actor "execute a terminal screen action"; its settings reference the screen action.
package com.galvedor.term.prop;

import com.galvedor.actionactor.AbstractSettings;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.VSAction;

public class TerminalActionActor {
	public static class Settings extends AbstractSettings {
		public Settings() {
		}

		public Settings(Atom name) {
			super(name);
		}

		@Override
		public Settings clone() {
			try {
				return (Settings) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new InternalError(e);
			}
		}

		public ScreenActionReference getScreenActionReference() {
			return getProp(Atom.REFERENCE, ScreenActionReference.class);
		}

		public void addScreenActionReference(ScreenActionProp action) {
			setProp(new ScreenActionReference(Atom.REFERENCE, action.getReferencePropName()));
		}

		public ScreenActionProp getScreenActionProp() {
			ScreenActionReference ref = getScreenActionReference();
			return ref != null ? ref.getTargetReference() : null;
		}

		/** The VSAction whose actors hold these settings. */
		public VSAction getVSAction() {
			PropCnr p = getParent();
			while (p != null && !(p instanceof VSAction)) {
				p = p.getParent();
			}
			return (VSAction) p;
		}
	}

	/** The actor of action; the second argument (runtime context) is unused at design time. */
	public TerminalActionActor(VSAction action, Object context) {
	}

	public Settings createSettings() {
		return new Settings(Atom.SETTINGS);
	}
}
