// Replacement of the missing IDE framework's VSConnection: a part (e.g. a screen field) to be linked to a new field of a VirtualSpace.
package com.zaltenex.vs;

import com.galvedor.prop.PropCnr;

public class VSConnection {
	/** The part that gets the link. */
	public final PropCnr property;
	private final String vsPropName;
	/** Name of the VirtualSpace field: by default the part's path below its container, '_'-joined. */
	String fieldName;

	public VSConnection(PropCnr fieldsContainer, PropCnr screenField, String vsPropName) {
		property = screenField;
		this.vsPropName = vsPropName;
		fieldName = screenField.getPropName();
		for (PropCnr p = screenField.getParent(); p != null && p != fieldsContainer; p = p.getParent())
			fieldName = p.getPropName() + "_" + fieldName;
	}

	/** The reference of the VirtualSpace field. */
	public String getName() {
		return vsPropName + "." + fieldName;
	}
}
