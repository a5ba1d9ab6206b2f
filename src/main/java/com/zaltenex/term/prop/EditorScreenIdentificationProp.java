/*
 * Models one screen-identification rectangle for the screen designer, stored as the int properties
 * x, y, cx, cy and a type index. The getters read those properties, and getCY forces type 7 to one
 * row, so the rectangle, size and tooltip values all agree. createToolTip shows the values in a
 * two-column grid and, for types 0 and 8, the match string broken into rows. When the editor has a
 * live host session, the tooltip also reports whether the screen currently matches. verify checks
 * the rectangle and match string, and it fires a VERIFIED event only when the pass/fail result
 * changes.
 */
package com.zaltenex.term.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.term.ITermEditor;
import com.zaltenex.term.PluginPreference;
import com.zaltenex.term.screen.ScreenEditor;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropAttrEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.term.HostScreen;
import com.galvedor.term.prop.ScreenIdentificationProp;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class EditorScreenIdentificationProp extends ScreenIdentificationProp
		implements IPropDesigner, IScreenRectangle {

	/**
	 * Indexed by the type value; out-of-range types fall back to "undefined" in getCNText. Types 0
	 * and 8 carry a match string, and type 7 is forced to one row.
	 */
	public static final String[] TYPES = {
			"exact rectangle",
			"alphanumeric",
			"alphanumeric without space",
			"numeric digits",
			"numeric signed value",
			"no space",
			"only space",
			"field: same position and length",
			"not rectangle contents",
			"not pop-up window"
	};

	/**
	 * Each instance owns a designer bound to itself; clone replaces it so the copy never points
	 * back at the original.
	 */
	private ScreenDesignerProp designer = new ScreenDesignerProp(this);

	/**
	 * Result of the last verify pass; it is compared on the next pass so the VERIFIED event fires
	 * only on a change.
	 */
	private boolean verified;
	/**
	 * Created lazily by getRectInfo and reset to null on clone, so a copy builds its own.
	 */
	private ScreenRectangleInfo rectInfo;

	public EditorScreenIdentificationProp() {
		super();
	}

	public EditorScreenIdentificationProp(Atom name) {
		super(name);
	}

	@Override
	public ScreenDesignerProp getDesigner() {
		return designer;
	}

	@Override
	public EditorScreenIdentificationProp clone() throws CloneNotSupportedException {
		// The clone gets a fresh designer bound to itself and an empty rectInfo; without this both
		// objects would share designer and layout state.
		EditorScreenIdentificationProp cl = (EditorScreenIdentificationProp) super.clone();
		cl.rectInfo = null;
		cl.designer = new ScreenDesignerProp(cl);
		return cl;
	}

	@Override
	public boolean mustWrap() {
		return false;
	}

	@Override
	public int getX() {
		return getInt("x");
	}

	@Override
	public int getY() {
		return getInt("y");
	}

	public int getCX() {
		return getInt("cx");
	}

	@Override
	public int getWidth() {
		return getCX();
	}

	// A screen field identification is always one row high
	public int getCY() {
		// The stored cy is ignored for type 7, so cy=3 with type 7 still yields 1.
		return getType() == 7 ? 1 : getInt("cy");
	}

	@Override
	public int getHeight() {
		return getCY();
	}

	@Override
	public Rectangle getRectangle() {
		// Uses getCY rather than the raw cy property, so type 7 reports height 1 here as well.
		return new Rectangle(
				getInt("x"),
				getInt("y"),
				getInt("cx"),
				getCY()
		);
	}

	@Override
	public void setRectangle(Rectangle rect) {
		setInt("x", rect.x);
		setInt("y", rect.y);
		setInt("cx", rect.width);
		// cy is stored as given even for type 7; getCY masks it on read.
		setInt("cy", rect.height);
	}

	@Override
	public int getColorType() {
		int type = getInt("type");
		// Maps types 0 to 8 onto consecutive colour indexes starting at the exact-rectangle entry,
		// so type 3 gives that index plus 3; type 9 and anything out of range use the undefined
		// colour.
		return type >= 0 && type <= 8 ? PluginPreference.TERM_INDEX_ID_EXACT_RECTANGLE + type : PluginPreference.TERM_INDEX_ID_UNDEFINED;
	}

	@Override
	public ScreenRectangleInfo getRectInfo() {
		// Lazily creates the info on first request, and saveRectInfo may replace it later.
		if (rectInfo == null) {
			rectInfo = new ScreenRectangleInfo();
		}
		return rectInfo;
	}

	@Override
	public void saveRectInfo(ScreenRectangleInfo rectInfo) {
		this.rectInfo = rectInfo;
	}

	@Override
	public Composite createToolTip(Composite parent, ITermEditor editorPart) {
		ApplicationUI ui = ApplicationUI.getInstance();

		Composite tooltip = new Composite(parent, SWT.NONE);

		// Two columns hold label/value pairs; the heading, separator and warning rows span both
		// columns.
		GridLayout layout = new GridLayout(2, false);
		layout.verticalSpacing = 2;
		layout.horizontalSpacing = 8;
		layout.marginHeight = 4;
		layout.marginWidth = 8;
		tooltip.setLayout(layout);

		CLabel proplabel = new CLabel(tooltip, SWT.NONE);
		proplabel.setText("Identification:");
		proplabel.setImage(designer.getCNImage(0));
		proplabel.setFont(ui.getBoldFont());
		proplabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));

		new Label(tooltip, SWT.SEPARATOR | SWT.HORIZONTAL).
				setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
						false, 2, 1));

		GridData tab1gridData = new GridData(SWT.LEFT, SWT.CENTER,
				false, false);
		GridData data = new GridData(SWT.LEFT, SWT.CENTER,
				false, false);
		data.verticalIndent = 4;
		tab1gridData.verticalIndent = 4;

		Label tab1label = new Label(tooltip, SWT.NONE);
		tab1label.setText("Type:");
		tab1label.setLayoutData(tab1gridData);

		Label typeLabel = new Label(tooltip, SWT.NONE);
		typeLabel.setText(getCNText());
		typeLabel.setLayoutData(data);

		new Label(tooltip, SWT.NONE).setText("X:");
		new Label(tooltip, SWT.NONE).setText(Integer.toString(getX()));

		new Label(tooltip, SWT.NONE).setText("Y:");
		new Label(tooltip, SWT.NONE).setText(Integer.toString(getY()));

		int cx = getCX();
		int cy = getCY();
		new Label(tooltip, SWT.NONE).setText("Width:");
		new Label(tooltip, SWT.NONE).setText(Integer.toString(cx));

		new Label(tooltip, SWT.NONE).setText("Height:");
		new Label(tooltip, SWT.NONE).setText(Integer.toString(cy));

		int type = getType();
		if (type == 0 || type == 8) {
			String s = getMatchString();
			String matchString;
			boolean isMatch = false;
			if (s == null) {
				matchString = "Undefined match string!";
			} else {
				// The string must fill the rectangle exactly: with cx=5 and cy=2 it needs 10
				// characters.
				if (s.length() == cx * cy) {
					isMatch = true;
					// Break the match string into rows of cx characters
					int i = cy;
					// Newlines are inserted from the last row upward, so earlier offsets stay
					// valid. For example, "abcdef" with cx=3 and cy=2 runs once with n=3, giving
					// "abc\ndef".
					while (--i > 0) {
						int n = i * cx;
						s = s.substring(0, n) + "\n" + s.substring(n);
					}
					// Spaces become middle dots so blank cells stay visible in the preview.
					matchString = s.replace(' ', '\u00b7');
				} else {
					matchString = "Invalid match string size: \"" + s + "\"";
				}
			}

			GridData gridData1 = new GridData(SWT.LEFT, SWT.TOP,
					false, false);
			GridData gridData2 = new GridData(SWT.LEFT, SWT.TOP,
					false, false);
			gridData2.verticalIndent = 4;
			gridData1.verticalIndent = 4;

			Label matchLabel = new Label(tooltip, SWT.NONE);
			matchLabel.setLayoutData(gridData1);
			matchLabel.setText(type == 0 ? "Match:" : "Unmatch:");

			// Only a correctly sized string gets the bordered fixed-width style, which keeps the
			// columns aligned; error texts use bold.
			Label matchStringLabel = new Label(tooltip, isMatch ? SWT.BORDER | SWT.SHADOW_IN : SWT.NONE);
			matchStringLabel.setLayoutData(gridData2);
			matchStringLabel.setText(matchString);
			matchStringLabel.setFont(isMatch ? ui.getFixedFont() : ui.getBoldFont());
		}

		if (editorPart instanceof ScreenEditor) {
			ScreenEditor screenEditor = (ScreenEditor) editorPart;
			if (screenEditor.hostSession != null) {
				HostScreen screen = screenEditor.hostSession.getScreen();
				// The popup offsets shift the rectangle to where a popup sits on the live screen.
				if (!isMatching(screen, screenEditor.xPopupOffset, screenEditor.yPopupOffset)) {
					CLabel errorLabel = new CLabel(tooltip, SWT.NONE);
					errorLabel.setText("Identification is not matching!");
					errorLabel.setImage(ui.imageWarning);
					errorLabel.setLayoutData(
							new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
				}
			}
		}

		designer.appendTooltipPropErrors(tooltip);

		return tooltip;
	}

	@Override
	public boolean isShown() {
		// A missing "show" attribute counts as shown.
		return getBool("show", true);
	}

	public String getCNText() {
		int type = getType();
		return type >= 0 && type < TYPES.length ? TYPES[type] : "undefined";
	}

	public void appendCNStyledTextAdditions(StyledString text) {
		int type = getType();

		// Appends "(x,y,w,h)", for example "  (2,0,10,1)"; the height comes from getHeight, so
		// type 7 shows 1.
		text.append(
				"  (" + getX() + "," + getY() + "," + getWidth() + "," + getHeight() + ")",
				StyledString.DECORATIONS_STYLER
		);

		if (type == 0 || type == 8) {
			// Reads the raw "match" property and appends it only when it is present.
			String match = getString("match");
			if (match != null) {
				text.append(" '" + match + "'", StyledString.DECORATIONS_STYLER);
			}
		}
	}

	@Override
	public boolean isVerifiedSuccessfully() {
		return verified;
	}

	public String getMatchString(HostScreen screen, int xPopupOffset, int yPopupOffset) {
		return getMatchString(screen, xPopupOffset, yPopupOffset, getX(), getY(), getCX(), getCY());
	}

	public String getMatchString(HostScreen screen,
	                             int xPopupOffset, int yPopupOffset,
	                             int x, int y, int cx, int cy
	) {
		StringBuilder sb = new StringBuilder();
		// Reads cy rows of cx characters each, shifted by the popup offsets, and joins them with
		// no separators. The result is therefore directly comparable to a cx*cy match string.
		for (int i = 0; i < cy; i++) {
			sb.append(screen.getStringAbsolute(xPopupOffset + x, yPopupOffset + y + i, cx, true));
		}
		return sb.toString();
	}

	@Override
	public boolean verify(PropVerification pv) {
		// A superclass failure returns false without updating verified or firing an event.
		if (!super.verify(pv)) {
			return false;
		}

		// The rectangle check runs against the grandparent screen, since the direct parent is the
		// identifications container.
		boolean ok = EditorScreenFieldProp.verifyRectangle(pv, "Identification",
				(EditorScreenProp) getParent().getParent(), this);
		if (ok) {
			int type = getType();
			if (type == 0 || type == 8) {
				String matchString = getMatchString();
				// The error is attached to the "match" property when it exists, otherwise to this
				// identification.
				if (matchString == null || matchString.isEmpty()) {
					GProp prop = getProp("match");
					pv.add(new PropVerificationError (
							"term.id.noMatch",
							PropVerificationError.Severity.ERROR,
							"Match string",
							(prop != null ? prop : this),
							"Identification rectangle match string must be defined",
							new String[0]
					));
					ok = false;
				} else if (matchString.length() != getWidth() * getHeight()) {
					GProp prop = getProp("match");
					pv.add(new PropVerificationError (
							"term.id.lenMatch",
							PropVerificationError.Severity.ERROR,
							"Match string",
							(prop != null ? prop : this),
							"Identification rectangle match string length does not match rectangle size",
							new String[0]
					));
					ok = false;
				}
			}
		}
		if (ok != verified) {
			verified = ok;
			onEvent(new PropAttrEvent(this, GEvent.VERIFIED, null, null, false));
		}

		// Problems are reported through pv and the verified flag, so the method returns true once
		// the superclass checks have passed.
		return true;
	}
}
