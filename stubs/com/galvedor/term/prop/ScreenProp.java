// Replacement of the missing runtime library's ScreenProp: a screen definition (identifications, fields, actions) and its matching against a host screen.
package com.galvedor.term.prop;

import com.galvedor.Rect;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.vs.VSParticipant;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.term.HostScreen;

public class ScreenProp extends PropCnr {
	protected ScreenIdentificationsProp identifications;
	protected ScreenFieldsProp fields;
	protected ScreenActionsProp actions;

	public ScreenProp() {
	}

	public ScreenProp(Atom name) {
		super(name);
	}

	@Override
	protected void addPredefinedProps() throws PropException {
		super.addPredefinedProps();
		addPredefinedPropsImpl();
	}

	protected void addPredefinedPropsImpl() throws PropException {
		identifications = (ScreenIdentificationsProp) maybeAddProp(new ScreenIdentificationsProp(Atom.IDS));
		fields = (ScreenFieldsProp) maybeAddProp(new ScreenFieldsProp(Atom.FIELDS));
		actions = (ScreenActionsProp) maybeAddProp(new ScreenActionsProp(Atom.ACTIONS));
	}

	@Override
	protected void getPredefinedProps() {
		super.getPredefinedProps();
		identifications = getProp(Atom.IDS, ScreenIdentificationsProp.class);
		fields = getProp(Atom.FIELDS, ScreenFieldsProp.class);
		actions = getProp(Atom.ACTIONS, ScreenActionsProp.class);
	}

	public ScreenIdentificationsProp getIdentifications() {
		return identifications;
	}

	public ScreenFieldsProp getFields() {
		return fields;
	}

	public ScreenActionsProp getActions() {
		return actions;
	}

	public int getWidth() {
		return getInt(Atom.WIDTH);
	}

	public int getHeight() {
		return getInt(Atom.HEIGHT);
	}

	public boolean isPopup() {
		return getBool(Atom.POPUP);
	}

	public VSParticipant getVSParticipant() {
		return getProp(Atom.VIRTUALSPACE, VSParticipant.class);
	}

	public VirtualSpace getVirtualSpace() {
		VSParticipant p = getVSParticipant();
		return p != null ? p.getVirtualSpace() : null;
	}

	public boolean hasVirtualSpaceConnection() {
		return getVirtualSpace() != null;
	}

	/**
	 * A full screen matches a host screen of its size on which all its identifications match; a pop-up screen
	 * matches when one of the host's pop-up windows does.
	 */
	public boolean isMatching(HostScreen screen) {
		if (isPopup()) {
			return getMatchingPopup(screen) >= 0;
		}
		return screen.getWidth() == getWidth() && screen.getHeight() == getHeight()
				&& isIdentified(screen, 0, 0);
	}

	public boolean isMatching(HostScreen screen, Rect popup) {
		return popup.cx == getWidth() && popup.cy == getHeight() && isIdentified(screen, popup.x, popup.y);
	}

	/**
	 * Index of the host pop-up window this pop-up screen matches, the current window first; -1 if none.
	 */
	public int getMatchingPopup(HostScreen screen) {
		Rect[] windows = screen.getPopupWindows();
		int current = screen.getCurrentPopupWindowIndex();
		if (current >= 0 && current < windows.length && isMatching(screen, windows[current])) {
			return current;
		}
		for (int i = 0; i < windows.length; i++) {
			if (isMatching(screen, windows[i])) {
				return i;
			}
		}
		return -1;
	}

	private boolean isIdentified(HostScreen screen, int xOffset, int yOffset) {
		ScreenIdentificationProp[] ids = identifications == null ? new ScreenIdentificationProp[0]
				: identifications.getProps(ScreenIdentificationProp.class);
		for (ScreenIdentificationProp id : ids) {
			if (!id.isMatching(screen, xOffset, yOffset)) {
				return false;
			}
		}
		return ids.length > 0;
	}
}
