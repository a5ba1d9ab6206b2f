/*
 * Keeps an in-memory index of terminal capture sessions for one project, keyed by the canonical
 * absolute path of each .ee or .eem file. The constructor starts a background job that walks the
 * project and loads every capture file. After that, processDelta sends resource changes through
 * the delta visitor, which drops removed files and queues added or stale ones for another load
 * job. loadCapture creates, replaces and registers sessions under the sessionsByPath lock, and
 * each change clears cachedSessions so getSessions rebuilds its array.
 */
package com.zaltenex.term.project;

import com.zaltenex.term.capture.NewCaptureWizard;
import com.zaltenex.term.prop.EditorScreenProp;
import com.zaltenex.term.prop.EditorTerminalProps;
import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.prop.Atom;
import com.galvedor.term.HostSession;
import com.galvedor.term.prop.TerminalProps;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Shell;

/**
 * The Terminal model of the IIZI IDE.
 */
public class TerminalModel {
	public static final String SESSION_NAME = "sessionName";
	
	public static final String FILE_EXTENSION = ".ee";

	private boolean disposed;
	final IProject project;
	/**
	 * Keyed by canonical absolute file path; it is also the lock that guards cachedSessions.
	 */
	private final HashMap<String, EESession> sessionsByPath = new HashMap<>();
	/**
	 * Snapshot array returned by getSessions; it is set to null on each map change, and callers
	 * share one array until the next rebuild.
	 */
	private EESession[] cachedSessions;
	/**
	 * Queue drained by the load jobs. As a set, it loads a file reported twice before loading only
	 * once; as a linked set, it keeps files in the order they were reported.
	 */
	private final LinkedHashSet<IFile> filesToLoad = new LinkedHashSet<>();
	/**
	 * Filled by the delta visitor during one processDelta call and emptied into filesToLoad at the
	 * end of that call.
	 */
	private final ArrayList<IFile> newFiles = new ArrayList<>();
	private final IResourceDeltaVisitor deltaVisitor = new IResourceDeltaVisitor() {
		@Override
		public boolean visit(IResourceDelta delta) throws CoreException {
			if (delta.getResource() instanceof IFile file) {
				IPath location = file.getLocation();
				String fileExtension = file.getFileExtension();
				if (location != null && fileExtension != null) {
					if (fileExtension.equalsIgnoreCase("ee") || fileExtension.equalsIgnoreCase("eem")) {
						// Same canonical form that loadCapture uses as the map key, so removals
						// and lookups here hit the entry it stored.
						String absolutePath = Utilities.getCanonicalFile(location.toFile()).getAbsolutePath();
						switch (delta.getKind()) {
							case IResourceDelta.ADDED:
								newFiles.add(file);
								break;
							case IResourceDelta.REMOVED:
								// A removed file loses its session entry and any pending load,
								// whether it was queued in this pass or an earlier one.
								synchronized (sessionsByPath) {
									cachedSessions = null;
									sessionsByPath.remove(absolutePath);
								}
								synchronized (filesToLoad) {
									filesToLoad.remove(file);
								}
								newFiles.remove(file);
								break;
							case IResourceDelta.CHANGED:
								// A change to a file whose cached session still reports itself up
								// to date is ignored. Otherwise the file is queued for reloading,
								// which also covers changed files that were never loaded.
								synchronized (sessionsByPath) {
									EESession session = sessionsByPath.get(absolutePath);
									if (session != null && session.isUpToDate()) {
										break;
									}
								}
								newFiles.add(file);
								break;
						}
					}
				}
			}
			// Returning true lets the walk descend into folders to reach the files.
			return true;
		}
	};

