package com.zaltenex.term.prop;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.PropertyEditorSetup;
import com.zaltenex.term.PluginActivator;
import com.zaltenex.term.PluginApplicationUI;
import com.zaltenex.term.PluginPreference;
import com.zaltenex.term.TerminalComposite;
import com.zaltenex.term.project.TerminalManager;
import com.zaltenex.term.project.TerminalModel;
import com.zaltenex.term.project.TerminalModule;
import com.galvedor.ILog;
import com.galvedor.Position;
import com.galvedor.SessionInfo;
import com.galvedor.Worker;
import com.galvedor.nio.SocketCommNIO;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.term.HostScreen;
import com.galvedor.term.HostSession;
import com.galvedor.term.HostSessionOwner;
import com.galvedor.term.HostSessionPeer;
import com.galvedor.term.HostState;
import com.galvedor.term.ee.HostSessionEE;
import com.galvedor.term.prop.TerminalProps;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

/**
 * Terminal session designer property.
 * 
 * @see HostSession
 */
public class TerminalDesignerProp extends DesignerProp
	implements HostSessionOwner

	{
	// The host session
	private HostSession	hostSession;

	// Host session information
	private final SessionInfo	sessionInfo = new SessionInfo (SessionInfo.getNextID(), null, null);

	// Indicates that the host screen has changed
	private boolean	screenChanged;
	
	// Indicates that the size of the screen has changed
	private boolean	sizeChanged;

	// Indicates that the list of fields has changed
	private boolean	fieldsChanged;

	// List of matching screens
	private final ArrayList<EditorScreenProp>	matchingScreens = new ArrayList<> ();

	/**
	 * Creates a new terminal session designer property.
	 * 
	 * @param propertyContainer	The property container
	 */
	public TerminalDesignerProp (PropCnr propertyContainer)
		{
		super (propertyContainer);
		}

	/**
	 * Gets the terminal module for the designer.
	 * 
	 * @return	The terminal module, <b>null</b> if none
	 */
	public TerminalModule getTerminalModule()
		{
		return TerminalModule.getInstance (this);
		}

	@Override
	protected PropertyEditorSetup getPropertyEditorSetup()
		{
		return PluginActivator.setupScreen;
		}

	@Override
	protected void dispose()
		{
		// The listener is removed before disconnecting, so the disconnect's own connect-change and
		// state events are not delivered to this designer while it is being disposed.
		if (hostSession != null)
			{
			// Remove ourself as listener
			hostSession.removeListener (this);

			// Disconnect the host session
			hostSession.disconnect();
			}

		super.dispose();

		// All done
		return;
		}

	@Override
	public Object[] getCNChildren (int level)
		{
		// The sessions node lists as children the designers of its EditorTerminalProps entries.
		// Two passes are used: the first counts them to size the array exactly, and the second
		// fills it.
		if ((propertyContainer instanceof EditorSessionsProp))
			{
			GProp[]	props = propertyContainer.getProps();

			int	count = 0;
			for (GProp prop : props)
				{
				if (prop instanceof EditorTerminalProps)
					{
					count++;
					}
				}
			if (count == 0)
				{
				return EMPTY_ARRAY;
				}

			Object[]	designers = new Object [count];
			count = 0;
			for (GProp prop : props)
				{
				if (prop instanceof EditorTerminalProps)
					{
					designers [count++] = ((IPropDesigner)prop).getDesigner();
					}
				}

			return designers;
			}

		return super.getCNChildren (level);
		}

	@Override
	public Image getCNImage (int column)
		{
		if (propertyContainer instanceof EditorTerminalProps)
			{
			EditorTerminalProps	terminalProps = (EditorTerminalProps)propertyContainer;

			if (terminalProps.getTerminalType() == TerminalProps.Type.EE)
				{
				String	eemFileName = terminalProps.getEEMFileName();
				return (eemFileName != null) ? PluginApplicationUI.getInstance().imageRecording : PluginApplicationUI.getInstance().imageCapture;
				}

			return PluginApplicationUI.getInstance().imageTerminalServer;
			}

		return PluginApplicationUI.getInstance().imageSessionConfig;
		}

	@Override
	public String getCNText (int column)
		{
		if (propertyContainer instanceof EditorTerminalProps)
			{
			EditorTerminalProps	terminalProps = (EditorTerminalProps)propertyContainer;

			if (terminalProps.getTerminalType() == TerminalProps.Type.EE)
				{
				String	eemFileName = terminalProps.getEEMFileName();
				if (eemFileName != null)
					{
					// The extension check ignores case, so ".eem" and ".EEM" are both removed.
					// Both kinds of path separator are stripped below, because the stored name may
					// use either form.
					if (eemFileName.toUpperCase().endsWith (".EEM"))
						{
						eemFileName = eemFileName.substring (0, eemFileName.length() - 4);
						}
					}
				else
					{
					eemFileName = terminalProps.getCaptureFileName();
					if ((eemFileName != null) && (eemFileName.toUpperCase().endsWith (".EE")))
						{
						eemFileName = eemFileName.substring (0, eemFileName.length() - 3);
						}
					}

				if (eemFileName == null)
					{
					eemFileName = "Screen capture";
					}
				else
					{
					// Remove the path
					int	pos = eemFileName.lastIndexOf ('\\');
					if (pos >= 0)
						{
						eemFileName = eemFileName.substring (pos + 1);
						}
					pos = eemFileName.lastIndexOf ('/');
					if (pos >= 0)
						{
						eemFileName = eemFileName.substring (pos + 1);
						}
					}
				return eemFileName;
				}

			return propertyContainer.getPropName();
			}

		return "Configured Terminal Sessions";
		}

	@Override
	public String getCNDescriptionType()
		{
		if (propertyContainer instanceof EditorTerminalProps)
			{
			EditorTerminalProps	terminalProps = (EditorTerminalProps)propertyContainer;

			if (terminalProps.getTerminalType() == TerminalProps.Type.EE)
				{
				String	eemFileName = terminalProps.getEEMFileName();
				return (eemFileName != null) ? "Screen recording" : "Screen capture";
				}

			return terminalProps.getTerminalType() + " terminal session";
			}

		return "Configured terminal sessions";
		}

	@Override
	public String getCNText (int column, int width)
		{
		if (propertyContainer instanceof EditorTerminalProps)
			{
			switch (column)
				{
				case 1:
					// Return the session status
					if (hostSession != null)
						{
						Throwable	lastException = hostSession.getLastException();

						// If there was an error, return the error string
						if ((lastException != null) && !(lastException instanceof EOFException))
							{
							return "Error: " + lastException.getMessage();
							}

						// Get the current state of the session
						String	state = HostState.getStateString (hostSession.getSessionState(), hostSession.getLastError (false), propertyContainer);
						if (state != null)
							{
							return state;
							}
						}
					return "n/a";

				case 2:
					{
					String	host = ((EditorTerminalProps)propertyContainer).getHost();
					if (hostSession != null)
						{
						// Get remote address for connected session
						SocketAddress	remoteAddress = sessionInfo.getRemoteAddress();
						if (remoteAddress != null)
							{
							return host + " (" + remoteAddress + ")";
							}
						}
					return host;
					}

				case 3:
					{
					EditorTerminalProps	terminalProps = (EditorTerminalProps)propertyContainer;
					String	terminalInfo = null;
					switch (terminalProps.getTerminalType())
						{
						case T3270:
							terminalInfo = "3270 " + Arrays.toString (terminalProps.getTerminalTypes());
							break;

						case T5250:
							terminalInfo = "5250 " + Arrays.toString (terminalProps.getTerminalTypes());
							break;

						case EE:
							terminalInfo = "EE '" + terminalProps.getEEMFileName() + "'";
							break;
						}

					// When the terminal type matches none of the cases, terminalInfo stays null
					// and the text begins with "null".
					return terminalInfo + " " + terminalProps.getHostCodepage();
					}

				case 4:
					if (hostSession != null)
						{
						// matchingScreens is read here under the same lock that onScreenChanged
						// uses to update it, since host events may arrive on another thread.
						synchronized (matchingScreens)
							{
							// Check for no matches
							if (matchingScreens.isEmpty())
								{
								return "(none)";
								}

							// Check for one match
							int	matchCount = matchingScreens.size();
							if (matchCount == 1)
								{
								return matchingScreens.get (0).getReferencePropName();
								}

							// Check for multiple matches. If more than just a few are found, then shorten the list
							StringBuilder	list = new StringBuilder();

							// At most three names are shown. For example, five matches give "A, B,
							// C...".
							for (int i = 0; (i < matchCount) && (i < 3); i++)
								{
								if (i > 0)
									{
									list.append (", ");
									}
								list.append (matchingScreens.get (i).getReferencePropName());
								}
							if (matchCount > 3)
								{
								list.append ("...");
								}

							return list.toString();
							}
						}
					return "-";
				}
			}

		return null;
		}

	/**
	 * Creates a host session for the designer. If the session had already been created, then this method returns the existing session.
	 * 
	 * @return					The host session
	 * @throws IOException		If there was an error creating the host session
	 */
	public HostSession createHostSession() throws IOException
		{
		// The session is created only once. Later calls return the same instance until the
		// designer is disposed.
		if (hostSession == null)
			{
			EditorTerminalProps	sessionProps = (EditorTerminalProps)propertyContainer;

			// Update the session information
			String	host = sessionProps.getHost();
			// The remote address is filled in before the session exists, so column 2 can show it.
			// onConnectChange replaces it with the address actually connected.
			if (host != null)
				{
				sessionInfo.assignRemoteAddress (new InetSocketAddress (host, sessionProps.getPort()), host, host, sessionProps.getPort(), sessionProps.isSecure());
				}

			// Create the host-session for the current property designer
			hostSession = new HostSession (sessionProps.getPropName(), sessionProps, this);
			}

		// Return the session
		return hostSession;
		}

	/**
	 * Gets the host session.
	 * 
	 * @return	The host session, <b>null</b> if none is associated with the session.
	 */
	public HostSession getHostSession()
		{
		return hostSession;
		}

	/**
	 * Gets the list of matching screens for the session. If no matching screens were found, this method returns an empty array.
	 * 
	 * @return	The list of matching screens
	 */
	public EditorScreenProp[] getMatchingScreens()
		{
		EditorScreenProp[]	screens;

		// Need to synchronize the access to the screens
		synchronized (matchingScreens)
			{
			// An empty list returns the shared EMPTY_ARRAY instead of a new array.
			screens = matchingScreens.isEmpty() ? EditorScreenProp.EMPTY_ARRAY : matchingScreens.toArray (new EditorScreenProp [matchingScreens.size()]);
			}

		// Return the screens
		return screens;
		}

	/**
	 * Processes host screen changes.
	 * 
	 * @return	The screen events that were detected
	 */
	private int processScreenChanges()
		{
		// Track the screen events: 1 = screen change
		int	screenEvents = screenChanged ? 1 : 0;

		HostScreen	screen = hostSession.getScreen();

		// Process field changes
		if (fieldsChanged)
			{
			// First refresh the host fields so that the field changes can be queried
			hostSession.refreshHostFields();

			// Track the screen events: 2 = field change
			screenEvents |= 2;
			}

		// Check for resize
		if (sizeChanged)
			{
			sizeChanged = false;
			this.firePropertyUpdateViewerEvent();
			}

		// The flags are only cleared inside this block. A size change alone is handled above and
		// leaves screenChanged as it was set by onScreenSizeChange.
		if (fieldsChanged || screenChanged)
			{
			// Analyze popup windows
			screen.analyzePopupWindows();

			// Set the current popup window based on the position of the cursor
			int	popupWindowCount = screen.getPopupWindowCount();
			// The current popup window is only set when exactly one popup contains the cursor.
			// With overlapping popups or none, the current choice is left unchanged.
			if (popupWindowCount > 1)
				{
				Position	position = hostSession.getCursor();
				int	popupIndex = -1, insideCount = 0;
				for (int i = 0; i < popupWindowCount; i++)
					{
					if (screen.getPopupWindow (i).isInside (position))
						{
						insideCount++;
						popupIndex = i;
						}
					}

				// If there was only one popup window that was affected, set that current popup window
				if (insideCount == 1)
					{
					screen.setCurrentPopupWindow (popupIndex);
					}
				}

			// The flags are cleared before matching, so a change reported while matching runs is
			// kept for the next pass.
			screenChanged = false;
			fieldsChanged = false;

			// Check for matching screens
			onScreenChanged (null, false);
			}

		// All done
		return screenEvents;
		}

	/**
	 * Checks for a designer property change.
	 * 
	 * @param screenProp	A specific designer property to check for a change. If this parameter is <b>null</b>, then all designer property are checked.
	 * @param forceNoMatch	<b>true</b> to remove the designer property from the matching screens, otherwise <b>false</b> to match it against the current screen
	 */
	public void onScreenChanged (EditorScreenProp screenProp, boolean forceNoMatch)
		{
		// Get the current session and check that it is connected
		HostSession	session = hostSession;
		if ((session == null) || !session.isConnected())
			{
			return;
			}

		HostScreen	hostScreen = session.getScreen();

		// Check all configured designer properties
		TerminalModule	terminalModule = getTerminalModule();
		// With a single screen, only that screen's entry in matchingScreens is updated. With null,
		// the whole list is rebuilt from every screen of the module, or from all screens when
		// there is no module.
		if (screenProp != null)
			{
			if (terminalModule != null)
				{
				TerminalModule	module = TerminalModule.getInstance (screenProp.getDesigner());

				// Only screens of the current module are matched
				if (module != terminalModule)
					{
					return;
					}
				}

			// Check for a match
			boolean	isMatch = !forceNoMatch && screenProp.isMatching (hostScreen);

			// Update the list of matching screens
			synchronized (matchingScreens)
				{
				if (!isMatch)
					{
					matchingScreens.remove (screenProp);
					}
				else if (!matchingScreens.contains (screenProp))
					{
					matchingScreens.add (screenProp);
					}
				}
			}
		else
			{
			// Get all the screens for the terminal module and check for a match
			EditorScreenProp[]	screens = 
				(terminalModule != null) ? terminalModule.getScreens (false) : TerminalManager.getInstance().getScreens();
			synchronized (matchingScreens)
				{
				matchingScreens.clear();
				for (EditorScreenProp screen : screens)
					{
					// Add the screen onto the list if it matches
					if (screen.isMatching (hostScreen))
						{
						matchingScreens.add (screen);
						}
					}
				}
			}
		}

	//
	// HostSessionOwner interface implemented
	//

	@Override
	public int onHostDataStreamProcessing (HostSessionPeer peer, boolean started)
		{
		// If the data stream processing is starting, return 0 for the processed events, otherwise process the screen changes
		return started ? 0 : processScreenChanges();
		}

	@Override
	public void onHostDataStreamProcessing (HostSessionPeer peer, boolean started, int processedEvents)
		{
		}

	@Override
	public void onHostPrintPage (HostSessionPeer peer)
		{
		}

	@Override
	public boolean printSession (HostSessionPeer peer)
		{
		return false;
		}

	@Override
	public Worker getWorker() throws IOException
		{
		return Activator.getWorker();
		}

	@Override
	public SessionInfo getSessionInfo()
		{
		return sessionInfo;
		}

	@Override
	public void onScreenChange (HostSessionPeer peer, int startRow, int endRow)
		{
		// We only track changes for the current host session
		if (peer.getHostSession() != hostSession)
			{
			return;
			}

		// Put a hold onto the screen change. All the screen changes are processed as soon as the data stream is done being processed
		this.screenChanged = true;
		if (!hostSession.isProcessingDataStream())
			{
			processScreenChanges();
			}
		}

	@Override
	public void soundAlarm (HostSessionPeer peer)
		{
		}

	@Override
	public void onCursorPositionChange (HostSessionPeer peer, int startPosition, int endPosition)
		{
		}

	@Override
	public void onFieldChange (HostSessionPeer peer)
		{
		// We only track changes for the current host session
		if (peer.getHostSession() != hostSession)
			{
			return;
			}

		// Put a hold of the field changed flag. All the screen change events get processed as soon as the data stream is done being processed
		this.fieldsChanged = true;
		if (!hostSession.isProcessingDataStream())
			{
			processScreenChanges();
			}
		}

	@Override
	public void onConnectChange (HostSessionPeer peer, boolean connectedState)
		{
		// We only track changes for the current host session
		if (peer.getHostSession() != hostSession)
			{
			return;
			}

		// If the session is being connected, then initialize the state
		if (connectedState)
			{
			// Clear the field change flags
			this.fieldsChanged = false;
			this.screenChanged = false;

			SocketCommNIO	comm = hostSession.getPeer().getComm();

			// Update the session info
			if (comm != null)
				{
				// Make sure host addresses are being resolved
				comm.doResolveHostNames = true;

				// Reset the session info
				String	host = comm.getRemoteHost();
				sessionInfo.assignRemoteAddress (comm.getSocketAddress(), host, host, comm.port, comm.isSecure());
				}
			}

		// Refresh the designer tree node
		this.firePropertyUpdateViewerEvent();
		}

	@Override
	public void onScreenSizeChange (HostSessionPeer peer, int startPosition, int endPosition)
		{
		// We only track changes for the current host session
		if (peer.getHostSession() != hostSession)
			{
			return;
			}

		// Keep track of the size change
		this.screenChanged = true;
		this.sizeChanged = true;
		
		// If the current session isn't processing screens, process them now
		if (!hostSession.isProcessingDataStream())
			{
			processScreenChanges();
			}
		}

	@Override
	public void onStateChange (HostSessionPeer peer)
		{
		// Fire the update property view event
		this.firePropertyUpdateViewerEvent();

		// All done
		return;
		}

	@Override
	public void onSessionFailure (HostSessionPeer peer, Throwable error)
		{
		if (!(error instanceof EOFException))
			{
			ILog.WARNING (getClass(), "Terminal Session '" + propertyContainer.getPropName() + "': Host Communication Error: " + error.getLocalizedMessage());
			}
		}

	@Override
	public boolean isConnectEnabled()
		{
		// Connecting is enabled when there is no session, or when the session is not connected,
		// connecting or reconnecting. This is the exact opposite of isDisconnectEnabled.
		if ((hostSession != null) && (hostSession.isConnected() || hostSession.isConnecting() || hostSession.isReconnecting()))
			{
			return false;
			}

		return true;
		}

	@Override
	public boolean isSuspendEnabled()
		{
		if ((hostSession != null) && hostSession.isConnected() && !hostSession.isSuspended())
			{
			return true;
			}

		return false;
		}

	@Override
	public boolean isResumeEnabled()
		{
		if ((hostSession != null) && hostSession.isSuspended())
			{
			return true;
			}

		return false;
		}

	@Override
	public boolean isDisconnectEnabled()
		{
		if ((hostSession != null) && (hostSession.isConnected() || hostSession.isConnecting() || hostSession.isReconnecting()))
			{
			return true;
			}

		return false;
		}

	@Override
	public boolean hasCNToolTip (ViewerCell cell)
		{
		if (propertyContainer.isDisposed())
			{
			return false;
			}

		if (!(propertyContainer instanceof EditorTerminalProps) && !(propertyContainer instanceof EditorSessionsProp))
			{
			return false;
			}

		return true;
		}

	@Override
	public Point getCNToolTipShift (ViewerCell cell)
		{
		return null;
		}

	@Override
	public int getCNToolTipTimeDisplayed (ViewerCell cell)
		{
		return -1;
		}

	@Override
	public Composite createCNToolTip (Event event, ViewerCell cell, Composite parent)
		{
		if (propertyContainer.isDisposed())
			{
			return null;
			}

		if (propertyContainer instanceof EditorSessionsProp)
			{
			ApplicationUI	applicationUI = ApplicationUI.getInstance();

			// Create the tooltip composite control
			Composite	composite = new Composite (parent, SWT.NONE);

			GridLayout	layout = new GridLayout (2, false);
			layout.verticalSpacing = 2;
			layout.horizontalSpacing = 8;
			layout.marginHeight = 4;
			layout.marginWidth = 8;
			composite.setLayout (layout);

			// Create the header type label
			CLabel	headerType = new CLabel (composite, SWT.NONE);
			headerType.setText (getCNDescriptionType());
			headerType.setImage (getCNImage (0));
			headerType.setFont (applicationUI.getBoldFont());
			headerType.setLayoutData (new GridData (SWT.LEFT, SWT.CENTER, false, false, 2, 1));

			// Add the horizontal separator
			Label	separator = new Label (composite, SWT.HORIZONTAL | SWT.SEPARATOR);
			separator.setLayoutData (new GridData (SWT.FILL, SWT.CENTER, true, false, 2, 1));

			// Description
			GridData	descriptionGrid1 = new GridData (SWT.LEFT, SWT.CENTER, false, false);
			descriptionGrid1.verticalIndent = 4;
			Label	label1 = new Label (composite, SWT.NONE);
			label1.setText ("Description:");
			label1.setLayoutData (descriptionGrid1);

			GridData	descriptionGrid2 = new GridData (SWT.LEFT, SWT.CENTER, false, false);
			descriptionGrid2.verticalIndent = 4;
			Label	label2 = new Label (composite, SWT.NONE);
			label2.setLayoutData (descriptionGrid2);
			label2.setText (((EditorSessionsProp)propertyContainer).getDescription());

			// Append the property errors
			appendTooltipPropErrors (composite);

			// Return the composite object
			return composite;
			}

		// If the property container is a session, return a capture preview of the session
		if (propertyContainer instanceof EditorTerminalProps)
			{
			EditorTerminalProps	session = (EditorTerminalProps)propertyContainer;

			// Get the plugin preference options
			PluginPreference	pluginPreference = PluginPreference.getInstance();

			// Figure out if the tooltip should be an actual preview of the current screen
			boolean	doPreviewConnect = pluginPreference.doPreviewConnect;

			// Check to see if the terminal type is an EE
			if (session.getTerminalType() == TerminalProps.Type.EE)
				{
				// Set that we always want to do a preview
				doPreviewConnect = true;

				// Check to see if the session already has a host session
				HostSession	previewSession = null;
				try
					{
					// For an EE session the preview needs a host session, so one is created on
					// demand. It stays owned by the designer and is disconnected in dispose(). On
					// failure previewSession stays null and the recording tooltip is skipped.
					previewSession = session.getDesigner().createHostSession();
					}
				catch (IOException error)
					{
					}

				TerminalModel	terminalModel = TerminalManager.getInstance().getModel (null);
				// The multi-screen recording tooltip needs all five conditions: a host session, a
				// terminal model, a recording file name, the preference enabled, and an EE peer.
				// If any one fails, the code falls through to the single-screen preview below.
				if ((previewSession != null) && (terminalModel != null) && (session.getEEMFileName() != null) && pluginPreference.doShowTooltipRecordedScreens && (previewSession.getPeer() instanceof HostSessionEE))
					{
					// Create the tooltip composite control
					Composite	composite = new Composite (parent, SWT.NONE);

					GridLayout	compositeLayout = new GridLayout (pluginPreference.maxTooltipRecordingScreensPerLine, false);
					compositeLayout.marginWidth = 2;
					compositeLayout.marginHeight = 2;
					compositeLayout.horizontalSpacing = 2;
					compositeLayout.verticalSpacing = 2;
					composite.setLayout (compositeLayout);

					// Get the current preview
					String[]	eemFiles = ((HostSessionEE)previewSession.getPeer()).getCanonicalScreenFileNames();
					String	eemCurrentFileName = ((HostSessionEE)previewSession.getPeer()).getCurrentCanonicalScreenFileName();

					// Get the text title for the preview
					String	previewTitle;
					if (eemCurrentFileName == null)
						{
						previewTitle = "(" + eemFiles.length + " files)";
						}
					else
						{
						// Get the current file name with UNIX style separators
						eemCurrentFileName = eemCurrentFileName.replace ('\\', '/');

						// Remove the path
						int	pos = eemCurrentFileName.lastIndexOf ('/');
						if (pos >= 0)
							{
							eemCurrentFileName = eemCurrentFileName.substring (pos + 1);
							}

						// Remove the extension
						if (eemCurrentFileName.toUpperCase().endsWith (".EE"))
							{
							eemCurrentFileName = eemCurrentFileName.substring (0, eemCurrentFileName.length() - 3);
							}

						// Create a title
						previewTitle = eemCurrentFileName + " (" + eemFiles.length + " files)";
						}

					// Add the initial preview session for the composite parent
					Composite	compositePreviewParent;
						{
						GridLayout	layout = new GridLayout (1, false);
						layout.verticalSpacing = 0;
						layout.marginHeight = 0;
						layout.marginWidth = 0;
						compositePreviewParent = new Composite (composite, SWT.BORDER);
						compositePreviewParent.setLayout (layout);
						}

					// Add the composite label
						{
						Label	label = new Label (compositePreviewParent, SWT.NONE);
						label.setLayoutData (new GridData (SWT.CENTER, SWT.FILL, true, false));
						label.setText (previewTitle);
						}

					// Add the initial composite
					Composite	compositePreview = null;
					try
						{
						compositePreview = TerminalComposite.createComposite (compositePreviewParent, session, pluginPreference.cxCharRecordingPreview, pluginPreference.cyCharRecordingPreview, true, pluginPreference.doShowTooltipForUnconnectedSession, pluginPreference.doRecordingPreviewAntiAlias);
						compositePreview.setLayoutData (new GridData (SWT.CENTER, SWT.CENTER, false, false));
						}
					catch (IOException ex)
						{
						}

					// Remove the preview parent if no preview could be created
					if (compositePreview == null)
						{
						compositePreviewParent.dispose();
						}

					// Keep track of the number of preview screens
					int	previewCount = compositePreview != null ? 1 : 0;
					int	maxPreviewCount = pluginPreference.maxTooltipRecordingScreenLines * pluginPreference.maxTooltipRecordingScreensPerLine;
					String	rootPath;
					try
						{
						rootPath = terminalModel.getProject().getLocation().toFile().getCanonicalPath();
						}
					catch (IOException ex)
						{
						// Without a root path no recording can be mapped to a project name, so
						// only the current-screen preview, if any, is returned.
						return composite;
						}

					// Filter the files for the root path
					int	rootPathLength = rootPath.length();
					for (String eemFile : eemFiles)
						{
						// If it doesn't match the current root path, continue on
						if (!eemFile.startsWith (rootPath))
							{
							continue;
							}

						// Create the recording preview composite
						Composite	parentComposite = null;
						try
							{
							// Get the name
							String	eemName = eemFile.substring (rootPathLength).replace ('\\', '/');

							// Open up the EE capture
							EditorTerminalProps	previewProps = terminalModel.loadCapture (eemName);

							// Create the recording preview composite
								{
								parentComposite = new Composite (composite, SWT.BORDER);

								GridLayout	layout = new GridLayout (1, false);
								layout.verticalSpacing = 0;
								layout.marginHeight = 0;
								layout.marginWidth = 0;
								parentComposite.setLayout (layout);
								parentComposite.setLayoutData (new GridData (SWT.FILL, SWT.FILL, false, false));
								}

							// Add the composite label
								{
								Label	label = new Label (parentComposite, SWT.NONE);
								label.setLayoutData (new GridData (SWT.CENTER, SWT.FILL, true, false));

								// Getting the name of the EE script
								int	pos = eemName.lastIndexOf ('/');
								if (pos >= 0)
									{
									eemName = eemName.substring (pos + 1);
									}

								// Remove the '.ee' extension
								if (eemName.toUpperCase().endsWith (".EE"))
									{
									eemName = eemName.substring (0, eemName.length() - 3);
									}

								// Now, set the text
								label.setText (eemName);
								}

							// Add the composite preview screen capture
							compositePreview = TerminalComposite.createComposite (parentComposite, previewProps, pluginPreference.cxCharRecordingPreview, pluginPreference.cyCharRecordingPreview, true, pluginPreference.doShowTooltipForUnconnectedSession, pluginPreference.doRecordingPreviewAntiAlias);
							// A null preview skips this file without counting it, and its bordered
							// parent and label are disposed.
							if (compositePreview == null)
								{
								parentComposite.dispose();
								continue;
								}

							// Set the layout data for the outer parent
							compositePreview.setLayoutData (new GridData (SWT.CENTER, SWT.CENTER, false, false));

							// Update the count and stop when the limit is reached
							if (++previewCount >= maxPreviewCount)
								{
								break;
								}
							}
						catch (IOException ex)
							{
							// Dispose only if the parent was created
							if (parentComposite != null)
								{
								parentComposite.dispose();
								}
							}
						}

					// Check to see if there were any previews
					if (previewCount == 0)
						{
						composite.dispose();
						composite = null;
						}

					// Return the composite control - a composite means there was a valid list of recordings
					return composite;
					}
				}

			// Create the tool control
			try
				{
				// Non-EE sessions, and EE sessions whose recording list gave no preview, fall
				// through to a single-screen preview. EE always previews with a connection; other
				// types connect only when the doPreviewConnect preference is set.
				return TerminalComposite.createComposite (parent, session, pluginPreference.cxCharCapturePreview, pluginPreference.cyCharCapturePreview, doPreviewConnect, pluginPreference.doShowTooltipForUnconnectedSession, pluginPreference.doCapturePreviewAntiAlias);
				}
			catch (IOException ex)
				{
				return null;
				}
			}

		return null;
		}
	}
