/*
 * Project property page with one checkbox for pop-up window recognition in the terminal model
 * settings of the selected project's module. checkSelectedElement resolves the module model and
 * its settings first. createContents and saveSettings rebuild the settings from that module model
 * before using them. Saving is refused when the box is cleared while any screen in the module is
 * marked as a pop-up window.
 */
package com.zaltenex.term.project;

import com.zaltenex.Activator;
import com.zaltenex.project.ModuleFolderPropCnr;
import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.ProjectManager;
import com.zaltenex.project.StandardPropertyPage;
import com.zaltenex.term.PluginActivator;
import com.zaltenex.term.prop.EditorScreenProp;
import com.galvedor.ILog;
import com.galvedor.prop.PropException;
import com.galvedor.term.prop.TerminalModelSettings;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Property page for the Terminal model. Plug-in mechanism to the Project
 * Properties dialog in the IIZI IDE.
 */
public class TerminalModelPropertyPage extends StandardPropertyPage {
	private TerminalModelSettings settings;
	private boolean popupRecognition;
	private Button popupButton;
	private ModuleModel moduleModel;
	
	@Override
	protected String checkSelectedElement(final Object selectedElement) {
		// The selection is adapted to a resource to find its project's module model. The returned
		// string is the reason the page cannot be used, or null when the settings could be built.
		IResource resource = Platform.getAdapterManager().getAdapter(selectedElement, IResource.class);
		if (resource != null) {
			moduleModel = ProjectManager.getInstance().getModuleModel(resource.getProject());
		}

		if (moduleModel != null) {
			try {
				settings = new TerminalModelSettings(moduleModel.getSettings());
				return null;
			} catch (PropException e) {
				return "Selected project does not have access to Terminal Model settings: " + e;
			}
		} else {
			return "Selected object is does not have IIZI Module and Terminal Natures";
		}
	}

	/**
	 * Creates the page controls.
	 *
	 * @param parent
	 */
	@Override
	protected void createContents(final Composite parent, final int width, final int height) {

		GridLayout gl = new GridLayout();
		gl.numColumns = 1;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.horizontalSpacing = 5;
		gl.verticalSpacing = 7;
		gl.marginRight = 0;
		parent.setLayout(gl);

		// Reload the settings to get an up-to-date reference.
		if (settings != null) {
			try {
				settings = new TerminalModelSettings(moduleModel.getSettings());
			} catch (PropException e) {
				ILog.SEVERE(getClass(), "Failed reloading the terminal model settings");
				settings = null;
			}
		}
		if (settings == null) {
			Label warningText = new Label(parent, SWT.NONE);
			warningText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
			warningText.setText("Project is not configured for the Terminal plug-in.");
		} else {

			Label label = new Label(parent, SWT.NONE);
			label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
			label.setText("Screen recognition can be done by analyzing the screen for host pop-up windows.");

			// The checkbox writes only to popupRecognition; the settings object is not touched
			// until saveSettings.
			popupRecognition = settings.usePopupWindowRecognition();
			popupButton = new Button(parent, SWT.CHECK);
			popupButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
			popupButton.setText("&Use Pop-up window recognition");
			popupButton.setSelection(popupRecognition);
			popupButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					popupRecognition = popupButton.getSelection();
					setChanged();
				}
			});
		}
	}

	@Override
	protected void performDefaults() {
		// The button exists only when settings were present in createContents, so the null check
		// guards it; the default is recognition on.
		if (settings != null) {
			popupButton.setSelection(true);
			popupRecognition = true;
			setChanged();
		}
	}

	/**
	 * Save the settings.
	 */
	@Override
	protected boolean saveSettings() {
		if (settings != null) {
			// Reload the settings that may have changed.
			try {
				settings = new TerminalModelSettings(moduleModel.getSettings());
			} catch (PropException e) {
				ILog.SEVERE(getClass(), "Failed reloading the terminal model settings");
				settings = null;
			}
		}
		
		// Without settings there is nothing to store, and returning true lets the dialog go on.
		if (settings == null) {
			return true;
		}
		
		// Turning recognition off is refused, and false keeps the page open, while any screen
		// found recursively in the module container is a pop-up window.
		if (!popupRecognition) {
			// Check if any of the screens are pop-ups.
			ModuleFolderPropCnr container = PluginActivator.getInstance().getModuleContainer(moduleModel);
			if (container != null) {
				for (EditorScreenProp screen : container.getAllProps(EditorScreenProp.class, true)) {
					if (screen.isPropPopupWindow()) {
						Activator.openError(getShell(), "Pop-up window recognition", "The option to use Pop-up window recognition cannot be removed because it is used!");
						return false;
					}
				}
			}
		}

		settings.setPopupWindowRecognition(popupRecognition);

		// Success is a null result from the module model's save.
		return moduleModel.saveSettings(getShell()) == null;
	}
}
