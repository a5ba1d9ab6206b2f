// Replacement of the missing IDE framework's FilteredCommonViewer: a CommonViewerEx that shows only nodes whose text (or a descendant's) contains the IzFilter text.
package com.zaltenex.editor;

import com.zaltenex.prop.DesignerProp;
import com.zaltenex.swt.IzFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.widgets.Composite;

public class FilteredCommonViewer extends CommonViewerEx {
	private final FilterInstance filterInstance = new FilterInstance();
	private final IzFilter filter;

	public FilteredCommonViewer(Composite parent, int style, IzFilter filter) {
		super(parent, style);
		this.filter = filter;
		if (filter != null) {
			addFilter(filterInstance);
			filter.addModifyListener(e -> {
				refresh();
				if (!filterInstance.text().isEmpty())
					expandAll();
			});
		}
	}

	/** The text filter stays beside the filters set. */
	@Override
	public void setFilters(ViewerFilter... filters) {
		if (filter == null) {
			super.setFilters(filters);
			return;
		}
		ViewerFilter[] all = Arrays.copyOf(filters, filters.length + 1);
		all[filters.length] = filterInstance;
		super.setFilters(all);
	}

	public FilterInstance getFilterInstance() {
		return filterInstance;
	}

	/** Empties the filter text so that every node shows. */
	public void clearFilter() {
		if (filter != null && !filterInstance.text().isEmpty()) {
			filter.setFilterText("");
			refresh();
		}
	}

	public class FilterInstance extends ViewerFilter {
		private final List<Class<?>> unfiltered = new ArrayList<>();

		/** Nodes whose prop is of one of these classes always show. */
		public void addUnfiltered(Class<?>[] classes) {
			unfiltered.addAll(List.of(classes));
		}

		String text() {
			return filter == null ? "" : filter.getFilterText().trim().toLowerCase(Locale.ROOT);
		}

		@Override
		public boolean select(Viewer viewer, Object parent, Object element) {
			String text = text();
			return text.isEmpty() || matches(element, text);
		}

		private boolean matches(Object element, String text) {
			String label;
			if (element instanceof DesignerProp) {
				DesignerProp d = (DesignerProp) element;
				for (Class<?> c : unfiltered)
					if (c.isInstance(d.getPropCnr()))
						return true;
				label = d.getCNStyledText(0).getString();
			}
			else
				label = element instanceof IResource ? ((IResource) element).getName() : String.valueOf(element);
			if (label != null && label.toLowerCase(Locale.ROOT).contains(text))
				return true;
			for (Object child : ((ITreeContentProvider) getContentProvider()).getChildren(element))
				if (matches(child, text))
					return true;
			return false;
		}
	}
}
