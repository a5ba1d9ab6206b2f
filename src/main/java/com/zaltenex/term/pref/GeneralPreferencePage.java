/*
 * Builds a preference page of check boxes, scales and a combo for terminal screen appearance and
 * keeps them in step with the shared PluginPreference instance. updateControls copies every
 * preference field into its widget and then restarts the cursor preview blink; performDefaults
 * reuses it with a fresh PluginPreference built for P_TERM_GENERAL. A small preview canvas paints
 * a normal and an insert-mode cursor sized from the two height scales, shown or hidden by a
 * timer-driven runnable whose period is the blink speed scale. performApply copies every widget
 * back into the shared instance and saves it under P_TERM_GENERAL; performOk does the same, and
 * performCancel only returns true. Every widget field is set in createContents, so updateControls,
 * restartBlink and performApply depend on it having run first.
 */
package com.zaltenex.term.pref;

import com.zaltenex.term.PluginActivator;
import com.zaltenex.term.PluginPreference;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Terminal preferences for general settings.
 */

public class GeneralPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

	/**
	 * Check boxes for the boolean preferences; each is paired with one PluginPreference field in
	 * updateControls and performApply.
	 */
	private Button identificationRectanglesButton, exactRectangleContentsButton;
	private Button hostFieldsButton, hiddenTextButton, identifiedFieldsButton;
	private Button movingFieldWrapButton, sizingFieldWrapButton;
	private Button popupWindowsButton, activeScreenAreaButton, tooltipTextButton;
	private Button hostFieldsEditorButton, hiddenTextEditorButton, popupWindowsEditorButton;
	private Button outlinePresentationSpaceButton, boxDrawingButton, hostAlarmButton;
	private Button ruleCursorHorizontalButton, ruleCursorVerticalButton;
	/**
	 * The blink speed is a timer period in milliseconds (0 to 1000); the two cursor heights are
	 * read by the preview painter as percentages of a 12 pixel cell.
	 */
	private Scale blinkSpeedScale, cursorHeightScale, insertCursorHeightScale;
	private Combo lineStyleCombo;
	/**
	 * Fixed 22 by 20 pixel canvas that paints the cursor preview.
	 */
	private Composite cursorPreviewComposite;

	/**
	 * Shared preference object; Apply and OK write straight into it, so other users of the
	 * singleton see the values once they are applied.
	 */
	private final PluginPreference pluginPreference = PluginPreference.getInstance();

	// Cursor preview blinker:
	private boolean blinkOn;

	/**
	 * Timer chain for the preview: while the blink speed is above 0 it reschedules itself after
	 * that many milliseconds and flips blinkOn, so a speed of 500 shows the cursor for 500 ms and
	 * hides it for 500 ms. At speed 0 it stops rescheduling and forces blinkOn true, leaving the
	 * cursor steadily visible.
	 */
	private Runnable blinkRunnable = new Runnable(){
		public void run(){
			// A pending timer can fire after the page is disposed; returning here avoids touching
			// disposed widgets and ends the chain, because nothing is rescheduled.
			if(cursorPreviewComposite.isDisposed()){
				return;
			}
			int blinkSpeed = blinkSpeedScale.getSelection();
			if(blinkSpeed > 0){
				Display.getDefault().timerExec(blinkSpeed, blinkRunnable);
				blinkOn = !blinkOn;
			}
			else{
				blinkOn = true;
			}
			cursorPreviewComposite.redraw();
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
		// Single-column grid with no horizontal margin, so the groups line up with the page edges.
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(1, true);
		gridLayout.marginWidth = 0;
		composite.setLayout(gridLayout);

		Label label = new Label(composite, SWT.NONE);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// The trailing line breaks leave blank space between the heading and the first group.
		label.setText("Appearance and behavior in the terminal screen.\r\n\r\n");

		// Screen identification
		Group group1 = new Group(composite, SWT.NONE);
		group1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		group1.setText("Screen identification");
		group1.setLayout(new GridLayout(1, true));

		// The '&' in each label marks the keyboard mnemonic letter.
		exactRectangleContentsButton = new Button(group1, SWT.CHECK);
		exactRectangleContentsButton.setText("&Exact rectangle contents");

		// Fields
		Group group2 = new Group(composite, SWT.NONE);
		group2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		group2.setLayout(new GridLayout(1, false));
		group2.setText("Fields");

		movingFieldWrapButton = new Button(group2, SWT.CHECK);
		movingFieldWrapButton.setText("&Moving field enables screen wrap");

		sizingFieldWrapButton = new Button(group2, SWT.CHECK);
		sizingFieldWrapButton.setText("Si&zing field enables screen wrap");

		// Show in Screen Editor
		Group group3 = new Group(composite, SWT.NONE);
		group3.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		group3.setLayout(new GridLayout(1, false));
		group3.setText("Show in Screen Editor");

		// These seven boxes map to the show* fields for the Screen Editor; the next group maps to
		// the *EE fields for the Capture/Recording Editor.
		hiddenTextButton = new Button(group3, SWT.CHECK);
		hiddenTextButton.setText("Hidden &text");

		hostFieldsButton = new Button(group3, SWT.CHECK);
		hostFieldsButton.setText("Host &fields");

		identifiedFieldsButton = new Button(group3, SWT.CHECK);
		identifiedFieldsButton.setText("I&dentified fields");

		identificationRectanglesButton = new Button(group3, SWT.CHECK);
		identificationRectanglesButton.setText("&Identification rectangles");

		popupWindowsButton = new Button(group3, SWT.CHECK);
		popupWindowsButton.setText("Pop-up &windows");

		activeScreenAreaButton = new Button(group3, SWT.CHECK);
		activeScreenAreaButton.setText("&Active screen area");

		tooltipTextButton = new Button(group3, SWT.CHECK);
		tooltipTextButton.setText("&Tooltip text (for rectangles)");

		// Show in Capture/Recording Editor
		Group group4 = new Group(composite, SWT.NONE);
		group4.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		group4.setLayout(new GridLayout(1, false));
		group4.setText("Show in Capture/Recording Editor");

		hiddenTextEditorButton = new Button(group4, SWT.CHECK);
		hiddenTextEditorButton.setText("Hidden &text");

		hostFieldsEditorButton = new Button(group4, SWT.CHECK);
		hostFieldsEditorButton.setText("Host &fields");

		popupWindowsEditorButton = new Button(group4, SWT.CHECK);
		popupWindowsEditorButton.setText("Pop-up &windows");

		// Miscellaneous
		Group group5 = new Group(composite, SWT.NONE);
		group5.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		group5.setLayout(new GridLayout(1, false));
		group5.setText("Miscellaneous");

		outlinePresentationSpaceButton = new Button(group5, SWT.CHECK);
		outlinePresentationSpaceButton.setText("&Outline presentation space");

		boxDrawingButton = new Button(group5, SWT.CHECK);
		boxDrawingButton.setText("Enable &box drawing (3270 only)");

		hostAlarmButton = new Button(group5, SWT.CHECK);
		hostAlarmButton.setText("Host &alarm");

		// Cursor
		Group group6 = new Group(composite, SWT.NONE);
		group6.setLayout(new GridLayout(2, false));
		group6.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		group6.setText("Cursor");

		new Label(group6, SWT.NONE).setText("Preview (normal, insert mode):");
		// Overridden so the grid layout always reserves exactly the 22 by 20 area the paint
		// listener fills, and so the preview never reports itself as the focus control.
		cursorPreviewComposite = new Composite(group6, SWT.NONE){
			public boolean isFocusControl(){
				return false;
			}

			public Point computeSize(int wHint, int hHint, boolean changed){
				return new Point(22, 20); // 22 wide, 20 high
			}
		};
		cursorPreviewComposite.addPaintListener(new PaintListener(){
			public void paintControl(PaintEvent event){
				GC gc = event.gc;
				Display display = Display.getDefault();
				// The whole area is cleared to black first, so in the hidden blink phase only the
				// background shows.
				gc.setBackground(display.getSystemColor(SWT.COLOR_BLACK));
				gc.fillRectangle(0, 0, 22, 20);
				if(blinkOn){
					gc.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
					// Heights are scaled from the 12 pixel maximum, multiplying before dividing so
					// integer division does not truncate to 0. A selection of 50 gives 12*50/100 =
					// 6, a bar from y=10 to the baseline at y=16.
					int cursorHeight = (12*cursorHeightScale.getSelection())/100;
					// The normal cursor occupies x 2 to 10 and the insert cursor x 12 to 20, both
					// 8 pixels wide.
					gc.fillRectangle(2, 16 - cursorHeight, 8, cursorHeight);
					int insertCursorHeight = (12*insertCursorHeightScale.getSelection())/100;
					gc.fillRectangle(12, 16 - insertCursorHeight, 8, insertCursorHeight);
				}
			}
		});
		// Gives the preview its size before the first layout pass.
		cursorPreviewComposite.setSize(22, 20);

		new Label(group6, SWT.NONE).setText("&Blink speed:");
		blinkSpeedScale = new Scale(group6, SWT.NONE);
		// The range starts at 0 because 0 means no blinking, both here and in blinkRunnable.
		blinkSpeedScale.setMinimum(0);
		blinkSpeedScale.setMaximum(1000);
		blinkSpeedScale.setIncrement(50);
		blinkSpeedScale.setPageIncrement(200);
		// Restarting makes the new period take effect and shows the cursor at once, instead of
		// waiting for the old timer.
		blinkSpeedScale.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent event){
				restartBlink();
			}
		});

		// One listener shared by both height scales; a redraw is enough, since the painter reads
		// the scales directly.
		SelectionListener cursorSelectionListener = new SelectionAdapter(){
			public void widgetSelected(SelectionEvent event){
				cursorPreviewComposite.redraw();
			}
		};
		new Label(group6, SWT.NONE).setText("Normal &cursor height:");
		cursorHeightScale = new Scale(group6, SWT.NONE);
		// Without an explicit range the scale uses its default bounds; page keys move the height
		// in steps of 20.
		cursorHeightScale.setPageIncrement(20);
		cursorHeightScale.addSelectionListener(cursorSelectionListener);

		new Label(group6, SWT.NONE).setText("I&nsert mode cursor height:");
		insertCursorHeightScale = new Scale(group6, SWT.NONE);
		insertCursorHeightScale.setPageIncrement(20);
		insertCursorHeightScale.addSelectionListener(cursorSelectionListener);

		// Rule cursor
		Group group7 = new Group(composite, SWT.NONE);
		group7.setLayout(new GridLayout(2, false));
		group7.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		group7.setText("Rule cursor");

		ruleCursorHorizontalButton = new Button(group7, SWT.CHECK);
		ruleCursorHorizontalButton.setText("&Horizontal");
		// Empty label fills the second grid column, so the next check box starts a new row.
		new Label(group7, SWT.NONE);

		ruleCursorVerticalButton = new Button(group7, SWT.CHECK);
		ruleCursorVerticalButton.setText("&Vertical");
		new Label(group7, SWT.NONE);

		new Label(group7, SWT.NONE).setText("Line st&yle:");

		// The entry order is the stored value: updateControls selects by lineTypeRuleCursor and
		// performApply stores the selection index, so reordering entries changes how stored
		// settings are read.
		lineStyleCombo = new Combo(group7, SWT.READ_ONLY);
		lineStyleCombo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
		lineStyleCombo.add("Line");
		lineStyleCombo.add("Dot");
		lineStyleCombo.add("Single dash");
		lineStyleCombo.add("Double dash");
		lineStyleCombo.add("Triple dash");

		// Update GUI:
		updateControls(pluginPreference);

		return composite;
	}

	/**
	 * Start blink.
	 */
	private void restartBlink(){
		// Shows the cursor immediately and schedules the first toggle after blinkSpeed
		// milliseconds; at speed 0 no timer is started and the cursor stays visible.
		blinkOn = true;
		int blinkSpeed = blinkSpeedScale.getSelection();
		if(blinkSpeed > 0){
			Display.getDefault().timerExec(blinkSpeed, blinkRunnable);
		}
		cursorPreviewComposite.redraw();
	}

	/**
	 * Update checkboxes etc. according to the Plugin Preferences.
	 */
	private void updateControls(PluginPreference pluginPreference){
		// Works on whichever PluginPreference it is given: the shared instance on first display,
		// or a defaults instance from performDefaults.
		hiddenTextButton.setSelection(pluginPreference.showHiddenText);
		hostFieldsButton.setSelection(pluginPreference.showHostFields);
		identificationRectanglesButton.setSelection(pluginPreference.showScreenIdentifications);
		identifiedFieldsButton.setSelection(pluginPreference.showScreenFields);
		popupWindowsButton.setSelection(pluginPreference.showPopupWindows);
		activeScreenAreaButton.setSelection(pluginPreference.showActiveScreenArea);
		tooltipTextButton.setSelection(pluginPreference.showRectangleTooltip);

		hiddenTextEditorButton.setSelection(pluginPreference.showHiddenTextEE);
		hostFieldsEditorButton.setSelection(pluginPreference.showHostFieldsEE);
		popupWindowsEditorButton.setSelection(pluginPreference.showPopupWindowsEE);

		exactRectangleContentsButton.setSelection(pluginPreference.isExactRectangleContents);
		movingFieldWrapButton.setSelection(pluginPreference.doMoveWrap);
		sizingFieldWrapButton.setSelection(pluginPreference.doSizeWrap);

		outlinePresentationSpaceButton.setSelection(pluginPreference.doOutlinePresentationSpace);
		boxDrawingButton.setSelection(pluginPreference.doBoxDrawing);
		hostAlarmButton.setSelection(pluginPreference.doSoundAlarm);

		// Scales are set before restartBlink below, which reads the blink speed to schedule the
		// timer.
		blinkSpeedScale.setSelection(pluginPreference.blinkSpeed);
		cursorHeightScale.setSelection(pluginPreference.cursorHeight);
		insertCursorHeightScale.setSelection(pluginPreference.cursorHeightInsertMode);
		ruleCursorHorizontalButton.setSelection(pluginPreference.doHorizontalRuleCursor);
		ruleCursorVerticalButton.setSelection(pluginPreference.doVerticalRuleCursor);
		lineStyleCombo.select(pluginPreference.lineTypeRuleCursor);

		// Restart blinking:
		restartBlink();
	}

	/**
	 * Restore Defaults button clicked.
	 */
	protected void performDefaults(){
		// Defaults:
		PluginPreference pluginPreferenceDefaults = new PluginPreference(PluginPreference.P_TERM_GENERAL);

		// Update dialog:
		updateControls(pluginPreferenceDefaults);
	}

	/**
	 * Apply button clicked.
	 */
	protected void performApply(){
		// No validation is done here; every widget value is copied back into the shared instance
		// as it stands.
		pluginPreference.showHiddenText = hiddenTextButton.getSelection();
		pluginPreference.showHostFields = hostFieldsButton.getSelection();
		pluginPreference.showScreenIdentifications = identificationRectanglesButton.getSelection();
		pluginPreference.showScreenFields = identifiedFieldsButton.getSelection();
		pluginPreference.showPopupWindows = popupWindowsButton.getSelection();
		pluginPreference.showActiveScreenArea = activeScreenAreaButton.getSelection();
		pluginPreference.showRectangleTooltip = tooltipTextButton.getSelection();

		pluginPreference.showHiddenTextEE = hiddenTextEditorButton.getSelection();
		pluginPreference.showHostFieldsEE = hostFieldsEditorButton.getSelection();
		pluginPreference.showPopupWindowsEE = popupWindowsEditorButton.getSelection();

		pluginPreference.isExactRectangleContents = exactRectangleContentsButton.getSelection();
		pluginPreference.doMoveWrap = movingFieldWrapButton.getSelection();
		pluginPreference.doSizeWrap = sizingFieldWrapButton.getSelection();

		pluginPreference.doOutlinePresentationSpace = outlinePresentationSpaceButton.getSelection();
		pluginPreference.doBoxDrawing = boxDrawingButton.getSelection();
		pluginPreference.doSoundAlarm = hostAlarmButton.getSelection();

		pluginPreference.blinkSpeed = blinkSpeedScale.getSelection();
		pluginPreference.cursorHeight = cursorHeightScale.getSelection();
		pluginPreference.cursorHeightInsertMode = insertCursorHeightScale.getSelection();
		pluginPreference.doHorizontalRuleCursor = ruleCursorHorizontalButton.getSelection();
		pluginPreference.doVerticalRuleCursor = ruleCursorVerticalButton.getSelection();
		// The combo index is stored as the line style, matching the entry order set up in
		// createContents.
		pluginPreference.lineTypeRuleCursor = lineStyleCombo.getSelectionIndex();

		// Store:
		pluginPreference.saveToStore(PluginPreference.P_TERM_GENERAL);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean performOk(){
		// OK applies the same way as Apply and then lets the dialog close.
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
