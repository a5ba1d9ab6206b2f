// Replacement of the missing IDE framework's PropertyEditor: the property sheet beside a tree; shows the attributes that the
// prop class's IPropCnrEditorProperties lists, labelled from the setup's bundle, and edits them as undoable operations.
package com.zaltenex.prop;

import com.zaltenex.Activator;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.prop.PropCnrEditorProperties.Attribute;
import com.zaltenex.editor.CommonViewerEx;
import com.zaltenex.prop.editor.IEntryValidator;
import com.zaltenex.prop.editor.IExtendsSelection;
import com.zaltenex.prop.editor.ISelectReferencePropFilter;
import com.zaltenex.project.ModuleFolderPropCnr;
import com.zaltenex.vs.link.VSLinks;
import com.galvedor.event.EventListener;
import com.galvedor.prop.Atom;
import com.galvedor.prop.BoolProp;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.StringProp;
import com.galvedor.prop.vs.ReferenceProp;
import com.galvedor.prop.vs.VSParticipant;
import com.galvedor.prop.vs.VirtualSpace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/** With showDescription a line under the rows describes the focused row (or tells why an entry was refused). */
public class PropertyEditor {
	private final IPropertyEditorController host;
	private final PropertyEditorSetup defaultSetup;
	private final ScrolledComposite scroll;
	private final Composite rowsComposite;
	private final Label descriptionLabel;
	private final List<Row> rows = new ArrayList<>();
	private PropCnr[] props = new PropCnr[0];
	private boolean refreshPending, rebuilding;
	/** A refused entry's message stays until an entry is accepted (leaving the row with Tab shows it too). */
	private boolean refused;
	private final EventListener listener = e -> scheduleRefresh();

	public PropertyEditor(IPropertyEditorController host, Composite parent, PropertyEditorSetup setup, boolean showDescription) {
		this.host = host;
		this.defaultSetup = setup;
		Composite main = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.marginWidth = gl.marginHeight = 0;
		main.setLayout(gl);
		scroll = new ScrolledComposite(main, SWT.V_SCROLL | SWT.H_SCROLL);
		scroll.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		scroll.setExpandHorizontal(true);
		scroll.setExpandVertical(true);
		rowsComposite = new Composite(scroll, SWT.NONE);
		rowsComposite.setLayout(new GridLayout(2, false));
		scroll.setContent(rowsComposite);
		descriptionLabel = showDescription ? new Label(main, SWT.WRAP) : null;
		if (descriptionLabel != null)
			descriptionLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		main.addDisposeListener(e -> listen(false));
	}

	/** Shows and edits the attributes of the props selected in viewer (all must have the same attribute list). */
	public void setViewerEditedProperties(StructuredViewer viewer) {
		ArrayList<PropCnr> list = new ArrayList<>();
		for (GProp<?> p : Activator.getSelectedGProps(viewer.getSelection()))
			if (p instanceof PropCnr)
				list.add((PropCnr) p);
		setEditedProperties(list.toArray(new PropCnr[0]));
	}

	public void setEditedProperties(PropCnr[] edited) {
		listen(false);
		props = edited;
		listen(true);
		rebuild();
	}

	private void listen(boolean add) {
		for (PropCnr p : props)
			if (add)
				p.addPropListener(listener);
			else
				p.removePropListener(listener);
	}

	private PropertyEditorSetup setupOf(PropCnr p) {
		PropertyEditorSetup s = p instanceof IPropDesigner ? ((IPropDesigner) p).getDesigner().findPropertyEditorSetup() : null;
		return s != null ? s : defaultSetup;
	}

