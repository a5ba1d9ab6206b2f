// Replacement of the missing IDE framework's module listener of a plug-in: a module project closed, or lost its module nature.
package com.zaltenex.project;

public interface IModuleDisposeListener {
	void onModuleProjectDisposed(ModuleModel model);

	void onModuleProjectDeconfigured(ModuleModel model);
}