	/**
	 * Creates an instance of {@link TerminalModel}.
	 *
	 * @param project
	 *            The IResource project.
	 */
	TerminalModel(final IProject project) {
		this.project = project;

		// The initial full load runs in the background so that creating the model does not block.
		// Each capture file goes through loadCapture, and a failure on one file is logged without
		// stopping the walk.
		Job job = new Job("Load screen captures") {
			@Override
			protected IStatus run(final IProgressMonitor monitor) {
				monitor.beginTask("Loading screen captures", 1);
				try {
					project.accept(new IResourceVisitor() {
						@Override
						public boolean visit(IResource resource) {
							if (resource.getType() == IResource.FILE) {
								String fileExtension = resource.getFileExtension();
								if (fileExtension != null && (fileExtension.equalsIgnoreCase("ee") || fileExtension.equalsIgnoreCase("eem"))) {
									try {
										monitor.subTask("Loading " + resource.getProjectRelativePath());
										loadCapture((IFile) resource);
										monitor.worked(1);
									} catch (IOException e) {
										ILog.SEVERE(TerminalModel.class, "Failed loading terminal capture file \"" + resource.getProjectRelativePath() + "\"", e);
									}
								}
							}
							return true;
						}
					});
				} catch (CoreException e) {
					// A failure of the walk itself ends the job with the resource status.
					return e.getStatus();
				} finally {
					monitor.done();
				}
				return Status.OK_STATUS;
			}
		};
		job.setPriority(Job.DECORATE);
		job.schedule();
	}

	void dispose() {
		disposed = true;
	}

	public boolean isDisposed() {
		return disposed;
	}

	/**
	 * @return all known EESession objects.
	 */
	public EESession[] getSessions() {
		synchronized (sessionsByPath) {
			if (cachedSessions == null) {
				cachedSessions = sessionsByPath.values().toArray(new EESession[sessionsByPath.size()]);
			}
			return cachedSessions;
		}
	}

	/**
	 * @return the project of this model.
	 */
	public IProject getProject() {
		return project;
	}

	/**
	 * @return the first index for which no capture file exists in the project.
	 */
	public int getNextCaptureIndex() {
		// Probes Capture 1.ee, Capture 2.ee and so on at the project root; with the first two
		// present it returns 3. Gaps are reused, so if only Capture 2.ee exists, 1 is returned.
		int counter = 1;
		while (true) {
			String captureFileName = getCaptureFileName(counter);
			if (!project.exists(new Path(captureFileName))) {
				break;
			}
			counter++;
		}
		return counter;
	}

	public String getCaptureFileName(int counter) {
		return getCaptureFileName(Integer.toString(counter));
	}

	public String getCaptureFileName(final String capture) {
		return "Capture " + capture + FILE_EXTENSION;
	}

	public void createCapture(Shell shell, HostSession hostSession) {
		NewCaptureWizard.createCapture(shell, hostSession);
	}

	/**
	 * Loads the capture files that the delta reports as added or changed.
	 *
	 * @param delta
	 */
	void processDelta(IResourceDelta delta) {
		try {
			delta.accept(deltaVisitor);
			// Queued files are handed to a new load job under the filesToLoad lock. If an earlier
			// job is still running, both jobs drain the same set, and each file is taken by just
			// one of them.
			if (!newFiles.isEmpty()) {
				synchronized (filesToLoad) {
					filesToLoad.addAll(newFiles);
					newFiles.clear();
					Job job = new Job("Load screen captures") {
						@Override
						protected IStatus run(final IProgressMonitor monitor) {
							synchronized (filesToLoad) {
								monitor.beginTask("Loading screen captures", filesToLoad.size());
							}
							try {
								IFile file;
								while (true) {
									// On cancel the job stops, and any files left in filesToLoad
									// stay queued for a later job.
									if (monitor.isCanceled()) {
										return Status.CANCEL_STATUS;
									}
									// The lock is held only while taking the next file, so a slow
									// load does not block new files from being queued.
									synchronized (filesToLoad) {
										Iterator<IFile> iterator = filesToLoad.iterator();
										if (!iterator.hasNext()) {
											break;
										}
										file = iterator.next();
										iterator.remove();
									}
									String relativePath = file.getProjectRelativePath().toString();
									try {
										monitor.subTask("Loading " + relativePath);
										loadCapture(file);
										monitor.worked(1);
									} catch (IOException e) {
										ILog.SEVERE(TerminalModel.class, "Failed loading terminal capture file \"" + relativePath + "\"", e);
									}
								}
							} finally {
								monitor.done();
							}
							return Status.OK_STATUS;
						}
					};
					job.setPriority(Job.LONG);
					job.schedule();
				}
			}
		} catch (CoreException e) {
			ILog.SEVERE(getClass(), "Failed project resource visiting", e);
		}
	}

