/*
 * Adds a read-only keyboard codepage combo to the 5250 model page and links it to the 5250
 * keyboard type in EditorTerminalProps. On creation, the stored code, such as ALI, is looked up by
 * its parenthesised suffix among the codepage names to choose the initial item. On user selection
 * the code is cut back out of the item text, or cleared for the first item. The props are written
 * only when the user changes the selection, not when the initial item is chosen.
 */
package com.zaltenex.term.session;

import com.zaltenex.term.prop.EditorTerminalProps;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Page for selecting 5250 terminal model and optional codepage for keyboard
 */
class Terminal5250Page extends TerminalModelPage {
	static final String PAGE_NAME = Terminal5250Page.class.getName();

	/**
	 * Each display entry ends with its keyboard code in parentheses, and both the lookup and the
	 * extraction rely on that. The first entry is never added to the combo, so combo item n is
	 * array entry n + 1 and item 0 is the System default entry.
	 */
	private static final String[] CODEPAGE_NAMES = { "<Not specified>", "System default (*SYSVAL)",
			"Albania (ALI)",
			"Albania Euro Currency (ALM)",
			"Arabic X (CLB)",
			"Arabic X Euro Currency (CLE)",
			"Austria/Germany (AGB)",
			"Austria/Germany Euro Currency (AGE)",
			"Austria/Germany Multinational (AGI)",
			"Austria/Germany Multinational Euro Currency (AGM)",
			"Bulgaria (BGB)",
			"Bulgaria Euro Currency (BGE)",
			"Belgium Multinational (BLI)",
			"Belgium Multinational Euro Currency (BLM)",
			"Brazilian Portuguese (BRB)",
			"Brazilian Portuguese Euro Currency (BRE)",
			"Canadian French (CAB)",
			"Canadian French Euro Currency (CAE)",
			"Canadian French Multinational (CAI)",
			"Canadian French Multinational Euro Currency (CAM)",
			"Croatia, Serbia (Latin), and Slovenia (YGI)",
			"Croatia, Serbia (Latin), and Slovenia Euro Currency (YGM)",
			"Czech Republic (CSB)",
			"Czech Republic Euro Currency (CSE)",
			"Cyrillic (CYB)",
			"Denmark (DMB)",
			"Denmark Euro Currency (DME)",
			"Denmark Multinational (DMI)",
			"Denmark Multinational Euro Currency (DMM)",
			"Estonia (ESB)",
			"France (Azerty) (FAB)",
			"France (Azerty) Euro Currency (FAE)",
			"France (Azerty) Multinational (FAI)",
			"France (Azerty) Multinational Euro Currency (FAM)",
			"Finland/Sweden (FNB)",
			"Finland/Sweden Euro Currency (FNE)",
			"Finland/Sweden Multinational (FNI)",
			"Finland/Sweden Multinational Euro Currency (FNM)",
			"France (Qwerty) (FQB)",
			"France (Qwerty) Multinational (FQI)",
			"FYR (Former Yugoslav Republic of Macedonia) (MKB)",
			"FYR (Former Yugoslav Republic of Macedonia) Euro Currency (MKE)",
			"Greece (GKB)",
			"Greece (GNB)",
			"Greece Euro Currency (GNE)",
			"Hebrew (NCB)",
			"Hebrew Euro Currency (NCE)",
			"Hindi (HIB)",
			"Hungary (HNB)",
			"Hungary Euro Currency (HNE)",
			"Iceland (ICB)",
			"Iceland Euro Currency (ICE)",
			"Iceland Multinational (ICI)",
			"Iceland Multinational Euro Currency (ICM)",
			"India (Urdu) (PKB)",
			"India (Urdu) Euro Currency (PKE)",
			"International (INB)",
			"International Multinational (INI)",
			"Iran (Farsi) (IRB)",
			"Italy (ITB)",
			"Italy Euro Currency (ITE)",
			"Italy Multinational (ITI)",
			"Italy Multinational Euro Currency (ITM)",
			"Japan (English) (JEB)",
			"Japan English Multinational (JEI)",
			"Japan (Kanji) and Katakana (JKB)",
			"Japan Latin Extended (JPB)",
			"Japan Latin Extended Euro Currency (JPE)",
			"Japan Kanji and United States English (JUB)",
			"Japan (Katakana) (KAB)",
			"Korea (KOB)",
			"Lao People's Democratic Republic (LAB)",
			"Lao People's Democratic Republic Euro Currency (LAE)",
			"Lithuania (LTB)",
			"Latin 2 (ROB)",
			"Latin 2 Euro Currency (ROE)",
			"Latvia (LVB)",
			"Netherlands (NEB)",
			"Netherlands Euro Currency (NEE)",
			"Netherlands Multinational (NEI)",
			"Netherlands Multinational Euro Currency (NEM)",
			"Norway (NWB)",
			"Norway Euro Currency (NWE)",
			"Norway Multinational (NWI)",
			"Norway Multinational Euro Currency (NWM)",
			"Polish (PLB)",
			"Polish Euro Currency (PLE)",
			"Portugal (PRB)",
			"Portugal Euro Currency (PRE)",
			"Portugal Multinational (PRI)",
			"Portugal Multinational Euro Currency (PRM)",
			"Romania (RMB)",
			"Romania Euro Currency (RME)",
			"Russia (RUB)",
			"Russia Euro Currency (RUE)",
			"Serbia (Cyrillic) (SQB)",
			"Serbia (Cyrillic) Euro Currency (SQE)",
			"Simplified Chinese (RCB)",
			"Slovakia (SKB)",
			"Slovakia Euro Currency (SKE)",
			"Spain (SPB)",
			"Spain Euro Currency (SPE)",
			"Spain Multinational (SPI)",
			"Spain Multinational Euro Currency (SPM)",
			"Spanish Speaking (SSB)",
			"Spanish Speaking Euro Currency (SSE)",
			"Spanish Speaking Multinational (SSI)",
			"Spanish Speaking Multinational Euro Currency (SSM)",
			"Sweden (SWB)",
			"Sweden Euro Currency (SWE)",
			"Sweden Multinational (SWI)",
			"Sweden Multinational Euro Currency (SWM)",
			"Switzerland/French Multinational (SFI)",
			"Switzerland/French Multinational Euro Currency (SFM)",
			"Switzerland/German Multinational (SGI)",
			"Switzerland/German Multinational Euro Currency (SGM)",
			"Thailand (THB)",
			"Thailand Euro Currency (THE)",
			"Traditional Chinese (TAB)",
			"Turkey (TKB)",
			"Turkey (Qwerty) Euro Currency (TKE)",
			"Turkey (F) (TRB)",
			"Turkey (F) Euro Currency (TRE)",
			"Ukraine (UAB)",
			"Ukraine Euro Currency (UAE)",
			"United Kingdom (UKB)",
			"United Kingdom Euro Currency (UKE)",
			"United Kingdom Multinational (UKI)",
			"United Kingdom Multinational Euro Currency (UKM)",
			"United States/Canada (USB)",
			"United States/Canada Euro Currency (USE)",
			"United States/Canada Multinational (USI)",
			"United States/Canada Multinational Euro Currency (USM)",
			"Vietnam (VNB)",
			"Vietnam Euro Currency (VNE)" };

