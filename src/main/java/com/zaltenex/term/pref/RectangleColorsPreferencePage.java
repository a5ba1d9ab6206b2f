/*
 * Edits the rectangle colors of PluginPreference in a table with one row per color, and previews
 * the selected color in a Swing panel embedded through SWT_AWT. The page works on a private copy,
 * rectangleColors. Selecting a row calls updatePreview, and each row's ColorSelectionWidget
 * reports changes through onNewColor, which stores the color at the row's index and repaints.
 * populateTable fills the copy and the rows from a given preference and is used both at creation
 * and for defaults. performApply copies the array into the shared instance and saves it.
 */
package com.zaltenex.term.pref;

import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.editor.dialog.ColorDialog;
import com.zaltenex.swt.ColorSelectionWidget;
import com.zaltenex.swt.IColorSelectionWidget;
import com.zaltenex.term.PluginActivator;
import com.zaltenex.term.PluginPreference;
import com.zaltenex.term.TermUtil;
import com.galvedor.prop.GColor;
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
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class RectangleColorsPreferencePage extends PreferencePage  implements
      IColorSelectionWidget,
      IWorkbenchPreferencePage {

   private final ApplicationUI applicationUI = ApplicationUI.getInstance();
   private final PluginPreference pluginPreference = PluginPreference.getInstance();
   private final Font monoFont = new Font("Monospaced", Font.PLAIN, applicationUI.cx(14));

   private Table colorTable;
   /**
    * Colors used by paint; updatePreview sets all three before each repaint.
    */
   private int previewBackgroundColor;
   private int previewRectangleColor;
   private int previewHandleColor;
   /**
    * Measured once in createContents; paint and the preview height use these values for every
    * offset and size.
    */
   private int fontAscent;
   private int charWidth;
   private int lineHeight;
   private JPanel previewPanel;
   
   /**
    * Initialized before colorWidgets, which takes its length. populateTable later replaces this
    * array, so each preference passed there must hold this many colors, one widget slot per row.
    */
   private int[] rectangleColors = pluginPreference.rectangleColors.clone();
   private ColorSelectionWidget[] colorWidgets = new ColorSelectionWidget[rectangleColors.length];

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
      headerLabel.setText("Colors used for the rectangles of screen identifications and fields.\r\n" +
            "Double-click a line in the list to display the color chooser.\r\n\r\n");
      
      Group previewGroup = new Group(container, SWT.NONE);
      previewGroup.setLayout(new GridLayout(1, true));
      previewGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
      previewGroup.setText("Preview");

      // Hosts the AWT frame and reports that it does not hold focus, whatever the embedded frame
      // does.
      Composite preview = new Composite(previewGroup, SWT.CENTER) {

         @Override
         public boolean isFocusControl() {
            return false;
         }
         
      };

      Frame frame = SWT_AWT.new_Frame(preview);
      FontMetrics fm = TermUtil.getFontMetrics(frame, 
            new Font("Courier", Font.PLAIN, applicationUI.cx(10)));
      // Line height, ascent and the width of 'W' in this measured font set all offsets in paint
      // and the preview height.
      lineHeight = fm.getHeight();
      fontAscent = fm.getAscent();
      charWidth = fm.charWidth('W');
      
      GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
      // Leaves room for three text lines plus 8 pixels. With a lineHeight of 15 the hint is 53,
      // which covers the rectangle from y 4 to 49 and the lower handles down to 51.
      gd.heightHint = 8 + lineHeight * 3;
      preview.setLayoutData(gd);
      
      frame.setLayout(new BorderLayout());
      previewPanel = new JPanel() {
         
         private static final long serialVersionUID = 1L;

         @Override
         public void paint(Graphics g) {
            // Painting order matters: the fill goes under the text so the text stays readable, and
            // the outline and handles come last so nothing covers them.
            g.setFont(monoFont);
            g.setColor(Color.black);
            g.fillRect(0, 0, getWidth(), getHeight());
            
            // The true flag reads the top byte of each stored int as alpha, so the rectangle and
            // handle colors keep their transparency against the black background.
            Color terminalBackground = new Color(previewBackgroundColor, true);
            g.setColor(new Color(previewRectangleColor, true));

            // With charWidth 8 and lineHeight 15, text starts at x 16. The rectangle at rx 40 is
            // 304 wide and 45 high, the fill covers 41 to 342 by 5 to 47, and drawRect with w - 1
            // outlines 40 to 343 by 4 to 48.
            int x = charWidth * 2;
            int y = 4;
            int rx = x + charWidth * 3;
            int ry = y;
            int w = charWidth * 38;
            int h = lineHeight * 3;

            g.fillRect(rx + 1, ry + 1, w - 2, h - 2);

            g.setColor(new Color(0x6EFF6E));
            // Each line is drawn at baseline y + fontAscent, so its top sits at y; the text color
            // is a fixed RGB value without alpha.
            g.drawString("Preview of a rectangle for the line selected", x, y + fontAscent);
            y += lineHeight;
            g.drawString("in the list with decoration handles.........", x, y + fontAscent);
            y += lineHeight;
            g.drawString("The rectangle background is transparent.....", x, y + fontAscent);

            // The outline takes entry 0's color, which updatePreview stores as
            // previewBackgroundColor.
            g.setColor(terminalBackground);
            g.drawRect(rx, ry, w - 1, h - 1);

            g.setColor(new Color(previewHandleColor, true));
            
            // Handles sit on the four corners and the middle of each side; with the example above
            // their x positions are 40, 192 and 344.
            fillHandle(g, rx, ry);
            fillHandle(g, rx, ry + h / 2);
            fillHandle(g, rx, ry + h);
            
            fillHandle(g, rx + w / 2, ry);
            fillHandle(g, rx + w / 2, ry + h);
            
            fillHandle(g, rx + w, ry);
            fillHandle(g, rx + w, ry + h / 2);
            fillHandle(g, rx + w, ry + h);
         }
         
         // Draws a 6x6 handle centered on the given point.
         private void fillHandle(Graphics g, int x, int y) {
            g.fillRect(x - 3, y - 3, 6, 6);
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
            // Button numbers above 1 are buttons other than the first; they open the drop-down of
            // the currently selected row, and nothing happens when no row is selected.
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

      // populateTable sets text only in columns 1 and 2; column 0 gets no text.
      TableColumn tc = new TableColumn(colorTable, SWT.CENTER);
      tc.setText("Color");
      tc.setWidth(applicationUI.cx(45));

      tc = new TableColumn(colorTable, SWT.CENTER);
      tc.setWidth(applicationUI.cx(50));
      tc.setText("Type");

      tc = new TableColumn(colorTable, SWT.LEFT);
      tc.setWidth(applicationUI.cx(100));
      tc.setText("Description");
      
      SWTHelper.addTableColumnResizer(colorTable);
      
      // The shared array is cloned inside populateTable, so edits stay in this page until they are
      // applied.
      populateTable(pluginPreference);
      
      return container;
   }
   
   @Override
   public void onNewColor(ColorSelectionWidget widget, int color) {
      // The attachment is the row index set in populateTable; it is unboxed here to address
      // rectangleColors.
      int index = (Integer)widget.getAttachment();
      rectangleColors[index] = color;
      updatePreview();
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
      // Entries 0 and 1 and the handle entry (20) preview with the color of entry 1
      if (index >= 2 &&
          index != PluginPreference.TERM_INDEX_DECORATION_COLOR) {
         // Any other row fills the rectangle with its own color; the outline always uses entry 0.
         previewBackgroundColor = rectangleColors[0];
         previewRectangleColor = rectangleColors[index];
      }
      else {
         previewBackgroundColor = rectangleColors[0];
         previewRectangleColor = rectangleColors[1];
      }
      // The handle color is refreshed on every call, so a change to the decoration entry shows
      // even while another row is selected.
      previewHandleColor = rectangleColors[PluginPreference.TERM_INDEX_DECORATION_COLOR];
      previewPanel.repaint();
   }

   private void openColorDialog() {
      int index = colorTable.getSelectionIndex();
      if (index < 0) {
         return;
      }
      // The dialog opens on the row's current color from the page copy; a null result leaves
      // everything unchanged.
      int c = rectangleColors[index];
      ColorDialog dialog = new ColorDialog(getShell(), c);
      GColor color = dialog.open();
      if (color == null) {
         return;
      }
      // The color goes to the row's widget, whose selection listener is this page; rectangleColors
      // is written only in onNewColor, and updatePreview then repaints from the array.
      colorWidgets[index].onNewColor(color.getColor());
      updatePreview();
   }

   private void populateTable(PluginPreference p) {
      // Replaces the page copy first, so the rows, widgets and preview all come from the same
      // array.
      rectangleColors = p.rectangleColors.clone();
      colorTable.removeAll();

      int i = 0;
      int w = applicationUI.cx(35);
      int h = applicationUI.cy(12);

      for (int c: rectangleColors) {
         TableItem item = new TableItem(colorTable, SWT.NONE);
         // For example, a type "iTitle" shows "Ident" and "Title". A type starting with neither
         // 'i' nor 'f' shows "n/a" and keeps its whole text as the description.
         String type = PluginPreference.TERM_RECTANGLE_TYPES[i];
         String typeName;
         if (type.charAt(0) == 'i') {
            typeName = "Ident";
            type = type.substring(1);
         }
         else {
            if (type.charAt(0) == 'f') {
               typeName = "Field";
               type = type.substring(1);
            }
            else {
               typeName = "n/a";
            }
         }
         item.setText(1, typeName);
         item.setText(2, type);

         ColorSelectionWidget csw = new ColorSelectionWidget(c, true, 0, 0x123456);
         csw.setWidget(getShell(), item, 0, w, h, 1);
         // Row i, rectangleColors[i] and colorWidgets[i] share one index; the attachment carries
         // it back to onNewColor.
         csw.setAttachment(i);
         csw.setSelectionListener(this);
         colorWidgets[i] = csw;
         i++;
      }
      
      // Table.select raises no selection event, so the preview is refreshed explicitly.
      colorTable.select(0);
      updatePreview();
   }

   @Override
   protected void performDefaults() {
      // Reloads the table and the copy from a new PluginPreference for the rectangle color key;
      // the shared instance stays as it is until performApply.
      populateTable(new PluginPreference(PluginPreference.P_TERM_RECTANGLE_COLORS));
   }

   @Override
   protected void performApply() {
      // Writes into the existing shared array element by element, keeping the same array object,
      // and then saves it under the rectangle color key.
      for (int i = 0; i < rectangleColors.length; i++) {
         pluginPreference.rectangleColors[i] = rectangleColors[i];
      }
      pluginPreference.saveToStore(PluginPreference.P_TERM_RECTANGLE_COLORS);
   }

   @Override
   public boolean performOk() {
      performApply();
      return true;
   }

   @Override
   public boolean performCancel() {
      // Closing without apply discards the edits, since they exist only in rectangleColors.
      return true;
   }

}
