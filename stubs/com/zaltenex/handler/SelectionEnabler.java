// Replacement of the missing IDE framework's selection state of a part or command: the selection, and whether it is a
// project without the module nature.
package com.zaltenex.handler;

import com.zaltenex.project.ProjectManager;

import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.ISources;

public class SelectionEnabler {
	public boolean isNonModuleProject;
	private Object selection;

	/** The state of the current selection of a command's evaluation context. */
	public static SelectionEnabler get(Object evaluationContext) {
		SelectionEnabler se = new SelectionEnabler();
		if (evaluationContext instanceof IEvaluationContext) {
			se.setSelection(((IEvaluationContext) evaluationContext).getVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME));
		}
		return se;
	}

	public void setSelection(Object selection) {
		this.selection = selection;
		Object first = selection instanceof IStructuredSelection ? ((IStructuredSelection) selection).getFirstElement() : null;
		IProject project = first instanceof IProject ? (IProject) first : Adapters.adapt(first, IProject.class);
		isNonModuleProject = project != null && project.isOpen() && !ProjectManager.isModuleProject(project);
	}

	public Object getSelection() {
		return selection;
	}
}
