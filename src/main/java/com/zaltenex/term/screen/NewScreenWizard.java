/*
 * Wizard that creates a new terminal screen file. It shows a location page and a full-screen or
 * pop-up page, then saves a screen property with the chosen size and pop-up flag through
 * createNewFile. When opened from a terminal, the size follows the live host screen and the
 * terminal's session name is stored on the new file.
 */
package com.zaltenex.term.screen;

import com.zaltenex.project.IFileCreated;
import com.zaltenex.project.ModuleFolder;
import com.zaltenex.project.NewWizard;
import com.zaltenex.project.NewWizardPage;
import com.zaltenex.swt.WizardDialog;
import com.zaltenex.term.PluginActivator;
import com.zaltenex.term.prop.EditorScreenProp;
import com.zaltenex.term.prop.EditorTerminalProps;
import com.galvedor.prop.Atom;
import com.galvedor.term.HostScreen;
import com.galvedor.term.HostSession;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class NewScreenWizard extends NewWizard
{
	public static final String WIZARD_ID = NewScreenWizard.class.getName();

	private final String sessionName;
	private NewScreenWizardPage2 page2;
	private final int width;
	private final int height;

	public static void open(Shell parent, EditorTerminalProps terminal)
	{
		// Defaults used when the terminal has no host session; otherwise the live screen's width
		// and height replace them.
		int width = 80;
		int height = 24;

		HostSession hostSession = terminal.getDesigner().getHostSession();
		if (hostSession != null)
		{
			HostScreen hostScreen = hostSession.getScreen();

			width = hostScreen.getWidth();
			height = hostScreen.getHeight();
		}

		new WizardDialog(parent, new NewScreenWizard(terminal.getSessionName(), width, height)).open();
	}

	public NewScreenWizard()
	{
		// The public no-argument form has no session name and the default 80 by 24 size, so no
		// session property is written on finish.
		this(null, 80, 24);
	}

	private NewScreenWizard(String sessionName, int width, int height)
	{
		super("New Screen", PluginActivator.getIcon("large/new_screen.png"));
		this.sessionName = sessionName;
		this.width = width;
		this.height = height;
	}

	public void addPages()
	{
		ModuleFolder moduleFolder = model.getModuleFolder(PluginActivator.getPluginDescriptor());
		// Without a terminal module folder, the wizard shell is disposed, a message is shown and
		// no pages are added.
		if (moduleFolder == null)
		{
			Shell sh = getShell();
			Shell parent = sh.getShell();
			sh.dispose();
			MessageDialog.openInformation(parent, "New Screen", "Module project is not configured for the Terminal plug-in.");
			return;
		}

		addPage(new NewWizardPage(this, WIZARD_ID + ".page1", "New Screen", "Enter screen name and select location.",
				moduleFolder, moduleFolder.getContainer(), false));

		page2 = new NewScreenWizardPage2(width, height);
		addPage(page2);
	}

	public boolean performFinish()
	{
		EditorScreenProp editorScreen = new EditorScreenProp(Atom.DATA_CONTAINER);
		editorScreen.setInt(Atom.WIDTH, width);
		editorScreen.setInt(Atom.HEIGHT, height);
		editorScreen.setBool(Atom.POPUP, page2.isPopupSelected());
		
		// The callback is passed only when a session name exists; it tags the created file with
		// that name under the screen editor's session-name qualifier.
		IFile file = createNewFile(editorScreen, sessionName == null ? null : new IFileCreated()
		{
			public void onFileCreated(IFile file) throws CoreException
			{
				file.setPersistentProperty(ScreenEditor.sessionNameQualifier, sessionName);
			}
		}, true);
		if (file != null)
			return true;
		return false;
	}
}
