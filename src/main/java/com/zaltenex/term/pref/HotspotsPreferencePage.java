/*
 * Builds a preference page for terminal hotspots: links, which have one comma-separated initial
 * text, and function keys, which are listed in a table with an editable initial text per key.
 * updateControls parses keysInitialText, a run of "|code|text" tokens separated by '§', into one
 * table row per entry of hotspotKeys, and performApply rebuilds that string in row order. validate
 * runs on every check box or text edit and before applying; it sets the page error message and
 * validity, and Apply and OK refuse to save while it fails. Table rows match hotspotKeys by index,
 * so the array order fixes both the display order and the key code written for each row.
 */
package com.zaltenex.term.pref;

import com.zaltenex.ApplicationUI;
import com.zaltenex.term.PluginActivator;
import com.zaltenex.term.PluginPreference;
import com.galvedor.swt.SWTHelper;
import com.galvedor.term.KeyboardRemapper;
import com.galvedor.term.TerminalKeys;

import java.util.StringTokenizer;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Terminal preferences for hotspots (i.e. links, function keys).
 */

public class HotspotsPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	/**
	 * Row order of the function key table; validate and performApply map row i back to
	 * hotspotKeys[i]. KEY_PF1 is shown as "Key PF#".
	 */
	private static final int[] hotspotKeys = {
			TerminalKeys.KEY_PF1, TerminalKeys.KEY_ENTER, TerminalKeys.KEY_ATTENTION,
			TerminalKeys.KEY_CLEAR, TerminalKeys.KEY_HELP, TerminalKeys.KEY_PA1, TerminalKeys.KEY_PA2, TerminalKeys.KEY_PA3,
			TerminalKeys.KEY_PAGE_UP, TerminalKeys.KEY_PAGE_DOWN
	};

	/**
	 * Shared preference object that Apply writes into before saving.
	 */
	private final PluginPreference pluginPreference = PluginPreference.getInstance();

	private Text initialTextField;
	private Table functionKeysTable;
	private Button displayLinksButton;
	private Button displayFunctionKeysButton;

	/**
	 * Both listeners re-run validate, so the error message and the page's valid state follow every
	 * edit.
	 */
	private SelectionListener validationSelectionListener = new SelectionAdapter(){
		public void widgetSelected(SelectionEvent event){
			validate();
		}
	};
	private ModifyListener validationModifyListener = new ModifyListener(){
		public void modifyText(ModifyEvent event){
			validate();
		}
	};

	/**
	 * Initialize this page to the workbench.
	 * 
	 * @param workbench the workbench
	 */
	public void init(IWorkbench workbench){
		// Use default:
		setPreferenceStore(PluginActivator.getInstance().getPreferenceStore());
	}

	/*
	 * Create contents for the preference page.
	 * @param parent the parent composite
	 * @return the Control for the main part with all items
	 */
	protected Control createContents(Composite parent){
		// Used only to scale the key column width.
		ApplicationUI applicationUI = ApplicationUI.getInstance();

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(1, true);
		gridLayout.marginWidth = 0;
		composite.setLayout(gridLayout);

		Label label = new Label(composite, SWT.NONE);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		label.setText("Hotspots on the terminal screen as hyperlinks or function keys.\r\n\r\n");

		// Links
		Group group1 = new Group(composite, SWT.NONE);
		group1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		group1.setText("Links");
		group1.setLayout(new GridLayout(2, false));

		displayLinksButton = new Button(group1, SWT.CHECK);
		displayLinksButton.setText("&Display links");
		displayLinksButton.addSelectionListener(validationSelectionListener);

		// Empty label fills the second column of the two-column grid, so the next label starts a
		// new row.
		new Label(group1, SWT.NONE);

		new Label(group1, SWT.NONE).setText("&Initial text:");
		initialTextField = new Text(group1, SWT.BORDER);
		initialTextField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		initialTextField.addModifyListener(validationModifyListener);

		// Empty first cell puts the "(Comma separated)" hint under the text field.
		new Label(group1, SWT.NONE);
		new Label(group1, SWT.NONE).setText("(Comma separated)");

		// Function keys
		Group group2 = new Group(composite, SWT.NONE);
		group2.setLayout(new GridLayout(1, false));
		group2.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		group2.setText("Function keys");

		displayFunctionKeysButton = new Button(group2, SWT.CHECK);
		displayFunctionKeysButton.setText("D&isplay function keys");
		displayFunctionKeysButton.addSelectionListener(validationSelectionListener);

		functionKeysTable = new Table(group2, SWT.BORDER | SWT.FULL_SELECTION | SWT.HIDE_SELECTION);
		functionKeysTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		functionKeysTable.setHeaderVisible(true);
		functionKeysTable.setLinesVisible(true);

		TableColumn keyColumn = new TableColumn(functionKeysTable, SWT.NONE);
		keyColumn.setWidth(applicationUI.cx(100));
		keyColumn.setText("Key");

		TableColumn initialTextColumn = new TableColumn(functionKeysTable, SWT.NONE);
		initialTextColumn.setWidth(199);
		initialTextColumn.setText("Initial text (comma separated)");

		// The initial text column (index 1) is made editable, with validationModifyListener
		// attached so each cell edit is validated.
		SWTHelper.addTableColumnResizer(functionKeysTable);

		// Add editable function key table
		SWTHelper.addEditableTableColumn(functionKeysTable, 1, 50, validationModifyListener);

		// Update dialog:
		updateControls(pluginPreference);

		// All is good:
		return composite;
	}

	/**
	 * Validate and update IWorkbenchPreferencePage message.
	 */
	private boolean validate(){
		// Links need at least some text when enabled. Text of only spaces and commas counts as
		// empty, as apply trims it to empty.
		if(displayLinksButton.getSelection() && initialTextField.getText().replace(",", "").trim().isEmpty()){
			setMessage("Missing input in Links Initial text.", IMessageProvider.ERROR);
			setValid(false);
			return false;
		}
		// Key texts are only checked when function keys are enabled.
		if(displayFunctionKeysButton.getSelection()){
			int itemCount = functionKeysTable.getItemCount();
			for(int row = 0; row < itemCount; row++){
				String initialText = functionKeysTable.getItem(row).getText(1);
				// '|' is rejected because it delimits the key code in the stored "|code|text"
				// tokens.
				if(initialText.indexOf('|') >= 0){
					setMessage("Initial text \"" + KeyboardRemapper.getKeyName(hotspotKeys[row]) + "\" contains invalid character '|'.",
							IMessageProvider.ERROR);
					setValid(false);
					return false;
				}
				// Each comma-separated value may hold at most one '#': "PF#,F#1#" fails on its
				// second value because the first and last '#' positions differ.
				String[] values = initialText.split(",");
				for(int index = 0; index < values.length; index++){
					// More than one '#'?
					int indexOf = values[index].indexOf('#');
					if(indexOf >= 0 && indexOf != values[index].lastIndexOf('#')){
						setMessage("Initial text \"" + KeyboardRemapper.getKeyName(hotspotKeys[row]) +
								"\" can only contain a single '#' character.",
								IMessageProvider.ERROR);
						setValid(false);
						return false;
					}
				}
			}
		}
		// Clears any earlier error so the page can be applied again.
		setMessage(null);
		setValid(true);
		return true;
	}

	/**
	 * Update checkboxes etc. according to the Plugin Preferences.
	 */
	private void updateControls(PluginPreference pluginPreference){
		displayLinksButton.setSelection(pluginPreference.doLinks);
		initialTextField.setText(pluginPreference.linksInitialText);

		displayFunctionKeysButton.setSelection(pluginPreference.doKeys);
		// Clearing first keeps Restore Defaults from appending a second set of rows.
		functionKeysTable.removeAll();
		for(int key : hotspotKeys){
			// Including the closing '|' makes the match exact: for key code 1 the prefix "|1|"
			// cannot match a token starting "|12|".
			String prefix = "|" + Integer.toString(key) + "|";
			String name = (key == TerminalKeys.KEY_PF1 ? "Key PF#" : KeyboardRemapper.getKeyName(key));
			String initialText = "";

			// A new tokenizer is made for each key because tokens are consumed; the first matching
			// token wins, and a key with no token gets empty text.
			StringTokenizer tokenizer = new StringTokenizer(pluginPreference.keysInitialText, "§", false);
			while(tokenizer.hasMoreTokens()){
				String token = tokenizer.nextToken();
				if(token.startsWith(prefix)){
					initialText += token.substring(prefix.length());
					break;
				}
			}
			new TableItem(functionKeysTable, SWT.NONE).setText(new String[]{name, initialText});
		}
	}

	/**
	 * Restore Defaults button clicked.
	 */
	protected void performDefaults(){
		// Defaults:
		PluginPreference pluginPreferenceDefaults = new PluginPreference(PluginPreference.P_TERM_HOTSPOTS);

		// Update dialog:
		updateControls(pluginPreferenceDefaults);
	}

	/**
	 * Apply button clicked.
	 */
	protected void performApply(){
		// Valid data?
		if(!validate()){
			// Nothing is saved while the page is invalid.
			return;
		}

		pluginPreference.doLinks = displayLinksButton.getSelection();

		String initialText = "";
		// Splits at commas, trims each part, drops empty parts and rejoins them, so " a, ,b ,"
		// becomes "a,b".
		StringTokenizer tokenizer = new StringTokenizer(initialTextField.getText(), ",");
		while(tokenizer.hasMoreTokens()){
			String token = tokenizer.nextToken().trim();
			if(!token.isEmpty()){
				if(!initialText.isEmpty()){
					initialText += ",";
				}
				initialText += token;
			}
		}
		pluginPreference.linksInitialText = initialText;

		pluginPreference.doKeys = displayFunctionKeysButton.getSelection();

		initialText = "";
		int itemCount = functionKeysTable.getItemCount();
		for(int row = 0; row < itemCount; row++){
			String keyText = functionKeysTable.getItem(row).getText(1);
			// Every row is written, even one with empty text, each followed by '§'; on reading,
			// StringTokenizer skips empty tokens between separators.
			initialText += "|" + Integer.toString(hotspotKeys[row]) + "|" + keyText + "§";
		}
		pluginPreference.keysInitialText = initialText;

		// Store:
		pluginPreference.saveToStore(PluginPreference.P_TERM_HOTSPOTS);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean performOk(){
		// Validating first keeps the dialog open with the error shown; performApply validates
		// again on its own because Apply calls it directly.
		if(!validate()){
			// Don't exit dialog:
			return false;
		}

		performApply();

		// Exit dialog:
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean performCancel(){
		// Exit dialog:
		return true;
	}
}