	/**
	 * Item 0 stands for no explicit keyboard type; every later item carries a code.
	 */
	private Combo codepageCombo;

	Terminal5250Page(EditorTerminalProps terminalProps, boolean editMode) {
		super(terminalProps, PAGE_NAME, editMode);
		setTitle("5250 Terminal");
		setDescription("Select 5250 terminal model and the optional keyboard codepage.");
	}

	@Override
	void customizeControls(Composite parent) {
		// Codepage combo
		Label codepageLabel = new Label(parent, SWT.NONE);
		codepageLabel.setText("&Keyboard codepage: ");
		codepageLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		String kbdType = this.terminalProps.get5250KbdType();
		if (kbdType != null) {
			// Wrapping the code in parentheses makes the suffix test match a whole code: "SE"
			// becomes "(SE)", which does not match "United States/Canada Euro Currency (USE)".
			kbdType = "(" + kbdType + ")";
		}
		// selectIndex stays 0, the System default item, when no code is stored or none matches.
		// index starts at -1 to absorb the skipped first entry, which ends with '>' rather than
		// ')' and so can never match, keeping selectIndex from becoming -1.
		int selectIndex = 0;
		int index = -1;
		codepageCombo = new Combo(parent, SWT.DROP_DOWN | SWT.READ_ONLY);
		codepageCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		for (String value : CODEPAGE_NAMES) {
			// There is no break, so the last matching entry wins; with "ALI" the match is "Albania
			// (ALI)" at array position 2, reached with index 1, which is its combo item number.
			if (kbdType != null && value.endsWith(kbdType)) {
				selectIndex = index;
			}
			if (index >= 0) { // Entries before index 0 are skipped
				codepageCombo.add(value);
			}
			index++;
		}
		codepageCombo.select(selectIndex);
		// Runs only on user selection. Opening the page with an unmatched stored code shows System
		// default but leaves the stored value unchanged until the user picks an item.
		codepageCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				final int index = codepageCombo.getSelectionIndex();
				if (index == 0) { // System default: no explicit keyboard type
					terminalProps.set5250KbdType(null);
				} else {
					// Every item after 0 ends with ')', so lastIndexOf('(') finds the code's
					// opening bracket even when the name itself holds brackets, as in "France
					// (Azerty) (FAB)".
					final String item = codepageCombo.getItem(index);
					// Takes the text from after the last '(' up to, but not including, the last
					// character. "Albania (ALI)" gives "ALI".
					terminalProps.set5250KbdType(item.substring(item.lastIndexOf('(') + 1, item.length() - 1));
				}
			}
		});
	}
}
