/*
 * Supplies the property-editor layout for the sessions container under the screen setup, exposing
 * only the description attribute.
 */
package com.zaltenex.term.prop;

import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.zaltenex.term.PluginActivator;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class EditorSessionsProp0 implements IPropCnrEditorProperties {
    private static final Object[] properties = {Atom.DESCR};
    private static final PropCnrEditorProperties editProperties =
            new PropCnrEditorProperties(PluginActivator.setupScreen, properties);

    @Override
    public PropCnrEditorProperties getEditProperties(PropCnr sessions) {
        // The argument is ignored, and every container shares this one static instance.
        return editProperties;
    }
}
