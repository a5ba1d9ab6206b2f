/*
 * Preference page for the terminal font, with a live preview drawn by an AWT component embedded
 * through SWT_AWT. Every control shares one selection listener that copies the widget state into
 * private fields and repaints the preview. The preview's paint method reads only those fields.
 * populateControls loads preference values into the controls and then calls the listener so the
 * fields and the preview match them. performApply writes the controls to the PluginPreference
 * instance and saves it under P_TERM_FONT.
 */
package com.zaltenex.term.pref;

import com.zaltenex.term.PluginActivator;
import com.zaltenex.term.PluginPreference;
import com.zaltenex.term.TermUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Arrays;

import javax.swing.JComponent;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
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
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class FontPreferencePage extends PreferencePage implements
	IWorkbenchPreferencePage
{
	private List fontList;
	private Spinner fontSizeSpinner;	
	private Button antiAliasButton;
	private Button boldButton;
	private Button autoSizeButton;
	private Button aspectButton;
	private JComponent previewCanvas;
	
	/**
	 * Copies of the control state taken by selectionListener; the preview's paint method reads
	 * these rather than the SWT widgets.
	 */
	private boolean antiAlias;
	private boolean bold;
	private boolean autoSize;
	private boolean keepAspect;
	private String fontName;
	private int fontSize;
	
	private final PluginPreference preference;
	
	private Group previewGroup;
	
	public FontPreferencePage()
	{
		this.preference = PluginPreference.getInstance();
	}
	
	@Override
	public void init(IWorkbench workbench)
	{
		super.setPreferenceStore(PluginActivator.getInstance().getPreferenceStore());		
	}
	
	/**
	 * Also called directly with a null event by populateControls, which works because the event is
	 * never read. A font must be selected in fontList, since getItem is called with the selection
	 * index.
	 */
	private SelectionListener selectionListener = new SelectionAdapter() 
	{
		@Override
        public void widgetSelected(SelectionEvent e)
		{
        	fontName = fontList.getItem(fontList.getSelectionIndex());
        	antiAlias = antiAliasButton.getSelection();
        	bold = boldButton.getSelection();
        	autoSize = autoSizeButton.getSelection();
        	keepAspect = aspectButton.getSelection();        	
        	fontSize = fontSizeSpinner.getSelection();
        	
        	// Aspect ratio only applies to an automatically sized font
        	aspectButton.setEnabled(autoSize);
        	previewCanvas.repaint();
		}
	};

	@Override
	protected Control createContents(Composite parent)
	{		
		Composite baseGroup = new Composite(parent, SWT.NONE);
		GridData gd;
		// Two-column grid; the empty Label instances below fill cells so each control lands in the
		// intended column.
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginWidth = 0;
		baseGroup.setLayout(gridLayout);
				
		Label fontLabel = new Label(baseGroup, SWT.NONE);
		fontLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		fontLabel.setText("Font used in the terminal screen.\r\n\r\n");		
		
		fontList = new List(baseGroup, SWT.BORDER|SWT.V_SCROLL|SWT.H_SCROLL);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		gd.heightHint = 54;
		fontList.setLayoutData(gd);
		fontList.addSelectionListener(selectionListener);
		
		String[] fonts = TermUtil.getAvailableMonospacedFonts();		
		boolean found = false;
		
		// Checks whether the configured font is among the monospaced fonts found on the system.
		for (String font : fonts)
		{
			if (font.equals(preference.fontName))
			{
				found = true;
				break;
			}			
		}
		
		// Make sure that configured (if custom) font is accessible
		if (!found)
		{
			// The configured name is appended and the array is re-sorted, so the list stays
			// alphabetical, e.g. three fonts plus one custom name gives four sorted entries.
			String[] custFonts = new String[fonts.length + 1];
			System.arraycopy(fonts, 0, custFonts, 0, fonts.length);
			custFonts[fonts.length] = preference.fontName;
			Arrays.sort(custFonts);
			fonts = custFonts;
		}
		
		for (String font : fonts)
			fontList.add(font);
		
		// Filler cells
		new Label(baseGroup, SWT.NONE);
		new Label(baseGroup, SWT.NONE);

		antiAliasButton = new Button(baseGroup, SWT.CHECK);
		antiAliasButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));		
		antiAliasButton.setText("&Anti-alias");
		antiAliasButton.addSelectionListener(selectionListener);
		
		previewGroup = new Group(baseGroup, SWT.NONE);
		previewGroup.setLayout(new GridLayout(1, true));
		// The preview occupies the second column and spans four rows, beside the check boxes and
		// the spinner row.
		previewGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 4));
		previewGroup.setText("Preview");
		
		final Composite wrapper = new Composite(previewGroup, SWT.EMBEDDED)
		{			
			@Override
			public boolean isFocusControl()
			{				
				return false;
			}
		};
		wrapper.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Creates an AWT Frame inside the SWT.EMBEDDED composite; the preview component fills its
		// centre.
		final Frame canvasFrame = SWT_AWT.new_Frame(wrapper);
		canvasFrame.setLayout(new BorderLayout());
		
		previewCanvas = new JComponent()
		{
			private static final long serialVersionUID = 1L;

		    @Override
		    public void paint( Graphics g )
		    {		    	
		    	Graphics2D swingGraphics = ( Graphics2D )g;
		        // Clears the whole area in the graphics' current colour before switching to green
		        // for the text.
		        swingGraphics.fillRect( 0, 0, getWidth(), getHeight());
		        
		        if (antiAlias)
		        	TermUtil.setTextAntiAlias(swingGraphics, true);
		        
                Font awtFontNative = new Font(fontName,
                		bold ? Font.BOLD : Font.PLAIN,
                        fontSize);

                // With automatic sizing, the font from the spinner size is replaced by one
                // returned from TermUtil.deriveFont, whose first numeric argument depends on
                // keepAspect.
                if (autoSize)
                {
                	awtFontNative = TermUtil.deriveFont(
                			swingGraphics,
                            awtFontNative,
                            keepAspect ? 11 : 7,
                            19);                                
                }
                
                swingGraphics.setFont(awtFontNative);
                FontMetrics fm = TermUtil.getFontMetrics(this, awtFontNative);
                swingGraphics.setColor( Color.GREEN );
                
                // The first baseline sits at the font ascent and each later line is one font
                // height lower, giving baselines at y, h + y and 2h + y.
                int y = fm.getAscent();
                int h = fm.getHeight();
                
                swingGraphics.drawString( "ABC 123 WOil XxWwLlMmIiGgQq", 1, y);
                swingGraphics.drawString( "abcdefghijkmlnopqrstuvwxyz", 1, h + y);
                swingGraphics.drawString( "!@# \u00A4_%&/()=[]<>{}*-+;,\"'", 1, h * 2 + y);
		    }
		};
		canvasFrame.add( previewCanvas, BorderLayout.CENTER );
		
		boldButton = new Button(baseGroup, SWT.CHECK);
		boldButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
		boldButton.setText("&Bold");
		boldButton.addSelectionListener(selectionListener);

		autoSizeButton = new Button(baseGroup, SWT.CHECK);
		autoSizeButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
		autoSizeButton.setText("Automatic &font size");
		autoSizeButton.addSelectionListener(selectionListener);

		aspectButton = new Button(baseGroup, SWT.CHECK);
		aspectButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
		aspectButton.setText("&Keep aspect ratio");
		aspectButton.addSelectionListener(selectionListener);
		// Fills the second column beside the aspect box, because the preview's four rows are
		// already taken.
		new Label(baseGroup, SWT.NONE);

		Label fontSizeLabel = new Label(baseGroup, SWT.NONE);
		fontSizeLabel.setText("Font &size:");
						
		fontSizeSpinner = new Spinner(baseGroup, SWT.BORDER);
		// The spinner allows sizes from 4 to 128; the three-character text limit fits the largest
		// value.
		fontSizeSpinner.setPageIncrement(4);
		fontSizeSpinner.setMaximum(128);
		fontSizeSpinner.setMinimum(4);
		fontSizeSpinner.setTextLimit(3);
        fontSizeSpinner.addSelectionListener(selectionListener);        
		new Label(baseGroup, SWT.NONE);
				
		populateControls(preference);
		return baseGroup;
	}
	
	private void populateControls(final PluginPreference config)
	{			
		// Selects the configured font if listed, otherwise "Monospaced", otherwise the first item,
		// because Math.max turns -1 into 0.
		int fontIndex = -1;
		int monoIndex = -1;
		
		int n = 0;
		for (int cnt = fontList.getItemCount(); n < cnt; ++n)
		{
			final String item = fontList.getItem(n);
			if (item.equals("Monospaced"))
				monoIndex = n;
			if (item.equals(config.fontName))
				fontIndex = n;
		}
				
		if (fontIndex < 0) fontIndex = monoIndex;
		fontList.select(Math.max(0, fontIndex));
		fontList.showSelection();

		antiAliasButton.setSelection(config.doAntiAlias);
		boldButton.setSelection(config.doBoldFont);
		autoSizeButton.setSelection(config.doAutoFont);
		aspectButton.setSelection(config.doAspectFont);
		fontSizeSpinner.setSelection(config.fontSize);
		
		// Runs the listener so the cached fields, the enabled state of the aspect box and the
		// preview all match the loaded values.
		selectionListener.widgetSelected(null);
	}
	
	@Override
	protected void performDefaults()
	{
		// Shows default values from a fresh PluginPreference; nothing is saved until Apply or OK.
		populateControls(new PluginPreference(PluginPreference.P_TERM_FONT));		
	}

	@Override
	protected void performApply()
	{		
		// Requires a selected font; populateControls selects one whenever the list has items.
		preference.fontName = fontList.getItem(fontList.getSelectionIndex());
		preference.doAntiAlias= antiAliasButton.getSelection();		
		preference.doBoldFont = boldButton.getSelection();
		preference.doAutoFont = autoSizeButton.getSelection();
		preference.doAspectFont = aspectButton.getSelection();
		preference.fontSize = fontSizeSpinner.getSelection();
		
		preference.saveToStore(PluginPreference.P_TERM_FONT);
	}

	@Override
	public boolean performOk()
	{
		performApply();
		
		return true;
	}
	
	@Override
	public boolean performCancel()
	{		
		// Returns true without writing anything, so the stored font settings keep their earlier
		// values.
		return true;
	}

}
