/*
 * Shows that a FilteredCommonViewer applies the text of its IzFilter on top of the viewer filters
 * set by code: the .ee filter drops notes.txt, then "Sig" leaves only SignOn.ee, and an empty text
 * brings Menu.ee back.
 */
package com.zaltenex.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zaltenex.swt.IzFilter;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class FilteredCommonViewerTest {
	/** As the Select capture dialog sets its file filter: the filter box still filters. */
	@Test
	void filterTextStaysInForceBesideTheFiltersSet() {
		// A real shell is needed because the viewer and filter box are SWT widgets; the finally
		// block disposes it even when an assertion fails.
		Shell shell = new Shell(Display.getDefault());
		try {
			IzFilter filter = new IzFilter(shell);
			FilteredCommonViewer viewer = new FilteredCommonViewer(shell, SWT.NONE, filter);
			viewer.setLabelProvider(new LabelProvider());
			viewer.setFilters(new ViewerFilter[] {new ViewerFilter() {
				@Override
				public boolean select(Viewer v, Object parent, Object element) {
					return element.toString().endsWith(".ee");
				}
			}});
			viewer.setInput(new Object[] {"SignOn.ee", "Menu.ee", "notes.txt"});
			// Three inputs, but notes.txt fails the .ee filter, so two tree items remain.
			assertEquals(2, viewer.getTree().getItemCount());
			filter.setFilterText("Sig");
			assertEquals(1, viewer.getTree().getItemCount());
			filter.setFilterText("");
			assertEquals(2, viewer.getTree().getItemCount());
		}
		finally {
			shell.dispose();
		}
	}
}
