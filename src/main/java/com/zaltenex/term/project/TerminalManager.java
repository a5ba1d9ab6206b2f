package com.zaltenex.term.project;

import com.zaltenex.Activator;
import com.zaltenex.Startup;
import com.zaltenex.project.IProjectListener;
import com.zaltenex.prop.PropMarker;
import com.zaltenex.term.PluginActivator;
import com.zaltenex.term.prop.EditorScreenProp;
import com.zaltenex.term.prop.EditorTerminalProps;
import com.galvedor.ILog;
import com.galvedor.prop.GProp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

/**
 * Application-wide terminal manager. Tracks the single Terminal project and other changes related to the
 * model in that project.
 */
public class TerminalManager implements IProjectListener {
	/**
	 * Marker for multiple terminal projects.
	 */
	public static final String MARKERID_MULTIPLE_TERMINAL_PROJECTS = "com.zaltenex.term.multipleProject";
	private static final TerminalManager INSTANCE = new TerminalManager();

	private volatile boolean startScheduled;
	private volatile TerminalModel model;

	private final HashMap<IWorkbenchPart, IProject> partProjects = new HashMap<IWorkbenchPart, IProject>();
	private boolean reinitScheduled;

	private final HashSet<EditorScreenProp> screens = new HashSet<EditorScreenProp>();
	private final HashSet<EditorScreenProp> pendingScreens = new HashSet<EditorScreenProp>();

	/**
	 * @return the single instance
	 */
	public static TerminalManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Start the manager by scanning the workspace projects.
	 */
	public static void onStartup() {
		// The flag is tested and set under the lock so only one start scan is ever queued;
		// scanProjects clears it when done.
		synchronized (INSTANCE) {
			if (INSTANCE.startScheduled) {
				return;
			}
			INSTANCE.startScheduled = true;
		}
		/**
		 * If starting is currently in progress, run after that, but remember we have scheduled already so that we cannot re-enter.
		 * If after starting, run directly.
		 */
		Runnable startRoutine = () -> {
			INSTANCE.scanProjects(false);
		};
		// While the workbench is still starting, the routine is queued to run afterwards;
		// otherwise it runs at once on this thread.
		if (!Startup.isStartingUp(startRoutine)) {
			startRoutine.run();
		}
	}

	private TerminalManager() {
	}

	/**
	 * Associates an opened part with its project.
	 * @param part the opened part
	 * @param project the project associated with the part
	 */
	public synchronized void onOpenPart(IWorkbenchPart part, IProject project) {
		partProjects.put(part, project);
	}

	/**
	 * Removes the association of a closed part.
	 * @param part the closed part
	 */
	public synchronized void onClosePart(IWorkbenchPart part) {
		partProjects.remove(part);
	}

	/**
	 * Close all parts open on the project.
	 * @param project the project
	 */
	private void closeProjectEditors(IProject project) {
		ArrayList<IWorkbenchPart> parts = new ArrayList<IWorkbenchPart>();
		synchronized (this) {
			// The matching parts are copied under the lock and closed outside it, because closing
			// a part calls back into onClosePart.
			for (Map.Entry<IWorkbenchPart, IProject> e : partProjects.entrySet()) {
				if (e.getValue().equals(project)) {
					parts.add(e.getKey());
				}
			}
		}
		for (IWorkbenchPart part : parts) {
			if (part instanceof IEditorPart) {
				IEditorPart editor = (IEditorPart) part;
				// Editors close without a save prompt; other parts close their whole page.
				editor.getEditorSite().getPage().closeEditor(editor, false);
			} else {
				part.getSite().getPage().close();
			}
		}
	}

	private void scanProjects(boolean isExplicitRequest) {
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			if (!project.isAccessible())
				continue;

			try {
				IProjectNature nature = project.getNature(TerminalNature.NATURE_ID);
				if (nature instanceof TerminalNature) {
					// When another model has already been adopted, this project gets one marker;
					// the existing-marker check avoids duplicates on rescans.
					if (!adoptModel(((TerminalNature) nature).getModel())) {
						IMarker[] markers = project.findMarkers(MARKERID_MULTIPLE_TERMINAL_PROJECTS, false, IProject.DEPTH_ZERO);
						if (markers.length == 0) {
							createMultipleProjectMarker(project);
						}
					}
				}
			} catch (CoreException e) {
			}
		}
		// Only an explicit request logs a warning; the start and background scans stay silent when
		// no Terminal project exists.
		if (isExplicitRequest && model == null) {
			ILog.WARNING(TerminalManager.class, "Terminal project not found: one must be created to use the Terminal plug-in with captured screens");
		}

