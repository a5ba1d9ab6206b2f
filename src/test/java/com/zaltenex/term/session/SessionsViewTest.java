/*
 * Runs the Sessions view without a running workbench. The activator and the workbench singletons
 * are allocated without their constructors and wired up by reflection, and the view site and its
 * action bars are proxies that keep whatever selection provider the view sets. The test adds two
 * sessions, clicks tree items and checks that a listener on the provider hears each session's
 * designer. It then removes all sessions and adds one back to check that selections still arrive.
 * The finally block clears the three static instances so later tests start without them.
 */
package com.zaltenex.term.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.prop.Atom;
import com.zaltenex.term.PluginActivator;
import com.zaltenex.term.prop.EditorSessionsProp;
import com.zaltenex.term.prop.EditorTerminalProps;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.junit.jupiter.api.Test;

import sun.reflect.ReflectionFactory;

/**
 * The workbench listens once, after createPartControl, to the provider that the site holds; the Sessions view's
 * selection must reach it when the view was created with no sessions and after all sessions went and came back.
 */
class SessionsViewTest {
	@Test
	void selectionReachesTheWorkbenchWhenTheViewerComesLater() throws Exception {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		try {
			activator();
			PluginActivator.awtImageWarning = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
			// A one-element array lets the site proxy's lambda store the provider passed to
			// setSelectionProvider and hand it back later.
			ISelectionProvider[] provider = new ISelectionProvider[1];
			MenuManager menu = new MenuManager();
			ToolBarManager toolBar = new ToolBarManager();
			IActionBars bars = (IActionBars) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IActionBars.class },
					(proxy, method, args) -> switch (method.getName()) {
						case "getMenuManager" -> menu;
						case "getToolBarManager" -> toolBar;
						default -> null;
					});
			IViewSite site = (IViewSite) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IViewSite.class },
					(proxy, method, args) -> switch (method.getName()) {
						// This arm yields the value of the assignment; because
						// setSelectionProvider returns void, the proxy's result is ignored.
						case "setSelectionProvider" -> provider[0] = (ISelectionProvider) args[0];
						case "getSelectionProvider" -> provider[0];
						case "getActionBars" -> bars;
						case "getShell" -> shell;
						case "getPage" -> Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IWorkbenchPage.class }, (page, pageMethod, pageArgs) -> null);
						default -> null;
					});
			SessionsView view = new SessionsView();
			view.init(site);
			view.createPartControl(shell);
			List<ISelection> heard = new ArrayList<>();
			// The listener is added after createPartControl to whatever provider the site then
			// holds, the same order the workbench uses.
			site.getSelectionProvider().addSelectionChangedListener(event -> heard.add(event.getSelection()));

			EditorSessionsProp sessions = PluginActivator.getInstance().getSessionsContainer();
			EditorTerminalProps first = new EditorTerminalProps(Atom.get("First"));
			EditorTerminalProps second = new EditorTerminalProps(Atom.get("Second"));
			sessions.addProp(first);
			sessions.addProp(second);
			// Pending display events are run so the tree shows both sessions before item 1 is
			// clicked.
			dispatch(display);
			click(shell, 1);
			assertEquals(second.getDesigner(), last(heard));
			click(shell, 0);
			assertEquals(first.getDesigner(), last(heard));
			// The provider's current selection must also be the first session, not only the events
			// it has sent.
			assertEquals(first.getDesigner(), ((IStructuredSelection) site.getSelectionProvider().getSelection()).getFirstElement());

			sessions.removeProp2(first);
			sessions.removeProp2(second);
			dispatch(display);
			// With every session removed, the provider reports an empty selection; adding second
			// back puts it at index 0.
			assertTrue(site.getSelectionProvider().getSelection().isEmpty());
			sessions.addProp(second);
			dispatch(display);
			click(shell, 0);
			assertEquals(second.getDesigner(), last(heard));
		}
		finally {
			shell.dispose();
			set(Workbench.class, null, "instance", null);
			set(WorkbenchPlugin.class, null, "inst", null);
			set(PluginActivator.class, null, "instance", null);
		}
	}

	/**
	 * The plug-in's activator with its empty sessions, and the workbench as far as the view's undo and shared images
	 * need it, made without the platform that their constructors register with.
	 */
	private static void activator() throws Exception {
		// Each object is allocated without running its constructor; its static instance field and
		// the fields the view reads are then set by reflection.
		Object activator = allocate(PluginActivator.class);
		set(PluginActivator.class, null, "instance", activator);
		set(PluginActivator.class, activator, "sessions", new EditorSessionsProp(Atom.SYSTEM));
		Object workbench = allocate(Workbench.class);
		set(Workbench.class, null, "instance", workbench);
		set(Workbench.class, workbench, "display", Display.getDefault());
		Object plugin = allocate(WorkbenchPlugin.class);
		set(WorkbenchPlugin.class, null, "inst", plugin);
		// The e4 context returns the shared-images proxy only when asked for ISharedImages and
		// null otherwise, and the images proxy answers every call with null.
		Object images = Proxy.newProxyInstance(SessionsViewTest.class.getClassLoader(), new Class<?>[] { ISharedImages.class }, (proxy, method, args) -> null);
		set(WorkbenchPlugin.class, plugin, "e4Context", Proxy.newProxyInstance(SessionsViewTest.class.getClassLoader(), new Class<?>[] { IEclipseContext.class },
				(proxy, method, args) -> args != null && args[0] == ISharedImages.class ? images : null));
	}

	private static Object allocate(Class<?> type) throws Exception {
		// A serialization constructor built on Object's no-argument constructor creates an
		// instance without running any constructor declared by the class itself.
		return ReflectionFactory.getReflectionFactory().newConstructorForSerialization(type, Object.class.getDeclaredConstructor()).newInstance();
	}

	private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		// setAccessible allows writing fields that are not public; a null target is used for
		// static fields.
		field.setAccessible(true);
		field.set(target, value);
	}

	private static Object last(List<ISelection> heard) {
		// Returns the first element of the most recent selection heard; on an empty list, get(-1)
		// throws.
		return ((IStructuredSelection) heard.get(heard.size() - 1)).getFirstElement();
	}

	private static void dispatch(Display display) {
		// Runs queued events until readAndDispatch reports none left, without waiting for new
		// ones.
		while (display.readAndDispatch())
			;
	}

	/** Selects the tree's item at index as a mouse click does. */
	private static void click(Shell shell, int index) {
		Tree tree = find(shell);
		TreeItem item = tree.getItem(index);
		// setSelection alone fires no event, so a Selection event carrying the item is sent to the
		// tree's listeners, as a click would send it.
		tree.setSelection(item);
		Event event = new Event();
		event.item = item;
		tree.notifyListeners(SWT.Selection, event);
	}

	/**
	 * Searches depth-first for the first Tree under the control and returns null if there is none.
	 */
	private static Tree find(Control control) {
		if (control instanceof Tree)
			return (Tree) control;
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren()) {
				Tree tree = find(child);
				if (tree != null)
					return tree;
			}
		return null;
	}
}
