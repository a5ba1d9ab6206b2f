// Replacement of the missing IDE framework's IEntryValidator: validates and describes a text entry of the PropertyEditor.
package com.zaltenex.prop.editor;

import com.zaltenex.prop.IPropertyEditorController;
import com.zaltenex.prop.PropertyEditorInfo;
import com.galvedor.prop.PropCnr;

public interface IEntryValidator {
	/** Returns null when text is valid, else the error message. */
	String validate(IPropertyEditorController editor, PropertyEditorInfo info, PropCnr[] controller, String text, String[] keys);
	String getDescription(IPropertyEditorController editor, PropertyEditorInfo info, PropCnr[] controller, String[] keys);
}
