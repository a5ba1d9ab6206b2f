// Replacement of the missing IDE framework's IVSActionActorParticipantProvider: a prop that takes part in a VS action as its actor.
package com.zaltenex.prop.editor;

import com.zaltenex.editor.complex.ComplexOperation;
import com.galvedor.prop.vs.VSAction;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public interface IVSActionActorParticipantProvider {
	boolean setActionActor(boolean shouldExist, VSAction action, ComplexOperation operation);
	boolean removeActionActor(Shell shell, ComplexOperation operation);
	String getCNText();
	void appendCNStyledTextAdditions(StyledString string);
	Composite createToolTip(Composite parent);
}
