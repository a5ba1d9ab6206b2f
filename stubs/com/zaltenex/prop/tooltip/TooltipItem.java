// Replacement of the missing IDE framework's TooltipItem: one line of a 2-column tooltip or panel describing a prop.
package com.zaltenex.prop.tooltip;

import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class TooltipItem {
	/** The prop's image, type and name. */
	public static final TooltipItem HEADER_IMAGE_DESCR_TYPE_NAME = new TooltipItem(null, null);
	public static final TooltipItem SEPARATOR = new TooltipItem(null, null);

	private final String header;
	private final Object name;

	private TooltipItem(String header, Object name) {
		this.header = header;
		this.name = name;
	}

	/** A "header: value" line showing the value of the attribute name (an Atom or String) of the prop. */
	public static TooltipItem newNormal(String header, Object name) {
		return new TooltipItem(header, name);
	}

	/** Adds this line to the 2-column grid parent, about owner; returns the next line number. */
	public int createLine(Composite parent, PropCnr owner, int line) {
		if (this == SEPARATOR)
			new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		else if (this == HEADER_IMAGE_DESCR_TYPE_NAME) {
			CLabel label = new CLabel(parent, SWT.NONE);
			label.setFont(ApplicationUI.getInstance().getBoldFont());
			label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
			DesignerProp d = owner instanceof IPropDesigner ? ((IPropDesigner) owner).getDesigner() : null;
			String type = d != null ? d.getCNDescriptionType() : null;
			label.setText((type != null ? type + " " : "") + owner.getPropName());
			if (d != null)
				label.setImage(d.getCNImage(0));
		}
		else {
			new Label(parent, SWT.NONE).setText(header + ":");
			GProp<?> p = owner.getProp(name.toString());
			Object value = p != null ? p.getValue() : null;
			new Label(parent, SWT.NONE).setText(value != null ? value.toString() : "");
		}
		return line + 1;
	}
}
