/*
 * Modal dialog for picking an identification-rectangle type for a region of a host screen.
 * createShell fills a table with one row per type, marking Yes or No for whether the reference
 * rectangle fits that type, and preselects the first fitting type from 1 to 6. open then runs the
 * event loop until the shell is disposed and returns the chosen row, or -1 when the dialog is
 * cancelled or closed. The rectangle is tested relative to the pop-up origin popupX, popupY.
 */
package com.zaltenex.term.screen;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.term.PluginApplicationUI;
import com.galvedor.Rect;
import com.galvedor.swt.SWTHelper;
import com.galvedor.term.HostScreen;
import com.galvedor.term.prop.ScreenIdentificationProp;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

class IdentificationTypeDialog extends Dialog
{
	/**
	 * The selected region in screen coordinates; its width and height are compared against pop-up
	 * sizes for type 9.
	 */
	private final Rectangle referenceRect;
	private Shell shell;
	private Button okButton;
	private Table typeTable;
	private final HostScreen screen;
	/**
	 * Stays -1 unless OK or a double-click stores the selected row before the shell is disposed.
	 */
	private int result = -1;
	private final int popupX;
	private final int popupY;
	private final boolean hasPopupType;
	private CLabel warningLabel;

	IdentificationTypeDialog(Shell parent, HostScreen screen, Rectangle referenceRect, boolean hasPopupType, int popupX, int popupY)
	{
		super(parent, SWT.NONE);
		this.screen = screen;
		this.referenceRect = referenceRect;
		this.hasPopupType = hasPopupType;
		this.popupX = popupX;
		this.popupY = popupY;

		setText("Select Identification Rectangle Type");
	}

	public int open()
	{		
		createShell();
		shell.open();
		shell.layout();

		Display display = getParent().getDisplay();
		// Blocks here, dispatching events, until a button or the window close disposes the shell;
		// only then is result final.
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
				display.sleep();
		}

