/*
 * At early startup it runs TerminalManager startup on the calling thread, then queues creation of
 * the plugin UI images on the display thread, which PluginApplicationUI requires.
 */
package com.zaltenex.term;

import com.zaltenex.term.project.TerminalManager;

import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;

public class Startup implements Runnable, IStartup {

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IStartup#earlyStartup()
	 */
	@Override
	public void earlyStartup() {
		TerminalManager.onStartup();
		PlatformUI.getWorkbench().getDisplay().asyncExec(this);
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		PluginApplicationUI.getInstance();
		PluginActivator.startupUI();
	}

}
