/*
 * Holds one field rectangle of a terminal screen as the int props x, y, cx, cy and type, and
 * offers it to the screen editor as a rectangle, tooltip, tree label and verification target.
 * assignFieldType reads host screen fields to set type, and getColorType maps that type to a color
 * index. verify combines the base check with verifyRectangle and fires a VERIFIED event only when
 * that combined result changes. A field whose parent is another field is treated as an extension
 * and takes its tooltip name and type from the parent. Continuation fields offer no children and
 * no interface definitions.
 */
package com.zaltenex.term.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.link.java.IJavaInterfaceLinkEnabler;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.term.ITermEditor;
import com.zaltenex.term.PluginApplicationUI;
import com.zaltenex.term.PluginPreference;
import com.galvedor.ILog;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropAttrEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.vs.VSComponentReference;
import com.galvedor.term.HostField;
import com.galvedor.term.HostScreen;
import com.galvedor.term.api.IHostFieldData;
import com.galvedor.term.prop.ScreenFieldProp;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class EditorScreenFieldProp extends ScreenFieldProp implements IJavaInterfaceLinkEnabler, IPropDesigner, IScreenRectangle {
	/**
	 * Bound to this instance; clone builds a new one so the copy's designer never points back at
	 * the original.
	 */
	private ScreenDesignerProp designer = new ScreenDesignerProp(this);
	/**
	 * Result of the last verify, combining the base check with the rectangle check; only a change
	 * of this value fires the VERIFIED event.
	 */
	private boolean verified;
	/**
	 * Created lazily by getRectInfo, replaced by saveRectInfo and dropped on clone.
	 */
	private ScreenRectangleInfo rectInfo;

	/**
	 * Shared empty array returned for continuation fields.
	 */
	private static final InterfaceDefinition[] noInterfaceDefinitions = new InterfaceDefinition[0];
	private static final InterfaceDefinition[] restInterfaceDefinitions = { 
		new InterfaceDefinition(Atom.CLASS, IHostFieldData.class.getName(), "RESTful request processor", "Class used to process the RESTful request of the web service")
	};

	public EditorScreenFieldProp() {
	}

	public EditorScreenFieldProp(Atom name) {
		super(name);
	}

	/* (non-Javadoc)
	 * @see com.zaltenex.prop.IPropDesigner#getDesigner()
	 */
	@Override
	public ScreenDesignerProp getDesigner() {
		return designer;
	}

	@Override
	public EditorScreenProp getScreen() {
		return (EditorScreenProp) super.getScreen();
	}

	@Override
	public EditorScreenFieldProp clone() throws CloneNotSupportedException {
		// super.clone copies the field references, so rectInfo and designer are reset below to
		// keep the copy from sharing editor state with the original.
		EditorScreenFieldProp clone = (EditorScreenFieldProp) super.clone();
		clone.rectInfo = null; // Always new on clone
		clone.designer = new ScreenDesignerProp(clone);
		return clone;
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
	
	@Override
	public int getWidth() {
		return getInt("cx");
	}
	
	@Override
	public int getHeight() {
		return getInt("cy");
	}

	@Override
	public Rectangle getRectangle() {
		// Reads the same four props as the single getters; setRectangle writes them back under the
		// same names.
		return new Rectangle(getInt("x"), getInt("y"), getInt("cx"), getInt("cy"));
	}

	@Override
	public void setRectangle(Rectangle r) {
		setInt("x", r.x);
		setInt("y", r.y);
		setInt("cx", r.width);
		setInt("cy", r.height);
	}
	
	public int getType() {
		return getInt("type");
	}

	@Override
	public int getColorType() {
		int type = getType();
		// Unknown field types use the color of type 0
		if (type < 0 || type > 7)
			type = 0;
		// Example: type 3 gives TERM_INDEX_MARKED_FIELD_COLOR + 3, and type 9 falls back to the
		// base index itself.
		return type + PluginPreference.TERM_INDEX_MARKED_FIELD_COLOR;
	}

	@Override
	public ScreenRectangleInfo getRectInfo() {
		// Lazy creation, so a fresh field or a clone starts with default rectangle info.
		if (rectInfo == null)
			rectInfo = new ScreenRectangleInfo();
		return rectInfo;
	}

	@Override
	public void saveRectInfo(ScreenRectangleInfo info) {
		rectInfo = info;
	}

	@Override
	public Composite createToolTip(Composite parent, ITermEditor termEditor) {
		ApplicationUI applicationUI = ApplicationUI.getInstance();
		Composite tt = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.verticalSpacing = 2;
		layout.horizontalSpacing = 8;
		layout.marginHeight = 4;
		layout.marginWidth = 8;
		tt.setLayout(layout);
		PropCnr parentProp = getParent();
		boolean isExtension = parentProp instanceof EditorScreenFieldProp; // It is an extension of another field
		CLabel groupLabel = new CLabel(tt, SWT.NONE);
		groupLabel.setText("Field:");
		groupLabel.setImage(PluginApplicationUI.getInstance().imageField);
		groupLabel.setFont(applicationUI.getBoldFont());
		groupLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		CLabel groupName = new CLabel(tt, SWT.NONE);
		// For an extension the tooltip shows the parent field's name rather than its own.
		groupName.setText(isExtension ? getParent().getPropName() : getPropName());
		groupName.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		// Separator spans both grid columns between the header and the value rows.
		new Label(tt, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		// These two layout objects are used only by the Type row; the later rows are added with no
		// layout data.
		GridData labelLayoutData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		GridData valueLayoutData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		valueLayoutData.verticalIndent = 4;
		labelLayoutData.verticalIndent = 4;
		
		// Type
		Label label = new Label(tt, SWT.NONE);
		label.setText("Type:");
		label.setLayoutData(labelLayoutData);
		label = new Label(tt, SWT.NONE);
		label.setText(isExtension ? ((EditorScreenFieldProp) parentProp).getTypeString() : getTypeString());
		label.setLayoutData(valueLayoutData);

		// X, Y, CX, CY...
		label = new Label(tt, SWT.NONE);
		label.setText("X:");
		label = new Label(tt, SWT.NONE);
		label.setText(Integer.toString(getX()));
		label = new Label(tt, SWT.NONE);
		label.setText("Y:");
		label = new Label(tt, SWT.NONE);
		label.setText(Integer.toString(getY()));
		int width = getCX();
		int height = getCY();
		label = new Label(tt, SWT.NONE);
		label.setText("Width:");
		label = new Label(tt, SWT.NONE);
		label.setText(Integer.toString(width));
		// Example: a one-line field that is not continued shows only Width, while a field with
		// height 3 also shows Total width and Height.
		if ((!isExtension && isContinued()) || height > 1) {
			label = new Label(tt, SWT.NONE);
			label.setText("Total width:");
			label = new Label(tt, SWT.NONE);
			label.setText(Integer.toString(getTotalWidth()));
		}
		if (height > 1) {
			label = new Label(tt, SWT.NONE);
			label.setText("Height:");
			label = new Label(tt, SWT.NONE);
			label.setText(Integer.toString(height));
		}
		if (!isExtension && isContinued()) {
			label = new Label(tt, SWT.NONE);
			label.setText("Line count:");
			label = new Label(tt, SWT.NONE);
			label.setText(Integer.toString(getLineCount()));
		}
		
        // Property errors from the designer are appended after all the value rows.
        designer.appendTooltipPropErrors(tt);
		return tt;
	}

	/* (non-Javadoc)
	 * @see com.galvedor.term.prop.ScreenFieldProp#isShown()
	 */
	@Override
	public boolean isShown() {
		// A field with no "show" prop counts as shown.
		return getBool("show", true);
	}

	public String getCNText() {
		return getPropName();
	}
	
	public void appendCNStyledTextAdditions(StyledString ss) {
		// Example output: "  (2,5,10,1) " followed by the type string, in the decorations style.
		ss.append(
				"  (" + getX() + "," + getY() + "," + getWidth() + "," + getHeight() + ") " + getTypeString(),
				StyledString.DECORATIONS_STYLER);
	}

	/**
	 * Assign field type based on the assigned rectangle
	 * @param hostScreen
	 */
	public void assignFieldType(HostScreen hostScreen, int rectX, int rectY) {
		// rectX and rectY shift the field's own position to absolute host screen coordinates, so x
		// = 3 with rectX = 10 is looked up at column 13.
		boolean ok = true;
		int type = 0;
		int x = getX() + rectX;
		int y = getY() + rectY;
		int w = getCX();
		int h = getCY();
		if (h == 1) {
			// 1 line field
			HostField field = hostScreen.getFieldAbsolute(x, y);
			// With no host field at that position the type stays 0 and ok stays true; a field that
			// differs in position or length forces type 0.
			if (field != null) {
				if (field.x == x && field.y == y && field.length == w) {
					type = field.type;
				} else {
					ok = false;
				}
			}
		} else {
			// Multi line field
			while (--h >= 0) {
				int fy = y + h;
				HostField field = hostScreen.getFieldAbsolute(x, fy);
				if (field != null) {
					// A row whose host field has a different start or length is skipped without
					// failing the check.
					if (field.x == x && field.y == fy && field.length == w) {
						// The first matching row with a nonzero type sets the type, and any later
						// matching row must carry the same type.
						if (type == 0) {
							type = field.type;
						} else if (field.type != type) {
							ok = false;
							break;
						}
					}
				} else {
					// Unlike the one-line case, a row with no host field at all fails the whole
					// assignment.
					ok = false;
					break;
				}
			}
		}
		// Any failure stores type 0 rather than a partial result.
		setInt("type", ok ? type : 0);
	}

	/* (non-Javadoc)
	 * @see com.galvedor.term.prop.ScreenFieldProp#isVerifiedSuccessfully()
	 */
	@Override
	public boolean isVerifiedSuccessfully() {
		return verified;
	}

	public String getDragDropText() {
		return "Screen Field " + getReferencePropName();
	}

	public Class<?>[] getPossibleChildren() {
		// A continuation cannot hold children; other fields may contain further fields only.
		return isContinuation() ? new Class<?>[0] : new Class<?>[] {EditorScreenFieldProp.class};
	}

	/* (non-Javadoc)
	 * @see com.zaltenex.link.java.IJavaInterfaceLinkEnabler#getInterfaceDefinitions()
	 */
    public InterfaceDefinition[] getInterfaceDefinitions() {
		// Continuations expose no interface, so only a leading field gets the request processor
		// definition.
		return isContinuation() ? noInterfaceDefinitions : restInterfaceDefinitions;
	}

	@Override
	public boolean verify(PropVerification verification) {
		// Only this base result is returned; the rectangle outcome shows up solely through the
		// verified flag and the errors added to verification.
		boolean base = super.verify(verification);
		VSComponentReference ref = getVSComponentReference();
		// The component reference is resolved only after the base check passes.
		if (base && ref != null)
			ref.resolve(true, null);
		// The rectangle check runs only after the base verification passes; a failed base check
		// clears the verified flag.
		boolean v = base && verifyRectangle(verification, "Field", getScreen(), this);
		// Listeners hear only transitions, not every verify pass.
		if (v != verified) {
			verified = v;
			onEvent(new PropAttrEvent(this, GEvent.VERIFIED, null, null, false));
		}
		return base;
	}

	/**
	 * Static and parameterised by self, screen and propName, so it checks any container holding x,
	 * y, cx and cy props and labels its errors with that name.
	 */
	static boolean verifyRectangle(PropVerification verification, String propName, EditorScreenProp screen, PropCnr self) {
		boolean presult = true;
		IntProp xProp = self.getProp("x", IntProp.class);
		IntProp yProp = self.getProp("y", IntProp.class);
		IntProp cxProp = self.getProp("cx", IntProp.class);
		IntProp cyProp = self.getProp("cy", IntProp.class);
		// Missing position or size props are created as 0 so every error below has a prop to point
		// at; a created cx or cy of 0 then fails the zero checks.
		try {
			if (xProp == null) {
				xProp = new IntProp(Atom.get("x"), 0);
				self.addProp(xProp);
			}
			if (yProp == null) {
				yProp = new IntProp(Atom.get("y"), 0);
				self.addProp(yProp);
			}
			if (cxProp == null) {
				cxProp = new IntProp(Atom.get("cx"), 0);
				self.addProp(cxProp);
			}
			if (cyProp == null) {
				cyProp = new IntProp(Atom.get("cy"), 0);
				self.addProp(cyProp);
			}
		} catch (PropException e) {
			ILog.SEVERE(EditorScreenFieldProp.class, "Failed creation of property", e);
			verification.add(new PropVerificationError(
					"term.fld.propErr", PropVerificationError.Severity.ERROR, "System", self,
					"Failed creation of properties",
					new String[] { "term.DeleteRect" }));
			// If the props cannot be created, a single system error is reported and no range
			// checks run.
			return false;
		}
		
		int width = screen.getWidth();
		int height = screen.getHeight();
		int x = self.getInt("x");
		int y = self.getInt("y");
		int cx = self.getInt("cx");
		int cy = self.getInt("cy");
		// Valid x lies in 0 to width-1; for an 80-column screen x = 80 fails.
		if (x < 0 || x >= width) {
			presult = false;
			verification.add(new PropVerificationError("term.fld.invX", PropVerificationError.Severity.ERROR, "X position", xProp,
					propName + " rectangle X position is outside of screen", new String[] { "term.DeleteRect" }));
		}
		if (y < 0 || y >= height) {
			presult = false;
			verification.add(new PropVerificationError("term.fld.invY", PropVerificationError.Severity.ERROR, "Y position", yProp,
					propName + " rectangle Y position is outside of screen", new String[] { "term.DeleteRect" }));
		}
		if (cx == 0) {
			presult = false;
			verification.add(new PropVerificationError("term.fld.zeroCX", PropVerificationError.Severity.ERROR, "Width", cxProp,
					propName + " rectangle width must be defined", new String[] { "term.DeleteRect" }));
		} else {
			if (cx < 0) {
				presult = false;
				verification.add(new PropVerificationError("term.fld.negCX", PropVerificationError.Severity.ERROR, "Width", cxProp,
						propName + " rectangle width is negative", new String[] { "term.DeleteRect" }));
			} else if (x + cx > width && cy != 1) {
				presult = false;
				verification.add(new PropVerificationError("term.fld.outCX", PropVerificationError.Severity.ERROR, "Width", cxProp,
						propName + " rectangle is outside screen in X", new String[] { "term.DeleteRect" }));
			} else if (cy == 1 && cx > width * height) {
				presult = false;
				verification.add(new PropVerificationError("term.fld.sizeCX", PropVerificationError.Severity.ERROR, "Width", cxProp,
						propName + " rectangle width wraps more than a full screen size", new String[] { "term.DeleteRect" }));
			}
		}
		// Height checks run independently of the width checks, so all rectangle errors are
		// reported in one pass.
		if (cy == 0) {
			presult = false;
			verification.add(new PropVerificationError("term.fld.zeroCY", PropVerificationError.Severity.ERROR, "Height", cyProp,
					propName + " rectangle height must be defined", new String[] { "term.DeleteRect" }));
		} else {
			if (cy < 0) {
				presult = false;
				verification.add(new PropVerificationError("term.fld.negCY", PropVerificationError.Severity.ERROR, "Height", cyProp,
						propName + " rectangle height is negative", new String[] { "term.DeleteRect" }));
			} else if (y + cy > height) {
				presult = false;
				verification.add(new PropVerificationError("term.fld.outCY", PropVerificationError.Severity.ERROR, "Height", cyProp,
						propName + " rectangle is outside screen in Y", new String[] { "term.DeleteRect" }));
			}
		}
		return presult;
	}
}
