/*
 * Models one captured host-screen input field as a property container holding x, y, length,
 * protection, type and underline values, convertible both from and to the emulator's EEField
 * attribute word. CaptureScreenProp builds these from an EEScreen's fields through the
 * package-private constructor, and createEEField turns the stored values back into an EEField.
 * Because the 3270 and 5250 attribute layouts differ, the constructor, createEEField,
 * getTypeString and createToolTip all branch on the parent screen's is3270 flag. The
 * IScreenRectangle methods let the editor draw the field as a one-row rectangle, and verify checks
 * that rectangle against the parent screen's dimensions.
 */
package com.zaltenex.term.capture.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.term.ITermEditor;
import com.zaltenex.term.PluginPreference;
import com.zaltenex.term.prop.EditorScreenFieldProp;
import com.zaltenex.term.prop.IScreenRectangle;
import com.zaltenex.term.prop.ScreenRectangleInfo;
import com.galvedor.ILog;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropAttrEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.term.ee.EEField;
import com.galvedor.term.ee.EEScreen;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class CaptureFieldProp extends PropCnr implements IPropDesigner, IScreenRectangle, Comparable<CaptureFieldProp> {

	/**
	 * Each instance owns a designer bound to itself; clone replaces it so a copy never shares the
	 * original's designer.
	 */
	private CaptureDesignerProp designer = new CaptureDesignerProp(this);
	/**
	 * Created lazily by getRectInfo and replaced by saveRectInfo; clone clears it so the copy
	 * builds its own.
	 */
	private ScreenRectangleInfo rectInfo;
	/**
	 * Result of the last geometry check; it starts false, so the first verify that finds valid
	 * geometry also fires a VERIFIED event.
	 */
	private boolean hostFieldValid;
	
    /**
     * Assigned only by createEEField, and compareTo reads it, so both fields being compared need
     * createEEField called first.
     */
    private EEField eeField;

	public CaptureFieldProp() {
	}

	public CaptureFieldProp(Atom propAtom) {
		super(propAtom);
	}

    /**
     * Splits the linear screen position into column and row, e.g. width 80 and position 165 give x
     * 5 and y 2, and also writes the underline state computed by the screen back into the EEField.
     */
    CaptureFieldProp(Atom propAtom, EEScreen screen, EEField field) {
		super(propAtom);
		int attr = field.attribute;
		int screenWidth = screen.getWidth();
		
		setInt("x", field.position % screenWidth);
		setInt("y", field.position / screenWidth);
		setInt("length", field.length);
		field.isUnderlined = screen.isUnderlined(field);
		setBool("underline", field.isUnderlined);
		
		/* Protected field */
		setBool("protected", (attr & 0x20) != 0);
		if (screen.is3270()) {
			/* 3270 style field type: 0 normal, 1 numeric, 2 hidden */
			int type;
			// The two-bit hidden pattern is tested before the numeric bit, so an attribute
			// carrying both is reported as type 2 (hidden).
			if ((attr & 0xc) == 12) {
				type = 2;
			} else if ((attr & 0x10) != 0) {
				type = 1;
			} else {
				type = 0;
			}
			
			setInt("type3270", type);
			
		} else {
			/* 5250 style field type: 0 any, 1 alphanumeric only, 2 numeric shift, 3 numeric only, 4 digits only, 5 signed numeric */
			int type = 0;
			// Mask 0xe leaves only even values from 0 to 14; values 0, 8 and 12 fall to the
			// default type 0.
			switch (attr & 0xe) {
			case 2: type = 1; break;
			case 4: type = 2; break;
			case 6: type = 3; break;
			case 10: type = 4; break;
			case 14: type = 5; break;
			default: break;
			}
			
			setInt("type5250", type);
			setBool("hidden", (attr & 0x40) != 0);
		}
	}
	
	/**
	 * Rebuilds an attribute word starting from 128 and ORs in the bits for protection, type and
	 * hidden, mirroring the masks the constructor decodes; the new EEField is also kept in eeField
	 * for compareTo.
	 */
	public EEField createEEField(boolean is3270, int screenWidth) {
		int attr;
		
		attr = 128;
		
		if (getBool("protected")) {
			attr |= 0x20;
		}
		if (is3270) {
			attr |= 0x40;
			switch (getInt("type3270")) {
			case 1:
				attr |= 0x10;
				break;
			case 2:
				attr |= 0xc;
				break;
			default:
				break;
			}
		} else {
			switch (getInt("type5250")) {
			case 1: attr |= 2; break;
			case 2: attr |= 4; break;
			case 3: attr |= 6; break;
			case 4: attr |= 0xa; break;
			case 5: attr |= 0xe; break;
			default: break;
			}
			if (getBool("hidden")) {
				attr |= 0x40;
			}
		}
		
		// Reverses the constructor's split, e.g. x 5, y 2 and width 80 give position 165.
		int pos = getX() + getY() * screenWidth;
		int width = getWidth();
		
		eeField = new EEField(pos, width, attr, getBool("underline"));
		return eeField;
	}
	
	private static void appendSeparated(StringBuilder sb, String s) {
		if (sb.length() > 0) {
			sb.append(", ");
		}
		sb.append(s);
	}
	
	/**
	 * Builds a compact comma-separated summary, e.g. a protected, hidden, numeric-only, underlined
	 * 5250 field yields "prot, hide, numOnly, __"; the parent must be a CaptureScreenProp with a
	 * screen set.
	 */
	public String getTypeString() {
		StringBuilder sb = new StringBuilder();
		if (getBool("protected")) {
			appendSeparated(sb, "prot");
		}
		boolean is3270 = ((CaptureScreenProp)getParent()).getScreen().is3270();
		if (is3270) {
			switch (getInt("type3270")) {
			case 1:
				appendSeparated(sb, "num"); break;
			case 2:
				appendSeparated(sb, "hide"); break;
			default:
				appendSeparated(sb, "norm");
			}
		} else {
			if (getBool("hidden")) {
				appendSeparated(sb, "hide");
			}
			switch (getInt("type5250")) {
			case 1:
				appendSeparated(sb, "alphaOnly"); break;
			case 2:
				appendSeparated(sb, "numShift"); break;
			case 3:
				appendSeparated(sb, "numOnly"); break;
			case 4:
				appendSeparated(sb, "digit"); break;
			case 5:
				appendSeparated(sb, "sign"); break;
			default:
				appendSeparated(sb, "any");
			}
		}
		if (getBool("underline")) {
			appendSeparated(sb, "__");
		}
		return sb.toString();
	}

	@Override
	public CaptureDesignerProp getDesigner() {
		return designer;
	}

	public CaptureScreenProp getCapture() {
		return (CaptureScreenProp) getParent();
	}

	@Override
	public CaptureFieldProp clone() {
		try {
			// After the superclass copy, the per-instance helpers are reset so the clone does not
			// share drawing state or its designer with the original.
			CaptureFieldProp clone = (CaptureFieldProp) super.clone();
			clone.rectInfo = null;
			clone.designer = new CaptureDesignerProp(clone);
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new InternalError("Shouldn't be", e);
		}
	}

	@Override
	public boolean mustWrap() {
		return true;
	}

	@Override
	public int getX() {
		return getInt("x");
	}

	@Override
	public int getY() {
		return getInt("y");
	}

	@Override
	public int getWidth() {
		return getInt("length");
	}

	@Override
	public int getHeight() {
		return 1;
	}

	/**
	 * Always one row high, with width equal to the length, even when the length runs past the end
	 * of the row.
	 */
	@Override
	public Rectangle getRectangle() {
		return new Rectangle(getX(), getY(), getWidth(), 1);
	}

	@Override
	public void setRectangle(Rectangle rect) {
		setInt("x", rect.x);
		setInt("y", rect.y);
		setInt("length", rect.width);
	}

	@Override
	public int getColorType() {
		return PluginPreference.TERM_INDEX_HOST_FIELD_DOTS_COLOR;
	}

	@Override
	public ScreenRectangleInfo getRectInfo() {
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
	public boolean isShown() {
		return true;
	}

	@Override
	public boolean isVerifiedSuccessfully() {
		return true;
	}

	@Override
	public Composite createToolTip(Composite parent, ITermEditor term) {
		ApplicationUI ui = ApplicationUI.getInstance();
		Composite composite = new Composite(parent, SWT.NONE);
		
		GridLayout gl = new GridLayout(2, false);
		gl.verticalSpacing = 2;
		gl.horizontalSpacing = 8;
		gl.marginHeight = 4;
		gl.marginWidth = 8;
		composite.setLayout(gl);
		
		Label lbl1 = new Label(composite, SWT.NONE);
		// getPropIndex is shifted by one so fields are numbered from 1 in the tooltip.
		lbl1.setText("Capture field " + (getPropIndex()+1) + ":");
		lbl1.setFont(ui.getBoldFont());
		GridData gd1 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		lbl1.setLayoutData(gd1);
		
		Label sep = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData gd2 = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		sep.setLayoutData(gd2);
		
		EEScreen screen = ((CaptureScreenProp)getParent()).getScreen();
		boolean is3270 = screen.is3270();
			
		int type;
		String typeText;
		if (is3270) {
			type = getInt("type3270");
			switch (type) {
			case 1:
				typeText = "Numeric"; break;
			case 2:
				typeText = "Hidden"; break;
			default:
				typeText = "Normal";
			}
		} else {
			type = getInt("type5250");
			switch (type) {
			case 1:
				typeText = "Alphanumeric only"; break;
			case 2:
				typeText = "Numeric Shift"; break;
			case 3:
				typeText = "Numeric only"; break;
			case 4:
				typeText = "Digits only"; break;
			case 5:
				typeText = "Signed numeric"; break;
			default:
				typeText = "Any character";
			}
		}

		GridData gdTypeL = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		GridData gdTypeV = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		// The larger top indents on the Type, X and Protected rows visually separate the type,
		// geometry and flag groups.
		gdTypeV.verticalIndent = 4;
		gdTypeL.verticalIndent = 4;
		Label lblTypeL = new Label(composite, SWT.NONE);
		lblTypeL.setText("Type:");
		lblTypeL.setLayoutData(gdTypeL);
		Label lblTypeV = new Label(composite, SWT.NONE);
		lblTypeV.setLayoutData(gdTypeV);
		lblTypeV.setText(typeText);
		
		
		int x = getX();
		int y = getY();
		int position = x + y * screen.getWidth();
		
		GridData gdXL = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		GridData gdXV = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gdXV.verticalIndent = 10;
		gdXL.verticalIndent = 10;
		Label lblXL = new Label(composite, SWT.NONE);
		lblXL.setLayoutData(gdXL);
		lblXL.setText("X:");
		Label lblXV = new Label(composite, SWT.NONE);
		lblXV.setLayoutData(gdXV);
		lblXV.setText(Integer.toString(x));
		
		Label lblYL = new Label(composite, SWT.NONE);
		lblYL.setText("Y:");
		Label lblYV = new Label(composite, SWT.NONE);
		lblYV.setText(Integer.toString(y));
		
		Label lblPosL = new Label(composite, SWT.NONE);
		lblPosL.setText("Position:");
		Label lblPosV = new Label(composite, SWT.NONE);
		lblPosV.setText(Integer.toString(position));
		
		Label widthL = new Label(composite, SWT.NONE);
		widthL.setText("Length:");
		Label widthV = new Label(composite, SWT.NONE);
		widthV.setText(Integer.toString(getWidth()));
		
		GridData gdProtL = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		GridData gdProtV = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gdProtV.verticalIndent = 10;
		gdProtL.verticalIndent = 10;
		Label lblProtL = new Label(composite, SWT.NONE);
		lblProtL.setLayoutData(gdProtL);
		lblProtL.setText("Protected:");
		Label lblProtV = new Label(composite, SWT.NONE);
		lblProtV.setLayoutData(gdProtV);
		lblProtV.setText(Boolean.toString(getBool("protected")));
		
		// The Hidden row appears only for 5250, since 3270 expresses hidden through its type
		// value.
		if (!is3270) {
			Label lblHidL = new Label(composite, SWT.NONE);
			lblHidL.setText("Hidden:");
			Label lblHidV = new Label(composite, SWT.NONE);
			lblHidV.setText(Boolean.toString(getBool("hidden")));
		}
		Label lblULL = new Label(composite, SWT.NONE);
		lblULL.setText("Underlined:");
		Label lblULV = new Label(composite, SWT.NONE);
		lblULV.setText(Boolean.toString(getBool("underline")));

		// Appends any verification errors recorded for this prop below the field details.
		designer.appendTooltipPropErrors(composite);
		return composite;
	}

	@Override
	public boolean verify(PropVerification verification) {
		if (!super.verify(verification)) {
			return false;
		}
		boolean valid = verifyFieldGeometry(verification, "Host field");
		if (valid != hostFieldValid) { // If this field was previously valid and now is not, (or vice versa) update UI
			hostFieldValid = valid;
			try {
				onEvent(new PropAttrEvent(this, GEvent.VERIFIED, null, null, false));
			} catch (Throwable t) {
				severe("verify.onEvent failed", t);
			}
		}
		return true;
	}
	
	/**
	 * Adds one error per failed rule and returns false if any rule failed; fieldName is used as
	 * the prefix of each message.
	 */
	private boolean verifyFieldGeometry(PropVerification verification, String fieldName) {
		boolean ok = true;
		IntProp xProp = getProp("x", IntProp.class);
		IntProp yProp = getProp("y", IntProp.class);
		IntProp lengthProp = getProp("length", IntProp.class);
		try {
			// Missing x, y or length props are created with value 0 so every error can be attached
			// to a real prop; a newly created length of 0 then fails the zero-length rule below.
			if (xProp == null) {
				xProp = new IntProp(Atom.get("x"), 0);
				addProp(xProp);
			}
			if (yProp == null) {
				yProp = new IntProp(Atom.get("y"), 0);
				addProp(yProp);
			}
			if (lengthProp == null) {
				lengthProp = new IntProp(Atom.get("length"), 0);
				addProp(lengthProp);
			}
		} catch (PropException e) {
			ILog.SEVERE(EditorScreenFieldProp.class, "Failed creation of property", e);
			verification.add(new PropVerificationError("term.fld.propErr", PropVerificationError.Severity.ERROR,
					"System", this, "Failed creation of properties", new String[] { "term.DeleteRect" }));
			ok = false;
			return ok;
		}
		EEScreen screen = getCapture().getScreen();
		int screenWidth = screen.getWidth();
		int screenHeight = screen.getHeight();
		
		int x = getInt("x");
		int y = getInt("y");
		int length = getInt("length");

		// Only the start coordinates are bounded by the screen; a length that runs past the row
		// end is allowed because the field wraps.
		if ((x < 0) || (x >= screenWidth)) {
			ok = false;
			verification.add(new PropVerificationError("cap.fld.invX", PropVerificationError.Severity.ERROR,
					"X position", xProp,
					fieldName + " field X position is outside of screen",
					new String[] { "term.DeleteRect" }));
		}
		if ((y < 0) || (y >= screenHeight)) {
			ok = false;
			verification.add(new PropVerificationError("cap.fld.invY", PropVerificationError.Severity.ERROR,
					"Y position", yProp,
					fieldName + " field Y position is outside of screen",
					new String[] { "term.DeleteRect" }));
		}
		if (length == 0) {
			ok = false;
			verification.add(new PropVerificationError("cap.fld.zeroCX", PropVerificationError.Severity.ERROR,
					"Length", lengthProp,
					fieldName + " field length must be defined",
					new String[] { "term.DeleteRect" }));
		} else if (length < 0) {
			ok = false;
			verification.add(new PropVerificationError("cap.fld.negCX", PropVerificationError.Severity.ERROR,
					"Length", lengthProp,
					fieldName + " field length is negative",
					new String[] { "term.DeleteRect" }));
		} else if (length > screenWidth * screenHeight) {
			ok = false;
			verification.add(new PropVerificationError("cap.fld.sizeCX", PropVerificationError.Severity.ERROR,
					"Length", lengthProp,
					fieldName + " field length wraps more than a full screen size",
					new String[] { "term.DeleteRect" }));
		}
		return ok;
	}

	@Override
	public int compareTo(CaptureFieldProp o) {
		return eeField.compareTo(o.eeField);
	}
}
