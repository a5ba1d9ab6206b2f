/*
 * Collects the session name, the host type (3270, 5250 or Recording) and the SSL flag, and writes
 * each change straight into sessionProps. A non-null initialProps switches the page to edit mode,
 * which prefills the name and validates it at once. Changes to the type and to SSL notify the
 * NewSessionWizard through onPageChanged. getNextPage picks the host page or the EE page from the
 * stored terminal type, and page completion follows the validator callback onValidate.
 */
package com.zaltenex.term.session;

import com.zaltenex.swt.ValidateWizardDialog;
import com.zaltenex.term.prop.EditorTerminalProps;
import com.zaltenex.validator.IValidationMessage;
import com.zaltenex.validator.ValidatorManager;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.term.prop.TerminalProps;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class NewSessionWizardNameTypePage extends WizardPage implements IValidationMessage, ModifyListener {

	static final String PAGE_NAME = NewSessionWizardNameTypePage.class.getName();

	private final ValidatorManager validatorManager;

	private final EditorTerminalProps sessionProps;
	
	private final EditorTerminalProps initialProps;
	
	private final PropCnr propContainer;
	
	/**
	 * True when initialProps was supplied, so an existing session is being configured rather than
	 * created; it drives the title, the name prefill and the immediate validation in
	 * createControl.
	 */
	private final boolean editMode;
	
	private Label secureLabel;

	private Text nameText;

	private Button button3270;

	private Button button5250;

	private Button buttonRecording;

	private Button sslButton;

	public NewSessionWizardNameTypePage(final PropCnr propContainer, final EditorTerminalProps sessionProps, final EditorTerminalProps initialProps) {
		super(PAGE_NAME);

		this.propContainer = propContainer;
		this.sessionProps = sessionProps;
		this.initialProps = initialProps;
		this.editMode = initialProps != null;
		
		setTitle(editMode ? "Configure Session" : "New Session");
		setDescription("Specify session name and host type.");

		setPageComplete(true);

		validatorManager = new ValidatorManager(this, "Specify session name and host type.");
	}

	@Override
	public void createControl(final Composite parent) {

		final Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 6, 1));
		// Two columns hold labels on the left and inputs on the right; the blank Labels created
		// below fill the left cell so each radio button lands in the right column.
		final GridLayout gl_container = new GridLayout(2, false);
		gl_container.horizontalSpacing = 10;
		container.setLayout(gl_container);

		{
			final Label nameLabel = new Label(container, SWT.NONE);
			nameLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
			nameLabel.setText("&Name:");
	
			nameText = new Text(container, SWT.BORDER);
			nameText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
	
			if (editMode)
				nameText.setText(sessionProps.getPropName());
	
			// The name validator is given propContainer and initialProps, and its result comes
			// back through onValidate.
			validatorManager.newValidator(nameText, "Name", true).setAtomNameValidator(propContainer, initialProps, false);
			nameText.addModifyListener(this);
		}
		
		// An empty label spanning both columns acts as a vertical gap between the name row and the
		// type rows.
		final Label vlabel = new Label(container, SWT.NONE);
		vlabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));

		{
			final Label typeLabel = new Label(container, SWT.NONE);
			typeLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
			typeLabel.setText("Type:");
	
			button3270 = new Button(container, SWT.RADIO);
			button3270.addSelectionListener(typeSelectionListener);
			button3270.setText("&3270");
	
			new Label(container, SWT.NONE);
	
			button5250 = new Button(container, SWT.RADIO);
			button5250.addSelectionListener(typeSelectionListener);
			button5250.setText("&5250");
	
			new Label(container, SWT.NONE);
	
			buttonRecording = new Button(container, SWT.RADIO);
			buttonRecording.addSelectionListener(typeSelectionListener);
			buttonRecording.setText("&Recording");
	
			// The radio selection mirrors the stored type; any type other than T5250 or EE,
			// including T3270, selects 3270.
			if (sessionProps.getTerminalType() == TerminalProps.Type.T5250)
				button5250.setSelection(true);
			else if (sessionProps.getTerminalType() == TerminalProps.Type.EE)
				buttonRecording.setSelection(true);
			else
				button3270.setSelection(true);
		}
		
		{
			final Label vlabel1 = new Label(container, SWT.NONE);
			vlabel1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));

			secureLabel = new Label(container, SWT.NONE);
			secureLabel.setText("Secure:");

			sslButton = new Button(container, SWT.CHECK);
			sslButton.setText("&SSL");
			sslButton.setSelection(sessionProps.isSecure());
			// Each toggle writes the secure flag into sessionProps immediately and tells the
			// wizard the page changed.
			sslButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(final SelectionEvent e) {
					sessionProps.setSecure(sslButton.getSelection());
					((NewSessionWizard) getWizard()).onPageChanged(NewSessionWizardNameTypePage.this);
				}
			});

			// SSL is disabled for Recording sessions; the type listener recomputes this on every
			// type change.
			final boolean enable = !buttonRecording.getSelection();
			
			sslButton.setEnabled(enable);
			secureLabel.setEnabled(enable);
		}
		
		setControl(container);
		
		// In new mode the name box starts empty, so the page stays incomplete until a name is
		// typed; edit mode validates the prefilled name right away.
		if (editMode)
			validatorManager.validate();
		else
			setPageComplete(!nameText.getText().isEmpty());
	}
	
	/**
	 * Needs createControl to have run, since sslButton is null before that; setSelection fires no
	 * SWT selection event, so only the checkbox changes here and sessionProps does not.
	 */
	void selectSsl() {
		sslButton.setSelection(true);
	}
	
	@Override
	public void setVisible(final boolean visible) {
		super.setVisible(visible);
		
		// nameText is null until createControl runs, so the guard skips focus and validator setup
		// on an earlier call.
		if (visible && nameText != null) {
			nameText.setFocus();

			ValidateWizardDialog.setValidate(this, null);
		}
	}

	@Override
	public void modifyText(final ModifyEvent e) {
		// Copies the text box into the props name on every edit; any throwable from Atom.get or
		// renameProp is caught and dropped, so the listener never throws.
		try {
			sessionProps.renameProp(Atom.get(nameText.getText()));
		} catch (Throwable ee) {
		}
	}

	/**
	 * Initialized during construction, so the listener exists before createControl registers it on
	 * all three radio buttons.
	 */
	private final SelectionAdapter typeSelectionListener = new SelectionAdapter() {

		@Override
		public void widgetSelected(final SelectionEvent e) {
			
			// Reads which button is selected rather than the event source; when neither 3270 nor
			// 5250 is selected, the type becomes EE.
			if (button3270.getSelection())
				sessionProps.setTerminalType(TerminalProps.Type.T3270);
			else if (button5250.getSelection())
				sessionProps.setTerminalType(TerminalProps.Type.T5250);
			else
				sessionProps.setTerminalType(TerminalProps.Type.EE);

			// Reapplies the current name text to sessionProps after the type change; the event
			// argument is unused, so null is passed.
			modifyText(null);
			
			final boolean enable = !buttonRecording.getSelection();
			
			sslButton.setEnabled(enable);
			secureLabel.setEnabled(enable);

			((NewSessionWizard) getWizard()).onPageChanged(NewSessionWizardNameTypePage.this);
		}
	};

	@Override
	public void onValidate(final boolean success) {
		setPageComplete(success);
	}

	@Override
	public IWizardPage getNextPage() {
		final String pageId;
		
		// Both host types share the host page and only EE goes elsewhere, e.g. T5250 yields
		// NewSessionWizardHostPage.PAGE_NAME.
		switch (sessionProps.getTerminalType()) {
		case T5250:
			pageId = NewSessionWizardHostPage.PAGE_NAME;
			break;
		case EE:
			pageId = NewSessionWizardEEPage.PAGE_ID;
			break;
		case T3270:
		default:
			pageId = NewSessionWizardHostPage.PAGE_NAME;
			break;
		}

		return getWizard().getPage(pageId);
	}

	@Override
	public IWizardPage getPreviousPage() {
		return null; // entry point
	}

}
