/*
 * Builds an Eclipse preference page that draws a keyboard and lets the user map each of the 34 key
 * buttons, under eight Shift/Ctrl/Alt combinations, to a host key name picked from read-only
 * combos. createContents lays out the keyboard with absolute bounds and builds the sorted name
 * list from PluginPreference.keyNamesTable. It then wires the key buttons and combos and calls
 * applyPreference, which loads the stored map over the KeyboardRemapper default map. All edits
 * meet in selectionTable, one row per key in KEY_CODES order and one column per combo, holding an
 * index into keyNames or -1. performApply turns that table back into host key codes and stores
 * only the entries that differ from the defaults.
 */
package com.zaltenex.term.pref;

import com.zaltenex.ApplicationUI;
import com.zaltenex.term.PluginActivator;
import com.zaltenex.term.PluginPreference;
import com.galvedor.term.KeyboardRemapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This preference page provides keyboard configuration for the terminal.
 *  
 */
public class KeyboardPreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage {

	private final ApplicationUI applicationUI;
	private final PluginPreference pluginPreference;

	/**
	 * Key buttons in the same order as KEY_CODES and the rows of selectionTable; a button's
	 * position in this array is the key index used by every listener and by applyPreference and
	 * performApply.
	 */
	private Button keyButtons[];
	/**
	 * Host key names in sorted order; every combo item index and every non-negative selectionTable
	 * value is a position in this array.
	 */
	private String keyNames[];
	
	private Button escButton;
	private Button f1Button;
	private Button f2Button;
	private Button f3Button;
	private Button f4Button;
	private Button f5Button;
	private Button f6Button;
	private Button f7Button;
	private Button f8Button;
	private Button f9Button;
	private Button f10Button;
	private Button f11Button;
	private Button f12Button;
	private Button tabButton;
	private Button ctrlButton;
	private Button backspaceButton;
	private Button enterButton;
	private Button rightCtrlButton;
	private Button printScreenButton;
	private Button scrollLockButton;
	private Button pauseButton;
	private Button insertButton;
	private Button homeButton;
	private Button pageUpButton;
	private Button deleteButton;
	private Button endButton;
	private Button pageDownButton;
	private Button upArrowButton;
	private Button downArrowButton;
	private Button leftArrowButton;
	private Button rightArrowButton;
	private Button minusButton;
	private Button plusButton;
	private Button enterPadButton;
	
	/**
	 * One read-only combo per modifier combination, each holding the full keyNames list.
	 */
	private Combo normalCombo;
	private Combo shiftCombo;
	private Combo ctrlCombo;
	private Combo shiftCtrlCombo;
	private Combo altCombo;
	private Combo shiftAltCombo;
	private Combo ctrlAltCombo;
	private Combo shiftCtrlAltCombo;
	/**
	 * The eight combos in column order: normal, Shift, Ctrl, Shift+Ctrl, Alt, Shift+Alt, Ctrl+Alt,
	 * Shift+Ctrl+Alt. Column m here is also byte m of the host key arrays read in applyPreference
	 * and written in performApply, so reordering this array changes which modifier a stored byte
	 * belongs to.
	 */
	private Combo modifierCombos[];
	/**
	 * Shows the text of the key whose row the combos currently display.
	 */
	private Label keyLabel;
	
	/**
	 * Snapshot of the eight combo selections taken by Copy; null until Copy is first pressed, and
	 * Paste stays disabled until then.
	 */
	private int savedSelections[];
	/**
	 * Rows follow KEY_CODES (34 keys) and columns follow modifierCombos (8); each cell is an index
	 * into keyNames, or -1 when the key sends no host key under that combination.
	 */
	private final int selectionTable[][] = new int[34][8];
	/**
	 * Row of selectionTable that the combos show and edit; it starts at 0, the Esc button, which
	 * is why Esc and its label begin in bold.
	 */
	private int selectedKeyIndex;
	/**
	 * Font taken from the Esc button and restored on a key when it stops being the selected one.
	 */
	private Font normalFont;
	/**
	 * Bold variant of normalFont, created in createContents and disposed when the page composite
	 * is disposed.
	 */
	private Font boldFont;
	/** AWT key codes of keyButtons, in their order; right Ctrl and keypad Enter carry 0x1000. */
	/** The map shown: AWT key code to the host keys by modifiers. */
	private HashMap<Integer, byte[]> keyMap;
	/**
	 * Must keep the same length and order as keyButtons; for example R-Ctrl at index 17 is 4113,
	 * which is 0x1000 + 17, the Ctrl code used at index 14.
	 */
	private static final int[] KEY_CODES = { 27, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123,
		9, 17, 8, 10, 4113, 154, 145, 19, 155, 36, 33, 127, 35, 34, 38, 37, 40, 39, 109, 107, 4106 };