	private void rebuild() {
		rebuilding = true;
		for (Control c : rowsComposite.getChildren())
			c.dispose();
		rebuilding = false;
		rows.clear();
		setDescription(null, false);
		PropCnrEditorProperties ep = props.length == 0 ? null : setupOf(props[0]).getEditProperties(props[0]);
		for (PropCnr p : props)
			if (ep == null || setupOf(p).getEditProperties(p) != ep)
				ep = null;
		if (ep != null && ep.getAttributes().isEmpty()) {
			CLabel message = new CLabel(rowsComposite, SWT.WRAP);
			message.setText(nonNull(ep.getEmptySettingsMessage(props[0])));
			message.setImage(ep.getEmptySettingsImage(props[0]));
			message.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		}
		else if (ep != null)
			for (Attribute a : ep.getAttributes())
				rows.add(new Row(ep.getSetup(), a));
		rowsComposite.layout(true, true);
		scroll.setMinSize(rowsComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}

	/** Prop events may come from any thread; the values are shown again once per burst. */
	private void scheduleRefresh() {
		synchronized (this) {
			if (refreshPending)
				return;
			refreshPending = true;
		}
		rowsComposite.getDisplay().asyncExec(() -> {
			synchronized (this) {
				refreshPending = false;
			}
			if (!rowsComposite.isDisposed())
				for (Row r : rows)
					r.show();
		});
	}

	/** Puts the focus on the row of the attribute name (or the first row). */
	public void focusAttribute(String name) {
		for (Row r : rows)
			if (r.attribute.name.equals(name) || name == null) {
				r.control.setFocus();
				return;
			}
	}

	private void setDescription(String text, boolean error) {
		refused = error;
		if (descriptionLabel == null)
			return;
		descriptionLabel.setText(nonNull(text));
		descriptionLabel.setForeground(error ? descriptionLabel.getDisplay().getSystemColor(SWT.COLOR_RED) : null);
		descriptionLabel.getParent().layout();
	}

	/** The designers of the topmost props with one below p. */
	private static void collectDesigners(PropCnr p, List<Object> list) {
		if (p instanceof IPropDesigner)
			list.add(((IPropDesigner) p).getDesigner());
		else
			for (GProp<?> c : p.getProps())
				if (c instanceof PropCnr)
					collectDesigners((PropCnr) c, list);
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}

	/** One attribute row: label and editing control. */
	private class Row {
		final Attribute attribute;
		final PropertyEditorSetup setup;
		/** The props the row edits (the edited props when it was made). */
		final PropCnr[] targets = props;
		final String type, label, description;
		final String[] values;
		IEntryValidator validator;
		String[] validatorKeys;
		Control control;
		/** Typed into the row's text since its value was last shown or applied. */
		boolean typed;

		Row(PropertyEditorSetup setup, Attribute attribute) {
			this.setup = setup;
			this.attribute = attribute;
			label = setup.getString(attribute.key) != null ? setup.getString(attribute.key) : attribute.name;
			String choices = setup.getString(attribute.key + ".values");
			values = choices == null ? null : choices.split("\\|");
			type = typeOf(setup.getString(attribute.key + ".type"));
			String v = setup.getString(attribute.key + ".validator");
			if (v != null) {
				String[] parts = v.trim().split("\\s+");
				validator = (IEntryValidator) create(parts[0]);
				validatorKeys = Arrays.copyOfRange(parts, 1, parts.length);
			}
			String d = setup.getString(attribute.key + ".descr");
			if (validator != null)
				d = validator.getDescription(host, info(), targets, validatorKeys);
			description = d;
			Label l = new Label(rowsComposite, SWT.NONE);
			l.setText(label + ":");
			l.setToolTipText(description);
			l.setLayoutData(new GridData(SWT.LEFT, attribute.option("multi") != null ? SWT.TOP : SWT.CENTER, false, false));
			String editor = setup.getString(attribute.key + ".editor");
			if (editor != null)
				createEditor(editor);
			else
				createControl();
			control.addListener(SWT.FocusIn, e -> {
				if (!refused)
					setDescription(description, false);
			});
			show();
		}

		private PropertyEditorInfo info() {
			return new PropertyEditorInfo(PropertyEditor.this, attribute);
		}

		private Object create(String className) {
			try {
				return setup.loadClass(className).getDeclaredConstructor().newInstance();
			}
			catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot create " + className, e);
			}
		}

		private String typeOf(String declared) {
			if (declared != null)
				return declared;
			if (values != null)
				return "choice";
			GProp<?> p = current();
			return p instanceof BoolProp ? "bool" : p instanceof IntProp ? "int" : "text";
		}

		/** The attribute prop of the first edited prop, or null. */
		GProp<?> current() {
			return attribute.kind == '$' ? targets[0] : targets[0].getProp(attribute.name);
		}

		private boolean editable() {
			if ("readonly".equals(type))
				return false;
			if (attribute.kind == '$')
				return targets.length == 1 && targets[0].getParent() != null && !(targets[0].getParent() instanceof ModuleFolderPropCnr.FileNode)
						&& (!(targets[0] instanceof IPropDesigner) || ((IPropDesigner) targets[0]).getDesigner().canPerform(DesignerProp.OP_RENAME) == null);
			if (attribute.kind == 's')
				return validator != null;
			GProp<?> p = current();
			return p == null || p instanceof BoolProp || p instanceof IntProp || p instanceof StringProp;
		}

		private void createEditor(String className) {
			@SuppressWarnings("unchecked")
			BaseEditor<PropCnr, ?> e = (BaseEditor<PropCnr, ?>) create(className);
			Composite cell = new Composite(rowsComposite, SWT.NONE);
			cell.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			e.init(cell, targets);
			control = cell;
		}

		private void createControl() {
			boolean editable = editable();
			if ("bool".equals(type)) {
				Button b = new Button(rowsComposite, SWT.CHECK);
				b.setEnabled(editable);
				b.addListener(SWT.Selection, e -> apply(b.getSelection()));
				control = b;
			}
			else if ("choice".equals(type) && editable) {
				Combo c = new Combo(rowsComposite, SWT.READ_ONLY);
				c.setItems(values);
				c.addListener(SWT.Selection, e -> apply(c.getSelectionIndex()));
				control = c;
			}
			else {
				boolean multi = attribute.option("multi") != null;
				ViewerFilter[] filter = referenceFilter();
				Composite cell = rowsComposite;
				if (filter != null) {
					cell = new Composite(rowsComposite, SWT.NONE);
					GridLayout gl = new GridLayout(2, false);
					gl.marginWidth = gl.marginHeight = 0;
					cell.setLayout(gl);
					cell.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
					Button more = new Button(cell, SWT.PUSH);
					more.setText("...");
					more.setToolTipText("Select the referenced part");
					more.addListener(SWT.Selection, e -> {
						String ref = selectReference(filter[0], targets[0] instanceof IExtendsSelection && attribute.kind == '%'
								? ((IExtendsSelection) targets[0]).getSelectPropDialogTitle() : "Select " + label);
						if (ref != null)
							apply(ref);
					});
				}
				Text t = new Text(cell, SWT.BORDER | (multi ? SWT.MULTI | SWT.V_SCROLL : SWT.SINGLE) | (editable ? 0 : SWT.READ_ONLY));
				if (filter != null)
					t.moveAbove(null);
				if (multi) {
					GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
					gd.heightHint = t.getLineHeight() * 4;
					gd.widthHint = 100;
					t.setLayoutData(gd);
				}
				t.addListener(SWT.DefaultSelection, e -> applyText(t));
				t.addListener(SWT.FocusOut, e -> applyText(t));
				t.addListener(SWT.Modify, e -> typed = true);
				control = t;
			}
			if (control.getLayoutData() == null)
				control.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		}

		/** For a row naming another prop (extends, or a reference prop): the filter of the props it may name (its element may be null); else null. */
		private ViewerFilter[] referenceFilter() {
			if (attribute.kind == '%')
				return new ViewerFilter[] {targets[0] instanceof IExtendsSelection ? ((IExtendsSelection) targets[0]).getSelectPropViewerFilter() : null};
			GProp<?> p = current();
			if (p == null) // a VirtualSpace link not set yet
				p = VSLinks.createLink(attribute.name, null);
			if (p instanceof VSParticipant && !(targets[0] instanceof ISelectReferencePropFilter)) // a participant names a VirtualSpace only
				return new ViewerFilter[] {new ViewerFilter() {
					@Override
					public boolean select(Viewer viewer, Object parentElement, Object element) {
						return element instanceof DesignerProp && ((DesignerProp) element).getPropCnr() instanceof VirtualSpace;
					}
				}};
			if (p instanceof ReferenceProp)
				return new ViewerFilter[] {targets[0] instanceof ISelectReferencePropFilter ? ((ISelectReferencePropFilter) targets[0]).getFilter(p.getClass()) : null};
			return null;
		}

		/** Lets the user pick a part of the edited file's tree (module folder); returns its reference, or null. */
		private String selectReference(ViewerFilter filter, String title) {
			PropCnr top = targets[0];
			while (top.getParent() != null)
				top = top.getParent();
			ArrayList<Object> roots = new ArrayList<>();
			collectDesigners(top, roots);
			DesignerProp[] selected = new DesignerProp[1];
			Dialog dialog = new Dialog(rowsComposite.getShell()) {
				@Override
				protected void configureShell(Shell shell) {
					super.configureShell(shell);
					shell.setText(title);
				}

				@Override
				protected Control createDialogArea(Composite parent) {
					Composite area = (Composite) super.createDialogArea(parent);
					CommonViewerEx viewer = new CommonViewerEx(area, SWT.SINGLE | SWT.BORDER);
					GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
					gd.widthHint = 350;
					gd.heightHint = 400;
					viewer.getControl().setLayoutData(gd);
					if (filter != null)
						viewer.addFilter(filter);
					viewer.setInput(roots.toArray());
					viewer.expandToLevel(2);
					viewer.addSelectionChangedListener(e -> {
						Object o = ((IStructuredSelection) e.getSelection()).getFirstElement();
						selected[0] = o instanceof DesignerProp ? (DesignerProp) o : null;
					});
					viewer.addDoubleClickListener(e -> okPressed());
					return area;
				}
			};
			return dialog.open() == Window.OK && selected[0] != null ? selected[0].getPropCnr().getReferencePropName() : null;
		}

		/** Shows the value of the first edited prop (unless the user is typing in the row). */
		void show() {
			GProp<?> p = current();
			Object value = attribute.kind == '$' ? targets[0].getPropName() : p != null ? p.getValue() : null;
			if (control instanceof Button)
				((Button) control).setSelection(Boolean.TRUE.equals(value));
			else if (control instanceof Combo)
				((Combo) control).select(value instanceof Integer ? (Integer) value : p == null ? 0 : -1);
			else if (control instanceof Text && (!control.isFocusControl() || !typed)) {
				String text = value == null ? "" : "choice".equals(type) && value instanceof Integer && (Integer) value < values.length
						? values[(Integer) value] : value.toString();
				if (!text.equals(((Text) control).getText()))
					((Text) control).setText(text);
				typed = false;
			}
		}

		private void applyText(Text t) {
			if (!t.getEditable() || t.isDisposed() || rebuilding)
				return;
			String text = t.getText();
			if (validator != null) {
				String error = validator.validate(host, info(), targets, text, validatorKeys);
				if (error != null) {
					setDescription(error, true);
					return;
				}
			}
			if (attribute.kind == '$') {
				rename(text.trim());
				return;
			}
			Object value = text;
			if ("int".equals(type) && !text.trim().isEmpty())
				try {
					value = Integer.valueOf(text.trim());
				}
				catch (NumberFormatException e) {
					setDescription("'" + text + "' is not a number", true);
					return;
				}
			apply(text.isEmpty() ? null : value);
		}

		private void rename(String name) {
			PropCnr p = targets[0];
			if (name.isEmpty() || name.equals(p.getPropName()))
				return;
			ComplexOperation op = new ComplexOperation("Rename " + p.getPropName(), null, host);
			op.renameProp(p, Atom.get(name));
			execute(op);
		}

		/** Sets the attribute of every edited prop to value (null: removes it), as one undoable operation. */
		void apply(Object value) {
			Atom atom = Atom.get(attribute.name);
			ComplexOperation op = new ComplexOperation("Set " + label, null, host);
			for (PropCnr p : targets) {
				if (VSLinks.setLink(p, attribute.name, value == null ? null : value.toString(), op, rowsComposite.getShell()))
					continue;
				GProp<?> old = p.getProp(atom);
				if (old != null && value != null && value.equals(old.getValue()))
					continue;
				if (value == null) {
					if (old != null)
						op.removeProp(old);
				}
				else if (old != null && old.getValue() != null && old.getValue().getClass() == value.getClass())
					op.setPropValue(old, value);
				else {
					if (old != null)
						op.removeProp(old);
					op.addProp(p, value instanceof Integer ? new IntProp(atom, (Integer) value)
							: value instanceof Boolean ? new BoolProp(atom, (Boolean) value) : new StringProp(atom, value.toString()));
				}
			}
			execute(op);
		}

		private void execute(ComplexOperation op) {
			if (op.isEmpty()) {
				typed = false;
				setDescription(description, false);
				return;
			}
			try {
				PropHelper.executeOperation(rowsComposite.getShell(), op);
				typed = false;
				setDescription(description, false);
			}
			catch (PropException e) {
				setDescription(e.getMessage(), true);
				show();
			}
		}
	}
}
