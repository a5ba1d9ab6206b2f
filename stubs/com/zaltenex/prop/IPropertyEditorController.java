// Replacement of the missing IDE framework's IPropertyEditorController: the host of a PropertyEditor (edits go to its undo context).
package com.zaltenex.prop;

public interface IPropertyEditorController extends IPropUndoContext {
}