	/**
	 * @param relativePath
	 * @throws IOException
	 */
	public EditorTerminalProps loadCapture(String relativePath) throws IOException {
		return loadCapture(project.getFile(new Path(relativePath)));
	}

	/**
	 * @param file
	 * @throws IOException
	 */
	public EditorTerminalProps loadCapture(IFile file) throws IOException {
		// Each of the three checks throws a FileNotFoundException naming the project-relative
		// path: one for a missing workspace file, one for a location that cannot be resolved, and
		// one for a path that is not a regular file.
		String relativePath = file.getProjectRelativePath().toString();
		if (!file.exists()) {
			throw new FileNotFoundException(relativePath);
		}
		IPath location = file.getLocation();
		if (location == null) {
			throw new FileNotFoundException(relativePath);
		}
		File captureFile = location.toFile();
		if (!captureFile.isFile()) {
			throw new FileNotFoundException(relativePath);
		}
		String absolutePath = captureFile.getCanonicalPath();
		synchronized (sessionsByPath) {
			EESession session;
			session = sessionsByPath.get(absolutePath);
			// A cached session is returned as is while it is up to date. A stale one is disposed
			// and removed, and control falls through to build a new session below.
			if (session != null) {
				// Reload the session if the contents is outdated.
				if (session.isUpToDate()) {
					return session.getTerminalProperties();
				}

				// Throw away the old cached session.
				session.dispose();
				cachedSessions = null;
				sessionsByPath.remove(absolutePath);
			} else {
				// With no cached entry, EESession.getEESession may supply a session for the file;
				// it is kept only if it is up to date, otherwise it is disposed and replaced.
				session = EESession.getEESession(file);
				if (session != null) {
					if (session.isUpToDate()) {
						cachedSessions = null;
						sessionsByPath.put(absolutePath, session);
						return session.getTerminalProperties();
					} else {
						session.dispose();
					}
				}
			}

			// The new EE properties point at the capture by extension: an .eem path, matched
			// without regard to case, goes to the EEM file name and marks the session compressed,
			// and any other path goes to the capture file name.
			EditorTerminalProps terminalProperties = new EditorTerminalProps(Atom.SYSTEM);
			terminalProperties.setTerminalType(TerminalProps.Type.EE);
			boolean compressed = absolutePath.toUpperCase().endsWith(".EEM");
			if (compressed) {
				terminalProperties.setEEMFileName(absolutePath);
			} else {
				terminalProperties.setCaptureFileName(absolutePath);
			}
			session = new EESession(file, terminalProperties, compressed);
			cachedSessions = null;
			sessionsByPath.put(absolutePath, session);
			terminalProperties.setEESession(session);
			return terminalProperties;
		}
	}

	/**
	 * @param editScreenProp
	 * @return the non-recording sessions matching the screen.
	 */
	public EESession[] getMatchingCaptures(EditorScreenProp editScreenProp) {
		ArrayList<EESession> matching = new ArrayList<>();
		// Iterates the shared snapshot, so sessions loaded during the loop are seen only on a
		// later call.
		for (EESession session : getSessions()) {
			if (!session.isRecording && session.matchesScreen(editScreenProp)) {
				matching.add(session);
			}
		}

		return matching.toArray(new EESession[matching.size()]);
	}

	/**
	 * @param editScreenProp
	 *            The screen to match.
	 * @return {@link EditorTerminalProps} of the first matching capture,
	 *         otherwise <code>null</code>.
	 */
	public EditorTerminalProps getFirstMatchingCapture(EditorScreenProp editScreenProp) {
		// The map has no defined order, so which of several matching sessions counts as first is
		// not fixed.
		for (EESession session : getSessions()) {
			if (!session.isRecording && session.matchesScreen(editScreenProp)) {
				return session.getTerminalProperties();
			}
		}

		return null;
	}
}
