// Replacement of the missing IDE framework's IPropRenameable: marks props whose name row may be edited in the PropertyEditor.
package com.zaltenex.prop;

public interface IPropRenameable {
}
