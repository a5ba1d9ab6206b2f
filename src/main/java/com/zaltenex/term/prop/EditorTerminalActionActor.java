/*
 * Editor-side actor that lets a virtual-space action run a terminal screen action. The provider
 * constant builds one actor per EditorVSAction, and the actor creates a Settings object. The
 * settings' designer supplies the virtual space that both filters which screens can be picked as a
 * reference and verifies the chosen reference. Settings also lets the user jump to the referenced
 * screen action, and Setup lists the fields the property editor shows.
 */
package com.zaltenex.term.prop;

import com.zaltenex.Activator;
import com.zaltenex.actionactor.IEditorActionActor;
import com.zaltenex.actionactor.IEditorActionActorProvider;
import com.zaltenex.actionactor.IEditorActionActorSettings;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropCnrEditorProperties;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.zaltenex.prop.PropertyEditorSetup;
import com.zaltenex.prop.editor.ISelectReferencePropFilter;
import com.zaltenex.term.PluginActivator;
import com.zaltenex.term.PluginApplicationUI;
import com.zaltenex.vs.prop.EditorVSAction;
import com.zaltenex.vs.prop.EditorVirtualSpace;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.term.prop.ScreenActionProp;
import com.galvedor.term.prop.ScreenActionReference;
import com.galvedor.term.prop.TerminalActionActor;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

