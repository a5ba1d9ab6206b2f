// Replacement of the missing IDE framework's PartExtensionIZ: binds a view or editor to the workbench (global action handlers, activation, close).
package com.zaltenex.editor;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.commands.ActionHandler;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.handlers.IHandlerActivation;
import org.eclipse.ui.handlers.IHandlerService;

public class PartExtensionIZ implements IPartExtensionIZ {
	private static final ActionFactory[] GLOBAL = { ActionFactory.UNDO, ActionFactory.REDO, ActionFactory.CUT, ActionFactory.COPY,
		ActionFactory.PASTE, ActionFactory.DELETE, ActionFactory.SELECT_ALL, ActionFactory.PRINT };
	private final IWorkbenchPart part;
	private final IWorkbenchPartIZ partIZ;
	private final Map<String, IHandlerActivation> activations = new HashMap<>();
	private IPartListener partListener;

	public PartExtensionIZ(IWorkbenchPart part, IWorkbenchPartIZ partIZ) {
		this.part = part;
		this.partIZ = partIZ;
	}

	@Override
	public IWorkbenchPart getPart() {
		return part;
	}

	/** Activates action as the part's handler of the global action's command (active while the part is), replacing an earlier one. */
	@Override
	public void setGlobalActionHandler(String actionId, IAction action) {
		String commandId = actionId;
		for (ActionFactory f : GLOBAL)
			if (f.getId().equals(actionId))
				commandId = f.getCommandId();
		IHandlerService service = part.getSite().getService(IHandlerService.class);
		if (service == null)
			return;
		IHandlerActivation old = activations.put(commandId, service.activateHandler(commandId, new ActionHandler(action)));
		if (old != null)
			service.deactivateHandler(old);
	}

	/** Tells listener (and the part's updateStates) when the part is activated or deactivated, and the part when it closes. */
	public void createActivationListener(Composite parent, IActivationListener listener, Control control) {
		partListener = new IPartListener() {
			@Override
			public void partActivated(IWorkbenchPart p) {
				if (p == part) {
					listener.onActivated(true);
					partIZ.updateStates();
				}
			}

			@Override
			public void partDeactivated(IWorkbenchPart p) {
				if (p == part)
					listener.onActivated(false);
			}

			@Override
			public void partClosed(IWorkbenchPart p) {
				if (p == part)
					partIZ.onClose();
			}

			@Override
			public void partBroughtToTop(IWorkbenchPart p) {
			}

			@Override
			public void partOpened(IWorkbenchPart p) {
			}
		};
		part.getSite().getPage().addPartListener(partListener);
	}

	public void onInitializedUI() {
		partIZ.updateStates();
	}

	public void dispose() {
		if (partListener != null)
			part.getSite().getPage().removePartListener(partListener);
		partListener = null;
		IHandlerService service = part.getSite().getService(IHandlerService.class);
		if (service != null)
			service.deactivateHandlers(activations.values());
		activations.clear();
	}
}
