// Replacement of the missing IDE framework's module project nature: a project holding the module folders of the plug-ins.
package com.zaltenex.project;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

public class ModuleNature implements IProjectNature {
	public static final String NATURE_ID = "com.zaltenex.module";
	private IProject project;

	@Override
	public void configure() {
	}

	@Override
	public void deconfigure() {
	}

	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public void setProject(IProject project) {
		this.project = project;
	}
}
