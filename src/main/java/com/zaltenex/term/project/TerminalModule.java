package com.zaltenex.term.project;

import com.zaltenex.project.ModuleFolderPropCnr;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.term.prop.EditorScreenProp;
import com.galvedor.event.EventListener;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropCnrEvent;
import com.galvedor.prop.GProp;

/**
 * Keeps the screens of the terminal manager in sync with the props of a module
 * container.
 */
public class TerminalModule {
	private static final String CLASS_NAME = TerminalModule.class.getName();
	private final ModuleFolderPropCnr propContainer;
	private final EventListener propListener = new EventListener() {
		@Override
		@SuppressWarnings("unchecked")
		public void onEvent(GEvent event) {
			GProp source = event.getSource();
			switch (event.getEventID()) {
				case GEvent.VALUE_CHANGED:
					refreshScreen(source);
					break;

				case GEvent.ATTR_CHANGED:
					refreshScreen(source);
					break;

				case GEvent.PROP_ADDED:
					refreshScreen(source);
					break;

				case GEvent.PROPS_CHANGED:
					// This event carries the changed container, not the source, so the screen is
					// looked up from the container.
					refreshScreen(((PropCnrEvent) event).getContainer());
					break;

				case GEvent.PROP_RENAMED:
					refreshScreen(source);
					break;

				case GEvent.PROP_REMOVED:
					// A removed screen is dropped from the manager; removing any other prop
					// refreshes the screen that held it.
					if (source instanceof EditorScreenProp) {
						// Remove the screen from the manager.
						TerminalManager.getInstance().removeScreen((EditorScreenProp) source);
					} else {
						refreshScreen(source);
					}
					break;
					
				case GEvent.PROPS_REORDERED:
				case GEvent.PROP_REPLACED:
					refreshScreen(source);
					break;

				default:
					// Ignore other events
					break;

			}
		}
	};

	/**
	 * @param container
	 * @return the instance attached to the container, or <code>null</code>.
	 */
	public static TerminalModule getInstance(final ModuleFolderPropCnr container) {
		return container != null ? (TerminalModule) container.getAttachment(CLASS_NAME) : null;
	}

	/**
	 * @param prop
	 * @return the instance attached to the folder of the prop, or
	 *         <code>null</code>.
	 */
	public static TerminalModule getInstance(DesignerProp prop) {
		return prop != null ? getInstance(prop.getFolderProp()) : null;
	}

	/**
	 * Creates an instance.
	 *
	 * @param container
	 */
	public TerminalModule(final ModuleFolderPropCnr container) {
		propContainer = container;
		// Stored under the class name so getInstance can find this object from the container.
		container.setAttachment(CLASS_NAME, this);
		container.addPropListener(propListener);
		// Adds only the container's direct screens, not nested ones.
		TerminalManager.getInstance().addScreens(getScreens(false));
	}

	public void dispose() {
		propContainer.removePropListener(propListener);
		propContainer.setAttachment(CLASS_NAME, null);
	}

	/**
	 * @param prop
	 */
	private void refreshScreen(GProp<?> prop) {
		// Walks up toward the enclosing screen and stops at a folder or root, so props outside any
		// screen do nothing.
		while (prop != null) {
			if (prop.isPropFolder() || prop.isPropRoot()) {
				break;
			}
			if (prop instanceof EditorScreenProp) {
				// A disposed screen is not added back to the manager.
				if (!prop.isDisposed()) {
					TerminalManager.getInstance().addScreen((EditorScreenProp) prop, false);
				}
				break;
			}
			prop = prop.getParent();
		}
	}

	/**
	 * @param iterate
	 *            recursive search
	 * @return All the {@link EditorScreenProp} instances within the container.
	 */
	public EditorScreenProp[] getScreens(boolean iterate) {
		return propContainer.getAllProps(EditorScreenProp.class, iterate);
	}
}
