// Replacement of the missing IDE framework's PropertyEditorInfo: which attribute row of which PropertyEditor is being edited.
package com.zaltenex.prop;

public class PropertyEditorInfo {
	public final PropertyEditor editor;
	public final PropCnrEditorProperties.Attribute attribute;

	public PropertyEditorInfo(PropertyEditor editor, PropCnrEditorProperties.Attribute attribute) {
		this.editor = editor;
		this.attribute = attribute;
	}
}
