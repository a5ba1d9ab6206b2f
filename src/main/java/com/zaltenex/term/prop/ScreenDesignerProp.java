/*
 * Supplies the tree-view label, image, description, category, tooltip and operation checks for
 * each node of a terminal screen's property tree, by testing which EditorScreen container type
 * this designer wraps and answering for that type. Containers that match none of the tests fall
 * back to the DesignerProp behaviour. A field whose parent is itself a field is treated as a
 * continuation, with its own text, description and sort order. The list containers for fields,
 * actions and identifications are shown with their grandparent's name and refuse every operation.
 * Move Up and Move Down entries for fields are registered once at startup.
 */
package com.zaltenex.term.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.ImageRegistry;
import com.zaltenex.Startup;
import com.zaltenex.editor.ContextMenuItem;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.PropertyEditorSetup;
import com.zaltenex.term.PluginActivator;
import com.zaltenex.term.PluginApplicationUI;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropCnr;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

public class ScreenDesignerProp extends DesignerProp {
    
    static {Startup.callOnStart(() -> {
        // Deferred through Startup.callOnStart, so the images are looked up and the menu items are
        // registered when startup runs, not when the class loads; both items apply only to
        // EditorScreenFieldProp nodes.
        final ImageRegistry ir = ImageRegistry.getInstance();
        {
            ContextMenuItem item = new ContextMenuItem("Move Up", "U", ir.get("move_up.gif"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    moveUpProperty); 
            // Only Move Up gets a separator, so the pair appears as one group divided from the
            // entries above it.
            item.setSeparatorBefore();
            addCommandContributionItem(item, EditorScreenFieldProp.class);
        }
        addCommandContributionItem(new ContextMenuItem("Move Down", "D", ir.get("move_down.gif"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                moveDownProperty), EditorScreenFieldProp.class); 
    });}
    
    public ScreenDesignerProp(PropCnr propertyContainer) {
        super(propertyContainer);
    }
    
    @Override
    public String getSubPropertyName(IGProp<?> prop) {
        return super.getSubPropertyName(prop);
    }
    
    /**
     * Every screen designer shares the same setup object held by PluginActivator, not one built
     * per instance.
     */
    protected PropertyEditorSetup getPropertyEditorSetup() {
        return PluginActivator.setupScreen;
    }
    
    @Override
    public Image getCNImage(int columnIndex) {
        PluginApplicationUI ui = PluginApplicationUI.getInstance();
        if (propertyContainer instanceof EditorScreenFieldProp) {
            return ui.imageField;
        } else if (propertyContainer instanceof EditorScreenActionProp) {
            return ApplicationUI.getInstance().imageAction;
        } else if (propertyContainer instanceof EditorScreenIdentificationProp) {
            // An identification of type 0 gets the exact-rectangle image; any other type gets the
            // general identification image.
            boolean exactMatching = propertyContainer.getInt("type") == 0;  //$NON-NLS-1$
            return exactMatching ? ui.imageExactRectangle : ui.imageIdentification;
        } else if (propertyContainer instanceof EditorScreenFieldGroupProp) {
            return ui.imageFieldGroup;
        } else if (propertyContainer instanceof EditorScreenActionGroupProp) {
            return ui.imageActionGroup;
        } else if (propertyContainer instanceof EditorScreenFieldsProp) {
            return ui.imageFields;
        } else if (propertyContainer instanceof EditorScreenActionsProp) {
            return ApplicationUI.getInstance().imageActions;
        } else if (propertyContainer instanceof EditorScreenIdentificationsProp) {
            return ui.imageIdentifications;
        }
        return super.getCNImage(columnIndex);
    }
    
    @Override
    public String getCNText(int columnIndex) {
        // A screen node is labelled with the name of the container that holds it, not with its own
        // name.
        if (propertyContainer instanceof EditorScreenProp) {
            return getPropCnr().getParent().getPropName();
        } else if (propertyContainer instanceof EditorScreenFieldProp) {
            // A field nested directly under another field is a continuation and shows
            // "(Continued)" in place of its own text.
            if (propertyContainer.getParent() instanceof EditorScreenFieldProp) {
                return "(Continued)";  //$NON-NLS-1$
            }
            return ((EditorScreenFieldProp) propertyContainer).getCNText();
        } else if (propertyContainer instanceof EditorScreenActionProp) {
            return ((EditorScreenActionProp) propertyContainer).getCNText();
        } else if (propertyContainer instanceof EditorScreenIdentificationProp) {
            return ((EditorScreenIdentificationProp) propertyContainer).getCNText();
        } else if (propertyContainer instanceof EditorScreenFieldGroupProp || propertyContainer instanceof EditorScreenActionGroupProp) {
            return getPropCnr().getPropName();
        } else if (propertyContainer instanceof EditorScreenFieldsProp) {
            return "Fields";  //$NON-NLS-1$
        } else if (propertyContainer instanceof EditorScreenActionsProp) {
            return "Actions";  //$NON-NLS-1$
        } else if (propertyContainer instanceof EditorScreenIdentificationsProp) {
            return "Identifications";  //$NON-NLS-1$
        }
        return super.getCNText(columnIndex);
    }
    
    @Override
    public StyledString getCNStyledText(int columnIndex) {
        // Groups are excluded so that they keep their plain name from getCNText; for example,
        // fields under a screen named Login render as "Fields" followed by "  (Login)" in
        // decoration style.
        if (propertyContainer instanceof EditorScreenFieldsProp && !(propertyContainer instanceof EditorScreenFieldGroupProp)) {
            StyledString str = new StyledString("Fields"); //$NON-NLS-1$
            // The name shown comes from the grandparent container, so these list nodes need two
            // levels of parents above them.
            str.append("  (" + propertyContainer.getParent().getParent().getPropName() + ")", StyledString.DECORATIONS_STYLER); //$NON-NLS-1$ //$NON-NLS-2$
            return str;
        } else if (propertyContainer instanceof EditorScreenActionsProp && !(propertyContainer instanceof EditorScreenActionGroupProp)) {
            StyledString str = new StyledString("Actions"); //$NON-NLS-1$
            str.append("  (" + propertyContainer.getParent().getParent().getPropName() + ")", StyledString.DECORATIONS_STYLER); //$NON-NLS-1$ //$NON-NLS-2$
            return str;
        } else if (propertyContainer instanceof EditorScreenIdentificationsProp) {
            StyledString str = new StyledString("Identifications"); //$NON-NLS-1$
            str.append("  (" + propertyContainer.getParent().getParent().getPropName() + ")", StyledString.DECORATIONS_STYLER); //$NON-NLS-1$ //$NON-NLS-2$
            return str;
        }
        return super.getCNStyledText(columnIndex);
    }
    
    @Override
    public String getCNDescriptionType() {
        // Field and Identification only set description and go on to merge with the superclass
        // text; every other matched type returns at once. If the superclass gives prefix P, a
        // field yields "P Field", and if it gives null, just "Field".
        String description = null;
        if (propertyContainer instanceof EditorScreenProp) {
            return "Screen";  //$NON-NLS-1$
        } else if (propertyContainer instanceof EditorScreenFieldProp) {
            description = propertyContainer.getParent() instanceof EditorScreenFieldProp ? 
                    "Continued field" :  //$NON-NLS-1$
                    "Field";  //$NON-NLS-1$
        } else if (propertyContainer instanceof EditorScreenActionProp) {
            return "Action";  //$NON-NLS-1$
        } else if (propertyContainer instanceof EditorScreenIdentificationProp) {
            description = "Identification";  //$NON-NLS-1$
        } else if (propertyContainer instanceof EditorScreenFieldGroupProp) {
            return "Field group";  //$NON-NLS-1$
        } else if (propertyContainer instanceof EditorScreenFieldsProp) {
            return "Fields";  //$NON-NLS-1$
        } else if (propertyContainer instanceof EditorScreenActionGroupProp) {
            return "Action group";  //$NON-NLS-1$
        } else if (propertyContainer instanceof EditorScreenActionsProp) {
            return "Actions";  //$NON-NLS-1$
        } else if (propertyContainer instanceof EditorScreenIdentificationsProp) {
            return "Identifications";  //$NON-NLS-1$
        }
        String superDescription = super.getCNDescriptionType();
        if (superDescription != null) {
            return description == null ? superDescription : superDescription + " " + description; //$NON-NLS-1$
        }
        return description;
    }
    
    @Override
    public StyledString appendCNStyledTextAdditions(StyledString string, int columnIndex) {
        // The wrapped item appends its own additions to the string first, then the superclass
        // appends to that same string, and its result is what gets returned.
        if (propertyContainer instanceof EditorScreenFieldProp) {
            ((EditorScreenFieldProp) propertyContainer).appendCNStyledTextAdditions(string);
        } else if (propertyContainer instanceof EditorScreenActionProp) {
            ((EditorScreenActionProp) propertyContainer).appendCNStyledTextAdditions(string);
        } else if (propertyContainer instanceof EditorScreenIdentificationProp) {
            ((EditorScreenIdentificationProp) propertyContainer).appendCNStyledTextAdditions(string);
        }
        return super.appendCNStyledTextAdditions(string, columnIndex);
    }
    
    @Override
    public String canPerform(int operation) {
        // A non-null result is the reason an operation is refused, so the plain Fields, Actions
        // and Identifications lists refuse every operation, while groups go on to the superclass
        // check.
        if (propertyContainer instanceof EditorScreenIdentificationsProp || //
                propertyContainer instanceof EditorScreenFieldsProp && !(propertyContainer instanceof EditorScreenFieldGroupProp) || //
                propertyContainer instanceof EditorScreenActionsProp && !(propertyContainer instanceof EditorScreenActionGroupProp)) {
            return "Target does not support operation"; //$NON-NLS-1$
        }
        return super.canPerform(operation);
    }
    
    @Override
    public int getCNCategory() {
        // The negative values put Identifications, then Fields, then Actions ahead of other nodes,
        // as long as the superclass categories are not lower.
        if (propertyContainer instanceof EditorScreenIdentificationsProp) {
            return -3;
        } else if (propertyContainer instanceof EditorScreenFieldsProp) {
            return -2;
        } else if (propertyContainer instanceof EditorScreenActionsProp) {
            return -1;
        } else if (propertyContainer instanceof EditorScreenFieldProp && propertyContainer.getParent() instanceof EditorScreenFieldProp) {
            // Continuations sort by their index within the parent field, so they keep the order in
            // which they were stored.
            return propertyContainer.getPropIndex();
        } else {
            return super.getCNCategory();
        }
    }
    
    public boolean hasCNToolTip(ViewerCell cell) {
        // A disposed container never shows a tooltip, which matches the guard in createCNToolTip.
        if(propertyContainer.isDisposed()) {
            return false;
        }
        return propertyContainer instanceof EditorScreenFieldProp || propertyContainer instanceof EditorScreenIdentificationProp || propertyContainer instanceof EditorScreenActionProp || propertyContainer instanceof EditorScreenProp;
    }
    
    public Point getCNToolTipShift(ViewerCell cell) {
        return null;
    }
    
    public int getCNToolTipTimeDisplayed(ViewerCell cell) {
        return -1;
    }
    
    /**
     * Handles the same four types that hasCNToolTip accepts; field and identification tooltips get
     * a null second argument, and any other type yields null.
     */
    public Composite createCNToolTip(Event event, ViewerCell cell, Composite parent) {
        if(propertyContainer.isDisposed()) {
            return null;
        }
        if (propertyContainer instanceof EditorScreenFieldProp) {
            return ((EditorScreenFieldProp) propertyContainer).createToolTip(parent, null);
        } else if (propertyContainer instanceof EditorScreenIdentificationProp) {
            return ((EditorScreenIdentificationProp) propertyContainer).createToolTip(parent, null);
        } else if (propertyContainer instanceof EditorScreenActionProp) {
            return ((EditorScreenActionProp) propertyContainer).createToolTip(parent);
        } else if (propertyContainer instanceof EditorScreenProp) {
            return ((EditorScreenProp) propertyContainer).createToolTip(parent);
        }
        return null;
    }
    
}
