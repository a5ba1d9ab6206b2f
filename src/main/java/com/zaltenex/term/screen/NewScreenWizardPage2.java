/*
 * Second page of the new-screen wizard, offering two radio buttons: a full screen of the given
 * size or a pop-up screen. The page is complete only once one of them is selected.
 */
package com.zaltenex.term.screen;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class NewScreenWizardPage2 extends WizardPage implements SelectionListener
{
	private Button fullScreenButton;
	private Button popupButton;
	private final int width;
	private final int height;

	NewScreenWizardPage2(int width, int height)
	{
		super(NewScreenWizard.WIZARD_ID + ".page2");

		this.width = width;
		this.height = height;
		
		setTitle("Screen Type");
		setDescription("Select screen type.");
	}

	public void createControl(Composite parent)
	{
		Composite topComposite = new Composite(parent, SWT.NONE);
		topComposite.setLayout(new GridLayout());

		Label instructionLabel = new Label(topComposite, SWT.NONE);
		instructionLabel.setText("The screen can be either a full screen or a pop-up screen.");
		GridData gd = new GridData();
		gd.horizontalIndent = 10;
		// This GridData, with its extra vertical indent, is applied to the full-screen button; the
		// instruction label keeps default layout data.
		gd.verticalIndent = 5;

		fullScreenButton = new Button(topComposite, SWT.RADIO);
		fullScreenButton.setText("&Full screen (" + width + " x " + height + ")");
		fullScreenButton.setLayoutData(gd);
		fullScreenButton.addSelectionListener(this);

		gd = new GridData();
		gd.horizontalIndent = 10;
		
		popupButton = new Button(topComposite, SWT.RADIO);
		popupButton.setText("&Pop-up screen");
		popupButton.setLayoutData(gd);
		popupButton.addSelectionListener(this);
		
		setControl(topComposite);
	}

	/**
	 * Reads the widget directly, so it may only be called after createControl has built the
	 * buttons.
	 */
	boolean isPopupSelected()
	{
		return popupButton.getSelection();
	}

	@Override
	public boolean isPageComplete()
	{
		// Neither radio button starts selected, so the page reports itself incomplete until the
		// user picks one.
		return isPopupSelected() || fullScreenButton.getSelection();
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		// Any radio change marks the page complete and lets the wizard refresh its buttons.
		setPageComplete(true);
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e)
	{
	}
}
