/*
 * Shows the preview settings of the shared PluginPreference in check boxes and spinners, and
 * writes them back when the page is applied or confirmed. createContents builds the widgets and
 * then calls showPreference to load the current values. performDefaults refills the same widgets
 * from a fresh PluginPreference built for the preview key. performApply copies every widget value
 * into the shared instance and then saves it under that key, so nothing reaches the shared
 * preference before that call.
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
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class PreviewPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

   private Spinner captureCharWidthSpinner;
   private Spinner captureCharHeightSpinner;
   private Spinner recordingCharWidthSpinner;
   private Spinner recordingCharHeightSpinner;
   private Spinner recordingAmountPerLineSpinner;
   private Spinner recordingMaxLinesSpinner;
   private Button captureAntiAliasButton;
   private Button recordingAntiAliasButton;
   private Button connectPreviewButton;
   private Button showUnconnectedButton;
   private Button showCapturedScreensButton;
   /**
    * performApply assigns fields on this instance directly, so new values are in memory for every
    * holder of the instance as well as being saved to the store.
    */
   private final PluginPreference preference = PluginPreference.getInstance();
   
   public PreviewPreferencePage() {}
   
   /**
    * Binds the page to the plugin's store; the page itself reads and writes its values through
    * PluginPreference, not through this store.
    */
   public void init(IWorkbench workbench) {
      setPreferenceStore(PluginActivator.getInstance().getPreferenceStore());
   }

   @Override
   protected Control createContents(Composite parent) {
      // A one-column grid stacks the header and the General, Capture and Recording groups
      // vertically, 10 pixels apart; a margin width of 0 lines them up with the page edges.
      Composite c = new Composite(parent, SWT.NONE);
      GridLayout layout = new GridLayout(1, false);
      layout.marginWidth = 0;
      layout.verticalSpacing = 10;
      c.setLayout(layout);
      
      Label headerLabel = new Label(c, SWT.NONE);
      headerLabel.setText(
            "Settings for preview of terminal sessions, also applying to tool tips.");
      
      Group generalGroup = new Group(c, SWT.NONE);
      generalGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
      generalGroup.setText("&General");
      generalGroup.setLayout(new GridLayout(1, false));
      
      connectPreviewButton = new Button(generalGroup, SWT.CHECK);
      connectPreviewButton.setText("&Connect 3270/5250 sessions when preview shown");
      
      showUnconnectedButton = new Button(generalGroup, SWT.CHECK);
      showUnconnectedButton.setText("&Show unconnected sessoions");

      Group captureGroup = new Group(c, SWT.NONE);
      captureGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
      captureGroup.setText("&Capture");
      // Two columns put each label and its spinner on one row; the check boxes in this group span
      // both columns.
      captureGroup.setLayout(new GridLayout(2, false));
      
      Label l = new Label(captureGroup, SWT.NONE);
      l.setText("Character pixel &width:");

      // Each spinner accepts 1 to 99 and at most two typed digits; a stored value outside that
      // range is shown clamped, so a stored 0 appears as 1 and is saved as 1 on apply.
      captureCharWidthSpinner = new Spinner(captureGroup, SWT.BORDER);
      captureCharWidthSpinner.setMaximum(99);
      captureCharWidthSpinner.setMinimum(1);
      captureCharWidthSpinner.setTextLimit(2);

      l = new Label(captureGroup, SWT.NONE);
      l.setText("Character pixel &height:");

      captureCharHeightSpinner = new Spinner(captureGroup, SWT.BORDER);
      captureCharHeightSpinner.setMaximum(99);
      captureCharHeightSpinner.setMinimum(1);
      captureCharHeightSpinner.setTextLimit(2);

      captureAntiAliasButton = new Button(captureGroup, SWT.CHECK);
      captureAntiAliasButton.setText("&Anti-alias font");
      captureAntiAliasButton.setLayoutData(new GridData(
            SWT.FILL, SWT.FILL, false, false, 2, 1));

      Group recordingGroup = new Group(c, SWT.NONE);
      recordingGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
      recordingGroup.setText("&Recording");
      recordingGroup.setLayout(new GridLayout(2, false));
      
      // Spans both columns so the box sits alone above the spinner rows.
      showCapturedScreensButton = new Button(recordingGroup, SWT.CHECK);
      showCapturedScreensButton.setText("Sh&ow captured screens");
      showCapturedScreensButton.setLayoutData(new GridData(
            SWT.FILL, SWT.FILL, false, false, 2, 1));
      
      l = new Label(recordingGroup, SWT.NONE);
      l.setText("Amount per &line:");

      recordingAmountPerLineSpinner = new Spinner(recordingGroup, SWT.BORDER);
      recordingAmountPerLineSpinner.setMaximum(99);
      recordingAmountPerLineSpinner.setMinimum(1);
      recordingAmountPerLineSpinner.setTextLimit(2);

      l = new Label(recordingGroup, SWT.NONE);
      l.setText("&Maximum lines:");

      recordingMaxLinesSpinner = new Spinner(recordingGroup, SWT.BORDER);
      recordingMaxLinesSpinner.setMaximum(99);
      recordingMaxLinesSpinner.setMinimum(1);
      recordingMaxLinesSpinner.setTextLimit(2);

      l = new Label(recordingGroup, SWT.NONE);
      l.setText("Character pixel w&idth:");

      recordingCharWidthSpinner = new Spinner(recordingGroup, SWT.BORDER);
      recordingCharWidthSpinner.setMaximum(99);
      recordingCharWidthSpinner.setMinimum(1);
      recordingCharWidthSpinner.setTextLimit(2);

      l = new Label(recordingGroup, SWT.NONE);
      l.setText("Character pixel h&eight:");

      recordingCharHeightSpinner = new Spinner(recordingGroup, SWT.BORDER);
      recordingCharHeightSpinner.setMaximum(99);
      recordingCharHeightSpinner.setMinimum(1);
      recordingCharHeightSpinner.setTextLimit(2);

      recordingAntiAliasButton = new Button(recordingGroup, SWT.CHECK);
      recordingAntiAliasButton.setText("A&nti-alias font");
      recordingAntiAliasButton.setLayoutData(new GridData(
            SWT.FILL, SWT.FILL, false, false, 2, 1));

      // Must stay after every widget is created, because showPreference uses all eleven widget
      // fields.
      showPreference(preference);
      
      return c;
   }
   
   /**
    * Pushes each preference field into its widget. Taking the preference as a parameter lets
    * performDefaults show a separate default instance without touching the shared one.
    */
   private void showPreference(PluginPreference preference) {
      captureCharWidthSpinner.setSelection(preference.cxCharCapturePreview);
      captureCharHeightSpinner.setSelection(preference.cyCharCapturePreview);
      recordingCharWidthSpinner.setSelection(preference.cxCharRecordingPreview);
      recordingCharHeightSpinner.setSelection(preference.cyCharRecordingPreview);
      recordingAmountPerLineSpinner.setSelection(preference.maxTooltipRecordingScreensPerLine);
      recordingMaxLinesSpinner.setSelection(preference.maxTooltipRecordingScreenLines);
      captureAntiAliasButton.setSelection(preference.doCapturePreviewAntiAlias);
      recordingAntiAliasButton.setSelection(preference.doRecordingPreviewAntiAlias);
      connectPreviewButton.setSelection(preference.doPreviewConnect);
      showUnconnectedButton.setSelection(preference.doShowTooltipForUnconnectedSession);
      showCapturedScreensButton.setSelection(preference.doShowTooltipRecordedScreens);
   }

   @Override
   protected void performDefaults() {
      // Only the widgets change here; the shared preference and the store keep their values until
      // performApply runs.
      showPreference(new PluginPreference(PluginPreference.P_PREVIEW));
   }

   @Override
   protected void performApply() {
      // Mirrors showPreference field by field; a setting added to one method needs the matching
      // line in the other.
      preference.cxCharCapturePreview = captureCharWidthSpinner.getSelection();
      preference.cyCharCapturePreview = captureCharHeightSpinner.getSelection();
      preference.cxCharRecordingPreview = recordingCharWidthSpinner.getSelection();
      preference.cyCharRecordingPreview = recordingCharHeightSpinner.getSelection();
      preference.maxTooltipRecordingScreensPerLine = recordingAmountPerLineSpinner.getSelection();
      preference.maxTooltipRecordingScreenLines = recordingMaxLinesSpinner.getSelection();
      preference.doCapturePreviewAntiAlias = captureAntiAliasButton.getSelection();
      preference.doRecordingPreviewAntiAlias = recordingAntiAliasButton.getSelection();
      preference.doPreviewConnect = connectPreviewButton.getSelection();
      preference.doShowTooltipForUnconnectedSession = showUnconnectedButton.getSelection();
      preference.doShowTooltipRecordedScreens = showCapturedScreensButton.getSelection();

      // Saves only after all eleven fields are assigned, so the stored set always holds this
      // page's complete state.
      preference.saveToStore(PluginPreference.P_PREVIEW);
   }

   @Override
   public boolean performOk() {
      // Returning true lets the dialog close after the values are applied.
      performApply();
      return true;
   }

   @Override
   public boolean performCancel() {
      // Edits live only in the widgets, so closing without apply leaves the shared preference as
      // it was.
      return true;
   }

}