	/**
	 * Creates a preference page.
	 */
	public KeyboardPreferencePage() {
		// Both singletons are cached here and used by the layout helper and by saving.
		super();
		applicationUI = ApplicationUI.getInstance();
		pluginPreference = PluginPreference.getInstance();
	}

	/**
	 * Initializes this preference page for the given workbench.
	 */
	public void init(IWorkbench workbench) {
		// Gives the page the plugin's preference store; loading and saving of the key map itself
		// go through pluginPreference.
		setPreferenceStore(PluginActivator.getInstance().getPreferenceStore());
	}

	/**
	 * Each coordinate and size is passed through the application UI's cx or cy before setBounds,
	 * so every position in createContents is written in those unconverted units.
	 */
	private void placeControl(Control control, int x, int y, int width, int height) {
		control.setBounds(applicationUI.cx(x), applicationUI.cy(y), applicationUI.cx(width), applicationUI.cy(height));
	}
	
	/**
	 * @see PreferencePage#createContents(Composite)
	 */
	protected Control createContents(Composite parent) {
		// Same singleton as the field of the same name; this local only shadows it.
		final ApplicationUI applicationUI = ApplicationUI.getInstance();
		final Composite composite = new Composite(parent, SWT.NONE);
		final GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		composite.setLayout(layout);
		// Color used to fill the blank labels that stand for keys which cannot be configured.
		final Color background = applicationUI.disabledForeground;
		final Label label = new Label(composite, SWT.NONE);
		final GridData gd_label = new GridData(SWT.FILL, SWT.CENTER, true, false);
		label.setLayoutData(gd_label);
		label.setText("Keyboard configuration for the terminal.\r\n\r\n");
		final Composite composite_1 = new Composite(composite, SWT.NONE);
		final GridData gd_composite_1 = new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1);
		// The lowest keys sit at y 169 with height 26, ending at 195; 205 leaves a 10-unit margin
		// matching the 10-unit top and left offsets.
		gd_composite_1.heightHint = applicationUI.cy(205);
		composite_1.setLayoutData(gd_composite_1);
		// With no layout manager each child keeps only the bounds set by placeControl, so a
		// control created without a placeControl call would stay at zero size.
		composite_1.setLayout(null);
		escButton = new Button(composite_1, SWT.NONE);
		escButton.setText("Esc");
		placeControl(escButton, 10, 10, 29, 25);
		enterButton = new Button(composite_1, SWT.NONE);
		enterButton.setText("Enter");
		placeControl(enterButton, 483, 73, 51, 27);
		tabButton = new Button(composite_1, SWT.NONE);
		tabButton.setText("Tab");
		placeControl(tabButton, 10, 73, 45, 25);
		// Text-less colored labels draw the keys that have no button, keeping the picture complete
		// without making those keys selectable.
		final Label label_2 = new Label(composite_1, SWT.NONE);
		label_2.setBackground(background);
		placeControl(label_2, 10, 41, 29, 26);
		final Label label_3 = new Label(composite_1, SWT.NONE);
		label_3.setBackground(background);
		placeControl(label_3, 45, 41, 29, 26);
		final Label label_4 = new Label(composite_1, SWT.NONE);
		label_4.setBackground(background);
		placeControl(label_4, 81, 41, 29, 26);
		final Label label_5 = new Label(composite_1, SWT.NONE);
		label_5.setBackground(background);
		placeControl(label_5, 117, 41, 29, 26);
		final Label label_6 = new Label(composite_1, SWT.NONE);
		label_6.setBackground(background);
		placeControl(label_6, 152, 41, 29, 26);
		final Label label_7 = new Label(composite_1, SWT.NONE);
		label_7.setBackground(background);
		placeControl(label_7, 187, 41, 29, 26);
		final Label label_8 = new Label(composite_1, SWT.NONE);
		label_8.setBackground(background);
		placeControl(label_8, 222, 41, 29, 26);
		final Label label_9 = new Label(composite_1, SWT.NONE);
		label_9.setBackground(background);
		placeControl(label_9, 257, 41, 29, 26);
		final Label label_10 = new Label(composite_1, SWT.NONE);
		label_10.setBackground(background);
		placeControl(label_10, 292, 41, 29, 26);
		final Label label_11 = new Label(composite_1, SWT.NONE);
		label_11.setBackground(background);
		placeControl(label_11, 327, 41, 29, 26);
		f1Button = new Button(composite_1, SWT.NONE);
		f1Button.setText("F1");
		placeControl(f1Button, 70, 10, 29, 25);
		f2Button = new Button(composite_1, SWT.NONE);
		f2Button.setText("F2");
		placeControl(f2Button, 106, 10, 29, 25);
		f3Button = new Button(composite_1, SWT.NONE);
		f3Button.setText("F3");
		placeControl(f3Button, 141, 10, 29, 25);
		f4Button = new Button(composite_1, SWT.NONE);
		f4Button.setText("F4");
		placeControl(f4Button, 176, 10, 29, 25);
		f5Button = new Button(composite_1, SWT.NONE);
		f5Button.setText("F5");
		placeControl(f5Button, 236, 10, 29, 25);
		f6Button = new Button(composite_1, SWT.NONE);
		f6Button.setText("F6");
		placeControl(f6Button, 271, 10, 29, 25);
		f7Button = new Button(composite_1, SWT.NONE);
		f7Button.setText("F7");
		placeControl(f7Button, 306, 10, 29, 25);
		f8Button = new Button(composite_1, SWT.NONE);
		f8Button.setText("F8");
		placeControl(f8Button, 341, 10, 29, 25);
		f9Button = new Button(composite_1, SWT.NONE);
		f9Button.setText("F9");
		placeControl(f9Button, 400, 10, 29, 25);
		f10Button = new Button(composite_1, SWT.NONE);
		f10Button.setText("F10");
		placeControl(f10Button, 435, 10, 29, 25);
		f11Button = new Button(composite_1, SWT.NONE);
		f11Button.setText("F11");
		placeControl(f11Button, 470, 10, 29, 25);
		f12Button = new Button(composite_1, SWT.NONE);
		f12Button.setText("F12");
		placeControl(f12Button, 505, 10, 29, 25);
		ctrlButton = new Button(composite_1, SWT.NONE);
		ctrlButton.setText("Ctrl");
		placeControl(ctrlButton, 10, 169, 45, 25);
		final Label label_13 = new Label(composite_1, SWT.NONE);
		label_13.setBackground(background);
		placeControl(label_13, 61, 73, 29, 26);
		final Label label_14 = new Label(composite_1, SWT.NONE);
		label_14.setBackground(background);
		placeControl(label_14, 96, 73, 29, 26);
		final Label label_15 = new Label(composite_1, SWT.NONE);
		label_15.setBackground(background);
		placeControl(label_15, 132, 73, 29, 26);
		final Label label_16 = new Label(composite_1, SWT.NONE);
		label_16.setBackground(background);
		placeControl(label_16, 168, 73, 29, 26);
		final Label label_17 = new Label(composite_1, SWT.NONE);
		label_17.setBackground(background);
		placeControl(label_17, 203, 73, 29, 26);
		final Label label_18 = new Label(composite_1, SWT.NONE);
		label_18.setBackground(background);
		placeControl(label_18, 238, 73, 29, 26);
		final Label label_19 = new Label(composite_1, SWT.NONE);
		label_19.setBackground(background);
		placeControl(label_19, 273, 73, 29, 26);
		final Label label_20 = new Label(composite_1, SWT.NONE);
		label_20.setBackground(background);
		placeControl(label_20, 308, 73, 29, 26);
		final Label label_21 = new Label(composite_1, SWT.NONE);
		label_21.setBackground(background);
		placeControl(label_21, 343, 73, 29, 26);
		final Label label_22 = new Label(composite_1, SWT.NONE);
		label_22.setBackground(background);
		placeControl(label_22, 378, 73, 29, 26);
		final Label label_23 = new Label(composite_1, SWT.NONE);
		label_23.setBackground(background);
		placeControl(label_23, 71, 104, 29, 26);
		final Label label_24 = new Label(composite_1, SWT.NONE);
		label_24.setBackground(background);
		placeControl(label_24, 106, 104, 29, 26);
		final Label label_25 = new Label(composite_1, SWT.NONE);
		label_25.setBackground(background);
		placeControl(label_25, 142, 104, 29, 26);
		final Label label_26 = new Label(composite_1, SWT.NONE);
		label_26.setBackground(background);
		placeControl(label_26, 178, 104, 29, 26);
		final Label label_27 = new Label(composite_1, SWT.NONE);
		label_27.setBackground(background);
		placeControl(label_27, 213, 104, 29, 26);
		final Label label_28 = new Label(composite_1, SWT.NONE);
		label_28.setBackground(background);
		placeControl(label_28, 248, 104, 29, 26);
		final Label label_29 = new Label(composite_1, SWT.NONE);
		label_29.setBackground(background);
		placeControl(label_29, 283, 104, 29, 26);
		final Label label_30 = new Label(composite_1, SWT.NONE);
		label_30.setBackground(background);
		placeControl(label_30, 318, 104, 29, 26);
		final Label label_31 = new Label(composite_1, SWT.NONE);
		label_31.setBackground(background);
		placeControl(label_31, 353, 104, 29, 26);
		final Label label_32 = new Label(composite_1, SWT.NONE);
		label_32.setBackground(background);
		placeControl(label_32, 388, 104, 29, 26);
		final Label label_33 = new Label(composite_1, SWT.NONE);
		label_33.setBackground(background);
		placeControl(label_33, 10, 104, 55, 26);
		final Label label_34 = new Label(composite_1, SWT.NONE);
		label_34.setBackground(background);
		placeControl(label_34, 10, 136, 45, 26);
		final Label label_35 = new Label(composite_1, SWT.NONE);
		label_35.setBackground(background);
		placeControl(label_35, 59, 136, 29, 26);
		final Label label_36 = new Label(composite_1, SWT.NONE);
		label_36.setBackground(background);
		placeControl(label_36, 94, 136, 29, 26);
		final Label label_37 = new Label(composite_1, SWT.NONE);
		label_37.setBackground(background);
		placeControl(label_37, 130, 136, 29, 26);
		final Label label_38 = new Label(composite_1, SWT.NONE);
		label_38.setBackground(background);
		placeControl(label_38, 166, 136, 29, 26);
		final Label label_39 = new Label(composite_1, SWT.NONE);
		label_39.setBackground(background);
		placeControl(label_39, 201, 136, 29, 26);
		final Label label_40 = new Label(composite_1, SWT.NONE);
		label_40.setBackground(background);
		placeControl(label_40, 236, 136, 29, 26);
		final Label label_41 = new Label(composite_1, SWT.NONE);
		label_41.setBackground(background);
		placeControl(label_41, 271, 136, 29, 26);
		final Label label_42 = new Label(composite_1, SWT.NONE);
		label_42.setBackground(background);
		placeControl(label_42, 306, 136, 29, 26);
		final Label label_43 = new Label(composite_1, SWT.NONE);
		label_43.setBackground(background);
		placeControl(label_43, 341, 136, 29, 26);
		final Label label_44 = new Label(composite_1, SWT.NONE);
		label_44.setBackground(background);
		placeControl(label_44, 376, 136, 29, 26);
		final Label label_45 = new Label(composite_1, SWT.NONE);
		label_45.setBackground(background);
		placeControl(label_45, 139, 169, 222, 26);
		final Label label_46 = new Label(composite_1, SWT.NONE);
		label_46.setBackground(background);
		placeControl(label_46, 413, 136, 29, 26);
		final Label label_47 = new Label(composite_1, SWT.NONE);
		label_47.setBackground(background);
		placeControl(label_47, 423, 104, 29, 26);
		final Label label_48 = new Label(composite_1, SWT.NONE);
		label_48.setBackground(background);
		placeControl(label_48, 458, 104, 29, 26);
		final Label label_49 = new Label(composite_1, SWT.NONE);
		label_49.setBackground(background);
		placeControl(label_49, 448, 136, 85, 26);
		final Label label_50 = new Label(composite_1, SWT.NONE);
		label_50.setBackground(background);
		placeControl(label_50, 493, 87, 40, 43);
		final Label label_51 = new Label(composite_1, SWT.NONE);
		label_51.setBackground(background);
		placeControl(label_51, 413, 73, 29, 26);
		final Label label_52 = new Label(composite_1, SWT.NONE);
		label_52.setBackground(background);
		placeControl(label_52, 448, 73, 29, 26);
		final Label label_53 = new Label(composite_1, SWT.NONE);
		label_53.setBackground(background);
		placeControl(label_53, 362, 41, 29, 26);
		final Label label_54 = new Label(composite_1, SWT.NONE);
		label_54.setBackground(background);
		placeControl(label_54, 397, 41, 29, 26);
		final Label label_55 = new Label(composite_1, SWT.NONE);
		label_55.setBackground(background);
		placeControl(label_55, 432, 41, 29, 26);
		final Label label_56 = new Label(composite_1, SWT.NONE);
		label_56.setBackground(background);
		placeControl(label_56, 407, 169, 35, 26);
		// R-Ctrl gets its own button because it carries its own key code, distinct from left Ctrl.
		rightCtrlButton = new Button(composite_1, SWT.NONE);
		rightCtrlButton.setText("R-Ctrl");
		placeControl(rightCtrlButton, 448, 169, 45, 25);
		final Label label_58 = new Label(composite_1, SWT.NONE);
		label_58.setBackground(background);
		placeControl(label_58, 366, 169, 35, 26);
		final Label label_59 = new Label(composite_1, SWT.NONE);
		label_59.setBackground(background);
		placeControl(label_59, 59, 169, 35, 26);
		final Label label_60 = new Label(composite_1, SWT.NONE);
		label_60.setBackground(background);
		placeControl(label_60, 99, 169, 35, 26);
		// The arrow keys form an inverted T: up sits one row above down, between left and right.
		leftArrowButton = new Button(composite_1, SWT.NONE);
		leftArrowButton.setText("<");
		placeControl(leftArrowButton, 544, 169, 40, 25);
		upArrowButton = new Button(composite_1, SWT.NONE);
		upArrowButton.setText("^");
		placeControl(upArrowButton, 587, 137, 40, 25);
		downArrowButton = new Button(composite_1, SWT.NONE);
		downArrowButton.setText("v");
		placeControl(downArrowButton, 587, 169, 40, 25);
		rightArrowButton = new Button(composite_1, SWT.NONE);
		rightArrowButton.setText(">");
		placeControl(rightArrowButton, 629, 169, 40, 25);
		deleteButton = new Button(composite_1, SWT.NONE);
		deleteButton.setText("Del");
		placeControl(deleteButton, 544, 73, 40, 25);
		endButton = new Button(composite_1, SWT.NONE);
		endButton.setText("End");
		placeControl(endButton, 587, 73, 40, 25);
		pageDownButton = new Button(composite_1, SWT.NONE);
		pageDownButton.setText("PgDn");
		placeControl(pageDownButton, 629, 73, 40, 25);
		insertButton = new Button(composite_1, SWT.NONE);
		insertButton.setText("Ins");
		placeControl(insertButton, 544, 41, 40, 25);
		homeButton = new Button(composite_1, SWT.NONE);
		homeButton.setText("Home");
		placeControl(homeButton, 587, 41, 40, 25);
		pageUpButton = new Button(composite_1, SWT.NONE);
		pageUpButton.setText("PgUp");
		placeControl(pageUpButton, 629, 41, 40, 25);
		printScreenButton = new Button(composite_1, SWT.NONE);
		printScreenButton.setText("PrtScr");
		placeControl(printScreenButton, 544, 10, 40, 25);
		scrollLockButton = new Button(composite_1, SWT.NONE);
		scrollLockButton.setText("ScLck");
		placeControl(scrollLockButton, 587, 10, 40, 25);
		pauseButton = new Button(composite_1, SWT.NONE);
		pauseButton.setText("Pause");
		placeControl(pauseButton, 629, 10, 40, 25);
		backspaceButton = new Button(composite_1, SWT.NONE);
		backspaceButton.setText("Backspace");
		placeControl(backspaceButton, 467, 41, 67, 27);
		// The blank labels from here to the minus button draw the numeric keypad; only its minus,
		// plus and Enter keys are buttons.
		final Label label_87 = new Label(composite_1, SWT.NONE);
		label_87.setBackground(background);
		placeControl(label_87, 681, 41, 29, 26);
		final Label label_88 = new Label(composite_1, SWT.NONE);
		label_88.setBackground(background);
		placeControl(label_88, 716, 41, 29, 26);
		final Label label_89 = new Label(composite_1, SWT.NONE);
		label_89.setBackground(background);
		placeControl(label_89, 752, 41, 29, 26);
		final Label label_90 = new Label(composite_1, SWT.NONE);
		label_90.setBackground(background);
		placeControl(label_90, 681, 73, 29, 26);
		final Label label_91 = new Label(composite_1, SWT.NONE);
		label_91.setBackground(background);
		placeControl(label_91, 716, 73, 29, 26);
		final Label label_92 = new Label(composite_1, SWT.NONE);
		label_92.setBackground(background);
		placeControl(label_92, 752, 73, 29, 26);
		final Label label_93 = new Label(composite_1, SWT.NONE);
		label_93.setBackground(background);
		placeControl(label_93, 681, 104, 29, 26);
		final Label label_94 = new Label(composite_1, SWT.NONE);
		label_94.setBackground(background);
		placeControl(label_94, 716, 104, 29, 26);
		final Label label_95 = new Label(composite_1, SWT.NONE);
		label_95.setBackground(background);
		placeControl(label_95, 752, 104, 29, 26);
		final Label label_96 = new Label(composite_1, SWT.NONE);
		label_96.setBackground(background);
		placeControl(label_96, 681, 136, 29, 26);
		final Label label_97 = new Label(composite_1, SWT.NONE);
		label_97.setBackground(background);
		placeControl(label_97, 716, 136, 29, 26);
		final Label label_98 = new Label(composite_1, SWT.NONE);
		label_98.setBackground(background);
		placeControl(label_98, 752, 136, 29, 26);
		final Label label_99 = new Label(composite_1, SWT.NONE);
		label_99.setBackground(background);
		placeControl(label_99, 681, 168, 64, 26);
		final Label label_100 = new Label(composite_1, SWT.NONE);
		label_100.setBackground(background);
		placeControl(label_100, 752, 168, 29, 26);
		minusButton = new Button(composite_1, SWT.NONE);
		minusButton.setText("-");
		placeControl(minusButton, 787, 41, 29, 25);
		plusButton = new Button(composite_1, SWT.NONE);
		plusButton.setText("+");
		placeControl(plusButton, 787, 73, 29, 57);
		
