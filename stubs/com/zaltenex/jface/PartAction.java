// Replacement of the missing IDE framework's PartAction: an action of a view or editor; with a command id it becomes
// the part's handler of that global action (Edit > Copy, File > Print...), and after running it refreshes the part's action states.
package com.zaltenex.jface;

import com.zaltenex.editor.IPartExtensionIZ;
import com.zaltenex.editor.IWorkbenchPartIZ;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.actions.ActionFactory;

public class PartAction extends Action {
	private static final ActionFactory[] GLOBAL = { ActionFactory.CUT, ActionFactory.COPY, ActionFactory.PASTE,
		ActionFactory.SELECT_ALL, ActionFactory.PRINT };
	private IWorkbenchPartIZ part;
	private Runnable body;

	public PartAction(IWorkbenchPartIZ part, String text, String toolTip, ImageDescriptor image) {
		this(part, text, toolTip, image, AS_PUSH_BUTTON);
	}

	public PartAction(IWorkbenchPartIZ part, String text, String toolTip, ImageDescriptor image, int style) {
		super(text, style);
		init(part, null, null, toolTip, image, null);
	}

	public PartAction(IWorkbenchPartIZ part, String definitionId, String text, String toolTip, ImageDescriptor image, ImageDescriptor disabledImage) {
		super(text, AS_PUSH_BUTTON);
		init(part, part.getExtension(), definitionId, toolTip, image, disabledImage);
	}

	/** extension may be null (an action bound to no part). */
	public PartAction(IPartExtensionIZ extension, String definitionId, String text, String toolTip, ImageDescriptor image, ImageDescriptor disabledImage) {
		super(text, AS_PUSH_BUTTON);
		init(extension != null && extension.getPart() instanceof IWorkbenchPartIZ ? (IWorkbenchPartIZ)extension.getPart() : null,
			extension, definitionId, toolTip, image, disabledImage);
	}

	private void init(IWorkbenchPartIZ part, IPartExtensionIZ extension, String definitionId, String toolTip, ImageDescriptor image, ImageDescriptor disabledImage) {
		this.part = part;
		setToolTipText(toolTip);
		setImageDescriptor(image);
		setDisabledImageDescriptor(disabledImage);
		if (definitionId != null) {
			setActionDefinitionId(definitionId);
			if (extension != null)
				extension.setGlobalActionHandler(globalActionId(definitionId), this);
		}
	}

	/** The workbench's global action id of a command (e.g. "copy" for org.eclipse.ui.edit.copy). */
	static String globalActionId(String definitionId) {
		for (ActionFactory f : GLOBAL)
			if (definitionId.equals(f.getCommandId()))
				return f.getId();
		return definitionId;
	}

	/** Sets what the action does; returns this. */
	public PartAction with(Runnable body) {
		this.body = body;
		return this;
	}

	@Override
	public void run() {
		if (body != null)
			body.run();
		if (part != null && !part.isDisposed())
			part.updateStates();
	}
}
