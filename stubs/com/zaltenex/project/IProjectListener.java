// Replacement of the missing IDE framework's workspace listener of a plug-in: gets each changed project's delta.
package com.zaltenex.project;

import org.eclipse.core.resources.IResourceDelta;

public interface IProjectListener {
	void onProjectChanged(IResourceDelta projectDelta);
}