		enterPadButton = new Button(composite_1, SWT.NONE);
		enterPadButton.setText("Ent");
		placeControl(enterPadButton, 787, 136, 29, 58);
		
		// The order here must match KEY_CODES; the arrow keys go up, left, down, right, the same
		// order as their codes 38, 37, 40, 39.
		keyButtons = new Button[] {
			escButton, f1Button, f2Button, f3Button, f4Button, f5Button, f6Button, f7Button, f8Button, f9Button, f10Button, f11Button, f12Button,
			tabButton, ctrlButton, backspaceButton, enterButton, rightCtrlButton, printScreenButton, scrollLockButton, pauseButton, 
			insertButton, homeButton, pageUpButton, deleteButton, endButton, pageDownButton,
			upArrowButton, leftArrowButton, downArrowButton, rightArrowButton, minusButton, plusButton, enterPadButton
		};
		// Tab traversal visits only the key buttons, in this array order, and skips the blank
		// labels.
		composite_1.setTabList(keyButtons);
		// Sizes the keyboard composite before the rest of the page is laid out.
		composite_1.pack();
		// The key names table holds pairs; the name is the second entry of each pair.
		keyNames = new String[PluginPreference.keyNamesTable.length / 2];
		int i = 0;
		int j = 0;
		// Index i starts on the code of a pair, ++i moves to its name, and the trailing i++ moves
		// to the next code; with 4 entries it reads positions 1 and 3.
		while (i < PluginPreference.keyNamesTable.length) {
			keyNames[j++] = (String) PluginPreference.keyNamesTable[++i];
			i++;
		}
		// Sorting is required by the Arrays.binarySearch in applyPreference and fixes the order of
		// the combo items.
		Arrays.sort(keyNames);
		
