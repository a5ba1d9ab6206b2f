// Replacement of the missing IDE framework's CommonViewerEx: a TreeViewer over DesignerProp nodes and workspace resources, with its providers built in.
package com.zaltenex.editor;

import com.zaltenex.prop.DesignerProp;
import com.galvedor.event.EventListener;
import com.galvedor.prop.PropCnr;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class CommonViewerEx extends TreeViewer {
	private static final Set<CommonViewerEx> viewers = ConcurrentHashMap.newKeySet();

	private final List<PropCnr> listened = new ArrayList<>();
	private boolean refreshPending;
	private final EventListener propListener = e -> scheduleRefresh();

	public CommonViewerEx(Composite parent, int style) {
		super(parent, style);
		setUseHashlookup(true);
		setContentProvider(new ContentProvider());
		setLabelProvider(new LabelProvider());
		viewers.add(this);
		getControl().addDisposeListener(e -> {
			viewers.remove(this);
			unlisten();
		});
	}

	/** Refreshes the label of element in every live viewer that shows it; any thread. */
	public static void updateInAll(Object element) {
		for (CommonViewerEx v : viewers)
			v.getControl().getDisplay().asyncExec(() -> {
				if (!v.getControl().isDisposed() && v.testFindItem(element) != null) {
					v.update(element, null);
					// a selected element's new state re-enables the actions that follow the selection
					if (v.getStructuredSelection().toList().contains(element))
						v.fireSelectionChanged(new SelectionChangedEvent(v, v.getSelection()));
				}
			});
	}

	@Override
	protected void inputChanged(Object input, Object oldInput) {
		unlisten();
		for (Object o : input instanceof Object[] ? (Object[]) input : new Object[] {input})
			if (o instanceof DesignerProp) {
				PropCnr p = ((DesignerProp) o).getPropCnr();
				p.addPropListener(propListener);
				listened.add(p);
			}
		super.inputChanged(input, oldInput);
	}

	private void unlisten() {
		for (PropCnr p : listened)
			p.removePropListener(propListener);
		listened.clear();
	}

	/** Prop events may come from any thread and in bursts: one refresh per burst, on the UI thread. */
	private void scheduleRefresh() {
		synchronized (this) {
			if (refreshPending)
				return;
			refreshPending = true;
		}
		getControl().getDisplay().asyncExec(() -> {
			synchronized (this) {
				refreshPending = false;
			}
			if (!getControl().isDisposed())
				refresh();
		});
	}

	static class ContentProvider implements ITreeContentProvider {
		@Override
		public Object[] getElements(Object input) {
			if (input instanceof Object[])
				return (Object[]) input;
			return input instanceof DesignerProp ? ((DesignerProp) input).getCNChildren(0) : getChildren(input);
		}

		@Override
		public Object[] getChildren(Object element) {
			if (element instanceof DesignerProp)
				return ((DesignerProp) element).getCNChildren(1);
			if (element instanceof IContainer && ((IContainer) element).isAccessible())
				try {
					return ((IContainer) element).members();
				}
				catch (CoreException e) {
				}
			return DesignerProp.EMPTY_ARRAY;
		}

		@Override
		public Object getParent(Object element) {
			if (element instanceof IResource)
				return ((IResource) element).getParent();
			if (element instanceof DesignerProp) {
				PropCnr p = ((DesignerProp) element).getPropCnr().getParent();
				return p instanceof com.zaltenex.prop.IPropDesigner ? ((com.zaltenex.prop.IPropDesigner) p).getDesigner() : null;
			}
			return null;
		}

		@Override
		public boolean hasChildren(Object element) {
			return getChildren(element).length > 0;
		}
	}

	static class LabelProvider extends StyledCellLabelProvider {
		/** For workspace resources; made when first needed (it needs the workbench). */
		private WorkbenchLabelProvider resources;

		@Override
		public void update(ViewerCell cell) {
			Object e = cell.getElement();
			int column = cell.getColumnIndex();
			if (e instanceof DesignerProp) {
				DesignerProp d = (DesignerProp) e;
				if (column == 0) {
					StyledString s = d.getCNStyledText(0);
					cell.setText(s.getString());
					cell.setStyleRanges(s.getStyleRanges());
					cell.setImage(d.getCNImage(0));
				}
				else {
					String text = d.getCNText(column, cell.getBounds().width);
					cell.setText(text != null ? text : "");
				}
			}
			else if (column == 0) {
				if (resources == null)
					resources = new WorkbenchLabelProvider();
				cell.setText(resources.getText(e));
				cell.setImage(resources.getImage(e));
			}
			super.update(cell);
		}

		@Override
		public void dispose() {
			if (resources != null)
				resources.dispose();
			super.dispose();
		}
	}
}