		synchronized (this) {
			// Clearing the flag lets onProjectChanged process deltas again and allows a later
			// onStartup to schedule a new scan.
			startScheduled = false;
		}
	}

	/**
	 * Given the argument model, either adopt it if there is no current model, or return whether the argument model
	 * is the same as the currently adopted one.
	 * @param candidate the model to adopt
	 * @return whether we adopted or already had the model
	 */
	boolean adoptModel(TerminalModel candidate) {
		synchronized (this) {
			// The first accessible model wins; later models are rejected unless they are that same
			// instance.
			if (model != null) {
				return model == candidate;
			}
			if (candidate == null) {
				return false;
			}
			IProject p = candidate.getProject();
			if (!p.isAccessible()) {
				return false;
			}
			model = candidate;
		}
		try {
			// Markers are removed outside the lock because workspace calls may block or call back.
			PropMarker.deleteMarkers(candidate.getProject(), MARKERID_MULTIPLE_TERMINAL_PROJECTS);
		} catch (CoreException e) {
		}
		return true;
	}

	/**
	 * Return the Terminal Model, if it exists and the project is accessible.
	 * @param parent the parent Shell for prompts, or <code>null</code> if not allowed to prompt
	 * @return the Terminal Model, or <code>null</code>
	 */
	public TerminalModel getModel(Shell parent) {
		TerminalModel toDispose = null;
		synchronized (this) {
			if (model != null) {
				// A model whose project was closed is dropped and disposed outside the lock, then
				// the workspace is scanned again.
				if (model.getProject().isAccessible()) {
					return model;
				}
				toDispose = model;
				model = null;
			}
		}
		if (toDispose != null) {
			toDispose.dispose();
		}

		// A shell means an explicit request, so a failed scan logs a warning and may prompt to
		// create a project.
		scanProjects(parent != null);
		if (model != null || parent == null) {
			return model;
		}

		int r = Activator.messageBox(parent, "Terminal Project Creation", //
				"The operation requires a Terminal Project to be created.\n\n" + //
						"Note that you may have a Terminal Project created, but the project is closed. " + //
						"Closed projects cannot be accessed but can be opened: right-click on the project " + //
						"in the Explorer and select menu item \"Open Project\".\n\n" + //
						"Do you wish to create the Terminal Project now?", //
				SWT.YES | SWT.NO | SWT.ICON_QUESTION);
		if (r != SWT.YES) {
			return null;
		}

		if (!NewProjectWizard.createProject(parent)) {
			return null;
		}

		// Scan again so the new project's nature is adopted before the model is returned.
		scanProjects(true);
		return model;
	}

	private void scheduleReinitialize() {
		synchronized (this) {
			// One reinitialize job at a time, and none while the workbench shuts down.
			if (reinitScheduled || PlatformUI.getWorkbench().isClosing()) {
				return;
			}
			reinitScheduled = true;
		}
		Job job = new Job("Reinitialize Terminal project") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				if (!PlatformUI.getWorkbench().isClosing()) {
					scanProjects(false);
				}
				synchronized (INSTANCE) {
					reinitScheduled = false;
				}
				return Status.OK_STATUS;
			}
		};
		job.setPriority(Job.SHORT);
		job.schedule();
	}

	private void createMultipleProjectMarker(IProject project) {
		new PropMarker(MARKERID_MULTIPLE_TERMINAL_PROJECTS, true, //
				"More than one Terminal projects are open, only one is allowed", "Project", //
				new String[] { CloseProjectQuickFixer.ID }).createMarker(project);
	}

	private void clearModel() {
		TerminalModel oldModel = null;
		synchronized (this) {
			oldModel = model;
			// Detach under the lock, dispose outside it; the rescan lets another open Terminal
			// project become the model.
			model = null;
		}
		if (oldModel != null) {
			oldModel.dispose();
			scheduleReinitialize();
		}
	}

	@Override
	public void onProjectChanged(IResourceDelta delta) {
		// Deltas are ignored during the start scan because that scan already sees the whole
		// workspace.
		if (startScheduled || PlatformUI.getWorkbench().isClosing()) {
			return;
		}
		TerminalModel current = model;
		if (current != null && !current.getProject().isAccessible()) {
			clearModel();
			current = null;
		}

		IProject project = (IProject) delta.getResource();
		boolean isClose = false;
		// A CHANGED delta with the OPEN flag means the project's open state toggled; here that is
		// treated as a close.
		if (delta.getKind() == IResourceDelta.CHANGED && (delta.getFlags() & IResourceDelta.OPEN) != 0) {
			isClose = true;
		}

		// Deltas for the adopted project go straight to its model unless it is closing, and then
		// the model is dropped.
		if (current != null && project.equals(current.getProject())) {
			if (!isClose) {
				current.processDelta(delta);
				return;
			} else {
				clearModel();
			}
		}

		try {
			IProjectNature nature = project.getNature(TerminalNature.NATURE_ID);
			if (nature instanceof TerminalNature) {
				TerminalModel natureModel = ((TerminalNature) nature).getModel();
				// Any other Terminal project is adopted if none is held; otherwise it is flagged
				// as an extra Terminal project.
				if (adoptModel(natureModel)) {
					natureModel.processDelta(delta);
				} else {
					IMarker[] markers = project.findMarkers(MARKERID_MULTIPLE_TERMINAL_PROJECTS, false, IProject.DEPTH_ZERO);
					if (markers.length == 0) {
						createMultipleProjectMarker(project);
					}
				}
			}
		} catch (CoreException e) {
		}
		// Editors close last, after the model is cleared, so they do not keep using the disposed
		// model.
		if (isClose) {
			closeProjectEditors(project);
		}
	}

	/**
	 * Remove the screen from the Terminal Manager and notify nobody.
	 * @param screen the screen to remove
	 */
	void removeScreen(EditorScreenProp screen) {
		// Each set is locked separately; no other notification is sent.
		synchronized (pendingScreens) {
			pendingScreens.remove(screen);
		}
		synchronized (screens) {
			screens.remove(screen);
		}
	}

	/**
	 * Return the current screen list. There is no guarantee that the screens have been matched with current sessions.
	 * @return the current screens
	 */
	public EditorScreenProp[] getScreens() {
		synchronized (screens) {
			return screens.toArray(new EditorScreenProp[screens.size()]);
		}
	}

	/**
	 * Add the screens and notify the session managers after a long delay.
	 * @param screens the screens to add
	 */
	void addScreens(EditorScreenProp[] screens) {
		for (EditorScreenProp screen : screens) {
			addScreen(screen, true);
		}
	}

	/**
	 * Add the screen and notify the session managers.
	 * @param screen the screen to add
	 * @param isDelayed whether to wait for a longer period than usual
	 */
	void addScreen(EditorScreenProp screen, boolean isDelayed) {
		/*
		 * First add the screen to the screens.
		 */
		synchronized (screens) {
			screens.add(screen);
		}

		/*
		 * See if we have to create a scheduled job.
		 */
		boolean needJob = false;
		// Only the add that finds the set empty schedules a job; screens added before it runs are
		// handled by that same job.
		synchronized (pendingScreens) {
			needJob = pendingScreens.isEmpty();
			pendingScreens.add(screen);
		}

		/*
		 * Scheduled job handles pending screens.
		 */
		if (!needJob) {
			return;
		}
		Job j = new Job("Screen matcher") {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				EditorScreenProp[] actives;
				synchronized (pendingScreens) {
					// Taking a snapshot and clearing it lets a screen added while the job runs
					// start a new job.
					actives = pendingScreens.toArray(new EditorScreenProp[pendingScreens.size()]);
					pendingScreens.clear();
				}

				monitor.beginTask("Matching screens", actives.length);
				try {
					for (EditorScreenProp screen : actives) {
						if (monitor.isCanceled()) {
							return Status.CANCEL_STATUS;
						}
						// Stops when the model is disposed; screens still in the snapshot are then
						// never notified.
						if (model == null) {
							/*
							 * Terminal model disposed so stop now.
							 */
							break;
						}

						if (!screen.isDisposed()) {
							notifyScreenChanged(screen, false);
						}
						monitor.worked(1);
					}
				} finally {
					monitor.done();
				}
				return Status.OK_STATUS;
			}
		};
		j.setPriority(Job.SHORT);
		// Delay in ms: 5000 for bulk adds from addScreens, 500 for a single screen, so bursts are
		// grouped into one job.
		j.schedule(isDelayed ? 5000 : 500);
	}

	private void notifyScreenChanged(EditorScreenProp eScreen, boolean isRemoval) {
		/*
		 * Go through all current sessions and notify their designers of the screen.
		 */
		for (GProp sessionProp : PluginActivator.getInstance().getSessionsContainer().getProps()) {
			if (!(sessionProp instanceof EditorTerminalProps)) {
				continue;
			}
			EditorTerminalProps tProp = (EditorTerminalProps) sessionProp;
			tProp.getDesigner().onScreenChanged(eScreen, isRemoval);
		}

		/*
		 * Go through all recorded sessions in the Terminal model and notify their designers of the screen.
		 */
		TerminalModel current = model;
		if (current != null) {
			for (EESession session : current.getSessions()) {
				session.getTerminalProperties().getDesigner().onScreenChanged(eScreen, isRemoval);
			}
		}
	}
}