		// Group that holds the selected key's name, the eight modifier combos and the Copy and
		// Paste buttons.
		final Group group_1 = new Group(composite, SWT.NONE);
		final GridData gd_group_1 = new GridData(SWT.LEFT, SWT.TOP, false, false);
		gd_group_1.verticalIndent = 5;
		group_1.setLayout(new GridLayout(2, false));
		group_1.setLayoutData(gd_group_1);
		group_1.setText("Key properties");
		final Label labelKey = new Label(group_1, SWT.NONE);
		final GridData gd_labelKey = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd_labelKey.verticalIndent = 5;
		labelKey.setLayoutData(gd_labelKey);
		labelKey.setText("Key:");

		// The bold font is derived from the first FontData of the Esc button's font, keeping its
		// face and size.
		normalFont = escButton.getFont();
		final FontData fontdata = normalFont.getFontData()[0];
		fontdata.setStyle(fontdata.getStyle() | SWT.BOLD);
		// A Font created here belongs to the page, so the dispose listener releases it with the
		// page composite.
		boldFont = new Font(Display.getDefault(), fontdata);
		composite.addDisposeListener(e -> boldFont.dispose());
		// Esc is shown selected at start because selectedKeyIndex starts at 0.
		escButton.setFont(boldFont);

		keyLabel = new Label(group_1, SWT.NONE);
		final GridData gd_label_1 = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd_label_1.verticalIndent = 5;
		keyLabel.setLayoutData(gd_label_1);
		keyLabel.setText("Esc");
		keyLabel.setFont(boldFont);

