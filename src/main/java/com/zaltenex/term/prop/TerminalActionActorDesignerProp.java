/*
 * Gives action-actor tree nodes for terminal actions the same tooltips as the screen action they
 * refer to. It does this by forwarding the tooltip calls to the designer of that action's screen
 * property. Disposed containers, or containers of any other type, get no tooltip.
 */
package com.zaltenex.term.prop;

import com.zaltenex.actionactor.ActionActorDesignerProp;
import com.zaltenex.prop.PropertyEditorSetup;
import com.galvedor.actionactor.AbstractSettings;

import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

public class TerminalActionActorDesignerProp extends ActionActorDesignerProp {

    public TerminalActionActorDesignerProp(AbstractSettings settings, PropertyEditorSetup propSetup) {
        super(settings, propSetup);
    }

    /**
     * Returns true only when the linked screen action's designer would show a tooltip for this
     * cell; that designer itself checks whether its own container is disposed.
     */
    public boolean hasCNToolTip(ViewerCell cell) {
        if(propertyContainer.isDisposed()) {
            return false;
        }
        if (propertyContainer instanceof EditorTerminalActionActor.Settings) {
            return ((EditorTerminalActionActor.Settings) propertyContainer).getScreenActionProp().getDesigner().hasCNToolTip(cell);
        }
        return false;
    }

    /**
     * Mirrors hasCNToolTip, so a tooltip is built only when the forwarded check would also have
     * returned true.
     */
    public Composite createCNToolTip(Event event, ViewerCell cell, Composite parent) {
        if(propertyContainer.isDisposed()) {
            return null;
        }
        if (propertyContainer instanceof EditorTerminalActionActor.Settings) {
            return ((EditorTerminalActionActor.Settings) propertyContainer).getScreenActionProp().getDesigner().createCNToolTip(event, cell, parent);
        }
        return null;
    }
    
}