		return result;
	}

	private void createShell()
	{
		// PRIMARY_MODAL blocks input to the parent shell while the dialog is open.
		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.PRIMARY_MODAL);
		shell.setText(getText());
		shell.setImage(PluginApplicationUI.getInstance().imageIdentification);

		GridLayout gl = new GridLayout(1, true);

		gl.marginTop = 0;
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		shell.setLayout(gl);

		GridLayout infoCompositeGridLayout = new GridLayout(1, false);
		infoCompositeGridLayout.marginWidth = 10;
		infoCompositeGridLayout.marginHeight = 10;

		Composite infoComposite = new Composite(shell, SWT.NONE);
		infoComposite.setLayout(infoCompositeGridLayout);
		infoComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
				
		Label infoLabel = new Label(infoComposite, SWT.NONE);
		infoLabel.setText("Select rectangle type.");
		infoLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

		typeTable = new Table(infoComposite, SWT.FULL_SELECTION | SWT.BORDER);
		typeTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		typeTable.setHeaderVisible(true);
		typeTable.setLinesVisible(true);

		typeTable.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				updateOkState();
			}
		});

		typeTable.addMouseListener(new MouseAdapter()
		{
			public void mouseDoubleClick(MouseEvent e)
			{
				// A double-click acts like OK, but only while the OK button is enabled.
				if (okButton.isEnabled())
				{
					result = typeTable.getSelectionIndex();
					shell.dispose();
				}
			}
		});

		TableColumn matchColumn = new TableColumn(typeTable, SWT.CENTER);
		matchColumn.setText("Match");
		matchColumn.setWidth(55);

		TableColumn identificationTypeColumn = new TableColumn(typeTable, SWT.LEFT);
		identificationTypeColumn.setWidth(150);
		identificationTypeColumn.setText("Rectangle type");

		SWTHelper.addTableColumnResizer(typeTable);
		
		// separator line
		new LineWidget(shell, true, SWT.NONE, 1).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Composite buttonCompositeWrapper = new Composite(shell, SWT.NONE);
		buttonCompositeWrapper.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

		GridLayout buttonCompositeGridLayout = new GridLayout(3, false);
		buttonCompositeGridLayout.marginTop = 10;
		buttonCompositeGridLayout.marginBottom = 10;
		buttonCompositeGridLayout.marginHeight = 0;
		buttonCompositeGridLayout.verticalSpacing = 0;
		buttonCompositeGridLayout.marginRight = 5;
		buttonCompositeWrapper.setLayout(buttonCompositeGridLayout);

		warningLabel = new CLabel(buttonCompositeWrapper, SWT.NONE);
		warningLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		warningLabel.setText("Rectangle type does not match!");
		warningLabel.setImage(ApplicationUI.getInstance().imageWarning);
		
		okButton = new Button(buttonCompositeWrapper, SWT.PUSH);
		okButton.setEnabled(false);
		// Makes Enter trigger OK.
		shell.setDefaultButton(okButton);
		GridData okButtonGridData = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		okButtonGridData.widthHint = 80;
		okButton.setLayoutData(okButtonGridData);
		okButton.setText("OK");
		okButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// Row indexes equal type numbers because rows are added in type order starting at
				// 0.
				result = typeTable.getSelectionIndex();
				shell.dispose();
			}
		});

		Button cancelButton = new Button(buttonCompositeWrapper, SWT.PUSH);
		GridData cancelButtonGridData = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		cancelButtonGridData.widthHint = 80;
		cancelButton.setLayoutData(cancelButtonGridData);
		cancelButton.setText("Cancel");
		cancelButton.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				shell.dispose();
			}
		});

		// type 9 is the pop-up window type, only listed when pop-ups are allowed
		int typeMax = hasPopupType ? 9 : 8;
		// Adds rows 0 through typeMax, which gives 10 rows with the pop-up type and 9 without;
		// TYPES must have an entry for each.
		for (int type = 0; type <= typeMax; type++)
		{
			TableItem item = new TableItem(typeTable, SWT.NONE);

			boolean isMatching = isTypeMatching(type);
			item.setText(0, isMatching ? "Yes" : "No");
			// Rows that do not fit stay selectable but are drawn in the error colour.
			if (!isMatching)
				item.setForeground(ApplicationUI.getInstance().errorForeground);
			
			item.setText(1, ScreenIdentificationProp.TYPES[type]);
		}

		int selectedIndex = -1;
		// Only types 1 to 6 are candidates for preselection; the first that fits wins, and if none
		// fits row 0 is selected. For example, if types 3 and 5 fit, row 3 is selected.
		for (int type = 1; type <= 6; type++)
		{
			if (isTypeMatching(type))
			{
				if (selectedIndex < 0)
					selectedIndex = type;
			}
		}

		typeTable.setSelection(selectedIndex >= 0 ? selectedIndex : 0);
		// Called here because setSelection does not fire the selection listener, so the warning
		// state must be set by hand.
		updateOkState();

		shell.pack();
		Activator.centerDialog(shell);
	}

	private void updateOkState()
	{
		int type = typeTable.getSelectionIndex();
		// The warning shows whenever the selected type does not fit; OK is enabled regardless, so
		// a non-fitting type can still be chosen.
		warningLabel.setVisible(!isTypeMatching(type));

		okButton.setEnabled(true);
	}

	private boolean isTypeMatching(int type)
	{
		if (type == 9)
		{
			// another pop-up of the same size at a different position makes the type ambiguous
			for (Rect rect : screen.getPopupWindows())
			{
				// For example, with a 20 by 5 reference and the pop-up at 10,3, a 20 by 5 pop-up
				// at 40,12 makes type 9 fail, while the pop-up at 10,3 itself is skipped.
				if (popupX != rect.x || popupY != rect.y)
				{
					if (rect.cx == referenceRect.width && rect.cy == referenceRect.height)
						return false;
				}
			}

			return true;
		}
		else
		{
			// Types 0 and 8 always fit. The rest go to isMatchingLax with the rectangle's origin
			// made relative to the pop-up, so a reference at 12,7 inside a pop-up at 10,3 is
			// tested at 2,4.
			boolean isMatching = type == 0 || type == 8;
			if (!isMatching)
				isMatching = ScreenIdentificationProp.isMatchingLax(
						type, null, referenceRect.x - popupX, referenceRect.y - popupY, referenceRect.width, referenceRect.height, screen, popupX, popupY);

			return isMatching;
		}
	}
}