		final Label labelNormal = new Label(group_1, SWT.NONE);
		final GridData gd_labelNormal = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd_labelNormal.verticalIndent = 10;
		labelNormal.setLayoutData(gd_labelNormal);
		labelNormal.setText("&Normal:");

		// READ_ONLY limits the user to the listed names, so a user selection is always a valid
		// keyNames index.
		normalCombo = new Combo(group_1, SWT.READ_ONLY);
		final GridData gd_normalCombo = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd_normalCombo.verticalIndent = 10;
		normalCombo.setLayoutData(gd_normalCombo);
		// Each combo starts on item 0; applyPreference at the end of createContents replaces these
		// selections with the stored ones.
		populateCombo(normalCombo, 0);

		final Label labelShift = new Label(group_1, SWT.NONE);
		labelShift.setText("&Shift:");

		shiftCombo = new Combo(group_1, SWT.READ_ONLY);
		populateCombo(shiftCombo, 0);

		final Label labelCtrl = new Label(group_1, SWT.NONE);
		labelCtrl.setText("&Ctrl:");

		ctrlCombo = new Combo(group_1, SWT.READ_ONLY);
		populateCombo(ctrlCombo, 0);

		final Label labelShiftCtrl = new Label(group_1, SWT.NONE);
		labelShiftCtrl.setText("S&hift+Ctrl:");

