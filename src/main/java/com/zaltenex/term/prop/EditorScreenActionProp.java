/*
 * Editor-side screen action that adds a designer helper, casts inherited accessors to editor
 * types, builds a tooltip summarising the action, and keeps terminal action actors in VS actions
 * in step with it. The actor methods find an actor by comparing getReferencePropName() with the
 * reference held in each EditorTerminalActionActor.Settings, and route every addition and removal
 * through the given ComplexOperation instead of changing the VS action directly.
 */
package com.zaltenex.term.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.editor.IVSActionActorParticipantProvider;
import com.zaltenex.vs.prop.EditorVSAction;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.actor.ActionActors;
import com.galvedor.term.prop.ScreenActionProp;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class EditorScreenActionProp extends ScreenActionProp implements IPropDesigner, IVSActionActorParticipantProvider {
	private ScreenDesignerProp designer = new ScreenDesignerProp(this);
	
	public EditorScreenActionProp() {}
	
	public EditorScreenActionProp(Atom name) {
		super(name);
	}
	
	public ScreenDesignerProp getDesigner() {
		return designer;
	}

	/**
	 * Assumes the inherited screen is an EditorScreenProp; any other type makes the cast throw.
	 */
	public EditorScreenProp getScreen() {
		return (EditorScreenProp)super.getScreen();
	}
	
	@Override
	public EditorScreenActionProp clone() throws CloneNotSupportedException {
		EditorScreenActionProp obj = (EditorScreenActionProp)super.clone();
		// A shallow clone would carry over the original's designer, which is bound to the
		// original; this gives the copy its own one bound to the copy.
		obj.designer = new ScreenDesignerProp(obj);
		return obj;
	}

	public EditorScreenFieldProp getSelectionField() {
		return (EditorScreenFieldProp)super.getSelectionField();
	}
	
	@Override
	public String getCNText() {
		return getPropName();
	}
	
	@Override
	public void appendCNStyledTextAdditions(StyledString text) {
	}

	@Override
	public Composite createToolTip(Composite parent) {
		ApplicationUI appUi = ApplicationUI.getInstance();
		Composite comp = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.verticalSpacing = 2;
		gridLayout.horizontalSpacing = 8;
		gridLayout.marginHeight = 4;
		gridLayout.marginWidth = 8;
		comp.setLayout(gridLayout);
		CLabel typeLabel = new CLabel(comp, SWT.NONE);
		typeLabel.setText("Action:");
		typeLabel.setImage(appUi.imageAction);
		typeLabel.setFont(appUi.getBoldFont());
		typeLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		CLabel nameLabel = new CLabel(comp, SWT.NONE);
		nameLabel.setText(getPropName());
		nameLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		Label separator = new Label(comp, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		
		// Vertical indent for the first row after the separator: 4 pixels for whichever row comes
		// first, description or selection field, then 0 once the description row has used it.
		int indentY = 4;
		String descr = getDescription();
		if (descr != null) {
			GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			gd.verticalIndent = indentY;
			Label title = new Label(comp, SWT.NONE);
			title.setText("Description:");
			title.setLayoutData(gd);
			gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			gd.verticalIndent = indentY;
			Label description = new Label(comp, SWT.NONE);
			description.setText(descr);
			description.setLayoutData(gd);
			indentY = 0;
		}
		
		// Selection rows appear only when a selection field is set; with none, the tooltip holds
		// just the header, an optional description and the error rows.
		EditorScreenFieldProp selField = getSelectionField();
		if (selField != null) {
			GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			gd.verticalIndent = indentY;
			Label selectionFieldTitle = new Label(comp, SWT.NONE);
			selectionFieldTitle.setText("Selection field:");
			selectionFieldTitle.setLayoutData(gd);
			gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			gd.verticalIndent = indentY;
			Label selectionField = new Label(comp, SWT.NONE);
			// The field is named relative to the screen's fields container rather than by its full
			// name.
			selectionField.setText(selField.getRelativePropName(getScreen().getFields()));
			selectionField.setLayoutData(gd);

			// Remaining rows take default grid data and so get no indent; each title and value
			// pair fills one row of the two-column grid.
			Label selectionStrTitle = new Label(comp, SWT.NONE);
			selectionStrTitle.setText("Selection string:");
			Label selectionStr = new Label(comp, SWT.NONE);
			// A null string shows as an italic "none" instead of a blank cell.
			String text = getSelectionString();
			if (text != null) {
				selectionStr.setText(text);
			} else {
				selectionStr.setText("none");
				selectionStr.setFont(appUi.getItalicFont());
			}

			Label unselectionStrTitle = new Label(comp, SWT.NONE);
			unselectionStrTitle.setText("Unselection string:");
			Label unselectionStr = new Label(comp, SWT.NONE);
			text = getUnselectionString();
			if (text != null) {
				unselectionStr.setText(text);
			} else {
				unselectionStr.setText("none");
				unselectionStr.setFont(appUi.getItalicFont());
			}

			Label actTypeTitle = new Label(comp, SWT.NONE);
			actTypeTitle.setText("Type:");
			Label actType = new Label(comp, SWT.NONE);
			actType.setText(isSingleSelectionField() ? "Single selection" : "Multiple selection");

			Label selReqTitle = new Label(comp, SWT.NONE);
			selReqTitle.setText("Selection required:");
			Label selReq = new Label(comp, SWT.NONE);
			selReq.setText(isSelectionRequired() ? "Yes" : "No");
			
			String sendKey = getSendKeyDescription();
			Label sendKeyTitle = new Label(comp, SWT.NONE);
			sendKeyTitle.setText("Send key:");
			Label sendKeyControl = new Label(comp, SWT.NONE);
			if (sendKey != null) {
				sendKeyControl.setText(sendKey);
			} else {
				sendKeyControl.setText("none");
				sendKeyControl.setFont(appUi.getItalicFont());
			}
		}
		
		designer.appendTooltipPropErrors(comp);		
		return comp;
	}
		
	@Override
	public boolean setActionActor(boolean shouldExist, VSAction vsAction, ComplexOperation op) {
		boolean processed = false;
		String actionName = getReferencePropName();
		ActionActors actionActorsProp = vsAction.getActionActors();
		boolean terminalActorExist = false;
		// Cleared when it is vsAction itself, so the removal pass below only touches a different
		// VS action.
		VSAction linkedAction = getVSAction();
		if (linkedAction == vsAction) {
			linkedAction = null;
		}
		
		// Scans every actor without stopping early; any settings whose reference equals this
		// action's reference name marks the actor as present.
		for (GProp prop : actionActorsProp.getProps()) {
			if (prop instanceof EditorTerminalActionActor.Settings) {
				EditorTerminalActionActor.Settings settings = (EditorTerminalActionActor.Settings)prop; 
				if (actionName.equals(settings.getScreenActionReference().getReference())) {
					terminalActorExist = true;
				}
			}
		}
		if (!terminalActorExist) {
			processed = true;
			if (shouldExist) {
				// The new settings carry a reference to this action and are added to vsAction's
				// actors through op.
				EditorTerminalActionActor actor = new EditorTerminalActionActor((EditorVSAction)vsAction);
				EditorTerminalActionActor.Settings settings = actor.createSettings();
				settings.addScreenActionReference(this);
				op.addProp(actionActorsProp, settings);
			}
		}
		if (linkedAction != null && linkedAction != vsAction) {
			// Example: with this action linked to VS action A and a call for B, settings are added
			// under B and the matching ones removed from A, both setting processed.
			for (GProp prop : linkedAction.getActionActors().getProps()) {
				if (prop instanceof EditorTerminalActionActor.Settings) {
					EditorTerminalActionActor.Settings settings = (EditorTerminalActionActor.Settings)prop; 
					if (actionName.equals(settings.getScreenActionReference().getReference())) {
						processed = true;
						if (shouldExist) {
							op.removeProp(settings);
						}
					}
				}
			}
		}
		return processed;
	}

	@Override
	public boolean removeActionActor(Shell sh, ComplexOperation op) {
		VSAction vsAction = getVSAction();
		if (vsAction != null) {
			String actionName = getReferencePropName();
			for (GProp prop : vsAction.getActionActors().getProps()) {
				if (prop instanceof EditorTerminalActionActor.Settings) {
					EditorTerminalActionActor.Settings settings = (EditorTerminalActionActor.Settings)prop; 
					if (actionName.equals(settings.getScreenActionReference().getReference())) {
						op.removeProp(settings);
					}
				}
			}
		}
		return true;
	}
}
