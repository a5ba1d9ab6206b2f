/*
 * Editor-side definition of one terminal screen. Its children (identifications, fields, actions
 * and a settings container) are created as editor subclasses so the typed getters can cast them.
 * Each screen owns a designer and an undo context, and clone replaces both. createToolTip shows
 * the description, size, screen kind and VirtualSpace reference, plus previews of recordings that
 * match this screen. verify checks width and height against the allowed full-screen sizes or popup
 * minimums, and it adds placeholder properties when either is missing.
 */
package com.zaltenex.term.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.IPropUndoContext;
import com.zaltenex.term.PluginApplicationUI;
import com.zaltenex.term.PluginPreference;
import com.zaltenex.term.TerminalComposite;
import com.zaltenex.term.project.EESession;
import com.zaltenex.term.project.TerminalManager;
import com.zaltenex.term.project.TerminalModel;
import com.zaltenex.vs.link.IVSParticipantLinkEnabler;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EditorPropCnr;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.vs.VSParticipant;
import com.galvedor.term.prop.ScreenProp;

import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.UndoContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class EditorScreenProp extends ScreenProp
		implements IPropDesigner, IPropUndoContext, IVSParticipantLinkEnabler {

	public static final EditorScreenProp[] EMPTY_ARRAY = new EditorScreenProp[0];

	/**
	 * Set in both constructors and replaced on clone, always bound to this screen.
	 */
	private ScreenDesignerProp designer;
	/**
	 * Each screen has its own undo history; clone creates a new context so edits on the copy don't
	 * undo the original.
	 */
	private UndoContext undoContext = new UndoContext();

	private EditorPropCnr settingsContainer;

	public EditorScreenProp() {
		super();
		designer = new ScreenDesignerProp(this);
	}

	public EditorScreenProp(Atom name) {
		super(name);
		designer = new ScreenDesignerProp(this);
	}

	protected void addPredefinedPropsImpl() throws PropException
	{
		// The editor subclasses created here are what getIdentifications, getFields and getActions
		// later cast these fields to.
		identifications = maybeAddProp(new EditorScreenIdentificationsProp(Atom.IDS));
		fields = maybeAddProp(new EditorScreenFieldsProp(Atom.FIELDS));
		actions = maybeAddProp(new EditorScreenActionsProp(Atom.ACTIONS));
		settingsContainer = maybeAddProp(new EditorPropCnr(Atom.SETTINGS));
	}

	@Override
	protected void getPredefinedProps()
	{
		super.getPredefinedProps();
		// Re-reads the settings container by atom, since the superclass routine does not set this
		// field.
		settingsContainer = getProp(Atom.SETTINGS, EditorPropCnr.class);
	}

	@Override
	public ScreenDesignerProp getDesigner() {
		return designer;
	}

	@Override
	public IUndoContext getUndoContext() {
		return undoContext;
	}

	@Override
	public EditorScreenProp clone() throws CloneNotSupportedException {
		EditorScreenProp cl = (EditorScreenProp) super.clone();
		cl.designer = new ScreenDesignerProp(cl);
		cl.undoContext = new UndoContext();
		return cl;
	}

	public boolean isPropPopupWindow() {
		return getBool(Atom.POPUP);
	}

	@Override
	public EditorScreenIdentificationsProp getIdentifications() {
		return (EditorScreenIdentificationsProp) identifications;
	}

	@Override
	public EditorScreenFieldsProp getFields() {
		return (EditorScreenFieldsProp) fields;
	}

	@Override
	public EditorScreenActionsProp getActions() {
		return (EditorScreenActionsProp) actions;
	}

	public IScreenRectangle[] getIdentificationRects() {
		// Returns only the identification children that implement IScreenRectangle.
		return identifications.getProps(IScreenRectangle.class);
	}

	/**
	 * A popup window can be selected only when the screen is a popup with no rectangle
	 * identifications and no fields.
	 */
	public boolean canSelectPopupWindow() {
		if (!isPopup()) {
			return false;
		}
		for (GProp prop : identifications.getProps()) {
			if (prop instanceof IScreenRectangle) {
				return false;
			}
		}
		return !((EditorScreenFieldsProp)fields).hasFields();
	}

	public IScreenRectangle[] getFieldRects() {
		ArrayList<IScreenRectangle> list = new ArrayList<IScreenRectangle>();
		((EditorScreenFieldsProp) fields).collectFields(list);
		return list.toArray(new IScreenRectangle[list.size()]);
	}

	public EditorPropCnr getSettingsContainer() {
		return settingsContainer;
	}

	public Composite createToolTip(Composite parent) {
		ApplicationUI ui = ApplicationUI.getInstance();

		Composite tooltip = new Composite(parent, SWT.NONE);

		GridLayout layout = new GridLayout(2, false);
		layout.verticalSpacing = 2;
		layout.horizontalSpacing = 8;
		layout.marginHeight = 4;
		layout.marginWidth = 8;
		tooltip.setLayout(layout);

		CLabel proplabel = new CLabel(tooltip, SWT.NONE);
		proplabel.setText("Screen:");
		proplabel.setImage(PluginApplicationUI.getInstance().imageScreen);
		proplabel.setFont(ui.getBoldFont());
		proplabel.setLayoutData(
				new GridData(SWT.LEFT, SWT.CENTER, false, false));

		CLabel namelabel = new CLabel(tooltip, SWT.NONE);
		namelabel.setText(getPropName());
		namelabel.setLayoutData(
				new GridData(SWT.LEFT, SWT.CENTER, false, false));

		new Label(tooltip, SWT.SEPARATOR | SWT.HORIZONTAL).
				setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
						false, 2, 1));

		// The first detail row gets a 4-pixel gap below the separator. After the description row
		// the indent drops to 0, so the gap is not repeated.
		GridData gridData;
		int indent;
		indent = 4;

		String description = getDescription();
		if (description != null) {
			gridData = new GridData(SWT.LEFT, SWT.CENTER,
					false, false);
			gridData.verticalIndent = indent;

			Label label = new Label(tooltip, SWT.NONE);
			label.setText("Description:");
			label.setLayoutData(gridData);

			gridData = new GridData(SWT.LEFT, SWT.CENTER,
					false, false);
			gridData.verticalIndent = indent;

			label = new Label(tooltip, SWT.NONE);
			label.setText(description);
			label.setLayoutData(gridData);

			indent = 0;
		}

		gridData = new GridData(SWT.LEFT, SWT.CENTER,
				false, false);
		gridData.verticalIndent = indent;

		Label label = new Label(tooltip, SWT.NONE);
		label.setText("Size:");
		label.setLayoutData(gridData);

		gridData = new GridData(SWT.LEFT, SWT.CENTER,
				false, false);
		gridData.verticalIndent = indent;

		label = new Label(tooltip, SWT.NONE);
		label.setLayoutData(gridData);
		label.setText(Integer.toString(getWidth()) + " x " + getHeight());

		gridData = new GridData(SWT.LEFT, SWT.CENTER,
				false, false);
		gridData.verticalIndent = indent;

		label = new Label(tooltip, SWT.NONE);
		label.setText("Type:");
		label.setLayoutData(gridData);

		gridData = new GridData(SWT.LEFT, SWT.CENTER,
				false, false);
		gridData.verticalIndent = indent;

		label = new Label(tooltip, SWT.NONE);
		label.setLayoutData(gridData);
		label.setText(isPopup() ? "Pop-up screen" : "Full screen");

		VSParticipant vs = getVSParticipant();
		// Shows "none" in italics when there is no participant or no reference.
		String vsRef = vs != null ? vs.getReference() : null;

		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);

		label = new Label(tooltip, SWT.NONE);
		label.setText("VirtualSpace:");
		label.setLayoutData(gridData);

		gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);

		label = new Label(tooltip, SWT.NONE);
		label.setLayoutData(gridData);

		if (vsRef != null) {
			label.setText(vsRef);
		}
		else {
			label.setText("none");
			label.setFont(ui.getItalicFont());
		}

		// Previews appear only when a terminal model is available and at least one capture matches
		// this screen.
		TerminalModel model = TerminalManager.getInstance().getModel(null);
		if (model != null) {
			EESession[] recordings = model.getMatchingCaptures(this);
			if (recordings.length > 0) {
				addRecordingPreviews(tooltip, recordings);
			}
		}

		designer.appendTooltipPropErrors(tooltip);

		return tooltip;
	}

	/**
	 * Lays the previews out in a group spanning both tooltip columns.
	 */
	private void addRecordingPreviews(Composite parent, EESession[] recordings) {
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 5;
		layout.verticalSpacing = 0;
		layout.marginWidth = 0;
		Composite group = new Composite(parent, SWT.NONE);
		group.setLayout(layout);
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));

		PluginPreference pref = PluginPreference.getInstance();
		// Caps the number of previews at lines times screens per line; for example, 2 lines of 3
		// allows 6.
		int maxCount = pref.maxTooltipRecordingScreenLines * pref.maxTooltipRecordingScreensPerLine;
		int count = 0;
		EESession lastRecording = null;

		for (EESession recording : recordings) {
			GridLayout gl = new GridLayout(1, false);
			gl.verticalSpacing = 0;
			gl.marginHeight = 0;
			gl.marginWidth = 0;
			Composite c = new Composite(group, SWT.BORDER);
			c.setLayout(gl);
			Label label = new Label(c, SWT.NONE);
			label.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, true, false));
			label.setText(recording.getShortName());
			GridData gridData = new GridData(SWT.CENTER, SWT.CENTER, false, false);
			TerminalComposite tc = null;
			// An IOException leaves tc null, and that recording's bordered frame is disposed
			// below.
			try {
				tc = TerminalComposite.createComposite(c, recording.getTerminalProperties(),
						pref.cxCharRecordingPreview, pref.cyCharRecordingPreview,
						true, pref.doShowTooltipForUnconnectedSession, pref.doRecordingPreviewAntiAlias);
				tc.setLayoutData(gridData);
			} catch (IOException e) {
				// Ignore
			}
			if (tc == null) {
				c.dispose();
			}
			else {
				lastRecording = recording;
				tc.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
				// count only increases for previews that were built, so failed recordings don't
				// use up the cap.
				if (++count >= maxCount) {
					break;
				}
			}
		}
		// If no preview succeeded, the empty group is removed.
		if (count == 0) {
			group.dispose();
		}
		else if (count == 1 && lastRecording != null) {
			// A single recording is shown as a larger capture preview instead
			try {
				// The larger capture preview is added directly to the parent. The group of small
				// previews is disposed only after this succeeds, so on failure the small preview
				// stays.
				TerminalComposite tc = TerminalComposite.createComposite(parent,
					lastRecording.getTerminalProperties(),
					pref.cxCharCapturePreview, pref.cyCharCapturePreview,
					true, pref.doShowTooltipForUnconnectedSession, pref.doCapturePreviewAntiAlias);
				GridData gridData = new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1);
				gridData.verticalIndent = 5;
				tc.setLayoutData(gridData);
				group.dispose();
			} catch (IOException e) {
				// Ignore
			}
		}
	}

	@Override
	public boolean verify(PropVerification pv) {
		if (!super.verify(pv)) {
			return false;
		}

		GProp prop;
		int width = getWidth();
		int height;

		// A missing width gets an empty IntProp so the error has a property to point at.
		if ((prop = getProp(Atom.WIDTH)) == null) {
			prop = new IntProp(Atom.WIDTH);
			addProp2(prop);
			pv.add(new PropVerificationError (
					"term.width",
					PropVerificationError.Severity.ERROR,
					"Screen width",
					prop,
					"Screen Width is undefined",
					new String[0]
			));
		} else {
			boolean ok;
			// This message is used only when the width is 0; the other branches replace it.
			String msg = "Screen Width is zero";
			if (width != 0) {
				if (!isPopup()) {
					// Full screens allow width 80 or 132; popups need at least 4 columns.
					ok = width == 80 || width == 132;
					msg =  "Screen Width must be 80 or 132";
				}
				else {
					ok = width >= 4;
					msg =  "Screen Width must be at least 4";
				}
			}
			else {
				ok = false;
			}
			if (!ok) {
				pv.add(new PropVerificationError (
						"term.width",
						PropVerificationError.Severity.ERROR,
						"Screen width",
						prop,
						msg,
						new String[0]
				));
			}
		}

		height = getHeight();
		if ((prop = getProp(Atom.HEIGHT)) == null) {
			prop = new IntProp(Atom.HEIGHT);
			addProp2(prop);
			pv.add(new PropVerificationError (
					"term.height",
					PropVerificationError.Severity.ERROR,
					"Screen height",
					prop,
					"Screen Height is undefined",
					new String[0]
			));
		} else {
			boolean ok;
			String msg = "Screen Height is zero";
			if (height != 0) {
				if (isPopup()) {
					ok = height >= 3;
					msg = "Screen Height must be at least 3";
				}
				else {
					// Height is checked against the width read earlier, so full-screen sizes are
					// valid only as pairs. For example, 80x24 passes and 132x24 fails.
					ok = width == 80 && (height == 24 || height == 32 || height == 43)
							|| width == 132 && (height == 27);
					msg =  "Screen Height must be 24, 27, 32, or 43 (screen size must be 80x24, 80x32, 80x43 or 132x27)";
				}
			} else {
				ok = false;
			}
			if (!ok) {
				pv.add(new PropVerificationError (
						"term.height",
						PropVerificationError.Severity.ERROR,
						"Screen height",
						prop,
						msg,
						new String[0]
				));
			}
		}
		// Size problems are recorded in pv only; the method returns true once the superclass
		// checks pass.
		return true;
	}
}
