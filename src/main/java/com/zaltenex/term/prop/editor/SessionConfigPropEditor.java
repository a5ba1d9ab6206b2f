/*
 * Property editor whose value is changed only through the new-session wizard, never as text. It
 * shows a fixed label beside a "more" button. Pressing that button, or defining the property, runs
 * onMore. onMore opens the wizard on the terminal properties that are the first parent of the
 * edited property.
 */
package com.zaltenex.term.prop.editor;

import com.zaltenex.prop.BaseEditor;
import com.zaltenex.swt.ValidateWizardDialog;
import com.zaltenex.term.PluginActivator;
import com.zaltenex.term.prop.EditorTerminalProps;
import com.zaltenex.term.session.NewSessionWizard;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Label;

public class SessionConfigPropEditor extends BaseEditor<PropCnr, GProp<?>[]> {
	

	protected void create() {
		createGridLayout(2, 0);
		createMoreButton(getToolTipText());
		
		final Label text = new Label(parent, SWT.NONE);
		text.setText("Session configuration");
		text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		control = text;
	}

	/**
	 * The first parent must be an EditorTerminalProps, or the cast fails. An OK result from the
	 * dialog is only logged here.
	 */
	public void onMore() {
		EditorTerminalProps terminalProps = (EditorTerminalProps)propController.getParents()[0];
		NewSessionWizard wizard = new NewSessionWizard(terminalProps.getParent(), terminalProps);
		
		ValidateWizardDialog dialog = new ValidateWizardDialog(shell, wizard, PluginActivator.loadIcon("host_config.png"));
		if (dialog.open() == SWT.OK) {
			System.err.println("Session changed...");
		}
	}

	protected String getToolTipText() {
		return "Configure terminal session";
	}

	@Override
	protected boolean doUndefineIfEmpty(boolean addToHistory) {
		return false;
	}

	@Override
	public GProp<?>[] getDefaultValue() {
		return new GProp<?>[0];
	}

	/**
	 * No text form of the value exists, so this conversion throws instead of parsing.
	 */
	@Override
	protected GProp<?>[] getValue(String value) {
		throw new InternalError("Never called");
	}
	
	@Override
	public String formatValue(GProp<?>[] value) {
		throw new InternalError("Never called");
	}

	/**
	 * The defined flag is ignored. The defined button is reset through setUndefined(0), and then
	 * the same wizard as onMore opens.
	 */
	@Override
	public void onDefine(boolean defined) {
		definedButton.setUndefined(0);
		onMore();		
	}

}
