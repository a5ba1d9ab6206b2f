package com.zaltenex.term.project;

import com.zaltenex.term.prop.EditorScreenProp;
import com.zaltenex.term.prop.EditorTerminalProps;
import com.galvedor.ILog;
import com.galvedor.term.HostSession;

import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;

/**
 * A capture session, loaded to establish a host session, with a Terminal Editor Designer attached.
 */
public class EESession {
	/**
	 * Qualified name to attach capture object to the file.
	 */
	public static final QualifiedName QUALIFIED_NAME = new QualifiedName(null, "com.zaltenex.term");

	/**
	 * Whether the session records any keyboard activity.
	 */
	public final boolean isRecording;

	private final IFile file;
	private long modificationStamp;
	private final EditorTerminalProps terminalProperties;
	private String cachedShortName;
	private String cachedLongName;
	private String cachedFileName;

	/**
	 * Returns the recording object for the specific file.
	 * @param file the file
	 * @return the recording object, or <code>null</code>
	 */
	public static EESession getEESession(IFile file) {
		try {
			Object eeSession = file.getSessionProperty(QUALIFIED_NAME);
			return eeSession instanceof EESession ? (EESession) eeSession : null;
		} catch (CoreException e) {
			return null;
		}
	}

	/**
	 * Create the editor designer session.
	 * After creation the session is attached to the file and the host session has been told to connect.
	 * @param file the file, which contains the recording
	 * @param terminalProperties the Terminal Properties object
	 * @param isRecording whether the terminal records any keyboard activity
	 * @throws IOException if the file is not accessible
	 */
	EESession(IFile file, EditorTerminalProps terminalProperties, boolean isRecording) throws IOException {
		this.file = file;
		// Recorded at load time; isUpToDate compares against it to tell whether the file changed
		// on disk afterwards.
		this.modificationStamp = file.getModificationStamp();
		this.terminalProperties = terminalProperties;
		this.isRecording = isRecording;

		String recName = file.getProjectRelativePath().toString();
		ILog.FINE(getClass(), "Loading capture " + recName);

		// The host session is created before the file is tagged, but connect is only called after
		// tagging succeeds, so an inaccessible file never connects.
		HostSession session = terminalProperties.getDesigner().createHostSession();
		try {
			/*
			 * Attach this object to the file to keep track of its lifecycle.
			 */
			file.setSessionProperty(QUALIFIED_NAME, this);
		} catch (CoreException e) {
			throw new IOException("File \"" + recName + "\" not accessible", e);
		}

		session.connect();
	}

	/**
	 * Clear the recording object from the file.
	 */
	public void dispose() {
		try {
			// Clears the attachment; a CoreException is ignored because the file may already be
			// gone.
			file.setSessionProperty(QUALIFIED_NAME, null);
		} catch (CoreException e) {
		}
	}

	/**
	 * Returns the file name of the opened file.
	 * @return the file name
	 */
	public String getFileName() {
		if (cachedFileName == null)
			cachedFileName = file.getProjectRelativePath().toString();

		return cachedFileName;
	}

	/**
	 * Returns the terminal properties that define how the recording is shown.
	 * @return the terminal properties
	 */
	public EditorTerminalProps getTerminalProperties() {
		return terminalProperties;
	}

	/**
	 * Returns the file of this recording.
	 * @return the file
	 */
	public IFile getFile() {
		return file;
	}

	/**
	 * Whether this recording is still in the same state as the file.
	 * @return whether the file and the in-memory recording are synchronized
	 */
	boolean isUpToDate() {
		// Stale when the file is deleted or its modification stamp differs from the one recorded
		// at load or at the last updateTimestamp.
		// An editor that closed disposed the properties: they must be loaded again.
		if (!terminalProperties.isDisposed() && file.exists() && modificationStamp == file.getModificationStamp()) {
			return true;
		}
		return false;
	}

	/**
	 * Whether the recorded screen matches the screen in the argument.
	 * @param screen the screen
	 * @return the result of the match
	 */
	boolean matchesScreen(EditorScreenProp screen) {
		HostSession session = terminalProperties.getDesigner().getHostSession();
		// Without a connected host session there is no current screen, so the result is false
		// rather than an error.
		if (session != null && session.isConnected() && screen.isMatching(session.getScreen())) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the short name of the recording, i.e. the file name without extension and path.
	 * @return the name
	 */
	public String getShortName() {
		if (cachedShortName == null) {
			String name = file.getName();
			int period = name.lastIndexOf('.');
			// A leading period is not taken as an extension, so ".cap" stays ".cap" while
			// "main.cap" becomes "main".
			if (period > 0) {
				name = name.substring(0, period);
			}
			cachedShortName = name;
		}
		return cachedShortName;
	}

	/**
	 * Returns the long name of the recording, i.e. the short name and project-relative path name.
	 * @return the full name
	 */
	public String getLongName() {
		if (cachedLongName == null) {
			cachedLongName = getShortName() + " (" + file.getProjectRelativePath().makeRelative().toString() + ")";
		}
		return cachedLongName;
	}

	/**
	 * Update the time stamp of the recording.
	 * @throws CoreException if refreshing the file fails
	 */
	public void updateTimestamp() throws CoreException {
		// Refresh first so the stamp read next reflects the file system and not an old workspace
		// state.
		file.refreshLocal(IResource.DEPTH_ONE, null);
		modificationStamp = file.getModificationStamp();
	}
}
