// Replacement of the missing IDE framework's IPropCnrEditorProperties: names the attributes the PropertyEditor shows for a prop class.
package com.zaltenex.prop;

import com.galvedor.prop.PropCnr;

public interface IPropCnrEditorProperties {
	PropCnrEditorProperties getEditProperties(PropCnr propCnr);
}
