// Replacement of the missing IDE framework's DesignerProp: adapts one PropCnr to the JFace viewers (text, image, children, tooltip, menu).
package com.zaltenex.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.ImageRegistry;
import com.zaltenex.editor.CommonViewerEx;
import com.zaltenex.editor.ContextMenuItem;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.project.ModuleFolderPropCnr;
import com.galvedor.event.GEvent;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropVerificationError;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;

public class DesignerProp {
	public static final Object[] EMPTY_ARRAY = new Object[0];

	/** Operations asked of canPerform. */
	public static final int OP_DELETE = 1, OP_COPY = 2, OP_MOVE = 3, OP_RENAME = 4;

	/** The built-in commands that a ContextMenuItem can run on the selected props. */
	public static final Object moveUpProperty = "moveUp", moveDownProperty = "moveDown";

	private static final Map<ContextMenuItem, Class<?>> contributions = new LinkedHashMap<>();

	protected final PropCnr propertyContainer;

	public DesignerProp(PropCnr propertyContainer) {
		this.propertyContainer = propertyContainer;
		propertyContainer.addPropListener(e -> {
			if (e.getEventID() == GEvent.PROP_DISPOSED && e.getSource() == propertyContainer)
				dispose();
		});
	}

	/** Adds a context-menu entry shown for every node whose prop is of propClass. */
	public static void addCommandContributionItem(ContextMenuItem item, Class<?> propClass) {
		contributions.put(item, propClass);
	}

	/** The contributed context-menu entries that apply to this node. */
	public List<ContextMenuItem> getContextMenuItems() {
		ArrayList<ContextMenuItem> list = new ArrayList<>();
		contributions.forEach((item, c) -> {
			if (c.isInstance(propertyContainer))
				list.add(item);
		});
		return list;
	}

	public PropCnr getPropCnr() {
		return propertyContainer;
	}

	/** The designers of the child props that have one. */
	public Object[] getCNChildren(int level) {
		ArrayList<Object> list = new ArrayList<>();
		for (GProp<?> p : propertyContainer.getProps())
			if (p instanceof IPropDesigner)
				list.add(((IPropDesigner) p).getDesigner());
		return list.isEmpty() ? EMPTY_ARRAY : list.toArray();
	}

	public Image getCNImage(int column) {
		ImageDescriptor d = ImageRegistry.getInstance().get(propertyContainer.getClass());
		return d != null ? ApplicationUI.getInstance().getImage(d) : null;
	}

	public String getCNText(int column) {
		return propertyContainer.getPropName();
	}

	/** Text of the extra tree columns 1..n. */
	public String getCNText(int column, int width) {
		return null;
	}

	public StyledString getCNStyledText(int column) {
		String text = getCNText(column);
		return appendCNStyledTextAdditions(new StyledString(text != null ? text : ""), column);
	}

	public StyledString appendCNStyledTextAdditions(StyledString string, int column) {
		return string;
	}

	public String getCNDescriptionType() {
		return null;
	}

	public int getCNCategory() {
		return 0;
	}

	/** Returns null when operation (OP_*) may be done on this node, else why not. */
	public String canPerform(int operation) {
		if (!(propertyContainer.getParent() instanceof IPropDesigner) && operation != OP_COPY)
			return "The root of the tree cannot be changed";
		return null;
	}

	public String getSubPropertyName(IGProp<?> prop) {
		return ((GProp<?>) prop).getPropName();
	}

	protected PropertyEditorSetup getPropertyEditorSetup() {
		return null;
	}

	/** The setup of the nearest designer up the tree that has one. */
	public PropertyEditorSetup findPropertyEditorSetup() {
		for (PropCnr p = propertyContainer; p != null; p = p.getParent()) {
			PropertyEditorSetup setup = p instanceof IPropDesigner ? ((IPropDesigner) p).getDesigner().getPropertyEditorSetup() : null;
			if (setup != null)
				return setup;
		}
		return null;
	}

	public boolean hasCNToolTip(ViewerCell cell) {
		return false;
	}

	public Point getCNToolTipShift(ViewerCell cell) {
		return null;
	}

	public int getCNToolTipTimeDisplayed(ViewerCell cell) {
		return -1;
	}

	public Composite createCNToolTip(Event event, ViewerCell cell, Composite parent) {
		return null;
	}

	public boolean isConnectEnabled() {
		return false;
	}

	public boolean isSuspendEnabled() {
		return false;
	}

	public boolean isResumeEnabled() {
		return false;
	}

	public boolean isDisconnectEnabled() {
		return false;
	}

	/** Called when the prop is disposed or deleted. */
	protected void dispose() {
	}

	/** Disposes the designers of prop and its subtree. */
	public static void disposeTree(GProp<?> prop) {
		if (prop instanceof PropCnr)
			for (GProp<?> p : ((PropCnr) prop).getProps())
				disposeTree(p);
		if (prop instanceof IPropDesigner)
			((IPropDesigner) prop).getDesigner().dispose();
	}

	/** Refreshes the label of this node in every viewer showing it; any thread. */
	public void firePropertyUpdateViewerEvent() {
		CommonViewerEx.updateInAll(this);
	}

	/** Adds the verification errors of the prop as rows of a 2-column tooltip. */
	public void appendTooltipPropErrors(Composite parent) {
		List<PropVerificationError> errors = PropHelper.getErrors(propertyContainer);
		if (errors.isEmpty())
			return;
		new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		for (PropVerificationError e : errors) {
			CLabel label = new CLabel(parent, SWT.NONE);
			label.setImage(ApplicationUI.getInstance().getErrorImage(PropHelper.severityOf(e)));
			label.setText(e.getMessage());
			label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		}
	}

	/** The module folder container holding this prop, null if none. */
	public ModuleFolderPropCnr getFolderProp() {
		for (PropCnr p = propertyContainer; p != null; p = p.getParent())
			if (p instanceof ModuleFolderPropCnr)
				return (ModuleFolderPropCnr) p;
		return null;
	}
}
