/*
 * Quick fix that closes the project owning a marker, but only when the project is accessible and
 * has the Terminal nature. The close runs in a user job at interactive priority, so the workspace
 * operation happens off the caller's thread with progress shown.
 */
package com.zaltenex.term.project;

import com.zaltenex.quickfix.QuickFixAdapter;
import com.galvedor.ILog;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Quick problem correction to close the Terminal project.
 */
public class CloseProjectQuickFixer extends QuickFixAdapter {
	/**
	 * Listed by TerminalManager's multiple-Terminal-project marker as its resolution.
	 */
	public static final String ID = "term.CloseProject";

	@Override
	public void run(IMarker marker) {
		IProject project = marker.getResource().getProject();

		if (!project.isAccessible()) {
			ILog.WARNING(CloseProjectQuickFixer.class, "Project '" + project.getName() + "' is not accessible");
			return;
		}

		boolean isTermProject = false;
		try {
			// A CoreException leaves isTermProject false, so the fix logs SEVERE and does nothing.
			isTermProject = project.getNature(TerminalNature.NATURE_ID) instanceof TerminalNature;
		} catch (CoreException e) {
		}

		if (!isTermProject) {
			ILog.SEVERE(CloseProjectQuickFixer.class, "Project '" + project.getName() + "' is not a Terminal project");
			return;
		}

		Job job = new Job("Close project") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				monitor.beginTask("Close project '" + project.getName() + "'", 1);
				try {
					project.close(monitor);
					return Status.OK_STATUS;
				} catch (CoreException e) {
					// A failed close becomes the job's result status instead of being thrown.
					return e.getStatus();
				} finally {
					monitor.done();
				}
			}
		};
		job.setUser(true);
		job.setPriority(Job.INTERACTIVE);
		job.schedule();
	}

	@Override
	public String getLabel() {
		return "Close the project";
	}
}
