/*
 * Edits the host screen colors of PluginPreference in a two-column table, and previews text in the
 * selected color on a Swing panel embedded through SWT_AWT. The page keeps a private copy,
 * screenColors, which populateTable builds at creation and for defaults. Row selection and
 * onNewColor both end in updatePreview, which picks the colors and repaints. A click with a button
 * other than the first opens a row's drop-down widget, and a double-click opens the SWT color
 * dialog. performApply copies the array into the shared instance and saves it.
 */
package com.zaltenex.term.pref;

import com.zaltenex.ApplicationUI;
import com.zaltenex.swt.ColorSelectionWidget;
import com.zaltenex.swt.IColorSelectionWidget;
import com.zaltenex.term.PluginActivator;
import com.zaltenex.term.PluginPreference;
import com.zaltenex.term.TermUtil;
import com.galvedor.swt.SWTHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;

import javax.swing.JPanel;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class ScreenColorsPreferencePage extends PreferencePage implements
      IColorSelectionWidget,
      IWorkbenchPreferencePage {

   private final ApplicationUI applicationUI = ApplicationUI.getInstance();
   private final PluginPreference pluginPreference = PluginPreference.getInstance();

   private final Font monoFont = new Font("Monospaced", Font.PLAIN, applicationUI.cx(14));

   private Table colorTable;
   private int ascent;
   private int charWidth;
   private int lineHeight;
   private int textColor;
   private int backgroundColor;
   /**
    * Initialized before colorWidgets, which takes its length; arrays later set by populateTable
    * must hold the same number of colors.
    */
   private int[] screenColors = pluginPreference.screenColors.clone();
   private ColorSelectionWidget[] colorWidgets = new ColorSelectionWidget[screenColors.length];
   private JPanel previewPanel;

   public ScreenColorsPreferencePage() {}
   
   public void init(IWorkbench workbench) {
      setPreferenceStore(PluginActivator.getInstance().getPreferenceStore());
   }

   @Override
   protected Control createContents(Composite parent) {
      Composite container = new Composite(parent, SWT.NONE);
      GridLayout layout = new GridLayout(1, true);
      layout.marginWidth = 0;
      container.setLayout(layout);
      
      Label headerLabel = new Label(container, SWT.NONE);
      headerLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
      headerLabel.setText("Host screen colors in the terminal screen.\r\n" +
            "Right-click a line in the list to display drop-down color selection, or\r\n" +
            "double-click to display the color chooser dialog.\r\n\r\n");
      
      Group previewGroup = new Group(container, SWT.NONE);
      previewGroup.setLayout(new GridLayout(1, true));
      previewGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
      previewGroup.setText("Preview");

      Composite preview = new Composite(previewGroup, SWT.CENTER) {

         @Override
         public boolean isFocusControl() {
            return false;
         }
         
      };

      // The frame hosts the Swing preview panel. The metrics of the painted font size the area
      // and set the text offsets.
      Frame frame = SWT_AWT.new_Frame(preview);
      FontMetrics fm = TermUtil.getFontMetrics(frame, monoFont);
      lineHeight = fm.getHeight();
      ascent = fm.getAscent();
      charWidth = fm.charWidth('W');
      
      GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
      // Leaves room for two text lines plus 8 pixels. With a lineHeight of 17 the hint is 42, and
      // the second line, starting at y 21, ends at 38.
      gd.heightHint = 8 + lineHeight * 2;
      preview.setLayoutData(gd);
      
      frame.setLayout(new BorderLayout());
      previewPanel = new JPanel() {
         
         private static final long serialVersionUID = 1L;

         @Override
         public void paint(Graphics g) {
            g.setFont(monoFont);
            // Color(int) without the alpha flag ignores the top byte, so screen colors paint fully
            // opaque.
            g.setColor(new Color(backgroundColor));
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(new Color(textColor));

            // Leaves one character width of left margin and 4 pixels of top margin; each line's
            // baseline is its top plus ascent.
            int x = charWidth;
            int y = 4;

            g.drawString("Preview of selected color...", x, y + ascent);
            y += lineHeight;
            g.drawString("  ...another line of text", x, y + ascent);
         }
         
      };

      frame.add(previewPanel, BorderLayout.CENTER);
      
      colorTable = new Table(container, SWT.BORDER | SWT.FULL_SELECTION);
      colorTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
      colorTable.setHeaderVisible(true);
      colorTable.setLinesVisible(true);
      colorTable.addSelectionListener(new SelectionAdapter() {

         @Override
         public void widgetSelected(SelectionEvent e) {
            updatePreview();
         }
         
      });
      colorTable.addMouseListener(new MouseAdapter() {

         @Override
         public void mouseDown(MouseEvent e) {
            if (e.button > 1) {
               int rowNumber = colorTable.getSelectionIndex();
               if (rowNumber >= 0) {
                  colorWidgets[rowNumber].showDropDown();
               }
            }
         }

         @Override
         public void mouseDoubleClick(MouseEvent e) {
            openColorDialog();
         }
         
      });

      TableColumn tc = new TableColumn(colorTable, SWT.CENTER);
      tc.setText("Color");
      tc.setWidth(applicationUI.cx(45));

      tc = new TableColumn(colorTable, SWT.LEFT);
      tc.setWidth(applicationUI.cx(100));
      tc.setText("Host color");
      
      SWTHelper.addTableColumnResizer(colorTable);
      
      populateTable(pluginPreference);
      
      return container;
   }
   
   private void updatePreview() {
      // Returns early once the table is disposed, since reading its selection would then throw.
      if (colorTable.isDisposed()) {
         return;
      }
      
      int index = colorTable.getSelectionIndex();
      if (index < 0) {
         return;
      }
      // Entry 0 is the background; selecting it previews the text color of entry 1
      backgroundColor = screenColors[0];
      textColor = index == 0? 
            screenColors[1] :screenColors[index];
      previewPanel.repaint();
   }

   private void openColorDialog() {
      int index = colorTable.getSelectionIndex();
      if (index < 0) {
         return;
      }
      int c = screenColors[index];
      ColorDialog dialog = new ColorDialog(getShell());
      // Splits the packed value into channels; for example, 0x336699 gives RGB 51, 102, 153.
      dialog.setRGB(new RGB(c >> 16, (c >> 8) & 0xFF, c & 0xFF));
      dialog.setText("Choose color");
      RGB rgb = dialog.open();
      // A null result from open leaves the color and the preview unchanged.
      if (rgb == null) {
         return;
      }
      // Packs the channels back the same way, so 51, 102, 153 gives 0x336699 again.
      int nc = (rgb.red << 16) | (rgb.green << 8) | rgb.blue;
      // Hands the color to the row's widget, whose selection listener is this page; screenColors
      // is written only in onNewColor.
      colorWidgets[index].onNewColor(nc);
      updatePreview();
   }

   private void populateTable(PluginPreference p) {
      // Cloning keeps edits away from the given preference until performApply.
      screenColors = p.screenColors.clone();
      colorTable.removeAll();

      int i = 0;
      int w = applicationUI.cx(35);
      int h = applicationUI.cy(12);

      for (int c: screenColors) {
         TableItem item = new TableItem(colorTable, SWT.NONE);
         // Column 1 shows the host color name for index i, so SCREEN_COLOR_NAMES needs an entry
         // for each color.
         item.setText(1, PluginPreference.SCREEN_COLOR_NAMES[i]);

         ColorSelectionWidget csw = new ColorSelectionWidget(c, false, -1, 0x123456);
         csw.setWidget(getShell(), item, 0, w, h, 1);
         csw.setAttachment(i);
         csw.setSelectionListener(this);
         // Row i, screenColors[i] and colorWidgets[i] share one index; the attachment i carries it
         // back to onNewColor.
         colorWidgets[i] = csw;
         i++;
      }
      
      // select raises no selection event, so updatePreview is called directly to show row 0.
      colorTable.select(0);
      updatePreview();
   }

   @Override
   public void onNewColor(ColorSelectionWidget widget, int color) {
      // The attachment is the row index set in populateTable.
      int index = (Integer)widget.getAttachment();
      screenColors[index] = color;
      updatePreview();
   }

   @Override
   protected void performDefaults() {
      // Only the page copy and the table change; the shared preference waits for performApply.
      populateTable(new PluginPreference(PluginPreference.P_TERM_SCREEN_COLORS));
   }

   @Override
   protected void performApply() {
      // Writes into the existing shared array element by element, then saves it under the screen
      // color key.
      for (int i = 0; i < screenColors.length; i++) {
         pluginPreference.screenColors[i] = screenColors[i];
      }
      pluginPreference.saveToStore(PluginPreference.P_TERM_SCREEN_COLORS);
   }

   @Override
   public boolean performOk() {
      // Returning true closes the dialog after the values are applied.
      performApply();
      return true;
   }

   @Override
   public boolean performCancel() {
      // Closing without apply discards the edits, since they exist only in screenColors.
      return true;
   }

}