		shiftCtrlCombo = new Combo(group_1, SWT.READ_ONLY);
		populateCombo(shiftCtrlCombo, 0);

		final Label labelAlt = new Label(group_1, SWT.NONE);
		labelAlt.setText("&Alt:");

		altCombo = new Combo(group_1, SWT.READ_ONLY);
		populateCombo(altCombo, 0);

		final Label labelShiftAlt = new Label(group_1, SWT.NONE);
		labelShiftAlt.setText("Sh&ift+Alt:");

		shiftAltCombo = new Combo(group_1, SWT.READ_ONLY);
		populateCombo(shiftAltCombo, 0);

		final Label labelCtrlAlt = new Label(group_1, SWT.NONE);
		labelCtrlAlt.setText("C&trl+Alt:");

		ctrlAltCombo = new Combo(group_1, SWT.READ_ONLY);
		populateCombo(ctrlAltCombo, 0);

		final Label labelShiftCtrlAlt = new Label(group_1, SWT.NONE);
		labelShiftCtrlAlt.setText("Shi&ft+Ctrl+Alt:");

		shiftCtrlAltCombo = new Combo(group_1, SWT.READ_ONLY);
		populateCombo(shiftCtrlAltCombo, 0);
		// Built only after all eight combos exist; the listeners below and applyPreference index
		// into it.
		modifierCombos = new Combo[] { normalCombo, shiftCombo, ctrlCombo, shiftCtrlCombo, altCombo, shiftAltCombo, ctrlAltCombo, shiftCtrlAltCombo };
		// Every combo shares one listener body that finds the combo's column by identity.
		for (Combo combo : modifierCombos) {
			combo.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// k counts the columns passed; when the event source is found, k is its column
					// and the new item index is written into the selected key's row.
					int k = 0;
					for (Combo combo : modifierCombos) {
						if (combo == e.getSource()) {
							selectionTable[selectedKeyIndex][k] = combo.getSelectionIndex();
							break;
						}
						k++;
					}
				}
			});
		}

		// Row spanning both grid columns, right-aligned, with the Copy and Paste buttons side by
		// side.
		final Composite composite_2 = new Composite(group_1, SWT.NONE);
		final FillLayout fillLayout = new FillLayout(SWT.HORIZONTAL);
		fillLayout.spacing = 5;
		composite_2.setLayout(fillLayout);
		final GridData gd_composite_2 = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 2, 1);
		gd_composite_2.verticalIndent = 10;
		composite_2.setLayoutData(gd_composite_2);

		final Button buttonCopy = new Button(composite_2, SWT.NONE);
		buttonCopy.setText("C&opy");

		final Button buttonPaste = new Button(composite_2, SWT.NONE);
		// Disabled because savedSelections is still null; Copy enables it.
		buttonPaste.setEnabled(false);
		buttonPaste.setText("  &Paste  ");
		
		// Selecting a key button moves the selection and reloads the combos from that key's row.
		for (Button button : keyButtons) {
			button.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					int k = 0;
					for (Button button : keyButtons) {
						if (button == e.getSource()) {
							// The previously selected button gets its normal font back before the
							// index changes, so at most one button is bold.
							keyButtons[selectedKeyIndex].setFont(normalFont);
							selectedKeyIndex = k;
							keyButtons[selectedKeyIndex].setFont(boldFont);
							keyLabel.setText(button.getText());
							// pack is needed because the label's width was fixed by its previous,
							// possibly shorter, text.
							keyLabel.pack();
							int m = 0;
							// Goes through select so a -1 cell clears its combo instead of showing
							// a stale name.
							for (int selection : selectionTable[selectedKeyIndex]) {
								select(modifierCombos[m++], selection);
							}
							break;
						}
						k++;
					}
				}
			});
		}

		// Copy records the combos' current selections, which are the selected key's row, including
		// -1 for empty combos.
		buttonCopy.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A fresh array on each Copy keeps an earlier snapshot from being changed by later
				// edits.
				savedSelections = new int[8];
				for (int k = 0; k < 8; k++) {
					savedSelections[k] = modifierCombos[k].getSelectionIndex();
				}
				buttonPaste.setEnabled(true);
			}
		});
		// Paste writes the snapshot into both the combos and the selected key's row; without the
		// table write the pasted values would be shown but not saved.
		buttonPaste.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (savedSelections != null) {
					for (int k = 0; k < 8; k++) {
						// The combos and the row of the key shown are updated in the same column
						// order as they were saved; a programmatic select sends no selection event.
						select(modifierCombos[k], savedSelections[k]);
						selectionTable[selectedKeyIndex][k] = savedSelections[k];
					}
				}
			}
		});

		// Runs last because it needs keyNames sorted and all eight combos in modifierCombos.
		applyPreference(pluginPreference);
		return composite;
	}

	/**
	 * Items are added in keyNames order, so an item index equals a keyNames index; item 0 is
	 * selected only until applyPreference runs.
	 */
	private void populateCombo(Combo combo, int mask) {
		for (String name : keyNames) {
			combo.add(name);
		}
		combo.select(0);
	}

	/**
	 * A negative index clears the combo, which is how a key with no host key under a combination
	 * is shown.
	 */
	private static void select(Combo combo, int index) {
		if (index < 0) // no host key
			combo.deselectAll();
		else
			combo.select(index);
	}

	/** Shows the stored keyboard map over the default (3270) map. */
	private void applyPreference(PluginPreference pluginPreference) {
		// Starts from the default terminal map; the page's keyMap is replaced on each call, so
		// performDefaults also discards keys loaded earlier.
		keyMap = new KeyboardRemapper(false).getTerminalMap();
		// Stored entries replace default entries with the same key code; codes without a stored
		// entry keep their defaults.
		keyMap.putAll(pluginPreference.getKeyboardMap());
		for (int k = 0; k < KEY_CODES.length; k++) {
			// A key code missing from the map gives null, and the loop below then leaves all eight
			// cells at -1.
			byte[] hostKeys = keyMap.get(KEY_CODES[k]);
			for (int m = 0; m < 8; m++) {
				// The cell stays -1 unless a code in keyNamesTable matches this byte.
				selectionTable[k][m] = -1;
				// The byte is masked to 0..255 before comparing; for example the byte 0xF1 is -15
				// as a signed byte but 241 after the mask, so codes above 127 can still match. The
				// matched name is located by binary search in the sorted keyNames.
				for (int i = 0; hostKeys != null && i < PluginPreference.keyNamesTable.length; i += 2)
					if (PluginPreference.keyNamesTable[i].equals(hostKeys[m] & 0xff))
						selectionTable[k][m] = Arrays.binarySearch(keyNames, PluginPreference.keyNamesTable[i + 1]);
			}
		}
		// Loads the currently selected key's row into the combos, so they match the reloaded
		// table.
		for (int m = 0; m < 8; m++)
			select(modifierCombos[m], selectionTable[selectedKeyIndex][m]);
	}
	
	/**
	 * @see IPreferencePage#performDefaults()
	 */
	protected void performDefaults() {
		// Reloads the page from a new PluginPreference built with the keyboard key instead of the
		// shared instance; nothing is written until performApply.
		applyPreference(new PluginPreference(PluginPreference.P_TERM_KEYBOARD));
	}
	
	/**
	 * Apply the new settings.
	 */
	protected void performApply() {
		// Saving goes through the shared PluginPreference instance with the same page as the
		// defaults; the keys that differ from the defaults are stored, the terminal lays them over
		// its session's own map.
		HashMap<Integer, byte[]> defaults = new KeyboardRemapper(false).getTerminalMap();
		byte[] unassigned = new byte[8]; // a key without defaults (left Ctrl) stays unstored while unassigned
		// 0xff is what performApply writes for an empty column, so a key with no default entry and
		// no selection in any column compares equal and is left out.
		Arrays.fill(unassigned, (byte) 0xff);
		// Every key button's row is converted back, whether or not it was changed.
		for (int k = 0; k < KEY_CODES.length; k++) {
			byte[] hostKeys = new byte[8];
			for (int m = 0; m < 8; m++) {
				// An empty column (-1) is written as 0xff; the inner loop is skipped for it.
				hostKeys[m] = (byte) 0xff;
				// Reverse lookup from the selected name to its code; the code is unboxed, then
				// narrowed to a byte, so 241 is stored as -15 and recovered by the 0xff mask when
				// written out.
				for (int i = 0; selectionTable[k][m] >= 0 && i < PluginPreference.keyNamesTable.length; i += 2)
					if (PluginPreference.keyNamesTable[i + 1].equals(keyNames[selectionTable[k][m]]))
						hostKeys[m] = (byte) (int) (Integer) PluginPreference.keyNamesTable[i];
			}
			// put replaces any loaded entry for this key; entries in keyMap for codes outside
			// KEY_CODES are kept as loaded and are written out below too.
			keyMap.put(KEY_CODES[k], hostKeys);
		}
		// The stored form is semicolon-separated entries of decimal key code, colon and eight
		// lowercase hex bytes without padding, e.g. "27:7d,ff,ff,ff,ff,ff,ff,ff"; the entry order
		// follows HashMap iteration.
		StringBuilder map = new StringBuilder();
		for (Map.Entry<Integer, byte[]> entry : keyMap.entrySet()) {
			// Entries equal to the default for their code, or to all 0xff for a code without a
			// default, are skipped, so only changes are stored.
			if (Arrays.equals(entry.getValue(), defaults.getOrDefault(entry.getKey(), unassigned)))
				continue;
			// The separator is added only before the second and later entries.
			map.append(map.length() == 0 ? "" : ";").append(entry.getKey()).append(':');
			for (int m = 0; m < entry.getValue().length; m++)
				map.append(m == 0 ? "" : ",").append(Integer.toHexString(entry.getValue()[m] & 0xff));
		}
		// The built string replaces the shared instance's keyboardMap before it is saved under the
		// keyboard key.
		pluginPreference.keyboardMap = map.toString();
		pluginPreference.saveToStore(PluginPreference.P_TERM_KEYBOARD);
	}

	/**
	 * @see IPreferencePage#performOk()
	 */
	public boolean performOk() {
		// OK saves through the same path as Apply and always lets the dialog close.
		performApply();
		return true;
	}
	
	/**
	 * @see IPreferencePage#performCancel()
	 */
	public boolean performCancel() {
		// Cancel writes nothing; edits held in selectionTable and keyMap are not saved.
		return true;
	}
}
