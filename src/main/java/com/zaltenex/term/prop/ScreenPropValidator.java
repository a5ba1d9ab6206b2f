/*
 * Validates text typed into a screen's property editor and describes those properties, keyed on
 * the first element of keys. A null result from validate means the value is accepted, and any
 * other string is the message to show. Only screen_cx and screen_cy get their own answers. The
 * field keys and any other key reach the shared "Unknown option" return in both methods.
 */
package com.zaltenex.term.prop;

import com.zaltenex.prop.IPropertyEditorController;
import com.zaltenex.prop.PropertyEditorInfo;
import com.zaltenex.prop.editor.IEntryValidator;
import com.zaltenex.term.screen.ScreenEditor;
import com.galvedor.prop.PropCnr;

public class ScreenPropValidator implements IEntryValidator {
    
    /**
     * The casts assume propertyEditor is a ScreenEditor; any other editor passed for the screen
     * keys throws ClassCastException.
     */
    public String validate(IPropertyEditorController propertyEditor, PropertyEditorInfo editorInfo, PropCnr[] controller, String textValue, String[] keys) {
        switch (keys[0]) {
        case "screen_cx": { //$NON-NLS-1$
            // The width is read from the live terminal window, so the only value accepted is the
            // current width: with a width of 80, "80" returns null, "81" returns the "cannot be
            // changed" message, and "abc" fails to parse and returns the illegal-value message.
            int width = ((ScreenEditor) propertyEditor).getTerminalComposite().getTerminal().getTerminalWindow().getScreenWidth();
            try {
                if (Integer.parseInt(textValue) != width) {
                    return "Width must be " + width + " and cannot be changed"; //$NON-NLS-1$ //$NON-NLS-2$
                }
            } catch (Exception e) {
                return "Illegal numeric value (must be equal to " + width + ")"; //$NON-NLS-1$ //$NON-NLS-2$
            }
            return null;
        }
        case "screen_cy": { //$NON-NLS-1$
            // The height follows the same rule as the width, checked against the terminal window's
            // screen height.
            int height = ((ScreenEditor) propertyEditor).getTerminalComposite().getTerminal().getTerminalWindow().getScreenHeight();
            try {
                if (Integer.parseInt(textValue) != height) {
                    return "Height must be " + height + " and cannot be changed"; //$NON-NLS-1$ //$NON-NLS-2$
                }
            } catch (Exception e) {
                return "Illegal numeric value (must be equal to " + height + ")"; //$NON-NLS-1$ //$NON-NLS-2$
            }
            return null;
        }
        case "field_x": { //$NON-NLS-1$
            break;
        }
        case "field_y": { //$NON-NLS-1$
            break;
        }
        case "field_cx": { //$NON-NLS-1$
            break;
        }
        case "field_cy": { //$NON-NLS-1$
            break;
        }
        default:
            break;
        }
        return "Unknown option"; //$NON-NLS-1$
    }
    
    public String getDescription(IPropertyEditorController propertyEditor, PropertyEditorInfo editorInfo, PropCnr[] controller, String[] keys) {
        switch (keys[0]) {
        case "screen_cx": //$NON-NLS-1$
            // Assumes the first controller is an EditorScreenProp, and uses pop-up window wording
            // when that screen is marked as a pop-up.
            return ((EditorScreenProp) controller[0]).isPropPopupWindow() ? "Pop-up window width (cannot be changed)" : "Screen width (cannot be changed)"; //$NON-NLS-1$ //$NON-NLS-2$
        case "screen_cy": //$NON-NLS-1$
            return ((EditorScreenProp) controller[0]).isPropPopupWindow() ? "Pop-up window height (cannot be changed)" : "Screen height (cannot be changed)"; //$NON-NLS-1$ //$NON-NLS-2$
        case "field_x": { //$NON-NLS-1$
            break;
        }
        case "field_y": { //$NON-NLS-1$
            break;
        }
        case "field_cx": { //$NON-NLS-1$
            break;
        }
        case "field_cy": { //$NON-NLS-1$
            break;
        }
        default:
            break;
        }
        return "Unknown option"; //$NON-NLS-1$
    }
}
