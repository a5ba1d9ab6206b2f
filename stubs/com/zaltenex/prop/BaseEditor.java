// Replacement of the missing IDE framework's BaseEditor: a custom editor of one PropertyEditor row (named by the bundle key "<key>.editor").
package com.zaltenex.prop;

import com.galvedor.prop.PropCnr;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public abstract class BaseEditor<C extends PropCnr, V> {
	/** The props whose row is edited. */
	public static class PropertyEditorController {
		private final PropCnr[] parents;

		PropertyEditorController(PropCnr[] parents) {
			this.parents = parents;
		}

		public PropCnr[] getParents() {
			return parents;
		}
	}

	/** The defined state of the row's attribute, per edited prop. */
	public static class DefinedButton {
		private final boolean[] undefined;

		DefinedButton(int count) {
			undefined = new boolean[count];
		}

		public void setUndefined(int index) {
			undefined[index] = true;
		}
	}

	protected Composite parent;
	protected Control control;
	protected Shell shell;
	protected PropertyEditorController propController;
	protected DefinedButton definedButton;

	/** Creates the editor's controls in parent, for the given props. */
	final void init(Composite parent, PropCnr[] props) {
		this.parent = parent;
		this.shell = parent.getShell();
		this.propController = new PropertyEditorController(props);
		this.definedButton = new DefinedButton(props.length);
		create();
		if (control != null)
			control.setToolTipText(getToolTipText());
	}

	protected abstract void create();

	protected void createGridLayout(int columns, int extra) {
		GridLayout gl = new GridLayout(columns + extra, false);
		gl.marginWidth = gl.marginHeight = 0;
		parent.setLayout(gl);
	}

	/** A "..." button that calls onMore(). */
	protected void createMoreButton(String toolTip) {
		Button more = new Button(parent, SWT.PUSH);
		more.setText("...");
		more.setToolTipText(toolTip);
		more.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		more.addListener(SWT.Selection, e -> onMore());
	}

	public void onMore() {
	}

	protected String getToolTipText() {
		return null;
	}

	/** Whether an empty entry removes the attribute. */
	protected boolean doUndefineIfEmpty(boolean addToHistory) {
		return true;
	}

	public V getDefaultValue() {
		return null;
	}

	protected abstract V getValue(String text);

	public abstract String formatValue(V value);

	/** The user asked for the attribute to be defined (true) or removed. */
	public void onDefine(boolean defined) {
	}
}