public class EditorTerminalActionActor extends TerminalActionActor
        implements IEditorActionActor<TerminalActionActor.Settings, EditorTerminalActionActor.Settings> {
    /**
     * Factory that wraps each given action in a new actor of this class.
     */
    public static final IEditorActionActorProvider ACTION_ACTOR_PROVIDER =
            new IEditorActionActorProvider() {
        @Override
        public IEditorActionActor<?, ?> createEditorActionActor(EditorVSAction action) {
            return new EditorTerminalActionActor(action);
        }
    };

    public EditorTerminalActionActor(EditorVSAction action) {
        super(action, null);
    }
    @Override
    public Settings createSettings() {
        // New settings are named with the shared settings atom.
        return new Settings(Atom.SETTINGS);
    }

    @Override
    public Image getImage() {
        return PluginApplicationUI.getInstance().imageScreen;
    }

    public static class Setup implements IPropCnrEditorProperties {
        /**
         * The editor is given a description entry and the reference to the screen action.
         */
        private static final Object[] properties =
                new Object[] {"$descr=actor_descr",
                        Atom.REFERENCE};
        private static final PropCnrEditorProperties editProperties =
                new PropCnrEditorProperties(PluginActivator.setupScreen, properties);

        @Override
        public PropCnrEditorProperties getEditProperties(PropCnr propCnr) {
            return editProperties;
        }
    }

    public static class Settings extends TerminalActionActor.Settings
            implements IEditorActionActorSettings, ISelectReferencePropFilter {
        /**
         * Designer bound to this settings object. It supplies the virtual space used by getFilter
         * and verify.
         */
        private TerminalActionActorDesignerProp designer =
                new TerminalActionActorDesignerProp(this, PluginActivator.setupScreen);

        public Settings() {
        }

        public Settings(Atom name) {
            super(name);
        }

        @Override
        public PropertyEditorSetup getPropertyEditorSetup() {
            return PluginActivator.setupScreen;
        }

        @Override
        public TerminalActionActorDesignerProp getDesigner() {
            return designer;
        }

        @Override
        public Settings clone() {
            final Settings clone = (Settings) super.clone();
            // The copy gets a designer bound to itself, so getFilter and verify on the clone go
            // through the clone's own designer.
            clone.designer = new TerminalActionActorDesignerProp(clone, PluginActivator.setupScreen);
            return clone;
        }

        @Override
        public boolean canGoto() {
            // Going to the definition is offered only when the reference resolves to a screen
            // action.
            if (getScreenActionProp() != null) {
                return true;
            }
            return false;
        }

        @Override
        public String getGotoText() {
            return "Show Screen Action definition";
        }

        @Override
        public void gotoActionActorDefinition(Shell shell) {
            EditorScreenActionProp sap = getScreenActionProp();
            if (sap != null) {
                // Opens the referenced screen action in an editor. When the reference does not
                // resolve, nothing happens, which matches canGoto.
                PropHelper.doOpen(true, new GProp[] {sap});
            }
        }

        @Override
        public Image getActorImage() {
            return PluginApplicationUI.getInstance().imageScreen;
        }

        @Override
        public String getDetails() {
            return "Execute Screen Action";
        }

        @Override
        public boolean doEditActorSettings() {
            return true;
        }

        @Override
        public EditorScreenActionProp getScreenActionProp() {
            // Narrows the inherited result. A resolved screen action that is not the editor
            // subclass would throw ClassCastException, while null passes through.
            return (EditorScreenActionProp) super.getScreenActionProp();
        }

        @Override
        public ViewerFilter getFilter(Class<?> referenceClass) {
            /*
            Only screens that are participants of the virtual space
            can be selected.
             */
            return new ViewerFilter() {
                // The virtual space is read once, when the filter is built, and reused for every
                // element tested.
                private final EditorVirtualSpace virtualSpace = designer.getVirtualSpace();

                @Override
                public boolean select(Viewer viewer, Object parentElement, Object element) {
                    // Only elements that resolve to a screen are checked, and anything else stays
                    // visible. For example, a screen that is not among the participants returns
                    // false and is hidden, while a non-screen element returns true.
                    if (element instanceof DesignerProp) {
                        DesignerProp designer = (DesignerProp) element;
                        GProp<?> prop = Activator.fileToData(designer).getPropCnr();
                        if (prop instanceof EditorScreenProp) {
                            EditorScreenProp screen = (EditorScreenProp) prop;
                            return (virtualSpace.getParticipantsHolder().contains(screen));
                        }
                    }
                    return true;
                }
            };
        }

        @Override
        public boolean verify(PropVerification verification) {
            // If the inherited checks fail, verification ends at once and both checks below are
            // skipped.
            if (!super.verify(verification)) {
                return false;
            }
            String errorMessage = null;
            // These checks run in order and keep only the first problem found: no reference, then
            // an empty reference string, then a resolved target whose screen belongs to a
            // different virtual space. A reference that does not resolve is not reported here.
            ScreenActionReference ref = getScreenActionReference();
            if (ref == null) {
                errorMessage = "missing Terminal Screen Action Reference";
            } else {
                String propRef = ref.getReference();
                if (propRef == null || propRef.isEmpty()) {
                    errorMessage = "undefined Terminal Screen Action Reference";
                } else {
                    ScreenActionProp screenActionProp = ref.getTargetReference();
                    if (screenActionProp != null) {
                        VirtualSpace toVs = screenActionProp.getScreen().getVirtualSpace();
                        VirtualSpace fromVs = getVSAction().getVirtualSpace();
                        // A screen with no virtual space is accepted. It is an error only when the
                        // screen's space is non-null and differs from the action's own space,
                        // compared by identity.
                        if (toVs != null && toVs != fromVs) {
                            errorMessage = "Terminal Screen source VirtualSpace is " + toVs.getReferencePropName() +
                                    " and cannot be used for a VS Action in VirtualSpace " +
                                    fromVs.getReferencePropName();
                        }
                    }
                }
            }
            if (errorMessage != null) {
                // The error is attached to the reference when one exists, otherwise to these
                // settings, and it offers the DeleteProperty quick fix.
                verification.add(new PropVerificationError("noref",
                        PropVerificationError.Severity.ERROR,
                        "Terminal Screen Action reference",
                        ref != null ? ref : this,
                        "Terminal Screen Action reference error: " + errorMessage + ", please delete it using the Quick Fix",
                        new String[] {"DeleteProperty"}));
            }

            // A separate check against the designer's virtual space, skipped when either that
            // space or the reference is null. It can add a second error on top of the one above.
            EditorVirtualSpace vs = designer.getVirtualSpace();
            if (vs != null && ref != null) {
                ScreenActionProp screenActionProp = ref.getTargetReference();
                if (screenActionProp != null) {
                    if (!vs.getParticipantsHolder().contains(screenActionProp.getScreen())) {
                        verification.add(new PropVerificationError("ref",
                                PropVerificationError.Severity.ERROR, "Terminal Screen Action reference",
                                ref,
                                "The Terminal Screen references is not a VirtualSpace participant",
                                new String[] {"DeleteProperty"}));
                    }
                }
            }
            // Once the inherited checks pass, the result is true even when errors were added;
            // callers learn of problems from the verification object.
            return true;
        }

    }

}
