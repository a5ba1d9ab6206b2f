package com.zaltenex.term.project;

import com.galvedor.ILog;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The Terminal project nature.
 */
public class TerminalNature implements IProjectNature {
	/**
	 * The unique identifier of the terminal nature.
	 */
	public static final String NATURE_ID = "com.zaltenex.term.terminal";
	private IProject project;
	private TerminalModel model;

	/**
	 * Adds the terminal nature as the first nature of the project.
	 *
	 * @param project
	 *            The project to augment with the terminal nature.
	 * @param monitor
	 *            A progress monitor.
	 * @exception CoreException
	 *                if this method fails.
	 */
	static void addNature(final IProject project, final IProgressMonitor monitor) throws CoreException {

		monitor.subTask("Creating IIZI Terminal nature for project");

		IProjectDescription description = project.getDescription();
		String[] natures = description.getNatureIds();
		// The nature ID is put first and the existing natures shift one place; a project that
		// already has this nature gets it twice.
		String[] newNatures = new String[natures.length + 1];
		System.arraycopy(natures, 0, newNatures, 1, natures.length);
		newNatures[0] = NATURE_ID;
		description.setNatureIds(newNatures);

		// KEEP_HISTORY keeps local history of the description change.
		project.setDescription(description, IResource.KEEP_HISTORY, monitor);
	}

	@Override
	public void setProject(final IProject project) {
		this.project = project;
		try {
			model = new TerminalModel(project);
		} catch (Throwable e) {
			ILog.SEVERE(TerminalNature.class, "Failed creating the Terminal Model", e);
			throw e;
		}
	}

	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public void configure() throws CoreException {
	}

	@Override
	public void deconfigure() throws CoreException {
		// The model is only dropped here; its dispose method is not called.
		model = null;
	}

	/**
	 * @return the terminal model for this nature's project.
	 */
	public TerminalModel getModel() {
		return model;
	}
}
