/*
 * Command handler that adds the Terminal nature to the selected project. setEnabled enables the
 * command only for a selected non-module project whose getNature returns no TerminalNature.
 * execute checks again with hasNature: an existing nature gives a warning that says whether it is
 * enabled, otherwise the nature is added. A CoreException is shown in an error box.
 */
package com.zaltenex.term.project;

import com.zaltenex.Activator;
import com.zaltenex.handler.SelectionEnabler;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.SWT;

/**
 * Command to add the IIZI Terminal project nature to the project.
 */
public class ConfigureTerminalProject extends AbstractHandler {
	/**
	 * Set while setEnabled runs, so a nested call returns at once instead of repeating the check.
	 */
	private boolean inEnableCheck;

	@Override
	public void setEnabled(Object evaluationContext) {
		if (inEnableCheck)
			return;

		inEnableCheck = true;
		final SelectionEnabler se = SelectionEnabler.get(evaluationContext);

		boolean enabled = false;
		if (se.isNonModuleProject) {
			IProject project = Activator.getSelectedProject(se.getSelection());
			if (project != null) {
				try {
					// A CoreException leaves enabled false, and so does a missing project.
					enabled = !(project.getNature(TerminalNature.NATURE_ID) instanceof TerminalNature);
				} catch (CoreException e) {
				}
			}
		}
		setBaseEnabled(enabled);
		inEnableCheck = false;
	}

	@Override
	public Object execute(final ExecutionEvent event) throws ExecutionException {
		IProject project = Activator.getSelectedProject();
		if (project != null) {
			try {
				// hasNature is true even for a disabled nature, so isNatureEnabled picks which
				// warning to show.
				if (project.hasNature(TerminalNature.NATURE_ID)) {
					Activator.messageBox("IIZI Terminal project configuration",
							project.isNatureEnabled(TerminalNature.NATURE_ID)
									? "The project \"" + project.getName() + "\" already has the IIZI Terminal Nature, and the nature is enabled."
									: "The project \"" + project.getName() + "\" already has the IIZI Terminal Nature, but it is not enabled for the project.",
							SWT.OK | SWT.ICON_WARNING);
				} else {
					// Added synchronously, without progress reporting.
					TerminalNature.addNature(project, new NullProgressMonitor());
				}
			} catch (CoreException e) {
				Activator.errorMessageBox(null, "IIZI Terminal project configuration", //
						"Failed processing the project nature for project \"" + project.getName() + "\".", e);
			}
		}
		return null;
	}
}
