/*
 * Preference page for clipboard parsing and keyboard editing options. createContents builds the
 * controls and fills them from the PluginPreference instance through populateControls.
 * performApply copies the controls back into that instance and saves it under P_TERM_EDIT.
 * performDefaults fills the controls from a fresh PluginPreference for the same key but stores
 * nothing until Apply or OK.
 */
package com.zaltenex.term.pref;

import com.zaltenex.term.PluginActivator;
import com.zaltenex.term.PluginPreference;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class EditPreferencePage extends PreferencePage implements
	IWorkbenchPreferencePage
{
	Button parseFieldBoundaries;
	Button parseWordBoundaries;
	Button noParse;
	Button clipboardPrompt;
	Button saveFieldSpacing;
	Button pasteTextWrapping;
	
	Button autoReset;
	Button typeAhead;
	Button smartInsert;
	Button pcInsertMode;
	
	/**
	 * Instance obtained from getInstance; performApply modifies its fields in place before saving.
	 */
	private final PluginPreference preference = PluginPreference.getInstance(); 
	
	@Override
	public void init(IWorkbench workbench)
	{
		super.setPreferenceStore(PluginActivator.getInstance().getPreferenceStore());		
	}

	@Override
	protected Control createContents(Composite parent)
	{
		Composite baseGroup = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(1, true);
		gridLayout.marginWidth = 0;
		baseGroup.setLayout(gridLayout);
		
		Label explainLabel = new Label(baseGroup, SWT.NONE);
		explainLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		explainLabel.setText("Cut/copy/paste actions behavior and options for keyboard editing.\r\n\r\n");
		
		Group cutCopyGroup = new Group(baseGroup, SWT.NONE);
		cutCopyGroup.setLayout(new GridLayout(1, false));
		cutCopyGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		cutCopyGroup.setText("Cut / Copy");
		
		// The three radio buttons share a group and so are mutually exclusive; in order they stand
		// for clipboardParsing values 0, 1 and 2.
		parseFieldBoundaries = new Button(cutCopyGroup, SWT.RADIO);		
		// The character after & becomes the control's mnemonic.
		parseFieldBoundaries.setText("Parse data on &field boundaries");
				
		parseWordBoundaries = new Button(cutCopyGroup, SWT.RADIO);		
		parseWordBoundaries.setText("Parse data on &word boundaries");
		
		noParse = new Button(cutCopyGroup, SWT.RADIO);		
		noParse.setText("&Do not parse, data only");
				
		Group clipboardGroup = new Group(baseGroup, SWT.NONE);
		clipboardGroup.setLayout(new GridLayout(1, false));
		clipboardGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		clipboardGroup.setText("Clipboard");				
		
		clipboardPrompt = new Button(clipboardGroup, SWT.CHECK);
		clipboardPrompt.setText("&Prompt on each parse operation");
				
		saveFieldSpacing = new Button(clipboardGroup, SWT.CHECK);
		saveFieldSpacing.setText("&Save original field spacing");
		
		pasteTextWrapping = new Button(clipboardGroup, SWT.CHECK);
		pasteTextWrapping.setText("P&aste text wrapping");
		
		Group keyboardGroup = new Group(baseGroup, SWT.NONE);
		keyboardGroup.setLayout(new GridLayout(1, false));
		keyboardGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		keyboardGroup.setText("Keyboard");
		
		autoReset = new Button(keyboardGroup, SWT.CHECK);
		autoReset.setText("Auto &reset");
		
		typeAhead = new Button(keyboardGroup, SWT.CHECK);
		typeAhead.setText("&Type ahead");
		
		smartInsert = new Button(keyboardGroup, SWT.CHECK);
		smartInsert.setText("S&mart Insert");
		
		pcInsertMode = new Button(keyboardGroup, SWT.CHECK);
		pcInsertMode.setText("P&C Insert Mode");
				
		populateControls(preference);
		return baseGroup;
	}
	
	private void populateControls(final PluginPreference config)
	{
		// A clipboardParsing value outside 0 to 2 leaves none of the radio buttons selected.
		parseFieldBoundaries.setSelection(config.clipboardParsing == 0);
		parseWordBoundaries.setSelection(config.clipboardParsing == 1);
		noParse.setSelection(config.clipboardParsing == 2);
		clipboardPrompt.setSelection(config.doClipboardPrompt);
		saveFieldSpacing.setSelection(config.doClipboardSaveSpacing);
		pasteTextWrapping.setSelection(config.doPasteTextWrapping);
		autoReset.setSelection(config.doAutoReset);
		typeAhead.setSelection(config.doTypeAhead);
		smartInsert.setSelection(config.doSmartInsert);
		pcInsertMode.setSelection(config.doPCInsertMode);
	}
	
	@Override
	protected void performDefaults()
	{
		// The values are read into a new object and only shown, so the stored settings stay
		// unchanged unless the user applies them.
		populateControls(new PluginPreference(PluginPreference.P_TERM_EDIT));		
	}

	@Override
	protected void performApply()
	{
		// With no radio button selected, the chain falls through to 2.
		if (parseFieldBoundaries.getSelection())
			preference.clipboardParsing = 0;
		else if (parseWordBoundaries.getSelection())
			preference.clipboardParsing = 1;
		else preference.clipboardParsing = 2;
		
		preference.doClipboardPrompt = clipboardPrompt.getSelection();
		preference.doClipboardSaveSpacing = saveFieldSpacing.getSelection();
		preference.doPasteTextWrapping = pasteTextWrapping.getSelection();
		
		preference.doAutoReset = autoReset.getSelection();
		preference.doTypeAhead = typeAhead.getSelection();
		preference.doSmartInsert = smartInsert.getSelection();
		preference.doPCInsertMode = pcInsertMode.getSelection();
		
		preference.saveToStore(PluginPreference.P_TERM_EDIT);
	}
	
	@Override
	public boolean performOk()
	{
		// OK applies first so the saved store matches the controls, then returns true to let the
		// dialog close.
		performApply();
		
		return true;
	}
	
	@Override
	public boolean performCancel()
	{		
		// Returns true without copying anything, so edits made in the controls are dropped.
		return true;
	}

}
